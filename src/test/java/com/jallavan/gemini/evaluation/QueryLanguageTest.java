package com.jallavan.gemini.evaluation;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Test;

public class QueryLanguageTest {

    @Test
    public void parsesWordsPhrasesRegexOperatorsAndWeights() throws Exception {
        ParseTree tree = ParseTree.createParseTree("(java OR \"swing toolkit\")*2 AND NOT /ap+le/");
        assertEquals(Arrays.asList("java", "swing toolkit"), tree.getKeywords());
        assertEquals(Arrays.asList("ap+le"), tree.getRegex());
        String dump = tree.toString();
        assertTrue(dump, dump.contains("type:AND"));
        assertTrue(dump, dump.contains("type:OR"));
        assertTrue(dump, dump.contains("type:NOT"));
        // The leaf keeps weight 1, while the group's *2 makes its total weight 2.
        assertTrue(dump, dump.contains("WordLeaf[weight:1;  totalWeight:2;  java]"));
        // the same query parses to an equal tree; another phrase does not
        assertEquals(tree.getRoot(), ParseTree.createParseTree("(java OR \"swing toolkit\")*2 AND NOT /ap+le/").getRoot());
        // Only the phrase text differs, so equality must compare leaf contents.
        assertNotEquals(tree.getRoot(), ParseTree.createParseTree("(java OR \"swing kit\")*2 AND NOT /ap+le/").getRoot());
        // a tree may have no root: two such trees are equal, and unequal to any other
        assertEquals(new ParseTree(null), new ParseTree(null));
        // A rootless tree equals only another rootless tree.
        assertNotEquals(new ParseTree(null), tree);
    }

    @Test
    public void malformedQueriesCarryASuggestion() {
        // An unclosed quote, a stray ")", an unclosed "(" and an unclosed regex slash.
        String[] bad = {"\"open quote", "dog)", "(dog", "/open regex"};
        for (int i = 0; i < bad.length; i++) {
            try {
                ParseTree.createParseTree(bad[i]);
                fail("parsed: " + bad[i]);
            } catch (ParseException e) {
                assertNotNull(bad[i], e.getSuggestion());
            }
        }
    }

    @Test
    public void commandLineParsesTheGivenQuery() {
        // Output is captured, and the stream is restored in finally even if main throws.
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out));
        try {
            ParseQueryString.main(new String[] {"-i", "cats AND \"big dogs\"*3"});
        } finally {
            System.setOut(old);
        }
        // Weight 3 comes from the *3 applied to the phrase alone.
        assertTrue(out.toString(), out.toString().contains("QuotedLeaf[weight:3;  totalWeight:3\";  big dogs\"]"));
    }
}
