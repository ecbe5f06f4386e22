package com.jallavan.client.io;

import com.jallavan.Runtime;
import com.jallavan.boot.BootLoader;
import com.jallavan.boot.JarClassLoader;
import com.jallavan.gemini.client.GeminiClient;
import com.jallavan.util.MiscUtilities;
import com.jallavan.util.XMLUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Utility class for updating binary installations of Jallavan
 * applications.
 */
public final class ApplicationUpdater {


  /**
   * Stays null until fetchUpdateSpec() succeeds, which also makes that method fetch only once.
   */
  private Version[] versions;
  private Document updateSpec;
  /**
   * Volatile so that a cancel() from another thread is seen by the download and install loops that
   * poll this flag.
   */
  private volatile boolean halt;

  /**
   * Interface to support receiving updates for the progress of the
   * download and patch operation.
   */
  public static interface ProgressListener {
    public static final int
    PHASE_FETCH = 0,
    PHASE_UPDATE = 1;

    /**
     * writeCount is the total number of Write transactions and writeIndex is the 1-based index of
     * the current one. fileSize is the size declared in the spec, and kbRead is the kilobytes
     * fetched so far.
     */
    void updateProgress(int phase, int writeCount, int writeIndex,
                        int fileSize, int kbRead, String fileName);
  }


  /**
   * Attempts to talk to a Jallavan update server specified by the provided
   * String and fetch a valid update specification document.  The required
   * productName parameter indicates the name of the Jallavan application
   * being updated (eg "Gemini").
   */
  public final void fetchUpdateSpec(String updateUrl, String productName)
  throws IOException, DOMException {
    // only fetch once
    if (versions != null) return;
    // Every failure leaves as a DOMException with code 0 or as an IOException, so callers see only
    // the two declared types.
    try {
      DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
      // the spec comes from the network, so never resolve external entities
      builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      DocumentBuilder db = builderFactory.newDocumentBuilder();
      updateSpec = db.parse(updateUrl);
      versions = Version.buildVersions(updateSpec, productName, updateUrl);
    } catch (FactoryConfigurationError e) {
      if (Runtime.DEBUG) e.printStackTrace();
      throw new DOMException((short) 0, e.getMessage() + "; it appears that your installation " +
                             "of " + productName + " may be damaged...it is missing important components.");
    } catch (ParserConfigurationException e) {
      if (Runtime.DEBUG) e.printStackTrace();
      throw new DOMException((short) 0, e.getMessage() + "; it appears that your installation " +
                             "of " + productName + " may be damaged...it is missing important components.");
    } catch (SAXException e) {
      if (Runtime.DEBUG) e.printStackTrace();
      throw new DOMException((short) 0,
                             "An error occurred while interpreting version information retrieved " +
                             "from the Jallavan servers.  Please try again later. <i>" + e.getMessage() + "</i>");
    } catch (DOMException e) {
      if (Runtime.DEBUG) e.printStackTrace();
      throw new DOMException((short) 0,
                             "An error occurred while interpreting version information retrieved " +
                             "from the Jallavan servers.  Please try again later. <i>" + e.getMessage() + "</i>");
    } catch (Exception e) {
      if (Runtime.DEBUG) e.printStackTrace();
      // Any other failure, including network errors while parsing from the URL, is reported as an
      // IOException.
      throw new IOException("Could not retrieve update specification: " + e.getMessage());
    }
  }

