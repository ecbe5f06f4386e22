/*
 * Holds the file-name suffixes and folder locations used for saved data, and reads and writes
 * files in them. Most folders sit under a "Gemini" folder in the user's home, while plugins and
 * themes are relative to the working directory. The static initializer creates any missing folders
 * when the class is first loaded. Default preferences are read once from DEFAULT_PREFS into a
 * cached Properties object; later reads use the cache, and each saveDefaultProperty writes the
 * whole set back. Other helpers write JDOM documents without overwriting and list directory
 * entries after checking the path.
 */
package com.jallavan.gemini;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import org.jdom.Document;
import org.jdom.output.XMLOutputter;

/** 
 *  Contains constants and methods which are used in reading and
 *  writing of data to and from disk.
 */
public class FileIO {

    /**
     * Indent string given to XMLOutputter by writeXMLDocument.
     */
    public static final String DEFAULT_XML_INDENT = "    ";

    /* ********** File Extenstion Constants ********** */
    public static final String SERVICE_TLE =            ".svc";
    public static final String CONTENT_TYPE_TLE =       ".ntc";
    public static final String GROUPING_TLE =           ".group";
    public static final String QUERY_TLE =              ".qry";
    public static final String RESULTS_TLE =            ".html";
    public static final String SKIN_LF_THEME_TLE =      ".zip";    // LF = a look and feel that defines skin

    /* ********** Directory/File Constants ********** */
    public final static File
        ROOT_FOLDER                 = new File( System.getProperty("user.home"), "Gemini" ),
        CACHE_FOLDER                = new File( ROOT_FOLDER, "VM" ),
        SEARCH_HISTORY_FOLDER       = new File( ROOT_FOLDER, "Search History" + GROUPING_TLE ),
        DEFAULT_SEARCH_SAVING_FOLDER
                                    = new File( SEARCH_HISTORY_FOLDER, "Recent Queries" + GROUPING_TLE ),
        SERVICES_FOLDER             = new File( ROOT_FOLDER, "/Services" + GROUPING_TLE ),
        CONTENT_TYPES_FOLDER        = new File( ROOT_FOLDER, "/NTCTypes" + GROUPING_TLE ),
        CUSTOM_SERVICES_FOLDER      = new File( ROOT_FOLDER, "/Custom Services" + GROUPING_TLE ),
        CUSTOM_CONTENT_TYPES_FOLDER = new File( ROOT_FOLDER, "/Custom Types" + GROUPING_TLE ),
        SSWIZARD_FRAMESET           = new File( "WizardFrameset.html" ),
        SSWIZARD_TOP_FRAME          = new File( "WizFrameTop.html" );
    public final static char LIST_ITEM_DELIMITER = ',';
    public final static File DEFAULT_PREFS = new File( ROOT_FOLDER, "default.preferences" );
    /**
     * Relative path, so it resolves against the working directory rather than ROOT_FOLDER.
     */
    private final static File DEFAULT_PLUGIN_PATH = new File("Plugins");
    /**
     * Static fields initialize in textual order, so this call can use DEFAULT_PLUGIN_PATH only
     * because it is declared above.
     */
    private static URL pluginPath = constructPluginPath();
    /**
     * Ends up as the same File as DEFAULT_PLUGIN_PATH, since constructPluginsFolder returns that
     * field.
     */
    public static File PLUGINS_FOLDER = constructPluginsFolder();

	public static final File THEMES_FOLDER = new File( "Themes" );

    public static final File DEFAULT_LOG_FILE = new File( ROOT_FOLDER, ".log" );
    public static final File SYS_LOG_FILE = new File(ROOT_FOLDER, "System_Log");

	static {
	    // Runs once on class initialization; mkdirs also creates missing parents such as
	    // ROOT_FOLDER and SEARCH_HISTORY_FOLDER.
	    if (!CACHE_FOLDER.exists())
	        CACHE_FOLDER.mkdirs();
	    if (!CONTENT_TYPES_FOLDER.exists())
	        CONTENT_TYPES_FOLDER.mkdirs();
	    if (!SERVICES_FOLDER.exists())
    	    SERVICES_FOLDER.mkdirs();
	    if (!THEMES_FOLDER.exists())
    	    THEMES_FOLDER.mkdirs();
		if (!CUSTOM_CONTENT_TYPES_FOLDER.exists())
			CUSTOM_CONTENT_TYPES_FOLDER.mkdirs();
	    if(!CUSTOM_SERVICES_FOLDER.exists())
    	    CUSTOM_SERVICES_FOLDER.mkdirs();

           if(!DEFAULT_PLUGIN_PATH.exists())
                DEFAULT_PLUGIN_PATH.mkdirs();
       if(!SEARCH_HISTORY_FOLDER.exists())
            SEARCH_HISTORY_FOLDER.mkdirs();
       if(!DEFAULT_SEARCH_SAVING_FOLDER.exists())
            DEFAULT_SEARCH_SAVING_FOLDER.mkdirs();
	}

