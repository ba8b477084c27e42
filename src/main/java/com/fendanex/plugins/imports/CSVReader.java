package com.fendanex.plugins.imports;

import com.fendanex.plugins.BreakException;
import com.fendanex.plugins.csvparser.CSVParser;
import com.fendanex.plugins.csvparser.Tokenizer;
import com.fendanex.sfi.Data;
import com.fendanex.sfi.Missing;
import com.fendanex.sfi.SFIToolkit;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Reads a delimited text file: opens it in the given charset, scans the first rows for the
 * delimiter, the variable names and the type and width of each column, and then hands out the
 * records one at a time.
 */
public class CSVReader {

    private static final int MAX_COLUMNS = 120000;  // the most variables a dataset can hold
    private static final int DELIM_SCAN_ROWS = 512;
    private static final int POLL_ROWS = 1024;

    private final String file;
    private final Charset charset;
    private BufferedReader in;
    private final CSVParser parser = new CSVParser();
    private Tokenizer tokenizer;
    private PreProcessInfo info;
    private List<String> header;
    private String usedDelimiters = "";
    private long nRead = 0;

    private DecimalFormat decimalFormat = null;
    private int caseType = 2;             // 1 preserve, 2 lower, 3 upper
    private String delimiters = "";       // "" = detect comma or tab
    private int firstRowType = 1;         // 1 auto, 2 yes, 3 no
    private int bindType = 1;             // 0 nobind, 1 strict, 2 loose
    private int stripQuoteType = 0;       // 0 default, 1 no, 2 yes
    private int hRange1 = -1;
    private int hRange2 = -1;
    private long vRange1 = -1;
    private long vRange2 = -1;
    private int varRow = -1;
    private boolean sequential = false;
    private boolean multiCharDelimiter = false;
    private String forceStringVars = "";
    private String forceNumberVars = "";
    private long maxToPreProcess = Long.MAX_VALUE;

    /**
     * Throws FileNotFoundException when the file cannot be opened and
     * UnsupportedEncodingException or UnsupportedCharsetException for a bad charset.
     */
    CSVReader(String file, String javaCharset) throws IOException {
        this.file = file;
        try {
            charset = Charset.forName(javaCharset);
        } catch (IllegalCharsetNameException e) {
            throw new UnsupportedEncodingException(javaCharset);
        }
        open();
    }

    private void open() throws IOException {
        in = new BufferedReader(new InputStreamReader(new FileInputStream(file), charset), 1 << 16);
        in.mark(1);
        if (in.read() != '\uFEFF') in.reset();  // skip a byte order mark
        parser.setInput(in);
        parser.reset();
        nRead = 0;
    }

    /**
     * Rewinds to the start of the file.
     */
    public void reset() throws IOException {
        close();
        open();
    }

    public void close() {
        try {
            if (in != null) in.close();
        } catch (IOException e) {
            // nothing left to do with the file
        }
    }

    /**
     * "" gives the default locale; otherwise a language tag such as de, de_CH or de-CH.
     */
    static Locale getLocale(String s) {
        if (s.isEmpty()) return Locale.getDefault(Locale.Category.FORMAT);
        return new Locale.Builder().setLanguageTag(s.replace('_', '-')).build();
    }

    /**
     * Guesses the encoding from the first 64K of the file: a byte order mark, else UTF-8 when
     * the bytes are valid UTF-8, else ISO-8859-1. "" when the file cannot be read or is empty.
     */
    static String getBestCharsetName(String file) {
        byte[] buf = new byte[64 * 1024];
        int n;
        try (InputStream is = new FileInputStream(file)) {
            n = is.readNBytes(buf, 0, buf.length);
        } catch (IOException e) {
            return "";
        }
        if (n == 0) return "";
        if (n >= 3 && buf[0] == (byte) 0xEF && buf[1] == (byte) 0xBB && buf[2] == (byte) 0xBF) return "UTF-8";
        if (n >= 2 && buf[0] == (byte) 0xFF && buf[1] == (byte) 0xFE) return "UTF-16LE";
        if (n >= 2 && buf[0] == (byte) 0xFE && buf[1] == (byte) 0xFF) return "UTF-16BE";
        // a sequence cut off at the end of the sample is not an error
        boolean valid = !StandardCharsets.UTF_8.newDecoder()
                .decode(ByteBuffer.wrap(buf, 0, n), CharBuffer.allocate(n), n < buf.length).isError();
        return valid ? "UTF-8" : "ISO-8859-1";
    }

