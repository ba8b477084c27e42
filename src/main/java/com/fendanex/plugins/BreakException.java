package com.fendanex.plugins;

/**
 * Thrown when the user asks to break a running command; the plug-in then returns rc 1.
 */
public class BreakException extends Exception {
    private static final long serialVersionUID = 1L;

    public BreakException() {
        super("--Break--");
    }
}
