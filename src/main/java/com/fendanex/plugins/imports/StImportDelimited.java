/*
 * Imports a delimited text file into the current dataset from options passed in local macros, and
 * returns a numeric status code. main turns the macros into fields and picks a character set.
 * doImport then has a CSVReader pre-scan the first rows to infer variable names and storage types,
 * creates those variables, and hands the rewound file to a DataProcessor that tokenizes each line
 * and stores every cell, either on the calling thread or through a producer thread, a two-slot
 * queue, a consumer thread and a ForkJoinPool. When the first pass returns -1, because a number
 * failed to parse or a line held more tokens than variables, doImport drops every variable,
 * re-scans the whole file for types, recreates the variables and repeats the pass with unparsable
 * numbers stored as missing. Parallel stores share a StampedLock and two counters, so stores that
 * may change a variable's type or width take the write lock while plain stores run concurrently.
 */
package com.fendanex.plugins.imports;

import com.fendanex.plugins.BreakException;
import com.fendanex.plugins.csvparser.CSVParser;
import com.fendanex.plugins.csvparser.ParserStatus;
import com.fendanex.plugins.csvparser.Tokenizer;
import com.fendanex.sfi.Data;
import com.fendanex.sfi.DisplayMode;
import com.fendanex.sfi.Macro;
import com.fendanex.sfi.Missing;
import com.fendanex.sfi.SFIToolkit;

import java.io.FileNotFoundException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.IllformedLocaleException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.StampedLock;

/**
 * Holds the parsed options as fields filled by main, plus the reader and thread pool that doImport
 * creates and releases in its finally block.
 */
public class StImportDelimited {

    private String filename;
    private String optDelim;
    /**
     * Bind mode from prsBindType: 1 strict, which is also used for unknown text, 2 loose, 0
     * nobind.
     */
    private int optBindType;
    /**
     * Strip-quote mode from prsStripQuoteType: 0 default, 1 no, 2 yes.
     */
    private int optStripQuoteType; 
    private boolean optSequentialDelm;
    private boolean optMultiCharDelm;
    private boolean optFavorStrFixed;
    /**
     * Row holding the variable names, or -1 when none was given; a value of 0 or more forces
     * first-row type 2 and moves the data start past that row.
     */
    private int vRowOverride;
    /**
     * Row and column bounds default to -1 when their macro is empty or not an integer.
     */
    private long vRange1;
    private long vRange2;
    private int hRange1;
    private int hRange2;
    /**
     * Defaults to 20 and goes to reader.setQuotedLineMax; a strict-bind overflow is reported with
     * a hint to raise it.
     */
    private long maxQuotedRows;
    /**
     * Case mode from prsCaseType: 1 preserve, 2 lower, which is also the default, 3 upper.
     */
    private int optCaseType;
    private boolean optAsString;
    /**
     * First-row mode from prsFirstRowType: 1 auto, which is also the default, 2 yes, 3 no.
     */
    private int optFirstRowType;
    private String optStrVars;
    private String optNumVars;
    private String optCharset;
    
    /**
     * Turned on by main when any of the number-locale, group-separator or decimal-separator macros
     * is non-empty; selects the DecimalFormat parser over Double.parseDouble.
     */
    private boolean useLocaleParsing = false;
    /**
     * '\0' means the separator was not given, so the locale's own separator stays in effect.
     */
    private char optParseGroupSep;
    private char optParseDecSep;
    private Locale optParseNumLocale = null;
    
    /**
     * Rows read by the first pre-scan; the rescan after a type conflict lifts the limit to
     * Long.MAX_VALUE.
     */
    private final int PREPROCESS_ROWS = 512;

    private ForkJoinPool pool = null;  
    /**
     * Upper bound for the worker count, lowered by createVariables from the column count, the
     * summed string widths and the share of strL columns.
     */
    private int maxProcs = Integer.MAX_VALUE;    //for multi-threading
    
    CSVReader reader = null;  // for import file processing
    
    private static final String LATIN_charset="ISO-8859-1";
    private static final String MAC_charset="MacRoman";
    
    /**
     * Built by setupLocaleParsing only when locale parsing is on; it stays null otherwise.
     */
    DecimalFormat decimalFormat;
    DecimalFormatSymbols symbols;
    
    /**
     * Status of the last import, returned by main.
     */
    private volatile int m_rc = 0;
    
