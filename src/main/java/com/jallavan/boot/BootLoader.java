package com.jallavan.boot;

import java.io.File;
import java.lang.reflect.InvocationTargetException;

/**
 * The launcher: starts the application from the jar files in the library
 * folder of the installation, through a JarClassLoader, so that the
 * application updater may replace those files.  It is run from the
 * installation folder, which holds the library folder "lib".
 */
public class BootLoader {

    public static final String MAIN_CLASS = "com.jallavan.gemini.client.GeminiClient";

    /**
     * @return the library folder of the installation, which holds the
     * application's jar files
     */
    public static String getLibraryPath() {
        return new File(System.getProperty("user.dir"), "lib").getAbsolutePath();
    }

    public static void main(String[] args) throws Throwable {
        // The launcher's own loader is the parent, so com.jallavan.boot classes resolve to the
        // very classes the launcher runs with.
        JarClassLoader loader = new JarClassLoader(new File(getLibraryPath()), BootLoader.class.getClassLoader());
        // Application code that loads through the context loader then finds its classes and
        // resources in the jars.
        Thread.currentThread().setContextClassLoader(loader);
        try {
            Class.forName(MAIN_CLASS, true, loader).getMethod("main", new Class[] { String[].class })
                .invoke(null, new Object[] { args });
        } catch (InvocationTargetException e) {
            // Rethrows what main itself threw, so the caller sees that exception and not the
            // reflection wrapper.
            throw e.getTargetException();
        }
    }
}