    /**
     * Lazily loaded cache of DEFAULT_PREFS, shared by the read and save methods; once it is
     * loaded, later edits to the file on disk are not seen.
     */
    private static Properties PROP_FILE;
    /**
     * True after readPropertiesFile has had to create a missing file, meaning the preferences it
     * loaded were empty.
     */
    private static boolean createdPrefsFile = false;

    public final static boolean createdPrefsFile () { return createdPrefsFile; }

    // ********** JDOM-related methods ********** //

    /**
      Write an XML JDOM Document to the supplied file.
      @param doc The JDOM Document to be persisted to File f
      @param target The File to save the XML representation of doc in
      @throws FileIOException if an error occurs during writing to disk
    */
    public static void writeXMLDocument (Document doc, File target) throws FileIOException {
        if (doc == null)
            throw new FileIOException("Cannot write null JDOM Document");
        // An existing target is an error, so callers must delete it or pick another file first.
        if (target.exists()) throw new FileIOException("File already exists");
        try {
            // Indents nested elements with DEFAULT_XML_INDENT and puts each on a new line.
            XMLOutputter fmt = new XMLOutputter(DEFAULT_XML_INDENT, true);
            FileOutputStream out = new FileOutputStream(target);
            try {
                fmt.output(doc, out);
            } finally {
                // Closes the stream even when output fails; any IOException then becomes a
                // FileIOException that keeps only its message.
                out.close();
            }
        } catch (IOException e) {
            throw new FileIOException(e.getMessage());
        }
    }

// ********** Plugin methods ********** //

    public static File constructPluginsFolder() {
        return DEFAULT_PLUGIN_PATH;
    }

    public static File getPluginsFolder(){ return PLUGINS_FOLDER; }

    public static URL getPluginPathURL(){ return pluginPath; }

    /**
      *  Returns the names of all entries in the directory
      *  specified by <em>path</em> subject to the constraints of <em>filter</em>.
      *  @param path The path to a directory to be examined for contents
      *  @throws FileIOException if:<ul>
      *  <li>there is no directory whose abstract path is <em>path</em>
      *  <li>the directory exists at <em>path</em>, but cannot be read
      *  <li>something besides a directory is at <em>path</em>
      *  <li>the directory can be read, but java.io.list() throws a SecurityException
      *  </ul>
      *  @return An array of the names of the matching entries
      */
    public static String[] getDirectoryContents (String path, FilenameFilter ff)
        throws FileIOException {
            File file = new File(path);
            return getDirectoryContents(file, ff);
        }

    public static String[] getDirectoryContents (File f, FilenameFilter ff)
        throws FileIOException {
            // Checks run in this order, so a missing path is reported as missing rather than
            // unreadable; File.list returns bare names, not paths, and null on an I/O error.
            if (!f.exists()) throw new FileIOException("'" + f.getPath() + "' does not exist");
            if (!f.canRead()) throw new FileIOException("'" + f.getPath() +  "' not readable");
            if (!f.isDirectory()) throw new FileIOException("'" + f.getPath() + "' not a directory");
            try { return f.list(ff); } catch (SecurityException e) {
                throw new FileIOException("'" + f.getPath() + "' could not be read (security exception)");
            }
        }

   /**
    * Lists names ending in ".class" directly inside pluginPath; subfolders are not searched.
    */
   public static String[] getPluginNames(File pluginPath) throws FileIOException{
           return getDirectoryContents(pluginPath, new ClassFileFilter());
   }

   /**
    * Builds a file URL from the plugin folder's absolute path plus a trailing '/', which marks it
    * as a directory; if the URL cannot be formed, pluginPath is null.
    */
   private final static URL constructPluginPath(){
       URL url;
        try{
            url = new URL("file://localhost/"+DEFAULT_PLUGIN_PATH.getAbsolutePath()+'/');
        } catch (MalformedURLException e){
            if (com.jallavan.Runtime.DEBUG) {
                Logger.log(7, "Plugin Directory not found: "+ " " + e);
                e.printStackTrace();
            }
            url = null;
        }
        return url;
    }

        // accepts .class files
    private static class ClassFileFilter implements FilenameFilter{

