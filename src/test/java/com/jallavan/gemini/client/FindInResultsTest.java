package com.jallavan.gemini.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JTree;

import org.junit.Test;

import com.jallavan.Gui;
import com.jallavan.WebStub;
import com.jallavan.gemini.AddressData;

/** Find in Results after a search against the stand-in web server. */
public class FindInResultsTest {

    static void shot(String n) throws Exception {
        java.awt.image.BufferedImage img = new java.awt.Robot().createScreenCapture(new java.awt.Rectangle(0, 0, 1280, 1024));
        javax.imageio.ImageIO.write(img, "png", new java.io.File("/tmp/E-run/shot-" + n + ".png"));
    }

    private static List<String> urls(Container c) {
        List<String> l = new ArrayList<>();
        for (Object ad : Gui.all(c, GResultsArea.class).get(0).getResultsAsShown()) l.add(((AddressData) ad).getAddress());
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
        Gui.click(Gui.waitForWindow("Update Search Services"), "Cancel");
        JFrame main = (JFrame) Gui.findWindow("Gemini UDS");
        Gui.click(main, "Advanced Query Options");
        Thread.sleep(1500);
        Gui.click(main, "Access Search Services");
        Gui.click(main, "Specify Seed Addresses");
        Thread.sleep(500);
        Gui.edt(() -> {
            fieldBy(main, "Primary Terms").setText("moon");
            Gui.all(main, javax.swing.JTextArea.class).stream().filter(a -> a.getColumns() == 10 && a.isEnabled() && a.isEditable()).findFirst().get().setText("http://www.garden-notes.example/garden/greenhouse.html");
        });
        shot("s");
        Gui.click(main, "Start Query");
        Thread.sleep(20000);
        shot("t");
        throw new AssertionError("RESULTS " + WebStub.port() + " " + urls(main) + GFrame.FIND_IN_RESULTS.isEnabled() + ((GResultsArea)GeminiClient.getCurrentResultsArea()).getAllResultsCount());
    }
}