    /**
     * True for values the dataset cannot hold as numbers: missing values, NaN and infinities.
     */
    static boolean isSpecialMissing(double value) {
        return Double.isNaN(value) || Double.isInfinite(value) || Missing.isMissing(value);
    }

    void setDecimalFormat(DecimalFormat decimalFormat) {
        this.decimalFormat = decimalFormat;
    }

    void setSkipEmptyLines(boolean skip) {
        parser.setSkipEmptyLines(skip);
    }

    void setCaseType(int caseType) {
        this.caseType = caseType;
    }

    void setDelimiters(String delimiters) {
        this.delimiters = delimiters;
    }

    void setFirstRowType(int firstRowType) {
        this.firstRowType = firstRowType;
    }

    void setBindType(int bindType) {
        this.bindType = bindType;
        parser.setBindType(bindType);
    }

    void setStripQuoteType(int stripQuoteType) {
        this.stripQuoteType = stripQuoteType;
    }

    void setHRange(int hRange1, int hRange2) {
        this.hRange1 = hRange1;
        this.hRange2 = hRange2;
    }

    void setVRange(long vRange1, long vRange2) {
        this.vRange1 = vRange1;
        this.vRange2 = vRange2;
    }

    void setVarRow(int varRow) {
        this.varRow = varRow;
    }

    void setTreatSequentialDelimitersAsOne(boolean sequential) {
        this.sequential = sequential;
    }

    void setMultiCharDelimiter(boolean multiCharDelimiter) {
        this.multiCharDelimiter = multiCharDelimiter;
    }

    /**
     * Column numbers of the file (1-based), separated by spaces or commas; a/b or a-b is a range.
     */
    void setForceStringVars(String list) {
        this.forceStringVars = list;
    }

    void setForceNumberVars(String list) {
        this.forceNumberVars = list;
    }

    void setMaxToPreProcess(long rows) {
        this.maxToPreProcess = rows;
    }

    void setQuotedLineMax(long lines) {
        parser.setQuotedLineMax(lines);
    }

    public CSVParser getParser() {
        return parser;
    }

    public Tokenizer getTokenizer() {
        return tokenizer;
    }

    public PreProcessInfo getPreProcessInfo() {
        return info;
    }

    String getPrintableDelimiters() {
        return usedDelimiters.replace("\t", "\\t");
    }

    String makeIndexedName(int col0) {
        return "v" + (col0 + 1);
    }

    /**
     * Appends the next record to sb; false at the end of the file or past the row range.
     */
    public boolean readLine(StringBuilder sb) throws IOException, BreakException, BindStrictRowCountException {
        if (++nRead % POLL_ROWS == 0 && SFIToolkit.pollstd() != 0) throw new BreakException();
        return parser.readRecord(sb);
    }

