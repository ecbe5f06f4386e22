/*
 * Checks that getIcon returns, instead of running past the ten-second timeout, when it is handed
 * bytes that are no image.
 */
package com.jallavan.client.ui;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class IconImageTest {

    @Test(timeout = 10000)
    public void dataThatIsNoImageStillReturns() {
        IconImage.getIcon(new ByteArrayInputStream("not an image".getBytes()), "no image");
    }
}
