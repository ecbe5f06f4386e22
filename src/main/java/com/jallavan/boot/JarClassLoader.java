package com.jallavan.boot;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Loads the application and the libraries it needs from the jar files in the
 * library folder.  The jars stay open while the application runs;
 * closeJars() releases them so that the application updater may replace
 * them, and init(true), or the next class or resource asked for, opens
 * them again.
 */
public class JarClassLoader extends ClassLoader {

    private final File libDir;
    /**
     * Null while the jars are closed; assigned only once every jar in the folder has opened.
     */
    private JarFile[] jars;

    /**
     * Classes of the Java platform come from the platform; the launcher's own
     * classes (com.jallavan.boot) from the loader that loaded the launcher,
     * so that the application sees this very loader; all others from the jars,
     * before the launcher's class path.
     */
    protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
        Class c = findLoadedClass(name);
        if (c == null && !name.startsWith("com.jallavan.boot.")) {
            try {
                // The parent of the system loader sees only platform classes, so classes on the
                // launcher's class path are not found here.
                c = Class.forName(name, false, ClassLoader.getSystemClassLoader().getParent());
            } catch (ClassNotFoundException e) {
                try {
                    // A class found in the jars wins over a copy on the launcher's class path.
                    c = findClass(name);
                } catch (ClassNotFoundException e2) {
                    // not in the jars: the launcher's class path below
                }
            }
        }
        if (c == null) {
            // Launcher classes, and classes found in no jar; a ClassNotFoundException from here
            // reaches the caller.
            c = getParent().loadClass(name);
        }
        if (resolve) resolveClass(c);
        return c;
    }

    protected Class findClass(String name) throws ClassNotFoundException {
        String path = name.replace('.', '/') + ".class";
        JarFile[] js = openJars();
        // Jars are searched in file-name order, as init sorts them, so the first jar holding a
        // class supplies it.
        for (int i = 0; js != null && i < js.length; i++) {
            JarEntry e = js[i].getJarEntry(path);
            if (e == null) continue;
            try {
                InputStream in = js[i].getInputStream(e);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) > -1) out.write(buf, 0, n);
                in.close();
                int dot = name.lastIndexOf('.');
                // Each package is defined once, so getPackage answers for the application's
                // classes; a class in the default package (no dot) gets none.
                if (dot > 0 && getPackage(name.substring(0, dot)) == null) {
                    definePackage(name.substring(0, dot), null, null, null, null, null, null, null);
                }
                byte[] b = out.toByteArray();
                return defineClass(name, b, 0, b.length);
            } catch (IOException ex) {
                // A jar entry that cannot be read ends the search; later jars are not tried.
                throw new ClassNotFoundException(name, ex);
            }
        }
        throw new ClassNotFoundException(name);
    }

    protected URL findResource(String name) {
        Enumeration e = findResources(name);
        // The first match in jar order, or null when no jar holds the name.
        return e.hasMoreElements() ? (URL) e.nextElement() : null;
    }

    protected Enumeration findResources(String name) {
        Vector v = new Vector();
        JarFile[] js = openJars();
        for (int i = 0; js != null && i < js.length; i++) {
            if (js[i].getEntry(name) == null) continue;
            try {
                // A URL of the form jar:file:/.../name.jar!/path, read through the platform's jar
                // URL handler.
                v.add(new URL("jar:" + new File(js[i].getName()).toURI().toURL() + "!/" + name));
            } catch (MalformedURLException e) {
                // a jar name that makes no URL: skipped
            }
        }
        return v.elements();
    }

    /**
     * Releases the jar files until init(true) or the next class or resource
     * asked for opens them again.
     */
    public synchronized void closeJars() {
        // Cleared before closing, so isActive is false from here on even if a close fails.
        JarFile[] js = jars;
        jars = null;
        for (int i = 0; js != null && i < js.length; i++) {
            try {
                js[i].close();
            } catch (IOException e) {
                // released or not, it is no longer used
            }
        }
    }

    /**
     * Opens the jar files in the library folder.  If they are open already,
     * reopen tells whether to close and open them again (to see files
     * that have been replaced) or to leave them as they are.
     */
    public synchronized void init(boolean reopen) {
        if (isActive()) {
            if (!reopen) return;
            closeJars();
        }
        File[] fs = libDir.listFiles();
        // listFiles gives null when libDir is not a readable folder.
        if (fs == null) throw new IllegalStateException("Library folder not found: " + libDir.getAbsolutePath());
        // Sorted so that the search order of the jars does not depend on the file system.
        Arrays.sort(fs);
        Vector v = new Vector();
        for (int i = 0; i < fs.length; i++) {
            if (!fs[i].getName().endsWith(".jar")) continue;
            try {
                v.add(new JarFile(fs[i]));
            } catch (IOException e) {
                // One unreadable jar fails the whole call, and jars stays null.
                throw new IllegalStateException("Cannot open " + fs[i].getAbsolutePath() + ": " + e.getMessage());
            }
        }
        jars = (JarFile[]) v.toArray(new JarFile[v.size()]);
    }

    /**
     * The open jar files; closed ones are opened again first (by then they
     * hold the updater's files), so that the application can go on loading,
     * e.g. its shutdown hook after an update.
     */
    private synchronized JarFile[] openJars() {
        // Opens only when closed; jars already open are kept as they are.
        init(false);
        return jars;
    }

    /**
     * @return true while the jar files are open
     */
    public boolean isActive() {
        return jars != null;
    }

    /**
     * A loader over the jars in libDir, whose launcher classes come from
     * parent.
     */
    public JarClassLoader(File libDir, ClassLoader parent) {
        super(parent);
        this.libDir = libDir;
        // Opens the jars at once, so a missing library folder fails the constructor.
        init(false);
    }
}
