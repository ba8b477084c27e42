package com.fendanex.plugins.imports;

/**
 * Thrown under bindquote(strict) when a quote is still open after the allowed number of lines
 * (rc 5101).
 */
public class BindStrictRowCountException extends Exception {
    private static final long serialVersionUID = 1L;

    public BindStrictRowCountException(String message) {
        super(message);
    }
}
