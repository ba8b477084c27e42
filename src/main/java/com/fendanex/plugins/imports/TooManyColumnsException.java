package com.fendanex.plugins.imports;

/**
 * Thrown when the file has more columns than the dataset can hold (rc 900).
 */
public class TooManyColumnsException extends Exception {
    private static final long serialVersionUID = 1L;

    public TooManyColumnsException(String message) {
        super(message);
    }
}
