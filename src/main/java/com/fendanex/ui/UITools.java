/*
 * Static window helpers. Native calls into the host application run or queue commands, show
 * dialogs and report the main window's position and size. Pure Java code centers windows, checks
 * screen visibility, detects Retina displays and works out DPI scale factors. It also swaps the
 * Swing default fonts on Mac once per run.
 */
package com.fendanex.ui;

import com.fendanex.sfi.util.Platform;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.geom.AffineTransform;
import java.lang.reflect.Method;
import java.util.Enumeration;

import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

public final class UITools {
	private UITools() {
	}

	public static native void queue(String command, boolean clearInput);

	public static native boolean isStataBusy();

	public static native int execute(String command);

	public static native boolean showDialog(String title, String bmpName, String message);

	public static native void registerWindows();

	/**
	 * With no owner the window is centered over the host window. Otherwise it is centered over the
	 * owner's on-screen bounds, and getLocationOnScreen needs the owner to be showing.
	 */
	public static void centerOnParent(Window window) {
		Container parent = window.getOwner();
		if (parent == null)
			centerOnStata(window);
		else
			center(window, new Rectangle(parent.getLocationOnScreen(), parent.getSize()));
	}

	/**
	 * Shrinks the window to fit the screen before centering. A 2000x900 window on a 1920x1080
	 * screen becomes 1920x900 at x=0, y=90.
	 */
	public static void centerOnScreen(Window window) {
		Toolkit toolKit = Toolkit.getDefaultToolkit();
		Rectangle rcScreen = new Rectangle(toolKit.getScreenSize());
		Dimension size = window.getSize();
		Dimension screenSize = new Dimension(rcScreen.width, rcScreen.height);
		if (size.height > screenSize.height)
			size.height = screenSize.height;
		if (size.width > screenSize.width)
			size.width = screenSize.width;
		window.setSize(size);
		center(window, rcScreen);
	}

	private static void center(Window window, Rectangle r) {
		if (window == null || r == null)
			throw new IllegalArgumentException("null Window or Rectangle passed");

		Dimension size = window.getSize();
		// For r=(100,50,800,600) and a 400x300 window, x=300 and y=200. x may go below r.x when
		// the window is wider than r, but y is clamped to r.y so the top edge stays inside r.
		final int x = (r.width - size.width) / 2 + r.x;
		int y = (r.height - size.height) / 2 + r.y;
		if (y < r.y)
			y = r.y;
		window.setLocation(x, y);
	}

	public static void centerOnStata(Window window) {
		// On Java 9 and later each coordinate is divided by screenRes/96; at 144 dpi the scale is
		// 1.5, so a native width of 1500 becomes 1000.
		Rectangle r = new Rectangle(_getWindowX(), _getWindowY(), _getWindowCX(), _getWindowCY());
		if ((getJavaMajorVersion() >= 9)){
			int screenRes = Toolkit.getDefaultToolkit().getScreenResolution();
			double scale = 1.0;
			scale = (double)screenRes / 96.0;
			r.width = (int)((1.0/scale) * (double)r.width );
			r.height = (int)((1.0/scale) * (double)r.height );
			r.x = (int)((1.0/scale) * (double)r.x );
			r.y = (int)((1.0/scale) * (double)r.y );
		}
		center(window, r);
	}

	/**
	 * True only if a single screen configuration contains the whole rectangle; a rectangle
	 * spanning two monitors gives false.
	 */
	public static boolean isRectFullyVisible(Rectangle rect) {
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice[] gs = ge.getScreenDevices();

		for (int j = 0; j < gs.length; j++) {
			GraphicsDevice gd = gs[j];
			GraphicsConfiguration[] gc = gd.getConfigurations();
			for (int i = 0; i < gc.length; i++) {
				if (gc[i].getBounds().contains(rect))
					return true;
			}
		}

		return false;
	}

	public static native void view(String url);

	public static native int _getSysWindowBg();

	public static native int _getWindowX();

	public static native int _getWindowY();

	public static native int _getWindowCX();

	public static native int _getWindowCY();

	public static native int _getSnLast();

	public static native boolean _isDarkThemeAcive();

	static native void stFileDialog(StFileChooser fileChooser, String title, String directory,
			String defaultName, String filter, boolean bMultiSelect, boolean bSaveMode);

