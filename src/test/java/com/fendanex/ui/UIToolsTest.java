package com.fendanex.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.swing.JFrame;

import org.junit.jupiter.api.Test;

/** Needs a display: run under Xvfb. */
class UIToolsTest {
    @Test
    void swingHelpersCentreScaleAndCheckVisibility() {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        JFrame window = new JFrame();
        window.setSize(300, 200);
        UITools.centerOnScreen(window);
        assertEquals((screen.width - 300) / 2, window.getX());
        assertEquals((screen.height - 200) / 2, window.getY());
        window.setSize(300, screen.height + 100);
        UITools.centerOnScreen(window);
        assertEquals(0, window.getY());
        window.setSize(screen.width + 100, 200);
        UITools.centerOnScreen(window);
        assertEquals(screen.width, window.getWidth());
        assertEquals(0, window.getX());
        window.dispose();

        assertEquals(Runtime.version().feature(), UITools.getJavaMajorVersion());
        assertEquals(1.0, UITools.getScaleFactor());
        assertEquals(10, UITools.scaleX(10));
        assertEquals(7, UITools.scaleY(7));
        assertFalse(UITools.isRetina());
        assertTrue(UITools.isRectFullyVisible(new Rectangle(10, 10, 100, 100)));
        assertFalse(UITools.isRectFullyVisible(new Rectangle(-10, 10, 100, 100)));
    }
}