        public boolean accept(File dir, String name) {
             // The match is case-sensitive, so "A.CLASS" is rejected.
             if (name.endsWith(".class")) {
                      return true;
             }
                return false;
      }
   }

// ********** End plugin methods ********** //

    /**
      *  Read a .properties file from disk and create a
      *  properties object
      */
    public static Properties readPropertiesFile (File prefs) throws FileIOException {
        // A missing file is created empty and createdPrefsFile is set, so a first call loads an
        // empty Properties instead of failing.
        if (!prefs.exists()) {
            if (com.jallavan.Runtime.DEBUG) Logger.log(3, "No file '"+prefs.getPath()+"' ... creating one.");
            try {
                if(!prefs.createNewFile())
                    throw new FileIOException("Couldn't create '"+prefs.getPath()+'\'');
            } catch(IOException e) {
                if(com.jallavan.Runtime.DEBUG) Logger.log(3, e.toString());
                throw new FileIOException("Couldn't create '"+prefs.getPath()+'\'');
            }
            createdPrefsFile = true;
        }
            // Checked after creation too, so a file just made must still be readable and not a
            // directory.
            if (!prefs.exists())
                throw new FileIOException("'" + prefs.getPath() + "' does not exist");
            if (!prefs.canRead())
                throw new FileIOException("'" + prefs.getPath() + "' not readable");
            if (prefs.isDirectory())
                throw new FileIOException("'" + prefs.getPath() +  "' is not a properties file (its a directory)");
        try{
            Properties p = new Properties();
            FileInputStream in = new FileInputStream(prefs);
            try {
                p.load(in);
            } finally {
                in.close();
            }
            return p;
        } catch (IOException e) {
            if (com.jallavan.Runtime.DEBUG) Logger.log(3, e.toString());
            // Any IOException while opening or loading is reported as a FileIOException naming the
            // file.
            throw new FileIOException("Couldn't understand '"+prefs.getPath()+'\'');
        }
    }

    /**
     *  Persist a Properties Object to disk.
     */
    public static void storePropertiesFile (File prefs, Properties p) throws FileIOException {
        // Same creation and checks as readPropertiesFile, but createdPrefsFile is not set here.
        if (!prefs.exists()) {
            if (com.jallavan.Runtime.DEBUG) Logger.log(3, "No file '"+prefs.getPath()+"' ... creating one.");
            try {
                if(!prefs.createNewFile())
                    throw new FileIOException("Couldn't create '"+prefs.getPath()+'\'');
            } catch (IOException e) {
                if(com.jallavan.Runtime.DEBUG) e.printStackTrace();
                throw new FileIOException("Couldn't create '"+prefs.getPath()+'\'');                }
        }
            if (!prefs.exists())
                throw new FileIOException("'" + prefs.getPath() + "' does not exist");
            if (!prefs.canRead())
                throw new FileIOException("'" + prefs.getPath() + "' not readable");
            if (prefs.isDirectory())
                throw new FileIOException("'" + prefs.getPath() +  "' is not a properties file (its a directory)");
        try{
            // Rewrites the whole file; Properties.store adds the given header and a timestamp as
            // comment lines.
            FileOutputStream out = new FileOutputStream(prefs);
            p.store(out,"Default preferences for Gemini");
            out.close();
        } catch (IOException e) {
            if (com.jallavan.Runtime.DEBUG) Logger.log(3, e.toString());
            throw new FileIOException("Couldn't understand '"+prefs.getPath()+'\'');
        }
    }

    public static String readDefaultProperty (String propName) throws FileIOException {
        // The first call loads DEFAULT_PREFS, creating it if missing; if that throws, PROP_FILE
        // stays null and the next call tries again.
        if (PROP_FILE == null)
            PROP_FILE = readPropertiesFile(DEFAULT_PREFS);
        return PROP_FILE.getProperty(propName);
    }

    public static String readDefaultProperty (String propName, String defaultValue) throws FileIOException {
        if (PROP_FILE == null)
            PROP_FILE = readPropertiesFile(DEFAULT_PREFS);
        // defaultValue is returned when the key is absent.
        return PROP_FILE.getProperty(propName, defaultValue);
    }

    public static void saveDefaultProperty (java.lang.String propName, java.lang.String value)
        throws FileIOException {
            // Updates the cached set and then stores all of it, so every save rewrites the whole
            // preferences file.
            if (PROP_FILE == null)
                PROP_FILE = readPropertiesFile(DEFAULT_PREFS);
            PROP_FILE.setProperty(propName, value);
            storePropertiesFile(DEFAULT_PREFS, PROP_FILE);
        }
}
