/*
 * Keeps content bytes on disk under a root directory, looked up by string key. page writes each
 * item to a new file named by the counter, records key to file name in vmPool and adds its length
 * to cacheSize, refusing once the total would pass maxVMSize; get reads that file back and dealloc
 * deletes it and subtracts its length. queryStarted empties the directory and resets the counter,
 * the size and every flag, so each query starts from nothing. After an IOException in page sets
 * errorCondition, page, get and dealloc refuse all work until the next query starts.
 */
package com.jallavan.client.io;

import com.jallavan.Runtime;
import com.jallavan.gemini.Logger;
import com.jallavan.gemini.QueryActionEvent;
import com.jallavan.gemini.QueryActionListener;
import com.jallavan.gemini.client.GMainFrame;
import com.jallavan.io.CommonOps;
import com.jallavan.io.ContentVM;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import javax.swing.JOptionPane;

public class ClientContentVM implements ContentVM, QueryActionListener {

  /**
   * Total bytes in the files written by page, lowered by dealloc; set back to zero only by init
   * and queryStarted.
   */
  private long cacheSize;
  private Counter counter;
  /**
   * Maps each key to the name of the file in vmRoot that holds its content.
   */
  private Hashtable vmPool;
  private final File vmRoot;
  /**
   * Byte limit derived from the megabyte count given to the constructor.
   */
  private final long maxVMSize;
  /**
   * Each *Reported flag makes its operation show the error dialog at most once per query;
   * queryStarted clears them all.
   */
  private boolean errorCondition, outOfSpace, showedOutOfSpaceMsg,
                  deallocErrorReported, pageErrorReported, getContentErrorReported;

  public void queryStarted(QueryActionEvent e) {
    clear();
    cacheSize = 0L;
    counter.reset();
    outOfSpace = false;
    showedOutOfSpaceMsg = false;
    errorCondition = false;
    deallocErrorReported = false;
    pageErrorReported = false;
    getContentErrorReported = false;
  }

  public void queryEnded(QueryActionEvent e) {}

  /**
   * Returns true only when the key was mapped and its file was deleted; the mapping is removed
   * even when the file is missing or cannot be deleted.
   */
  public boolean dealloc(String key) {

    if (key == null) {
      return false;
    }

    if (errorCondition) {
      if (!deallocErrorReported) {
        deallocErrorReported = true;
        showErrorMessage(null);
      }
      if (Runtime.DEBUG) {
        Logger.log(5,
          "ClientContentCache.dealloc() returning false -- errorCondition");
      }
      return false;
    }

    // first need to get at the value
    String file = (String) vmPool.remove(key);
    if (file == null) return false;

    // synchronize on the filename while doing file IO
    synchronized (file) {
      File f;
      if ((f = new File(vmRoot, file)).exists()) {
        long flen = f.length();
        if (f.delete()) {
          // Updated under the lock on this, the same lock page holds when adding.
          synchronized (this) { cacheSize -= flen; }
          // just in case, for some reason, we really were out of space
          // and are able to dealloc now.
          if (outOfSpace && cacheSize < maxVMSize) outOfSpace = false;
          return true;
        }
        return false;
      } else {
        if (Runtime.DEBUG) {
          Logger.log(5, "File doesn't exist: " + file);
        }
        return false;
      }
    }
  }

  /**
   * Returns null while errorCondition is set, or for an unknown key, a missing file or a failed
   * read.
   */
  public byte[] get(String key) {

    if (errorCondition) {
      if (!getContentErrorReported) {
        getContentErrorReported = true;
        showErrorMessage(null);
      }
      if (Runtime.DEBUG) {
        Logger.log(5,
          "ClientContentCache.getContent() returning null -- errorCondition");
      }
      return null;
    }

    String file = (String) vmPool.get(key);
    if (file == null) {
      if (Runtime.DEBUG) {
        Logger.log(5, "getContent() no reference: " + key);
      }
      return null;
    }

    // synchronized on file name while doing file IO
    synchronized (file) {
      try {
        File f;
        if ((f = new File(vmRoot, file)).exists()) {
          return CommonOps.readFile(f);
        } else {
          if (Runtime.DEBUG) {
            Logger.log(5, "File doesn't exist: " + file);
          }
          return null;
        }
      } catch (IOException e) {
        if (Runtime.DEBUG) e.printStackTrace();
        return null;
      }
    }
  }