	private static boolean isOnRetinaDisplayJava8() {
		// only the main screen is checked
		GraphicsConfiguration graphicsConfiguration = GraphicsEnvironment.
				getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
		GraphicsDevice device;
		if (graphicsConfiguration == null) {
			device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
		} else {
			device = graphicsConfiguration.getDevice();
		}

		try {
			// Looked up by reflection since getScaleFactor is not part of the GraphicsDevice API;
			// if it is missing or fails the display counts as non-Retina, and only an Integer
			// value of 2 counts as Retina.
			Method getScaleFactorMethod = device.getClass().getMethod("getScaleFactor");
			Object scale = getScaleFactorMethod.invoke(device);
			return scale instanceof Integer && (Integer) scale == 2 ? true : false;
		} catch (ReflectiveOperationException e) {
			return false;
		}
	}

	private static boolean isOnRetinaDisplayJava9() {
		GraphicsConfiguration gfxConfig = GraphicsEnvironment
				.getLocalGraphicsEnvironment().getDefaultScreenDevice()
				.getDefaultConfiguration();

		AffineTransform transform = gfxConfig.getDefaultTransform();

		// a scaled (non-identity) default transform means a Retina display
		return !transform.isIdentity();
	}

	public static boolean isRetina() {
		if (Platform.isMac()) {
			if (getJavaMajorVersion() >= 9)
				return isOnRetinaDisplayJava9();
			else
				return isOnRetinaDisplayJava8();
		} else
			return false;
	}

	/**
	 * Java 9 and later always return 1.0. Earlier versions use screenRes/96 except on Mac, and are
	 * floored at 1.0, so 120 dpi gives 1.25 while 72 dpi still gives 1.0.
	 */
	public static double getScaleFactor() {
		int screenRes = Toolkit.getDefaultToolkit().getScreenResolution();
		double scale = 1.0;
		if (getJavaMajorVersion() >= 9) {			
			return scale; // -- Java 9+ automatically scales our UI
		}
		if (Platform.isWindows()) {
			scale = (double) screenRes / 96.0;
		} else if (Platform.isMac()) {
			// no extra scaling on Mac
			scale = 1.0;
		} else {
			scale = (double) screenRes / 96.0;
		}
		return Math.max(scale,1.0);
	}
	
	public static int scaleX(int x) {
		// Rounds up, so at 1.25 a value of 10 becomes 13, and no positive value shrinks.
		return (int)Math.ceil(x * getScaleFactor());
		
	}
	public static int scaleY(int y) {
		return (int)Math.ceil(y * getScaleFactor());
	}
	
	static int scale(int v) {
		return (int)Math.ceil( v * getScaleFactor());
	}

	/**
	 * Set by setupGlobalFonts so later calls return at once.
	 */
	static boolean globalFontsSetup = false;

	
	/**
	 * "1.8.0_292" yields "8"; "11.0.2" yields "11"; a version with no dot such as "17" is parsed
	 * whole.
	 */
	public static int getJavaMajorVersion() {
		String version = System.getProperty("java.version");
		if(version.startsWith("1.")) {
			version = version.substring(2, 3);
		} else {
			int dot = version.indexOf(".");
			if(dot != -1) { version = version.substring(0, dot); }
		} return Integer.parseInt(version);
	}
	
	public static void setupGlobalFonts() {
		if (globalFontsSetup)
			return;
		
		if (Platform.isMac()) {
			UIDefaults defaults = UIManager.getDefaults();
			Enumeration<Object> keys = defaults.keys();
			while (keys.hasMoreElements()) {
				Object key = keys.nextElement();
				if (key instanceof String) {
					String keyString = (String) key;
					if (keyString.endsWith(".font")) {
						// Reads through UIManager, then writes into the defaults table the keys
						// came from.
						FontUIResource font = (FontUIResource) UIManager.get(key);
						int size = font.getSize();
						Font f = new Font(font.getFamily(), font.getStyle(), size);
						// When Platform.isMac("10.12") holds, the family is replaced by the AppKit
						// system font, keeping the original style and size.
						if (Platform.isMac("10.12")) {
							// use the AppKit system font
							f = new Font(".SF NS Text", font.getStyle(), size);
						} 
						// Wrapping in FontUIResource keeps the value marked as a UI resource, so a
						// look-and-feel change can still replace it.
						font = new FontUIResource(f);
						defaults.put(key, font);
					}
				}
			}
		}
		
		// Set even when not on Mac, so non-Mac calls also become no-ops after the first.
		globalFontsSetup = true;
	}
}