    /**
     * Scans up to maxToPreProcess data rows for the delimiter, the variable names, the column
     * count and each column's type and width. Returns 0.
     */
    int preProcessFile() throws IOException, BreakException, BindStrictRowCountException {
        StringBuilder sb = new StringBuilder();
        usedDelimiters = delimiters.isEmpty() ? detectDelimiter(sb) : delimiters;
        tokenizer = new Tokenizer(usedDelimiters, multiCharDelimiter, sequential, bindType,
                stripQuoteType, hRange1, hRange2);

        // The same rows as the data pass: the name row, then the row range after it.
        reset();
        parser.setVRange(varRow, -1);
        List<String> first = null;
        long firstLine = 0;
        if (readLine(sb)) {
            first = tokens(sb);
            firstLine = parser.getExitStatus().line;
        }
        sb.setLength(0);
        long from = Math.max(varRow + 1, vRange1);
        parser.setVRange(from, vRange2);
        ColumnStats stats = new ColumnStats();
        for (long n = 0; n < maxToPreProcess && readLine(sb); n++) {
            stats.add(tokens(sb));
            sb.setLength(0);
        }

        boolean useFirst;
        if (firstRowType == 2) useFirst = first != null;
        else if (firstRowType == 3) useFirst = false;
        else useFirst = first != null && looksLikeNames(first, stats);
        // Without names the first row is data when it lies inside the row range.
        if (!useFirst && first != null && firstLine >= from && (vRange2 <= 0 || firstLine <= vRange2)) {
            stats.add(first);
        }
        header = useFirst ? first : null;

        int n = Math.max(stats.nCols, useFirst ? first.size() : 0);
        int[] types = new int[n];
        int[] sizes = new int[n];
        int[] avgSizes = new int[n];
        for (int i = 0; i < n; i++) {
            int fileCol = Math.max(hRange1, 1) + i;
            boolean numeric = i >= stats.nCols || stats.numeric[i];
            if (isListed(forceStringVars, fileCol)) types[i] = 3;
            else if (isListed(forceNumberVars, fileCol)) types[i] = 4;
            else types[i] = numeric ? 2 : 1;
            if (i < stats.nCols) {
                sizes[i] = types[i] == 2 || types[i] == 4 ? stats.bestType[i] : stats.maxBytes[i];
                avgSizes[i] = (int) (stats.sumBytes[i] / Math.max(1, stats.nRows));
            } else {
                sizes[i] = 1;
            }
        }
        info = new PreProcessInfo(useFirst, types, sizes, avgSizes);
        return 0;
    }

    /**
     * Tab when the first row holds more tabs than commas outside quotes, comma when it holds
     * more commas; on a tie the first rows decide, and comma when they tie too.
     */
    private String detectDelimiter(StringBuilder sb) throws IOException, BreakException, BindStrictRowCountException {
        reset();
        parser.setVRange(-1, -1);
        long[] firstCount = null;
        long[] total = new long[2];
        for (int n = 0; n < DELIM_SCAN_ROWS && readLine(sb); n++) {
            long[] count = new long[2];
            boolean inQuote = false;
            for (int i = 0; i < sb.length(); i++) {
                char c = sb.charAt(i);
                if (c == '"' && bindType != 0) inQuote = !inQuote;
                else if (!inQuote && c == '\t') count[0]++;
                else if (!inQuote && c == ',') count[1]++;
            }
            if (firstCount == null) firstCount = count;
            total[0] += count[0];
            total[1] += count[1];
            sb.setLength(0);
        }
        if (firstCount != null && firstCount[0] != firstCount[1]) return firstCount[0] > firstCount[1] ? "\t" : ",";
        return total[0] > total[1] ? "\t" : ",";
    }

    private List<String> tokens(StringBuilder sb) {
        List<String> list = new ArrayList<>();
        tokenizer.setString(sb);
        while (tokenizer.hasMoreTokens()) list.add(tokenizer.nextToken());
        return list;
    }

    /**
     * The first row names the variables when none of its cells is a number and some column
     * that it names holds only numbers below it.
     */
    private boolean looksLikeNames(List<String> first, ColumnStats stats) {
        boolean numericBelow = false;
        for (int i = 0; i < first.size(); i++) {
            String tok = first.get(i);
            if (tok.isEmpty()) continue;
            if (parseNumber(tok) != null) return false;
            if (i < stats.nCols && stats.numeric[i] && stats.nonEmpty[i] > 0) numericBelow = true;
        }
        return numericBelow;
    }

