package com.jallavan.gemini.evaluation;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import javax.tools.ToolProvider;

import org.junit.Test;

public class PluginManagerTest {

    @Test
    public void aPluginWhoseConstructorThrowsIsSkipped() throws Exception {
        // The directory is relative to the working directory; the compiled class is written there
        // too.
        new File("Plugins").mkdirs();
        File src = new File("Plugins", "FailingEvaluator.java");
        Files.writeString(src.toPath(), "public class FailingEvaluator extends com.jallavan.gemini.evaluation.DefaultEvaluator {\n"
                + "public FailingEvaluator() { throw new IllegalStateException(\"no data\"); }\n}\n");
        try {
            // The test class path lets the source resolve DefaultEvaluator; 0 means the compile
            // succeeded.
            assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                    "-cp", System.getProperty("java.class.path"), "-d", "Plugins", src.getPath()));
            // The throwing plugin neither propagates its exception nor counts.
            assertEquals(1, new PluginManager().getRegisteredPlugins().length);
        } finally {
            // Both files go, so later runs never load the failing plugin.
            src.delete();
            new File("Plugins", "FailingEvaluator.class").delete();
        }
    }
}
