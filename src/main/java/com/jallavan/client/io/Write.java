package com.jallavan.client.io;

import com.jallavan.io.CommonOps;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Represents an atomic unit of work, processes a write operation with backup
 * and rollback support.
 */
public final class Write extends FileTransaction {
	private final String path;
	private String sourceUrl;
	private int fileSize;
	private InputStream stream;
	private File file;
	private File backup;
	private boolean backedUp;
	/**
	 * Fixed at construction: true creates a directory at path, false writes the stream to a file
	 * there.
	 */
	private final boolean directory;
	
	public final void setInputStream(InputStream in) {
		stream = in;
	}
	
	public final void setContent(byte[] content) {
		setInputStream(new ByteArrayInputStream(content));
	}
	
	public final boolean isDirectory() {
		return directory;
	}
	
	public final void setSourceUrl(String url) {
		sourceUrl = url;
	}
	
	public final String getSourceUrl() {
		return sourceUrl;
	}
	
	public final void setFileSize(int kb) {
		fileSize = kb;
	}
	
	public final int getFileSize() {
		return fileSize;
	}
	
	/**
	 * @return designated write path
	 */
	public final String getTargetPath() {
		return path;
	}
	
	/**
	 * Constructor: a destination to be saved
	 * @param path
	 */
	public Write(final String path, final boolean directory) {
		initFields();
		this.path = path;
		this.directory = directory;
	}

	/**
	 * Commits the transaction; this operation cannot be rolled back after this method
	 * is executed successfully.
	 */
	public final void commit() throws IOException {
		if (wasExecuted()) {
			// Deleting the backup makes the overwrite permanent; committed stays false if that
			// delete fails.
			setCommitted(backup == null || backup.delete());
		}
	}

	/**
	 * Undoes the write.  If this transaction's <code>execute()</code> method did
	 * not get as far as writing, method returns without taking any action.  A
	 * created directory is deleted; otherwise the written file is removed and
	 * the backed-up old file, if any, is moved back into place.
	 */
	public final void rollback() throws IOException {
		if (!wasExecuted()) {
			return;
		}
		
		// Tests the current path on disk, so a file written earlier is never mistaken for a
		// created directory.
		if (file.isDirectory()) {
			if (!file.delete()) {
				throw new IOException("Could not delete created directory: " + file.getAbsolutePath());
			}
		} else if (backedUp) {
			if (file.exists() && !file.delete()) {
				throw new IOException("Could not remove written file in order to restore backup to " +
					file.getAbsolutePath());
			}

			// The written file must be gone first, because renameTo may fail when the destination
			// exists.
			if (!backup.renameTo(file)) {
				throw new IOException("Could not restore backed-up file " + backup.getAbsolutePath() +
					" while rolling back transaction.");
			}
		} else if (file.exists() && !file.delete()) {
			throw new IOException("Could not remove written file " + file.getAbsolutePath() +
				"; no backup performed.");
		}

		setRolledBack(true);
	}

	public final void cleanup() {
		// Nothing to do.
	}
	
	/**
	 * Executes this transaction, backing up any existing file before it is
	 * overwritten.
	 */
	public final void execute() throws IOException {
		file = new File(path);
		
		boolean existsAtOpen = file.exists();
		
		if (directory) {
			// mkdirs() returns false when the directory already exists, so an existing directory
			// is a failure too.
			if (!file.mkdirs()) {
				throw new IOException("Could not create directory: " + file.getAbsolutePath());
			}

			setExecuted(true);
			return;
		}
		
		if (existsAtOpen) {
			if (file.isDirectory()) {
				throw new IOException("Cannot write to " + file.getAbsolutePath() +
					", directory already exists at that location.");
			}
			
			if (!file.canWrite()) {
				throw new IOException("Cannot write to " + file.getAbsolutePath() +
					".  Check permissions.");
			}

			// The backup gets a random name in the same directory; the Random
			// is shared between transactions, so access to it is synchronized.
			synchronized (getRandom()) {
				// The backup sits in the same directory so that renameTo stays on one file system,
				// e.g. a name such as "-0.4172" beside the target.
				backup = new File(file.getParent(), "-" + getRandom().nextFloat());
			}
			
			// The rename moves the old file aside, so the write below creates a fresh file instead
			// of truncating the original.
			backedUp = file.renameTo(backup);
			if (!backedUp) {
				throw new IOException("Could not move old file " + file.getAbsolutePath() +
					" to " + backup.getAbsolutePath() + " for unknown reason.");
			}
		} else {
			String parent = file.getParent();
			if (parent != null) {
				File pFile = new File(parent);
				
				// Missing parent directories are created, but they are not removed on rollback.
				if (!pFile.exists() && !pFile.mkdirs()) {
                    throw new IOException("Could not create parent directory <" +
                            parent + "> for: " + file.getAbsolutePath());
                }
			}
		}
		
	    // setExecuted comes before the copy, so rollback() also removes a file whose copy failed
	    // and restores the backup.
		setExecuted(true);
	    CommonOps.redirect(stream, new FileOutputStream(file));
	}
	
	public final String toString() {
		int avail = -1;
		try {
			// Gives the bytes still unread in the stream, so the figure falls after execute() has
			// consumed it.
			avail = stream == null ? -1 : stream.available();
		} catch (IOException e) {
			if (com.jallavan.Runtime.DEBUG) {
				e.printStackTrace();
			}
		}
		return "Write {path: " + path + ", bytes to write: " + avail;
	}
	
	private final void initFields() {
		backedUp = false;
	}
}