  /**
   * Returns a Version object pertaining to a version of Gemini that is
   * newer than the current version.  This should only be called after
   * fetchUpdateSpec().
   */
  public final Version getNewerVersion(int cv) {
    Version v = null;
    if (versions == null) {
      System.out.println("Error: cannot determine existence of newer version " +
                         "before fetching update spec.");
      return v;
    }

    int len = versions.length, vvTmp, highestVer = 0;
    boolean installable = false;
    for (int i = 0; i < len; i++) {
      vvTmp = versions[i].getVersion();
      highestVer = (vvTmp > highestVer) ? vvTmp : highestVer;
      if (vvTmp > cv) {
        installable = (cv >= versions[i].getMinimumTargetVersion());
        // The first newer version is taken even if it cannot be installed. After that, a candidate
        // replaces it only if the candidate is installable and is either newer or replacing a
        // non-installable pick. Example with cv=5 and versions 7(min 6), 6(min 4), 8(min 5): 7 is
        // picked first, then 6 because it is installable, then 8. The result is 8.
        if (v == null || (installable && (vvTmp > v.getVersion() || !v.isInstallable()))) {
          v = versions[i];
          // This changes the shared Version in the array, so a later call with another cv
          // overwrites the flag.
          v.setInstallable(installable);
        }
      }
    }
    // Gives false when the highest version could not be installed and a lower one was chosen.
    // Returns null when nothing is newer than cv, including when there are no versions.
    if (v != null) v.setMostRecent(v.getVersion() == highestVer);

    return v;
  }

