/*
 * Parses a search service description from an XML string, writes it back to a temporary file as an
 * XML document, and parses that file again. The test checks that the name, URL, keyword key and
 * the values of a parameter key given twice all survive the round trip.
 */
package com.jallavan.gemini;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class SearchServiceFileTest {
    /**
     * The key "lang" appears in two parameter pairs, with "en" then "de", and the test expects
     * both values back as one String array in that order; "q" is given an empty value.
     */
    static final String SVC = "<?xml version=\"1.0\"?>\n"
        + "<SService xmlns=\"http://www.jallavan.com/products/Gemini/\">\n"
        + "<svcName>Test Engine</svcName><svcDesc>for tests</svcDesc><svcType>GET</svcType>\n"
        + "<svcKeyKey>q</svcKeyKey><svcCate>Web</svcCate><svcURL>http://www.engine.example/search</svcURL>\n"
        + "<svcParams><svcParamPair><svcParamKey>q</svcParamKey><svcParamVal></svcParamVal></svcParamPair>\n"
        + "<svcParamPair><svcParamKey>lang</svcParamKey><svcParamVal>en</svcParamVal></svcParamPair>\n"
        + "<svcParamPair><svcParamKey>lang</svcParamKey><svcParamVal>de</svcParamVal></svcParamPair></svcParams>\n"
        + "</SService>\n";

    @Test
    public void readsAServiceWithParametersAndWritesItBack() throws Exception {
        SearchServiceSpec spec = XMLIO.createSearchServiceSpec(SVC);
        assertEquals("Test Engine", spec.getName());
        assertArrayEquals(new String[] {"en", "de"}, (String[]) spec.getSSProperties().get("lang"));

        File back = File.createTempFile("engine-back", ".svc");
        // Only the unique temporary name is wanted, so the empty file is deleted before
        // writeXMLDocument writes to that path.
        back.delete();
        FileIO.writeXMLDocument(XMLIO.createSearchServiceSpecDocument(spec), back);
        // The written file is read back as UTF-8 text and parsed with the same method that parsed
        // the original string.
        SearchServiceSpec again = XMLIO.createSearchServiceSpec(new String(Files.readAllBytes(back.toPath()), "UTF-8"));
        assertEquals(spec.getName(), again.getName());
        assertEquals(spec.getURL(), again.getURL());
        assertEquals(spec.getKeywordKey(), again.getKeywordKey());
        // repeated keys keep all their values
        assertEquals(new HashSet<Object>(Arrays.asList((Object[]) spec.getSSProperties().get("lang"))),
                new HashSet<Object>(Arrays.asList((Object[]) again.getSSProperties().get("lang"))));
    }
}
