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
        Gui.edt(() -> {
            fieldBy(main, "Primary Terms").setText("moon");
            JTree services = Gui.all(main, JTree.class).get(0);
            Rectangle r = services.getRowBounds(0);
            services.dispatchEvent(new MouseEvent(services, MouseEvent.MOUSE_CLICKED, 0, 0, r.x + 8, r.y + r.height / 2, 1, false));
        });
        Gui.click(main, "Start Query");
        Gui.waitFor(() -> GeminiClient.getGemini().isSearchRunning());
        Gui.waitFor(() -> !GeminiClient.getGemini().isSearchRunning(), 60000);
        List<String> all = urls(main);
        Gui.click(main, "Find in Results...");
        Window find = Gui.waitForWindow("Find in Results");
        Gui.edt(() -> fieldBy(find, "Search for: ").setText("craters"));
        Gui.click(find, "Find");
        Window sub = Gui.waitForWindow("Subsearch Results for 'craters'");
        Thread.sleep(2000);
        shot("b");
        throw new AssertionError("RESULTS " + all + urls(sub) + urls(main));
    }
}