    /**
     * The value of a token as the importer parses it, or null when it is not a number. It must
     * accept exactly what the importer's parsers accept.
     */
    private Double parseNumber(String tok) {
        double v;
        if (decimalFormat == null) {
            try {
                v = Double.parseDouble(tok);
            } catch (IllegalArgumentException e) {
                return Data.getRealOfString(tok);
            }
        } else {
            if (Missing.parseIsMissing(tok)) return Data.getRealOfString(tok);
            String trimtok = tok.trim();
            ParsePosition pos = new ParsePosition(0);
            Number number = decimalFormat.parse(trimtok.toUpperCase(), pos);
            if (pos.getIndex() != trimtok.length() || pos.getErrorIndex() != -1) return null;
            v = number.doubleValue();
        }
        return isSpecialMissing(v) ? Missing.getValue() : v;
    }

    private static boolean isListed(String list, int col) {
        for (String item : list.trim().split("[\\s,]+")) {
            String[] ab = item.split("[/-]", 2);
            try {
                int a = Integer.parseInt(ab[0]);
                int b = ab.length > 1 ? Integer.parseInt(ab[1]) : a;
                if (col >= a && col <= b) return true;
            } catch (NumberFormatException e) {
                // not a column number
            }
        }
        return false;
    }

    /**
     * [0][i] is the variable name of column i (valid, unique, in the chosen case) and [1][i] the
     * text it was made from.
     */
    String[][] getVariableNames() throws TooManyColumnsException {
        int n = info.getColCount();
        if (n > MAX_COLUMNS) {
            throw new TooManyColumnsException("too many variables; the file has " + n
                    + " columns, at most " + MAX_COLUMNS + " are allowed");
        }
        String[][] names = new String[2][n];
        Set<String> used = new HashSet<>();
        for (int i = 0; i < n; i++) {
            String raw = header != null && i < header.size() ? header.get(i) : makeIndexedName(i);
            String name = header != null ? makeName(raw) : raw;
            if (name == null || used.contains(name)) name = makeIndexedName(i);
            for (int k = 2; used.contains(name); k++) name = makeIndexedName(i) + "_" + k;
            used.add(name);
            names[0][i] = name;
            names[1][i] = raw;
        }
        return names;
    }

    /**
     * The host's name for the header text in the chosen case; null when the text is blank or
     * gives no valid name.
     */
    private String makeName(String raw) {
        if (raw.trim().isEmpty()) return null;
        String s = Data.makeVarName(raw, caseType != 2);
        if (caseType == 3) s = s.toUpperCase(Locale.ROOT);
        return SFIToolkit.isValidVariableName(s) ? s : null;
    }

    /**
     * Per-column counts over the scanned data rows.
     */
    private class ColumnStats {
        int nCols = 0;
        long nRows = 0;
        boolean[] numeric = new boolean[0];
        int[] bestType = new int[0];
        int[] maxBytes = new int[0];
        long[] sumBytes = new long[0];
        long[] nonEmpty = new long[0];

        void add(List<String> row) {
            nRows++;
            if (row.size() > numeric.length) grow(row.size());
            nCols = Math.max(nCols, row.size());
            for (int i = 0; i < row.size(); i++) {
                String tok = row.get(i);
                int bytes = tok.getBytes(StandardCharsets.UTF_8).length;
                maxBytes[i] = Math.max(maxBytes[i], bytes);
                sumBytes[i] += bytes;
                if (tok.isEmpty()) continue;
                nonEmpty[i]++;
                Double v = parseNumber(tok);
                if (v == null) numeric[i] = false;
                else if (!Missing.isMissing(v)) bestType[i] = Math.max(bestType[i], Data.getBestType(v));
            }
        }

        private void grow(int n) {
            int old = numeric.length;
            numeric = Arrays.copyOf(numeric, n);
            Arrays.fill(numeric, old, n, true);
            bestType = Arrays.copyOf(bestType, n);
            Arrays.fill(bestType, old, n, 1);
            maxBytes = Arrays.copyOf(maxBytes, n);
            sumBytes = Arrays.copyOf(sumBytes, n);
            nonEmpty = Arrays.copyOf(nonEmpty, n);
        }
    }
}