  /**
   * Installs a version of this product.  If it fails, the stored state of the
   * current installation should not be changed.
   *
   * @param v The Version object to install.
   * @param l A listener for receiving updates regarding the installation progress.
   * @throws IOException the install could not be completed, but the current installation can be safely left unmodified
   * @throws IllegalStateException if the current installation did not complete and the installation is broken (try reinstalling)
   */
  public final void installVersion(Version v, ProgressListener l)
  throws IOException, IllegalStateException {
    // A Version that never went through getNewerVersion() is installable, because init() sets the
    // flag to true.
    if (!v.isInstallable()) {
      throw new IllegalStateException("Cannot install version " + v.getVersionStr() +
                                   " using this application updater.");
    }

    // Transactions are shared objects whose streams are set below, so two installs of the same
    // Version must not interleave.
    synchronized (v) {
      // get transactions
      FileTransaction[] trans = v.getTransactions();
      IOTransaction iot = new IOTransaction();

      try {
        try {
          // Writes are counted first so that progress can report the total.
          int writeCnt = 0, writeComp = 0, len = trans.length;
          for (int i = 0; i < len; i++)
            if (trans[i] instanceof Write) writeCnt++;

          for (int i = 0, len1 = trans.length; i < len1 && !halt; i++) {
            if (trans[i] instanceof Write) {
              // download file to temp location
              writeComp++;
              Write wtmp = (Write) trans[i];
              // Each download goes to its own temp file, which is removed at JVM exit.
              File tmp = File.createTempFile("JallavanUpdate", null);
              tmp.deleteOnExit();
              String filename = new File(wtmp.getTargetPath()).getName();

              // start contacting server
              BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(tmp));
              BufferedInputStream bin = null;
              try {
                bin = new BufferedInputStream(new URL(wtmp.getSourceUrl()).openStream());

                // copy in chunks, reporting progress along the way
                byte[] buf = new byte[2048];
                int m, bcnt = 0, lastreport = 0;
                while ((m = bin.read(buf, 0, 2048)) > -1 && !halt) {
                  bout.write(buf, 0, m);
                  bcnt += m;
                  // Reports once more than 2048 bytes have arrived since the last report, so after
                  // every second full read. kbRead truncates, so 5000 bytes give 4.
                  if ((bcnt - lastreport) > 2048) {
                    lastreport = bcnt;
                    l.updateProgress(
                      ProgressListener.PHASE_FETCH,
                      writeCnt,
                      writeComp,
                      wtmp.getFileSize(),
                      lastreport / 1024,
                      filename);
                  }
                }
                bout.flush();
              } finally {
                // Both streams are closed even when the download fails partway.
                bout.close();
                if (bin != null) bin.close();
              }

              // update the write transaction
              wtmp.setInputStream(new FileInputStream(tmp));
            }
          }
        } catch (Exception e) {
          if (Runtime.DEBUG) e.printStackTrace();
          // Nothing has been applied yet, so a fetch failure leaves the installation unchanged.
          throw new IOException(e.getMessage());
        }

        // After a cancel nothing is applied. cleanup() still runs in the finally block.
        if (!halt) {
          try {

            l.updateProgress(
              ProgressListener.PHASE_UPDATE,
              1,
              0,
              1,
              0,
              "");

            iot.addTransactions(trans);

            // housekeeping
            JarClassLoader jcl = (JarClassLoader) getClass().getClassLoader();
            // The loader's jars are released before files are replaced or deleted.
            jcl.closeJars();
            
            iot.execute();
            
            l.updateProgress(
              ProgressListener.PHASE_UPDATE,
              1,
              1,
              1,
              1,
              "");

          } catch (Exception e) {
            JarClassLoader jcl = (JarClassLoader) getClass().getClassLoader();
            // The jars are reopened so classes can still load, and the failure is reported as a
            // possibly broken installation.
            jcl.init(true);
            
            if (Runtime.DEBUG) e.printStackTrace();
            throw new IllegalStateException(e.getMessage());
          }
        }
      } finally {
        if (iot != null) iot.cleanup();
      }
    }
  }

  /**
   * Aborts the current install operation, if there is one, leaving
   * any safety/temp files intact.
   */
  public final void cancel() {
    // Only the constructor clears the flag, so a cancelled updater installs nothing afterwards.
    halt = true;
  }

  public final boolean wasCancelled() {
    return halt;
  }

 /**
  * Represents a version of a given product, as well as a
  * Collection of FileTransaction instances pertaining to that
  * version.
  */
  public static final class Version {

    /**
     * These ints come from MiscUtilities.getVersionNumber(), and all ordering compares them.
     */
    private final int _ver, _minTargetVer;
    private final String verStr;
    private ArrayList transactions;
    private boolean mostRecent;
    private String msg;
    private boolean installable;

    public final int getVersion() {
      return _ver;
    }

    public final String getVersionStr() {
      return verStr;
    }

    public final int getMinimumTargetVersion() {
      return _minTargetVer;
    }

    final void setMostRecent(boolean recent) {
      mostRecent = recent;
    }

    /**
     * Returns true if this is the newest version for this product, or
     * false otherwise.
     */
    public final boolean isMostRecent() {
      return mostRecent;
    }

    /**
     * Checks installability.  Specifically, compares this version's
     * getMinimumTargetVersion() to the current version of the installed
     * product.  If the current version is less than the minimum target
     * version, then this will return false.  Otherwise, will return true,
     * indicating that this version can definitely target this product.
     */
    public final boolean isInstallable() {
      return installable;
    }

    final void setInstallable(boolean installable) {
      this.installable = installable;
    }

    final void setMessage(String msg) {
      this.msg = msg;
    }

    public final String getMessage() {
      return msg;
    }

    final void addTransaction(FileTransaction w) {
      transactions.add(w);
    }

    /**
     * Returns any FileTransaction instances associated with this Version.
     */
    public final FileTransaction[] getTransactions() {
      // Each call returns a new array that holds the same transaction objects.
      return (FileTransaction[]) transactions.toArray(new FileTransaction[transactions.size()]);
    }

    // <versionSpec>
    // <productName>Product Name</productName>
    // <version>
    //   <vNum>1.2.3</vNum>
    //   <minTargetVNum>4.5.6</minTargetVNum>
    //   <message>Custom message</message>
    //   <transaction>
    //     <tType>write</tType>
    //     <platform>WIN32</platform>
    //     <targetPath>gemini.bat</targetPath>
    //     <directory>false</directory>
    //     <url>http://somewhere/crossplatform/gemini.bat</url>
    //     <size>1024</size>
    //   </transaction>
    //   <transaction>
    //     <tType>write</tType>
    //     <platform>WIN32</platform>
    //     <targetPath>lib\windows_driver.dll</targetPath>
    //     <directory>false</directory>
    //     <url>http://somewhere/win32/lib/windows_driver.dll</url>
    //     <size>1024</size>
    //   </transaction> 
    //   <transaction>
    //     <tType>write</tType>
    //     <platform>XYZ</platform>
    //     <targetPath>lib/ARCH_XYZ_driver.dll</targetPath>
    //     <directory>false</directory>
    //     <url>http://somewhere/xyz/lib/ARCH_XYZ_driver.dll</url>
    //     <size>1024</size>
    //   </transaction> 
    // </version>
    // </versionSpec>

    /**
     * Utility method for building a Version[] out of the provided
     * W3C Document.
     */
    static final Version[] buildVersions(Document updateSpec, String productName, String specUrl)
    throws DOMException {
      Element root = updateSpec.getDocumentElement();

      // check product name
      String pn = XMLUtils.findNodeText(root, "productName");
      // A spec with no productName element is treated as a mismatch.
      if (!productName.equals(pn)) {
        throw new DOMException((short) 0, "Product name mismatch (actual/expected): " + pn + '/' + productName);
      }

      URL url;
      try {
        // Parsed here so that relative file URLs can be resolved against the spec's location.
        url = new URL(specUrl);
      } catch (MalformedURLException e) {
        throw new DOMException((short) 0, e.getMessage() + " (" + specUrl + ')');
      }

      Version tmp = null;
      boolean validVersion = true;
      LinkedList versions = new LinkedList();

      // find version nodes
      NodeList vElts = root.getChildNodes();
      for (int i = 0, len = vElts.getLength(); i < len; i++) {
        Node vElt = vElts.item(i);
        // Only direct children named "version" count. A bad transaction drops its whole version,
        // so a version is never offered with only part of its transactions.
        validVersion = true;
        if (vElt.getNodeName().equals("version")) {

          String vNum = XMLUtils.findNodeText(vElt, "vNum");
          String minVNum = XMLUtils.findNodeText(vElt, "minTargetVNum");
          String message = XMLUtils.findNodeText(vElt, "message");

          // A version missing either number is skipped. A missing message is allowed and stays
          // null.
          if (vNum == null || minVNum == null) {
            if (Runtime.DEBUG) {
              System.out.println("Got bad version numbers in ApplicationUpdater.Version.buildVersions(): " +
                                       vNum + ' ' + minVNum);
            }
            continue;
          }

          tmp = new Version(vNum, minVNum);
          tmp.setMessage(message);

          // find the transaction nodes
          NodeList trElts = vElt.getChildNodes();
          for (int p = 0, plen = trElts.getLength(); p < plen; p++) {
            Node trElt = trElts.item(p);
            if (trElt.getNodeName().equals("transaction")) {
              String platform = XMLUtils.findNodeText(trElt, "platform");
              if (platform == null) {
                if (Runtime.DEBUG) System.out.println("Found null platform in transaction element.");
                validVersion = false;
                break;
              }

              // check if target platform matches
              if (GeminiClient.getGemini().CURRENT_PLATFORM.platformKeyMatches(platform)) {
                String ttype = XMLUtils.findNodeText(trElt, "tType");
                String targetPath = XMLUtils.findNodeText(trElt, "targetPath");

                if (targetPath == null) {
                  if (Runtime.DEBUG) {
                    System.out.println("Found null targetPath in transaction element.");
                  }
                  validVersion = false;
                  break;
                }

                StringBuffer sb = new StringBuffer();
                char sep = Runtime.getFileSeparator().charAt(0);
                /*
                  Make the LIB path platform safe. This is mostly for parsing XML, so convert '/' to 'sep'.
                */
                if (targetPath.startsWith("lib")) {
                  sb.append(BootLoader.getLibraryPath());
                  sb.append(sep);
                  targetPath = targetPath.substring(4);
                }
                // The containment check runs on the part that remains after the library prefix is
                // removed.
                if (!isContainedPath(targetPath)) {
                  if (Runtime.DEBUG) {
                    System.out.println("Found targetPath outside of installation in transaction element: " + targetPath);
                  }
                  validVersion = false;
                  break;
                }
                // Both slash kinds become the platform separator, so "a/b\c" gives a, b and c
                // joined by sep. Paths without the lib prefix stay relative.
                for (int j = 0, jlen = targetPath.length(); j < jlen; j++) {
                  char c_tmp = targetPath.charAt(j);
                  if (c_tmp != '/' && c_tmp != '\\') {
                    sb.append(c_tmp);
                  } else {
                    sb.append(sep);
                  }
                }
                targetPath = sb.toString();

                if ("write".equals(ttype)) {
                  String dir = XMLUtils.findNodeText(trElt, "directory");
                  if (dir == null) {
                    if (Runtime.DEBUG) {
                      System.out.println("Found null directory flag in transaction element.");
                    }
                    validVersion = false;
                    break;
                  }
                  // Any text other than exactly "true" means a file.
                  Write write = new Write(targetPath, (dir.equals("true")));

                  // Directory writes need no url or size.
                  if (!write.isDirectory()) {
                    String furl = XMLUtils.findNodeText(trElt, "url");
                    String size = XMLUtils.findNodeText(trElt, "size");
                    if (furl == null || size == null) {
                      if (Runtime.DEBUG) {
                        System.out.println("Found null url or size in transaction element.");
                      }
                      validVersion = false;
                      break;
                    }

                    try {
                      write.setSourceUrl(new URL(url, furl).toExternalForm());
                      write.setFileSize(Integer.parseInt(size));
                    } catch (NumberFormatException e) {
                      if (Runtime.DEBUG) {
                        System.out.println("Found unparseable file size in transaction element: " + size);
                      }
                      // A bad size is not fatal. The source URL is already set, and the size only
                      // feeds progress reports.
                      write.setFileSize(0);
                    } catch (MalformedURLException e) {
                      if (Runtime.DEBUG) {
                        System.out.println("Bad source URL in update spec: " + furl);
                      }
                      validVersion = false;
                      break;
                    }
                  }

                  tmp.addTransaction(write);
                } else if ("delete".equals(ttype)) {
                  Delete delete = new Delete(targetPath);
                  tmp.addTransaction(delete);
                } else {
                  if (Runtime.DEBUG) {
                    System.out.println("Encountered unsupported transaction type: " + ttype);
                  }
                  validVersion = false;
                  break;
                }
              } else {
                if (Runtime.DEBUG) {
                  System.out.println("Found transaction not targeted for this platform: " + platform);
                }
              }
            }
          }
          // A version with no transactions for this platform is still listed. Versions keep
          // document order.
          if (validVersion) versions.add(tmp);
        }
      }

      return (Version[]) versions.toArray(new Version[versions.size()]);
    }


    /**
     * Returns true if the given relative path cannot resolve to a location
     * outside of the directory it is resolved against.
     */
    private static boolean isContainedPath(String path) {
      // An empty path counts as contained.
      if (path.length() == 0) return true;
      char first = path.charAt(0);
      // Rejects a leading separator, any colon such as a drive letter, and anything the platform
      // treats as absolute.
      if (first == '/' || first == '\\' || path.indexOf(':') >= 0 || new File(path).isAbsolute()) {
        return false;
      }
      // The path is split on either slash, and any ".." segment is rejected even when the result
      // would stay inside, as in "a/../b".
      String[] parts = path.split("[/\\\\]");
      for (int k = 0; k < parts.length; k++) {
        if ("..".equals(parts[k])) return false;
      }
      return true;
    }

    private final void init() {
      transactions = new ArrayList();
      // Versions count as installable until getNewerVersion() decides otherwise.
      installable = true;
    }

    /**
     * Creates a version from the version string ver that can be installed
     * over versions at or above minTargetVer.
     */
    public Version(String ver, String minTargetVer) {
      init();
      _ver = MiscUtilities.getVersionNumber(ver);
      _minTargetVer = MiscUtilities.getVersionNumber(minTargetVer);
      this.verStr = ver;
    }

  }


  private final void init() {
    halt = false;
  }
  public ApplicationUpdater() {
    init();
  }

}
