package com.fendanex.ui;

/**
 * The file chooser that the native UITools.stFileDialog fills in.
 */
public class StFileChooser {
}
