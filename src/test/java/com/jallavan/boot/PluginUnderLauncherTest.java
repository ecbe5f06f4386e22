package com.jallavan.boot;

import static org.junit.Assert.assertEquals;

import javax.swing.JFrame;

import org.junit.AfterClass;
import org.junit.Test;

import com.jallavan.gemini.client.PrefsDialogTest;

/**
 * An evaluator plug-in in ./Plugins is registered when the program runs under the launcher, whose
 * loader (not the system class path) holds the classes the plug-in extends.
 */
public class PluginUnderLauncherTest {

    @AfterClass
    public static void removePlugin() {
        // Removed after the class so later tests do not find the plug-in.
        PrefsDialogTest.removePlugin();
    }

    @Test
    public void aPluginIsRegisteredUnderTheLauncher() throws Exception {
        PrefsDialogTest.compilePlugin();
        JFrame main = BootLoaderTest.startNewInstallUnderLauncher("-con");
        ClassLoader loader = main.getClass().getClassLoader();
        // Reached by reflection through the launcher's loader: the test's own GPreferences is
        // another class.
        Object manager = loader.loadClass("com.jallavan.gemini.GPreferences").getMethod("getPluginManager").invoke(null);
        Object[] plugins = (Object[]) manager.getClass().getMethod("getRegisteredPlugins").invoke(manager);
        // The compiled plug-in is expected second, after one other registered plug-in.
        assertEquals(2, plugins.length);
        assertEquals(PrefsDialogTest.PLUGIN, plugins[1].toString());
    }
}