    /**
     * Reads every option from local macros, resolves the charset and runs doImport, returning its
     * code; an ill-formed number locale returns 198 before the file is opened.
     */
    public static int main(String[] args) {
        StImportDelimited impt = new StImportDelimited();
        
        impt.filename       = Macro.getLocalSafe("j_filename"); 
        impt.vRange1        = getLongOpt("j_vRange1", -1);
        impt.vRange2        = getLongOpt("j_vRange2", -1);
        impt.hRange1        = getIntOpt("j_hRange1", -1);
        impt.hRange2        = getIntOpt("j_hRange2", -1);
        impt.optCaseType    = prsCaseType(Macro.getLocalSafe("j_caseType"));
        impt.optDelim       = Macro.getLocalSafe("j_delimiter");
        impt.optAsString    = getSwitchOpt("j_asstring");
        impt.optFirstRowType= prsFirstRowType(Macro.getLocalSafe("j_firstrow"));
        impt.optBindType    = prsBindType(Macro.getLocalSafe("j_bindquotes"));
        impt.optStripQuoteType= prsStripQuoteType(Macro.getLocalSafe("j_stripquotes"));
        
        impt.optSequentialDelm = getSwitchOpt("j_sequential");
        impt.optMultiCharDelm  = getSwitchOpt("j_multichardelim");
        impt.vRowOverride   = getIntOpt("j_varnamerow", -1);
        impt.optStrVars     = Macro.getLocalSafe("j_strvars");
        impt.optNumVars     = Macro.getLocalSafe("j_numvars");
        impt.optFavorStrFixed=getSwitchOpt("j_favorstrfixed");
        impt.maxQuotedRows = getLongOpt("j_max_quoted_rows", 20);
        String sLocale = Macro.getLocalSafe("j_numlocale");
        try {
        	impt.optParseNumLocale = CSVReader.getLocale(sLocale);
        } catch (IllformedLocaleException e) {
        	// The short message is shown only when errorDebug returns false for the stack trace.
        	if (!SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e) + "\n"))
        		SFIToolkit.error("unsupported locale {bf:"+ sLocale + "}\n");
            return 198;
        }
        impt.optParseGroupSep = getCharOpt("j_groupsep");
        impt.optParseDecSep= getCharOpt("j_decimalsep");
        // The macros are read again here, so any non-empty one enables locale parsing, even when
        // only a separator is given and the locale text is empty.
        if (!Macro.getLocalSafe("j_numlocale").isEmpty() ||
        	!Macro.getLocalSafe("j_groupsep").isEmpty() ||
        	!Macro.getLocalSafe("j_decimalsep").isEmpty()) {
        	impt.useLocaleParsing = true;
        }
            
        // An empty charset is detected from the file and falls back to UTF-8; latin1 and mac map
        // to Java charset names; any other text passes on unchanged, and an unsupported name later
        // ends doImport with 198.
        impt.optCharset = Macro.getLocalSafe("j_charset");
        if (impt.optCharset.equals("")) {
            impt.optCharset = CSVReader.getBestCharsetName(impt.filename);
            if (impt.optCharset.isEmpty()) {
                impt.optCharset="UTF-8"; // default to UTF-8 if can't detect
                SFIToolkit.displayln("(encoding not detected; defaulting to " + impt.optCharset + ")", DisplayMode.TEXT);
            }
            else {
                SFIToolkit.displayln("(encoding automatically selected: " + impt.optCharset + ")", DisplayMode.TEXT);
            }
        } else if (impt.optCharset.equals("latin1")) {
            impt.optCharset=LATIN_charset;
        } else if (impt.optCharset.equals("mac")) {
            impt.optCharset=MAC_charset;
        }
        // Publishes the chosen charset in the global macro encoding before any data is read.
        Macro.setGlobal("encoding",impt.optCharset,2);
        impt.m_rc = impt.doImport();
        return impt.m_rc;
    }
    /**
     * Runs the pre-scan, variable creation and data pass, returning 0 on success or a code: 198
     * for an unsupported encoding or failed variable creation, 601 for a missing file, 5100 when
     * the second pass still fails, or a code from handleExceptions.
     */
    private int doImport() {
        int rc = 0;

        try {
            this.reader = new CSVReader(filename, optCharset);
            setupLocaleParsing(reader);
            reader.setSkipEmptyLines(true);     // always skip empty lines
            reader.setCaseType(optCaseType);

            // Set options for reader.
            reader.setDelimiters(optDelim);
            reader.setFirstRowType(optFirstRowType);
            reader.setBindType(optBindType);
            reader.setStripQuoteType(optStripQuoteType);
            reader.setHRange(hRange1, hRange2);
            reader.setTreatSequentialDelimitersAsOne(optSequentialDelm);
            reader.setMultiCharDelimiter(optMultiCharDelm);
            reader.setVRange(vRange1, vRange2);
            reader.setVarRow(vRowOverride);
            if (vRowOverride >= 0) reader.setFirstRowType(2);  // an explicit variable-name row forces the first-row setting
            reader.setForceStringVars(optStrVars);
            reader.setForceNumberVars(optNumVars);
            reader.setMaxToPreProcess(PREPROCESS_ROWS);
            reader.setQuotedLineMax(maxQuotedRows);

            // Read only a subset of lines for determining var names, var types, etc.
            rc = reader.preProcessFile();
            Macro.setGlobal("delimiters", reader.getPrintableDelimiters(), 2);

            if (rc==0) {
                // Rewinds so the data pass starts again at the first line the pre-scan already
                // consumed.
                reader.reset();  
                if ((rc = createVariables()) != 0) return rc;

                // The pool size depends on maxProcs, which createVariables has just set, so
                // variables must exist before the pool is built.
                int procs = ImportDelimitedUtil.getProcs(maxProcs);
                pool = new ForkJoinPool(procs);
                // true marks the first attempt, so a token that fails to parse returns -1 instead
                // of becoming missing.
                DataProcessor dataProcessor = new DataProcessor(procs, true);
                rc = dataProcessor.processFile();

                // in case the types were changed mid-stream, parse the whole file to determine the types of each column.
                if (rc==-1) {
                    // Drop all variables created so far
                    while ( Data.getVarCount()>0) Data.dropVar(Data.getVarCount());

                    // Scanning the whole file for the actual data types of the variables
                    reader.reset();
                    // The second scan reads every row, so each column's inferred type covers all
                    // of its values.
                    reader.setMaxToPreProcess(Long.MAX_VALUE);
                    if ((rc = reader.preProcessFile()) != 0) return rc;
                    reader.reset();

                    if ((rc = createVariables()) != 0) return rc;

                    // A fresh pool is built because createVariables recomputes maxProcs for the
                    // new set of types and widths.
                    pool.shutdown();
                    procs = ImportDelimitedUtil.getProcs(maxProcs);
                    pool = new ForkJoinPool(procs);
                    // false stores unparsable numbers as missing, which leaves a store beyond the
                    // last variable as the only source of -1.
                    dataProcessor = new DataProcessor(procs, false);
                    rc = dataProcessor.processFile();
                    // Here -1 can only mean a row with more tokens than variables.
                    if (rc == -1) {
                        SFIToolkit.error("an error occurred while writing data\n");
                        rc = 5100;
                    }
                }
            }
            
            if (rc == 0) {
                // Binary zeros counted by the parser are reported once after a successful import,
                // worded for one or many, with the line of the first.
                long cnt = reader.getParser().getNullCount();
                if (cnt>0) {
                    String zeromsg = "binary zeros were ignored in the source file.";
                    if (cnt==1) zeromsg = "binary zero was ignored in the source file.";
                    SFIToolkit.displayln(String.format(
                        "{p 0 7 2} Note:  %,d %s   The first instance occurred on line %,d.  "
                                + "Binary zeros are not valid in text data.  "
                                + "Inspect your data carefully.{p_end}", cnt, zeromsg,
                                reader.getParser().getNullFirstLine()));
                }
            }
            
        } catch (java.io.UnsupportedEncodingException | java.nio.charset.UnsupportedCharsetException e) {
            if (!SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e) + "\n"))
                SFIToolkit.error("encoding not supported\n");
            rc = 198;
        } catch (FileNotFoundException fnf) {  
            if (!SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(fnf) + "\n"))
                SFIToolkit.error("file " + filename + " not found\n");
            rc = 601;
        } catch (java.io.IOException | TooManyColumnsException | BreakException | BindStrictRowCountException e) {
            rc = handleExceptions(e);
        } finally {
            // reader stays null only when the CSVReader constructor threw.
            if (reader != null) reader.close();
            if (pool != null) pool.shutdown();
        }
        
        return rc;
    }
    
    /**
     * Builds the DecimalFormat from the chosen locale and overrides its grouping or decimal
     * separator where one was given; e.g. decimal ',' with group '.' lets "1.200,50" parse as
     * 1200.5.
     */
    private void setupLocaleParsing(CSVReader reader) {
    	if (!useLocaleParsing) return;
    	
    	decimalFormat = (DecimalFormat) NumberFormat.getInstance(optParseNumLocale);  // DecimalFormat = locale-specific format for numbers like 1,200.50
    	symbols = DecimalFormatSymbols.getInstance(optParseNumLocale);       // DecimalFormatSymbols = symbols like thousands separator, decimal separator.
    	if (optParseGroupSep != '\0') symbols.setGroupingSeparator(optParseGroupSep);
    	if (optParseDecSep != '\0') symbols.setDecimalSeparator(optParseDecSep);
		decimalFormat.setDecimalFormatSymbols(symbols);
		reader.setDecimalFormat(decimalFormat);
    }
    
    /**
     * Builds the markup paragraph shown for BindStrictRowCountException, pointing to
     * maxquotedrows() as the override.
     */
    private static String getBindStrictError(BindStrictRowCountException e) {
        return   "{p 0 4 2} " + e.getMessage() +
                "; there may be a problem with your data or perhaps you have a quoted string "
                + "with too many lines. "
                + "You may specify {bf:maxquotedrows()} to override the default behavior."
                + "{p_end}"
                + "\n";
    }
    
    /**
     * Creates one dataset variable per pre-scanned column from names[0] and the inferred type and
     * size, then sets maxProcs; returns 0, the pollstd code when a break is pending, or 198 when a
     * variable cannot be created even under an indexed name.
     */
    private int createVariables() throws TooManyColumnsException {
        int rc = 0;
        String[][] names = reader.getVariableNames();
        PreProcessInfo p = reader.getPreProcessInfo();
        int strWidth = 0;
        int strLCount = 0;
        int n = names[0].length;
        // Create new columns based on data gathered in initial file scan
        for (int i = 0; i < n; i++) {
            // Polled per column so a long variable list can be interrupted.
            if ((rc = SFIToolkit.pollstd()) != 0) return rc;
            String name = names[0][i];  // variable name

            // only types 2 and 4 become numeric; everything else (including type 3) is stored as string
            int type = p.getTargetTypeAt(i);

            // create columns...
            if (type != 2 && type != 4 || optAsString || type == 3) {
                // String vars/strl vars
                int len=Math.max(1, p.getStTypeSzAt(i));
                // A width of 0 from the scan was raised to 1 above, so an all-empty column still
                // gets a one-character variable; strWidth sums these widths for the thread
                // heuristic.
                strWidth+=len;
                if (isGoodStrlType(len, p.getStTypeSzAtAvg(i))) {
                    strLCount++;
                    rc=Data.addVarStrL(name);                            
                    // When the add fails and getVarIndex returns non-zero for the name, the column
                    // gets reader.makeIndexedName(i) and one more try; a second failure leaves rc
                    // non-zero and ends the loop with 198.
                    if (rc != 0 && Data.getVarIndex(name) != 0)  {
                        // there was an error creating the strl, try rename var
                        name = reader.makeIndexedName(i);
                        rc=Data.addVarStrL(name);                        
                    }
                } else {
                    rc=Data.addVarStr(name, len);
                    if (rc != 0 && Data.getVarIndex(name) != 0) { 
                        // there was an error creating the regular string, try rename var
                        name = reader.makeIndexedName(i);
                        rc=Data.addVarStr(name, len);      
                    }
                }
                
            } else {
                // Numeric vars
                switch (p.getStTypeSzAt(i)) {
                // Size codes from the pre-scan map 1 to byte, 2 to int, 3 to long, 4 to float and
                // 5 to double; any other code falls back to byte.
                case 1:
                    rc=Data.addVarByte(name);
                    if (rc != 0 && Data.getVarIndex(name) != 0) {
                        name = reader.makeIndexedName(i);
                        rc=Data.addVarByte(name);
                    }
                    break;
                case 2:
                    rc=Data.addVarInt(name);
                    if (rc != 0 && Data.getVarIndex(name) != 0) {
                        name = reader.makeIndexedName(i);
                        rc=Data.addVarInt(name);
                    }
                    break;
                case 3:
                    rc=Data.addVarLong(name);
                    if (rc != 0 && Data.getVarIndex(name) != 0) {
                        name = reader.makeIndexedName(i);
                        rc=Data.addVarLong(name);
                    }
                    break;
                case 4:
                    rc=Data.addVarFloat(name);
                    if (rc != 0 && Data.getVarIndex(name) != 0) {
                        name = reader.makeIndexedName(i);
                        rc=Data.addVarFloat(name);
                    }
                    break;
                case 5:
                    rc=Data.addVarDouble(name);
                    if (rc != 0 && Data.getVarIndex(name) != 0) {
                        name = reader.makeIndexedName(i);
                        rc=Data.addVarDouble(name);
                    }
                    break;
                default:
                    rc=Data.addVarByte(name);
                    if (rc != 0 && Data.getVarIndex(name) != 0) {
                        name = reader.makeIndexedName(i);
                        rc=Data.addVarByte(name);
                    }   
                }
            }
            // A label is set only when the created name differs from names[1][i] and the names
            // came from the first row.
            if (!names[1][i].equals(name) && reader.getPreProcessInfo().useFirstRowVars) {
                // set var label because variable name was auto-renamed
                int index = Data.getVarCount(); // get the col number of the last variable created
                Data.setVarLabel(index, names[1][i]);
            }
            
            if (rc != 0) {
                SFIToolkit.error("Error creating variables\n");
                return 198;
            }
        }
        
        boolean intel = false; 
        boolean amd = false;
        
        if (!intel) { // default logic
            if (amd) {
                if (n <= 6) maxProcs = n*2 + strWidth/20;
            } else {
                // With six or fewer columns the bound is two per column plus one per ten string
                // characters; e.g. 3 columns with total string width 45 give 6 + 4 = 10.
                if (n <= 6) maxProcs = n*2 + strWidth/10;
                // Only this branch floors the bound at 4, so 1 numeric column gives 2, raised to
                // 4.
                if (maxProcs < 4) maxProcs = 4;
            }
        }

        final double STRL_RATIO=0.02;
        // More than 2% strL columns forces a single thread; e.g. 2 strL among 50 columns is 0.04,
        // so maxProcs becomes 1.
        if (n>0 && ((double)strLCount)/n > STRL_RATIO) maxProcs = 1;
        
        // Keeps at least one worker whatever the heuristics produced.
        if (maxProcs < 1) maxProcs = 1;
        
        return rc;
    }
    
    /**
     * strL is chosen when the longest value exceeds the maximum fixed string length, or when
     * isStrlSmaller judges a strL worthwhile.
     */
    private boolean isGoodStrlType(int maxlen, int avglen) {
        return maxlen>Data.getMaxStrLength() || isStrlSmaller(maxlen, avglen);
    }
    
    private boolean isStrlSmaller(int maxlen, int avglen) {
        if (optFavorStrFixed) return false;
        // e.g. max 100 with average 20 differs by 80 and picks strL, while max 90 with average 20
        // differs by 70 and keeps a fixed string.
        return maxlen-avglen>74;  // prefer strL when the maximum length is far above the average
    }
    
    /**
     * rc 0 means value holds the result; -1 asks the caller to stop the first pass so the file can
     * be rescanned.
     */
    class ParseResult {
        int rc = 0;
        double value;
    }
    /**
     * Implemented by one of two lambdas chosen in defineParseValueMethod; df is null unless locale
     * parsing is on.
     */
    interface ParseNumber  {
        ParseResult parse(String tok, int type, boolean firstAttempt, final DecimalFormat df);
    }
    
    /**
     * Reassigned at the start of each processFile call, before any line is parsed.
     */
    ParseNumber numberParser; 

    public void defineParseValueMethod() {

    	if (useLocaleParsing) defineParseNumLocale();
    	else defineParseNumStd();
    }
    
    private void defineParseNumLocale() {   	
    	
    	//   type is the datatype set earlier
    	//   firstAttempt is true on the first pass over the file and false after
    	//        the whole file was scanned to determine the datatypes of the columns.
    	//   If a token cannot be parsed on the first attempt and type is not 4, rc is set to -1,
    	//   which makes the caller rescan the whole file; otherwise the value becomes missing.
    	
   		numberParser = (String tok, int type, boolean firstAttempt, final DecimalFormat df) -> {
           ParseResult ps = new ParseResult();
           ps.rc = 0;
    		// Missing-value spellings are converted directly and never reach the number format.
    		if (Missing.parseIsMissing(tok)) {
                ps.value = Data.getRealOfString(tok);
            }
            else {
                // Trimmed because DecimalFormat stops at a leading blank; the position check then
                // requires the whole trimmed token to be consumed, so "12abc" stops at index 2 of
                // 5 and fails.
                String trimtok = tok.trim();
                int toklen = trimtok.length();
                ParsePosition pos = new ParsePosition(0);  // must parse entire token
                Number number = df.parse(trimtok.toUpperCase(), pos);  
                    // uppercase string as Double.parse is not case sensitive but DecimalFormat.parse is.
                if (pos.getIndex() == toklen && pos.getErrorIndex() == -1) {
                    ps.value = number.doubleValue();
                    if (CSVReader.isSpecialMissing(ps.value)) ps.value=Missing.getValue(); // catches ".A" type missings
                } else {
                    // Columns of target type 4 never trigger a rescan; their unparsable tokens
                    // become missing on either pass.
                    if (type != 4 && firstAttempt) {
                        ps.rc = -1;
                    } else {
                        ps.value = Missing.getValue();
                    }
                }
            } 
    		return ps;
       }; 
    }
    
    /**
     * Tries Double.parseDouble first; on NumberFormatException, a subclass of
     * IllegalArgumentException, it asks Data.getRealOfString, whose null result marks a token that
     * is neither a number nor a missing value.
     */
    private void defineParseNumStd() {           
    	numberParser = (String tok, int type, boolean firstAttempt, final DecimalFormat df) -> {    	
         ParseResult ps = new ParseResult();
         ps.rc = 0;
    		try { 
    			ps.value = Double.parseDouble(tok);             //fast parser
    			if (CSVReader.isSpecialMissing(ps.value)) ps.value=Missing.getValue(); // catches ".A" type missings
            } catch(java.lang.IllegalArgumentException e) {  //legit missing values end up here .. 
                  Double d = Data.getRealOfString(tok);
                if (d==null) {
                	if (type != 4 && firstAttempt) {
                        ps.rc = -1;
                	}
                    else {
                        ps.value = Missing.getValue();
                    }
                }
                else {
                    ps.value = d;
               }
            }
    		return ps;
    	}; 
    }


    
    /**
     * Returns a clone on every call because DecimalFormat is not safe to share between threads and
     * each token may be parsed on a different pool thread; null passes through when locale parsing
     * is off.
     */
    DecimalFormat getDecimalFormatter() {
    	if (decimalFormat != null) return (DecimalFormat) decimalFormat.clone();
    	return decimalFormat;
    }
    
    /**
     * Maps exceptions to return codes: IOException 691, BreakException 1 with no message,
     * BindStrictRowCountException 5101, TooManyColumnsException 900, anything else 5100.
     */
    public static int handleExceptions(Exception e) {
        if (e instanceof java.io.IOException) {
            if (!SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e) + "\n"))
                SFIToolkit.error(e.getMessage() + "\n");
            return 691;
        } else if (e instanceof BreakException) {
            return 1;
        } else if (e instanceof BindStrictRowCountException) {
            SFIToolkit.error(getBindStrictError( (BindStrictRowCountException)e ) );
            return 5101;
        } else if (e instanceof TooManyColumnsException) {
            if (!SFIToolkit.errorDebug(SFIToolkit.stackTraceToString(e) + "\n"))
                SFIToolkit.error(e.getMessage() + "\n");
            return 900;
        }
        return 5100;
    }

    // ------------------- static Option Parsing Methods --------------------------
    
    private static int prsCaseType(String type) {
        // Matching ignores case, and any unrecognized text, empty included, takes the default.
        if (type.equalsIgnoreCase("preserve"))
            return 1;
        else if (type.equalsIgnoreCase("lower"))
            return 2;
        else if (type.equalsIgnoreCase("upper"))
            return 3;
        else return 2;  // default
    }
    
    private static int prsBindType(String type) {
        if (type.equalsIgnoreCase("strict"))
            return 1;
        else if (type.equalsIgnoreCase("loose"))
            return 2;
        else if (type.equalsIgnoreCase("nobind"))
            return 0;
        else return 1;  // default
    }
 
    private static int prsStripQuoteType(String type) {
        if (type.equalsIgnoreCase("default"))
            return 0;
        else if (type.equalsIgnoreCase("yes"))
            return 2;
        else if (type.equalsIgnoreCase("no"))
            return 1;
        else
            return 0;  // default
    }
    
    private static int prsFirstRowType(String type) {
        if (type.equalsIgnoreCase("auto"))
            return 1;
        else if (type.equalsIgnoreCase("yes"))
            return 2;
        else if (type.equalsIgnoreCase("no"))
            return 3;
        else return 1;  // default
    }
    
    /**
     * A switch is on when its macro holds any text at all.
     */
    private static boolean getSwitchOpt(String macroName) {
        return !Macro.getLocalSafe(macroName).isEmpty();
    }
    
    /**
     * Only the first character is used; an empty macro yields '\0', which setupLocaleParsing
     * treats as not given.
     */
    private static char getCharOpt(String macroName) {
        char c='\0';
        String s = Macro.getLocalSafe(macroName);
        if (!s.isEmpty()) c=s.charAt(0);
        return c;
    }
    
    /**
     * Empty or non-integer text, including values outside the int range, silently gives
     * defaultValue.
     */
    private static int getIntOpt(String macroName, int defaultValue) {
        String macro = Macro.getLocalSafe(macroName);
        int i = defaultValue;
        try {
            i=Integer.parseInt(macro);
        } catch (java.lang.NumberFormatException e) {
            // silently return defaultValue
        }
        return i;
    }
    /**
     * Same rule as getIntOpt over the long range.
     */
    private static long getLongOpt(String macroName, long defaultValue) {
        String macro = Macro.getLocalSafe(macroName);
        long i = defaultValue;
        try {
            i=Long.parseLong(macro);
        } catch (java.lang.NumberFormatException e) {
            // silently return defaultValue
        }
        return i;
    }
    /**
     * Prints the parsed options, translating the case and bind codes back to their option words.
     */
    private void dumpOpts() { // for debugging
        SFIToolkit.display("filename:     " + filename + "\n");
        if(optCaseType == 1) SFIToolkit.display("case:         preserve\n");
        else if(optCaseType == 2) SFIToolkit.display("case:         lower\n");
        else if(optCaseType == 3) SFIToolkit.display("case:         upper\n");
        SFIToolkit.display("delimiter:    " + optDelim + "\n");
        SFIToolkit.display("asstring:     " + optAsString + "\n");
        if(optBindType == 2) SFIToolkit.display("bindtype:     loose\n");
        else if(optBindType == 1) SFIToolkit.display("bindtype:     strict\n");
        else if(optBindType == 0) SFIToolkit.display("bindtype:     none\n");
        SFIToolkit.display("firstrow:     " + optFirstRowType + "\n"); 
        SFIToolkit.display("stripquotes:  " + optStripQuoteType + "\n"); 
        SFIToolkit.display("sequential:   " + optSequentialDelm + "\n");

        SFIToolkit.display("\n");
    }
    
    /**
     * Runs one data pass over the rewound reader; doImport builds a new instance for each pass,
     * and its fields coordinate the producer, consumer and polling threads of the parallel path.
     */
    class DataProcessor {

        /**
         * First non-zero code from any thread; once set, the producer, the consumer and the
         * polling loop all wind down.
         */
        private volatile int threadRC = 0;
        /**
         * Set by the producer after it stops, whether at end of file or because threadRC was set.
         */
        volatile boolean bProduceDone = false;
        /**
         * Observations allocated so far; only the consumer thread or the single-threaded loop
         * advances it.
         */
        private long idx = 0;
        /**
         * Write-locked by stores that may change a variable's type or width; plain stores use
         * optimistic or read access.
         */
        private StampedLock lock = new StampedLock();
        private int procs = 1;
        PreProcessInfo pInfo;
        boolean bFirstAttempt;
        /**
         * Count of fast stores in flight; an exclusive store spins until it drops to zero.
         */
        AtomicInteger nFastStore = new AtomicInteger();
        /**
         * Non-zero while an exclusive store runs, which sends newly starting fast stores to the
         * read lock.
         */
        AtomicInteger nHeavyWeightStore = new AtomicInteger();
        
        public DataProcessor(int procs, boolean bFirstAttempt) {
            this.procs = procs;
            nFastStore.set(0);
            nHeavyWeightStore.set(0);
            this.bFirstAttempt = bFirstAttempt;
        }

        int processFile() {
            threadRC = 0;  // reset threadRC for rewind
            StringBuilder b = new StringBuilder();
            CSVParser parser = reader.getParser();
            // Returns before reading anything when the pre-scan found no columns.
            if (reader.getPreProcessInfo().getColCount() <= 0) return 0; // no columns, nothing to process

            int rc = 0;
            parser.reset();  // the parser may still hold state from a previous pass
            idx = 0;
            parser.setVRange(vRowOverride, -1); // override settings including rowrange
            defineParseValueMethod();
            
            pInfo = reader.getPreProcessInfo(); // variable info created in the pre-processing step

            // process var names
            if (reader.getPreProcessInfo().useFirstRowVars) {
                try {
                    reader.readLine(b);
                } catch (java.io.IOException | BreakException | BindStrictRowCountException e) {
                    return handleExceptions(e);
                }
                // Emptied so the name row does not carry over into the first data line.
                b.setLength(0);
            }
            
            // Data starts at the later of the row after the name row and vRange1; e.g.
            // vRowOverride 3 with vRange1 -1 starts at row 4.
            parser.setVRange(Math.max(vRowOverride+1, vRange1),vRange2);  
            // One processor means no threads or locks: each line is parsed and stored directly on
            // this thread.
            if (procs==1) rc=processDataSingleThreaded(bFirstAttempt, b, parser); 
            else rc = processDataMultiThreaded(bFirstAttempt, parser);
            return rc;
        }
        
        /**
         * Returns threadRC once both threads have ended; the two-slot queue keeps at most two
         * batches read ahead of the consumer, which bounds memory.
         */
        private int processDataMultiThreaded(boolean bFirstAttempt, CSVParser parser) {

            BlockingQueue<CSVMultiLineReader> queue 
                    = new LinkedBlockingQueue<>(2);

            threadRC = 0;  // reset threadRC for rewind/error conditions
            Thread producer = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Reads batches until one comes back with 0 lines at end of file or any thread
                    // sets threadRC; put blocks while two batches are waiting.
                    while(threadRC==0) {
                        CSVMultiLineReader mlr = new CSVMultiLineReader(reader, procs);
                        try {
                            int nLines = mlr.read();
                            if (nLines==0) break;
                            queue.put(mlr);
                        } catch (java.io.IOException | BreakException | BindStrictRowCountException e) {
                            // The mapped code stops this loop and, through threadRC, the consumer
                            // and the polling loop.
                            threadRC=handleExceptions(e);
                        } catch (InterruptedException e) {
                            SFIToolkit.errorln(SFIToolkit.stackTraceToString(e));
                        }
                    }
                    bProduceDone = true;
                }
            });
    
            Thread consumer = new Thread(new Runnable() {
                @Override
                public void run() {
                    int rc = 0;
                    boolean bDone = false;   // don't exit immediately when bProduceDone is set 
                                             // check one more time for Queue entries
                    while (true) {
                        if (rc != 0) threadRC = rc;
                        if (threadRC != 0) break;
                        if (bProduceDone) bDone = true; 
                        // poll does not block, so the loop keeps rechecking threadRC while the
                        // queue is empty.
                        CSVMultiLineReader mlr = queue.poll();
                        if (mlr != null) {
                            // idx is advanced and the dataset sized before the batch is processed,
                            // so every line's observation already exists and the batch's last line
                            // maps to the new idx.
                            idx += mlr.nLines;
                            Data.setObsTotal(idx);
                            LineProcessor lpt = new LineProcessor(pInfo, bFirstAttempt, mlr, idx);
                            rc = lpt.process();
                            if (rc != 0) threadRC = rc;
                        } else {
                            if (bDone || threadRC != 0) break;
                        }
                    }
                }
            });
    
            // start threads
            producer.start();
            consumer.start();
    
            // wait for end while polling stdout
            while (consumer.isAlive() || producer.isAlive()) {
                // Clearing frees a producer blocked in put so it can see threadRC and stop.
                if (threadRC != 0) queue.clear(); // if error occurred, clear queue to exit
                try {
                    synchronized (this) {
                        // Waits 500,000 nanoseconds, then polls for a break request, whose code
                        // stops both threads through threadRC.
                        wait(0, 500000); // short wait
                        int rc = SFIToolkit.pollstd();
                        if (rc != 0) threadRC = rc; 
                    }
                } catch (InterruptedException e) {}
            }
            SFIToolkit.display("");  // flush output
            
            return threadRC;
        }  

        /**
         * Reads, tokenizes and stores one line at a time, polling for a break before each; the
         * first non-zero line code, -1 included, is returned so doImport can rescan.
         */
        private int processDataSingleThreaded(boolean bFirstAttempt, StringBuilder b, CSVParser parser) {
            double misval = Missing.getValue();
            int rc = 0;
            Tokenizer t =  reader.getTokenizer();
            try {
                while (reader.readLine(b)) {
                    if ((rc = SFIToolkit.pollstd()) != 0) return rc;
                    idx += 1;
                    Data.setObsTotal(idx);
                    t.setString(b);
                    
                    // The parser status is read after readLine, so an unmatched quote in this line
                    // is reported with it.
                    LineResult res = processLine(t, pInfo, idx, misval, bFirstAttempt, parser.getExitStatus());
                    res.presentMsg();
                    if (res.rc != 0) return res.rc; 
                    b.setLength(0); //reset b to 0
                } 
            } catch (java.io.IOException | TooManyColumnsException | BreakException | BindStrictRowCountException e) {
                return handleExceptions(e);
            }
            return rc;
        }
 
        // assumes t.setString(line) came before this call
        private LineResult processLine(Tokenizer t, PreProcessInfo pInfo, long idx, double misval, boolean bFirstAttempt, ParserStatus ps) throws java.io.IOException, TooManyColumnsException {
            // Stores tokens left to right into consecutive variables, numbers through numberParser
            // and all else through the string path; a line with fewer tokens than variables leaves
            // the remaining cells untouched.
            LineResult result = new LineResult();

            int colNum = 0;
            while (t.hasMoreTokens()) {
                // decide whether the column is stored as a number
                int type = pInfo.getTargetTypeAt(colNum);
                // A column is numeric only for target types 2 and 4 with asstring off; type 3 and
                // all others go to the string path, matching the choice in createVariables.
                boolean isNumber = false;
                if (!optAsString && type != 3) {
                    if (type == 2 || type == 4) isNumber = true;
                }
                // Raised before storing, so the store calls use 1-based variable numbers while
                // getTargetTypeAt above used the 0-based one.
                colNum++;
                String tok = t.nextToken();
                
                // catch unmatched quote condition
                if (ps.status==1) {
                    // The note text is identical for every token of the line, so presentMsg shows
                    // it once per line.
                    result.msg = "{p 0 4 2} Note: Unmatched quote while processing row "
                            + ps.line 
                            + "; this can be due to a formatting problem in the file or "
                            + "because a quoted data element spans multiple lines. "
                            + "You should carefully inspect your data after importing. "
                            + "Consider using option bindquote(strict) if quoted data spans multiple lines or "
                            + "option bindquote(nobind) if quotes are not used for binding data."
                            + "{p_end}\n";
                }
                
                // store the data
                int rc=0;
                if (isNumber) {
                    double value = misval;
                    // An empty token skips parsing and stores the missing value.
                    if (!tok.isEmpty()) {
                        // A -1 from the parser ends the line at once, leaving its earlier columns
                        // already stored.
                        ParseResult pr = numberParser.parse(tok, type, bFirstAttempt, getDecimalFormatter());
                        if (pr.rc != 0) {
                            result.rc=pr.rc;
                            return result;
                        }
                        value=pr.value;
                    }
                    rc = processNum(colNum, idx, value);
                } else {
                    rc = processString(colNum, idx, tok);  // in parallel mode strl will be executed synchronously
                }
                
                if (rc > 0) {
                    result.rc = rc;
                    // A failed store beyond the last variable means the line has more tokens than
                    // variables; -1 lets the first pass rescan, and doImport turns it into 5100 on
                    // the second.
                    if (colNum > Data.getVarCount()) {
                        result.rc = -1;
                        return result;
                    }
                    result.errMsg = "an error occurred while writing data\n";
                    return result;
                }
            } // end while
            return result;
        }
        
        boolean isFastStore() {
            return nFastStore.get()!=0;
        }
        boolean isHeavyWeightStore() {
            return nHeavyWeightStore.get()!=0;
        }
        
        /**
         * Single-threaded runs store directly. Otherwise the variable's current type is read,
         * under the read lock if an exclusive store is flagged or the optimistic stamp failed, and
         * compared with the narrowest type that holds the value.
         */
        private int processNum(int var, long obs, double value) {
            if (procs==1) return Data.storeNum(var, obs, value);
            
            int bt = Data.getBestType(value);
            int tt=0;
            long oRead = lock.tryOptimisticRead();
            boolean isHeavy = isHeavyWeightStore();
            if (isHeavy || !lock.validate(oRead)) {
                long stamp = lock.readLock();
                try {
                    tt = Data.getType(var);
                } finally {
                    lock.unlockRead(stamp);
                }
            } else {
                tt = Data.getType(var);
            }
            
            int rc;
            if (bt>tt) {  // value needs a wider type, store exclusively
                long stamp = lock.writeLock();
                try {                
                    // The spin is needed because the write lock alone does not stop fast stores
                    // that already passed their checks without locking.
                    while (isFastStore()) {
                        //wait for nFastStore to go to 0;
                    } 
                    // Flags the store as exclusive so any fast store starting now falls back to
                    // the read lock and waits.
                    nHeavyWeightStore.getAndIncrement();
                    rc=Data.storeNum(var, obs, value);
                    nHeavyWeightStore.getAndDecrement();
                } finally  {
                    lock.unlockWrite(stamp);
                }
            } else {
                long oRead2 = lock.tryOptimisticRead();
                // Raised before the check, so a writer that locks after it waits for this store.
                nFastStore.getAndIncrement();
                boolean isHeavy2 = isHeavyWeightStore();
                // A fast store may skip locking only if no exclusive store is flagged and no write
                // lock was taken since the stamp.
                if (isHeavy2 || !lock.validate(oRead2)) {
                    nFastStore.getAndDecrement();  // a writer holding the lock may be waiting for it
                    long stamp = lock.readLock();
                    try {
                        nFastStore.getAndIncrement();
                        rc=Data.storeNumFast(var, obs, value);
                    } finally { 
                        nFastStore.getAndDecrement();
                        lock.unlockRead(stamp);
                    }
                } else {
                    try {
                        rc=Data.storeNumFast(var,obs,value);
                    } finally {
                        nFastStore.getAndDecrement();
                    }
                }
            }
            return rc;
        }
        
        /**
         * Follows the scheme of processNum for strings: strL stores always take the write lock,
         * and fixed-width stores are exclusive only when the token is wider than the variable.
         */
        private int processString(int colNum, long idx, String tok) throws java.io.UnsupportedEncodingException {
            if (procs==1) return Data.storeStr(colNum, idx, tok);
            
            boolean isStrL;
            long oRead = lock.tryOptimisticRead();
            boolean isHeavy = isHeavyWeightStore();
            if (isHeavy || !lock.validate(oRead)) {
                long stamp = lock.readLock();
                try {
                    isStrL=Data.isVarTypeStrL(colNum);
                } finally {
                    lock.unlockRead(stamp);
                }
            } else {
                isStrL=Data.isVarTypeStrL(colNum);
            }
            
            int rc, w;
            if (isStrL) {
                long stamp = lock.writeLock();
                try {
                    rc = Data.storeStr(colNum, idx, tok);
                } finally {
                    lock.unlockWrite(stamp);
                }
                
            } else {
                // Width is compared in UTF-8 bytes, not characters: "héllo" has 5 characters but 6
                // bytes, so a width-5 variable takes the exclusive path.
                int size=tok.getBytes("UTF-8").length;
                long oRead2 = lock.tryOptimisticRead();
                boolean isHeavy2 = isHeavyWeightStore();
                if (isHeavy2 || !lock.validate(oRead2)) {
                    long stamp = lock.readLock();
                    try {
                        w = Data.getStrVarWidth(colNum);
                    } finally {
                        lock.unlockRead(stamp);
                    }
                } else w = Data.getStrVarWidth(colNum);
                    
                if (size > w) {
                    // the variable must be widened, store exclusively
                    long stamp = lock.writeLock();
                    
                    try {
                        while (isFastStore()) {
                            //wait for nFastStore to go to 0;
                        } 
                        nHeavyWeightStore.getAndIncrement();
                        rc = Data.storeStr(colNum, idx, tok);
                        nHeavyWeightStore.getAndDecrement();
                    } finally {
                        lock.unlockWrite(stamp);
                    }
                } else {
                    long oRead3 = lock.tryOptimisticRead();
                    // Raised before the check, so a writer that locks after it waits for this
                    // store.
                    nFastStore.getAndIncrement();
                    boolean isHeavy3 = isHeavyWeightStore();
                    if (!isHeavy3 && lock.validate(oRead3)) {
                        try {
                            rc = Data.storeStrfFast(colNum, idx, tok);
                        } finally {
                            nFastStore.getAndDecrement();
                        }
                    }
                    else  {
                        nFastStore.getAndDecrement();  // a writer holding the lock may be waiting for it
                        long stamp = lock.readLock();
                        try  {
                            nFastStore.getAndIncrement();
                            rc = Data.storeStrfFast(colNum, idx, tok);
                        } finally  {
                            nFastStore.getAndDecrement();
                            lock.unlockRead(stamp);
                        }
                    }
                }
            } 
            return rc;
        }
        
        /**
         * Holds one batch of lines with the parser status captured after each, filled on the
         * producer thread and afterwards only read by pool tasks.
         */
        class CSVMultiLineReader {
            CSVReader reader;
            StringBuilder[] lines;
            ParserStatus[] ps;
            int nLines; // how many lines are read in to this multi-line reader object
            boolean bEOF = false;
            int maxsz; // max size in characters
            int maxN;  // in nr of lines
            
            CSVMultiLineReader(CSVReader reader, int procs) {
                this.reader = reader;
                // e.g. 4 processors give batches of up to 8192 lines.
                maxN = 2048 * procs;
                maxsz = 50*1024*1024;  // stop reading once about 50M characters were read
                
                lines = new StringBuilder[maxN];
                ps = new ParserStatus[maxN];
            }
            
            /**
             * Stops at maxN lines, at end of file, or once more than maxsz characters were read,
             * but never with fewer than 64 lines before end of file; a return of 0 means end of
             * file with nothing read.
             */
            int read() throws java.io.IOException, BreakException, BindStrictRowCountException {
                int i = 0;
                int sz = 0;

                do {
                    lines[i] = new StringBuilder();
                    boolean bRead=reader.readLine(lines[i]);
                    ps[i] = reader.getParser().getExitStatus();
                    // At end of file the last slot keeps an empty builder that is not counted in
                    // nLines.
                    if (!bRead) {
                        bEOF=true;
                        break;
                    }
                    sz += lines[i].length();    
                    i++;
                } while (!(i==maxN) && (sz <= maxsz || i < 64));
                nLines = i;
                return nLines;
            }       
        }
    
        /**
         * rc 0 is success; presentMsg shows errMsg as an error in preference to msg as a note.
         */
        class LineResult {
            int rc = 0;
            String msg = "";
            String errMsg = "";
            int presentMsg()  {
                if (!errMsg.isEmpty()) {
                    SFIToolkit.error(errMsg);
                } else if (!msg.isEmpty()) {
                    SFIToolkit.display(msg);
                }
                return rc;
            }
        }
        
        /**
         * Processes one batch in parallel on the pool; index is idx after the batch, so line n of
         * the batch maps to observation index - nLines + n + 1.
         */
        class LineProcessor {
            private PreProcessInfo pInfo;
            private CSVMultiLineReader mlr;
            private long index = 0;
            private boolean bFirstAttempt = true; 
            private double misval = Missing.getValue();

            LineProcessor(PreProcessInfo pInfo, boolean bFirstAttempt, CSVMultiLineReader mlr, long index) {
                this.bFirstAttempt = bFirstAttempt;
                this.mlr = mlr;
                this.index = index; // index passed in is the index of the last elt of the array
                this.pInfo = pInfo;
            }
            
            /**
             * Results are collected in submission order, so messages appear in file order and the
             * first failing line in that order decides the code; an interrupted or failed task
             * gives 5100.
             */
            private int process() {
                List<Future<LineResult>> futures = new ArrayList<>();
                for (int n=0; n < mlr.nLines; n++) {
                    futures.add(pool.submit(new CallableLineProcessor(n))); // nonblocking
                }
                
                for (Future<LineResult> fut : futures) {
                    try {
                        LineResult res = fut.get();  // blocking
                        res.presentMsg();
                        if (res.rc != 0) {
                            stopAll(futures);
                            return res.rc;
                        }
                    } catch (InterruptedException | ExecutionException e) {
                        SFIToolkit.errorln(SFIToolkit.stackTraceToString(e));
                        stopAll(futures);
                        return 5100;  // internal error
                    }
                }
                return 0;
            }

            // Cancels the tasks not yet started and waits for the running ones, so no store is
            // still running when the caller drops the variables for a rescan.
            private void stopAll(List<Future<LineResult>> futures) {
                for (Future<LineResult> fut : futures) fut.cancel(false);
                pool.awaitQuiescence(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
            }

            class CallableLineProcessor implements Callable<LineResult> {
                int n;
                
                CallableLineProcessor(int n) {
                    this.n = n;
                }
                
                @Override
                public LineResult call() {
                    LineResult lr = new LineResult();
                    long obs = index - mlr.nLines + n + 1;
                    try {
                        // each task works on its own copy of the tokenizer
                        Tokenizer t = new Tokenizer(reader.getTokenizer());
                        t.setString(mlr.lines[n]);
                        return processLine(t, pInfo, obs, misval, bFirstAttempt, mlr.ps[n]);
                    } catch (java.io.IOException | TooManyColumnsException e) {
                        // Checked exceptions become a code through handleExceptions, so the
                        // failing line is reported by rc like any other.
                        lr.rc = handleExceptions(e);
                        return lr;
                    }
                }
            } // end CallableLineProcessor
            
        } // end LineProcessor
        
    } // end DataProcessor
}
