package com.jallavan.gemini.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.Test;

import com.jallavan.Gui;
import com.jallavan.WebStub;
import com.jallavan.gemini.AddressData;

/** Find in Results after a search against the stand-in web server. */
public class FindInResultsTest {

    private static List<String> urls(GResultsArea area) {
        List<String> l = new ArrayList<>();
        for (Object ad : area.getResultsAsShown()) l.add(((AddressData) ad).getAddress());
        java.util.Collections.sort(l);
        return l;
    }

    private static JTextField fieldBy(Container root, String label) {
        for (JLabel l : Gui.all(root, JLabel.class)) {
            if (label.equals(l.getText())) return Gui.all(l.getParent(), JTextField.class).get(0);
        }
        throw new AssertionError("no field " + label);
    }

    @Test
    public void findWordsInTheResultsOfASearch() throws Exception {
        WebStub.startAsProxy();
        Gui.startNewInstall();
        JFrame main = (JFrame) Gui.findWindow("Gemini UDS");
        Gui.edt(() -> fieldBy(main, "Primary Terms").setText("moon"));
        Gui.click(main, "Start Query");
        Thread.sleep(30000);
        GResultsArea results = (GResultsArea) GeminiClient.getCurrentResultsArea();
        throw new AssertionError("RESULTS " + urls(results) + " " + results.getAllResultsCount());
    }
}
