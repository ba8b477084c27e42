package com.fendanex.plugins.csvparser;

import com.fendanex.plugins.imports.BindStrictRowCountException;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * Splits the text of a delimited file into records. A record is one line, or under
 * bindquote(strict) several lines joined with "\n" while a double quote is open. Line numbers are
 * physical lines of the file, counted from 1; a record is numbered by the line it starts on.
 * Binary zeros are dropped and counted.
 */
public class CSVParser {

    private BufferedReader in;
    private int bindType = 1;          // 0 nobind, 1 strict, 2 loose
    private long quotedLineMax = 20;   // lines a strict quoted record may span
    private boolean skipEmptyLines = false;
    private long vFrom = -1;           // first and last line of the row range, -1 = open
    private long vTo = -1;

    private long lineNo = 0;           // lines read so far
    private int status = 0;            // of the last record: 0 ok, 1 unmatched quote
    private long recordLine = 0;       // line on which the last record starts
    private long nullCount = 0;
    private long nullFirstLine = 0;

    public void setInput(BufferedReader in) {
        this.in = in;
    }

    public void setBindType(int bindType) {
        this.bindType = bindType;
    }

    public void setQuotedLineMax(long quotedLineMax) {
        this.quotedLineMax = quotedLineMax;
    }

    public void setSkipEmptyLines(boolean skipEmptyLines) {
        this.skipEmptyLines = skipEmptyLines;
    }

    /**
     * Rows from line 'from' to line 'to' are returned; -1 leaves that end open.
     */
    public void setVRange(long from, long to) {
        vFrom = from;
        vTo = to;
    }

    /**
     * Zeroes the line counter, the status and the binary-zero count; the input is set by the
     * reader.
     */
    public void reset() {
        lineNo = 0;
        status = 0;
        recordLine = 0;
        nullCount = 0;
        nullFirstLine = 0;
    }

    /**
     * A new snapshot of the status of the last record read.
     */
    public ParserStatus getExitStatus() {
        return new ParserStatus(status, recordLine);
    }

    public long getNullCount() {
        return nullCount;
    }

    public long getNullFirstLine() {
        return nullFirstLine;
    }

    /**
     * Appends the next record inside the row range to sb; false at the end of the file or past
     * the range.
     */
    public boolean readRecord(StringBuilder sb) throws IOException, BindStrictRowCountException {
        while (true) {
            if (vTo > 0 && lineNo >= vTo) return false;  // the next record starts past the range
            String line = nextLine();
            if (line == null) return false;
            status = 0;
            recordLine = lineNo;
            if (skipEmptyLines && line.isEmpty()) continue;

            int mark = sb.length();
            sb.append(line);
            if (bindType == 1) {
                // a quoted field continues on the next line
                boolean open = isQuoteOpen(line, false);
                long n = 1;
                while (open) {
                    if (n >= quotedLineMax) {
                        throw new BindStrictRowCountException("quoted data starting on row "
                                + recordLine + " spans more than " + quotedLineMax + " lines");
                    }
                    String next = nextLine();
                    if (next == null) {
                        status = 1;
                        break;
                    }
                    sb.append('\n').append(next);
                    open = isQuoteOpen(next, open);
                    n++;
                }
            } else if (bindType == 2 && isQuoteOpen(line, false)) {
                status = 1;  // quotes bind within one line only
            }
            if (vFrom > 0 && recordLine < vFrom) {
                sb.setLength(mark);
                continue;
            }
            return true;
        }
    }

    private static boolean isQuoteOpen(String line, boolean open) {
        for (int i = 0; i < line.length(); i++) {
            if (line.charAt(i) == '"') open = !open;
        }
        return open;
    }

    private String nextLine() throws IOException {
        String line = in.readLine();
        if (line == null) return null;
        lineNo++;
        if (line.indexOf('\0') >= 0) {
            int len = line.length();
            line = line.replace("\0", "");
            if (nullCount == 0) nullFirstLine = lineNo;
            nullCount += len - line.length();
        }
        return line;
    }
}
