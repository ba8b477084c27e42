package com.fendanex.plugins.csvparser;

/**
 * Splits one record into tokens. Only the columns inside the column range are returned,
 * numbered consecutively. The configuration is fixed at construction; a copy shares it and has
 * its own line state, so copies can work on different records at the same time.
 */
public class Tokenizer {

    private final String delimiters;
    private final boolean multiChar;      // the whole string is one delimiter
    private final boolean sequential;     // consecutive delimiters count as one
    private final int bindType;           // 0 nobind, 1 strict, 2 loose
    private final int stripQuoteType;     // 0 default, 1 no, 2 yes
    private final int hRange1;            // first and last column, 1-based, -1 = open
    private final int hRange2;

    private CharSequence line;
    private int pos;
    private int col;                      // tokens consumed, including skipped columns
    private boolean more;

    public Tokenizer(String delimiters, boolean multiChar, boolean sequential, int bindType,
            int stripQuoteType, int hRange1, int hRange2) {
        this.delimiters = delimiters;
        this.multiChar = multiChar;
        this.sequential = sequential;
        this.bindType = bindType;
        this.stripQuoteType = stripQuoteType;
        this.hRange1 = hRange1;
        this.hRange2 = hRange2;
    }

    public Tokenizer(Tokenizer t) {
        this(t.delimiters, t.multiChar, t.sequential, t.bindType, t.stripQuoteType, t.hRange1,
                t.hRange2);
    }

    public void setString(StringBuilder line) {
        this.line = line;
        pos = 0;
        col = 0;
        more = true;
    }

    public boolean hasMoreTokens() {
        while (more && hRange1 > 0 && col < hRange1 - 1) scan();  // columns before the range
        return more && (hRange2 <= 0 || col < hRange2);
    }

    public String nextToken() {
        return strip(scan());
    }

    /**
     * Returns the raw text up to the next delimiter outside quotes and moves past it.
     */
    private String scan() {
        int start = pos;
        int len = line.length();
        boolean inQuote = false;
        col++;
        for (int i = pos; i < len; i++) {
            char c = line.charAt(i);
            if (c == '"' && bindType != 0) {
                inQuote = !inQuote;
                continue;
            }
            int d;
            if (!inQuote && (d = delimiterAt(i)) > 0) {
                pos = i + d;
                if (sequential) {
                    while ((d = delimiterAt(pos)) > 0) pos += d;
                }
                return line.subSequence(start, i).toString();
            }
        }
        pos = len;
        more = false;
        return line.subSequence(start, len).toString();
    }

    /**
     * Length of the delimiter starting at i, 0 if there is none.
     */
    private int delimiterAt(int i) {
        if (i >= line.length()) return 0;
        if (!multiChar) return delimiters.indexOf(line.charAt(i)) >= 0 ? 1 : 0;
        int n = delimiters.length();
        if (i + n > line.length()) return 0;
        for (int k = 0; k < n; k++) {
            if (line.charAt(i + k) != delimiters.charAt(k)) return 0;
        }
        return n;
    }

    private String strip(String tok) {
        if (stripQuoteType == 1) return tok;
        if (stripQuoteType == 2) return tok.replace("\"", "");
        // default: enclosing quotes are removed and doubled quotes inside become one
        if (tok.length() >= 2 && tok.charAt(0) == '"' && tok.charAt(tok.length() - 1) == '"') {
            return tok.substring(1, tok.length() - 1).replace("\"\"", "\"");
        }
        return tok;
    }
}
