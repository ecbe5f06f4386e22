/*
 * Deletes a file as a step that can be undone: execute renames the target to a randomly named
 * backup in the same directory, commit then deletes the backup, and rollback renames it back. A
 * path that does not exist makes execute do nothing but mark itself executed, leaving commit and
 * rollback nothing to act on.
 */
package com.jallavan.client.io;

import java.io.File;
import java.io.IOException;

public final class Delete extends FileTransaction {

  private final String path;
  private File file, backup;
  private boolean backedUp;

  public final String getTargetPath() {
    return path;
  }

  /**
   * Only marks the transaction committed when a backup existed and was deleted; with no backup it
   * returns without setting that flag.
   */
  public final void commit() throws IOException {
    if (backedUp && backup != null && backup.exists()) {
      if (backup.delete()) {
        setCommitted(true);
      } else {
        throw new IOException("Failed to delete file " + backup.getAbsolutePath());
      }
    }
  }

  public final void rollback() throws IOException {
    // Restores the backup to the original path if one was made; without a backup it only records
    // the rollback.
    if (backedUp && backup != null && backup.exists() && !backup.renameTo(file)) {
      throw new IOException("Could not restore backed-up file " + backup.getAbsolutePath() + " while rolling back transaction.");
    }
    setRolledBack(true);
  }

  public final void cleanup() {}

  public final void execute() throws IOException {
    file = new File(path);
    boolean exists = file.exists();
    if (exists) {
      if (file.isDirectory()) {
        throw new IOException("Delete transaction does not support deleting directories.");
      }
      if (!file.canWrite()) {
        throw new IOException("Cannot modify " + file.getAbsolutePath() + ".  Check permissions.");
      }
      synchronized (getRandom()) {
        // Backup name is "-" followed by a random float, such as "-0.734521"; the lock on the
        // object from getRandom() keeps its draws one at a time.
        this.backup = new File(file.getParent(), "-" + Float.toString(getRandom().nextFloat()));
      }
      // backedUp records whether the rename worked, which commit and rollback check before
      // touching the backup.
      if (!(backedUp = file.renameTo(backup))) {
        throw new IOException("Could not backup file to be deleted (" + file.getAbsolutePath() + ") to " + backup.getAbsolutePath());
      }
    }
    setExecuted(true);
  }

  public final String toString() {
    return "Delete {path: " + path + '}';
  }

  private final void init() {
    backedUp = false;
  }

  public Delete(String path) {
    init();
    this.path = path;
  }
}