  /**
   * Returns true only when the content was written to a new file and the key now maps to it;
   * content must not be null, since its length is read.
   */
  public boolean page(byte[] content, String key) {
    if (key == null) {
      if (Runtime.DEBUG) Logger.log(6, "Null key passed to ClientContentVM.page()");
      return false;
    }

    if (errorCondition) {
      // let the user know once per query
      if (!pageErrorReported) {
        pageErrorReported = true;
        showErrorMessage(null);
      }
      if (Runtime.DEBUG) {
        Logger.log(5,
          "ClientContentVM.page() returning false - errorCondition was tripped.");
      }
      return false;
    }

    // Each call takes a fresh number, so after three pages since the last reset the next file is
    // "3"; an existing file of that name can only be one clear did not remove.
    String file = Integer.toString(counter.nextVal());
    File f;
    try {
      if (!(f = new File(vmRoot, file)).exists()) {
        // With a 10 MB limit (10420224 bytes) and 10400000 bytes already stored, a 30000-byte item
        // is refused and the out-of-space dialog is shown once.
        if (cacheSize + content.length > maxVMSize) {
          outOfSpace = true;
          showOutOfSpaceMsg();
          return false;
        }
        synchronized (this) { cacheSize += content.length; }
        CommonOps.writeFile(f, content);
        // Runs after the new file is written and before put, so an older file under the same key
        // is deleted and its length subtracted without touching the new mapping; with no earlier
        // entry it simply returns false.
        dealloc(key); // content paged before under this key
        vmPool.put(key, file);
        return true;
      } else {
        if (Runtime.DEBUG) {
          Logger.log(5, "file already exists: " + key);
        }
        return false;
      }
    } catch (IOException e) {
      // Blocks page, get and dealloc until queryStarted clears it.
      errorCondition = true;
      if (Runtime.DEBUG) e.printStackTrace();
      showErrorMessage(e);
      return false;
    }
  }

  /**
   * Deletes every file in vmRoot, not only those written by page, and empties the map; cacheSize
   * and the counter are left for the caller to reset.
   */
  public void clear() {
    File[] fs = vmRoot.listFiles();
    for (int i = 0, size = fs.length; i < size; i++) fs[i].delete();
    vmPool.clear();
  }

  public void purge(long t) {}

  /**
   * Shows the dialog at most once between calls to queryStarted.
   */
  private final void showOutOfSpaceMsg() {
    if (showedOutOfSpaceMsg) return;
    showedOutOfSpaceMsg = true;
    JOptionPane.showMessageDialog(GMainFrame.getInstance(),
      "The Gemini UDS internal virtual memory system has temporarily\n" +
      "reached its storage limit. This means that, at least for the\n" +
      "current query, the actual content of potential search results\n" +
      "may be stored in main system memory, possibly leading to\n" +
      "performance problems.\n\n" +
      "When this query is finished, you may want to consider increasing\n" +
      "the virtual memory system's storage limits. That setting is\n" +
      "available in the 'Network Controls' panel in the Gemini\n" +
      "preferences.",
      "Storage Limit Reached",
      JOptionPane.WARNING_MESSAGE);
  }

  /**
   * Shows the dialog on every call; the callers use their *Reported flags to limit repeats, except
   * page's IOException path.
   */
  private final void showErrorMessage(Exception e) {
    JOptionPane.showMessageDialog(GMainFrame.getInstance(),
      "An error has occurred that will prevent Gemini from being able to\n" +
      "process very large numbers of potential search results.  Check \n" +
      "that you haven't run out of space on your hard drive.  This error\n" +
      "condition may lead to decreased performance, and you may see this\n" +
      "error message more than once if the error continues to persist.\n\n" +
      "You may want to contact Jallavan Informatics customer support\n" +
      "for assistance with this issue.  " +
      ((e == null) ? "" : "Please make note of the following\nerror when doing so:\n\n" + e.getMessage()),
      "Error Warning",
      JOptionPane.WARNING_MESSAGE);
  }

  /**
   * Thread-safe filename generator
   */
  private class Counter {
    /**
     * Next file number; starts at zero and is reset at each query so names restart at "0" in the
     * emptied directory.
     */
    private int nextVal;
    public synchronized int nextVal() {
      return nextVal++;
    }
    public synchronized void reset() {
      nextVal = 0;
    }
    private final void init() {
      nextVal = 0;
    }
    public Counter() {
      init();
    }
  }

  private final void init() {
    cacheSize = 0L;
    counter = new Counter();
    vmPool = new Hashtable(500);
    errorCondition = outOfSpace = showedOutOfSpaceMsg =
    deallocErrorReported = pageErrorReported =
    getContentErrorReported = false;
  }

  /**
   * Constructs a virtual memory system rooted at the specified directory.
   * On first invocation, it will purge the root after checking that the
   * directory it points to exists and is a directory.
   */
  public ClientContentVM(File vmRoot, int maxVMSizeMB) throws IllegalArgumentException {
    init();
    if (maxVMSizeMB <= 0) {
      throw new IllegalArgumentException("Provided maximum content size must not be less than zero: " + maxVMSizeMB);
    }
    
    if (!vmRoot.exists()) {
      throw new IllegalArgumentException("Provided File points to a non-existent directory: " + vmRoot.getAbsolutePath());
    }
    if (!vmRoot.isDirectory()) {
      throw new IllegalArgumentException("Provided File does not point to a directory: " + vmRoot.getAbsolutePath());
    }
    
    // clear will let us get a clean start
    this.vmRoot = vmRoot;
    // The long cast keeps the product from overflowing int for large sizes; 10 MB gives 10485760 -
    // 65536 = 10420224 bytes.
    this.maxVMSize = (long) maxVMSizeMB * 1024 * 1024 - 65536;
    
    // Removes any files left in vmRoot before the first query.
    clear();
  }
}
