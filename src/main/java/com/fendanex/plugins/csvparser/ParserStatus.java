package com.fendanex.plugins.csvparser;

/**
 * Snapshot of the parser's state after one record.
 */
public class ParserStatus {
    /** 0 ok, 1 unmatched quote */
    public int status;
    /** line on which the record starts */
    public long line;

    public ParserStatus(int status, long line) {
        this.status = status;
        this.line = line;
    }
}
