/*
 * Connects Stata's dataset and macros to a JDBC database. Each public entry point takes string
 * arguments, opens a connection from the driver, URL and properties stored by setConnectString,
 * does its work, closes what it opened and returns a Stata return code instead of throwing.
 * importResultSet runs SQL, builds one variable per result column in createVariables and fills
 * observations through loadObservations, processRow or processStringRow and readStrlValue.
 * exportResultSet builds an INSERT in createPrepareStatement and binds the parsed observations
 * through addRowToPrepare, either one committed row at a time or in batches. executeSQLQuery,
 * showDatabases, showTables and describeTable print results or metadata through SFIToolkit. All
 * state is static (settings, m_conn, m_rs_type and the strL, Blob and Clob maps), so
 * setConnectString, plus addDriver when the driver jar is not already loadable, must run before
 * any other entry point.
 */
package com.fendanex.plugins.jdbc;

import com.fendanex.Javacall;
import com.fendanex.sfi.Data;
import com.fendanex.sfi.DateTime;
import com.fendanex.sfi.Macro;
import com.fendanex.sfi.Missing;
import com.fendanex.sfi.SFIToolkit;
import com.fendanex.sfi.StrLConnector;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;

public class StJdbc {
    /**
     * Return codes handed back to Stata. The close-error codes overwrite an otherwise successful
     * result in the finally blocks of the entry points.
     */
    private final static int m_jdbc_connect_error   = 681;
	private final static int m_jdbc_statement_error = 682;
	private final static int m_jdbc_load_error      = 683;
	private final static int m_jdbc_exec_error      = 685;
	private final static int m_jdbc_write_error     = 687;
    private final static int m_jdbc_close_connect_error   = 691;
	private final static int m_jdbc_close_statement_error = 692;
	private final static int m_jdbc_close_resultset_error = 693;
	private final static int m_jdbc_add_nanos_error       = 699;

    /**
     * Settings written by setConnectString and read by getConnection on every call.
     */
    private static String m_driver   = "";
    private static String m_url      = "";
    /**
     * Properties are only ever added, never cleared, so keys from an earlier setConnectString call
     * stay in force unless overwritten.
     */
    private static Properties m_connectionProps = new Properties();
    /**
     * Reassigned by each entry point that calls getConnection. showTables and describeTable use a
     * local connection instead.
     */
    private static Connection m_conn = null;
	/**
	 * Set only when importResultSet receives a sixth argument, and then kept for later calls. In
	 * createStatement, 1 selects a scrollable updatable statement and any other value selects
	 * forward-only read-only.
	 */
	private static int m_rs_type = 0;

    /**
     * Text whose precision is above this, or unknown (0), is stored in a strL rather than a
     * fixed-width str.
     */
    private static final long m_max_str_length  = Data.getMaxStrLength();
    /**
     * Byte limit compared against a blob's length or a clob's UTF-8 length. readStrlValue returns
     * 912 when a value exceeds it.
     */
    private static final long m_max_strL_length = 2000000000;
	/**
	 * A rows value equal to this is treated like "no fetch size requested". exportResultSet passes
	 * it for its DELETE statement.
	 */
	private static final int m_default_fetch_size = 10;

    /**
     * Set by createPrepareStatement when any exported variable has type 101, and reset to false by
     * exportResultSet before each export.
     */
    private static boolean m_hasStrl = false;
    /**
     * Maps a dataset variable index to true when that strL variable is exported as BLOB and false
     * for CLOB. Filled by createPrepareStatement and read by addPrepareValues and writeStrlValue;
     * entries are never removed.
     */
    private static Hashtable<Integer, Boolean> m_blobClob = new Hashtable<Integer, Boolean>();
    /**
     * One reusable LOB per strL variable index. addPrepareValues creates them and frees them in
     * its finally block; writeStrlValue truncates and refills them for each row.
     */
    private static Hashtable<Integer, Clob> m_Clobs = new Hashtable<Integer, Clob>();
    private static Hashtable<Integer, Blob> m_Blobs = new Hashtable<Integer, Blob>();


     /**
      * Prints the caller's message and then the exception's message as two paragraphs, the second
      * indented, and hands the exception to errorDebug. Callers still pick the return code
      * themselves.
      */
     private static void issueStataError(String errmsg, Exception e) {
        SFIToolkit.error("{p}" + errmsg + "{p_end}\n");
        SFIToolkit.error("{p 4 4 2}" + e.getMessage() + " {p_end}\n");
        SFIToolkit.errorDebug(e);
    }

    /**
     * Loads the MySQL driver's AbandonedConnectionCleanupThread from the given loader by
     * reflection, calls its static no-argument checkedShutdown, then pauses 100 ms. Because it
     * uses reflection, the driver is not needed at compile time. Failures are printed to stderr
     * and never returned.
     */
    public static void onClassLoaderCleanup(java.lang.ClassLoader cl) {
        try {
            // Loads the AbandonedConnectionCleanupThread class
          String classSpec = "com.mysql.cj.jdbc.AbandonedConnectionCleanupThread";
          String methodSpec = "checkedShutdown";
          Class<?> cls = cl.loadClass(classSpec);       
          Class<?>[] paramTypes = null;
          Object[] params = null;
          // A null parameter-type array and a null receiver select a no-argument method and a
          // static call.
          Method m = cls.getMethod(methodSpec, paramTypes);
          m.invoke(null, params);
          // An interrupted sleep is ignored; the shutdown call has already been made.
          try {
            Thread.sleep(100);
          } catch (InterruptedException e) {
          }
        }  catch (ClassNotFoundException e) {
          /* Silently ignore if mysql wasn't loaded */
        } catch (NoSuchMethodException e) {
          System.err.println("No such method when cleaning up mysql");
        } catch (SecurityException e) {
          e.printStackTrace();
        } catch (IllegalAccessException e) {
          e.printStackTrace();
        } catch (IllegalArgumentException e) {
          e.printStackTrace();
        } catch (InvocationTargetException e) {
          e.printStackTrace();
        }
      }
 

    /**
     * Only stores settings; no connection is attempted until an entry point calls getConnection.
     * Expects driver class, URL, user and password, plus an optional property string. A wrong
     * count returns 198 without changing anything.
     */
    public static int setConnectString(String[] args) throws Exception {
        int rc = 0;

        if ((args.length != 4) & (args.length != 5)) {
            SFIToolkit.error("Incorrect number of args...\n\tExpected <driver> <url> <id> <password> | <prop_hash>\n");
            return 198;
        }
        
			m_driver = args[0];
			m_url = args[1];
			m_connectionProps.put("user", args[2]);
			m_connectionProps.put("password", args[3]);
            // The fifth argument goes to addConnProps. If it fails, user and password have already
            // been replaced.
            if (args.length == 5) {
				rc = addConnProps(args[4]);
				if (rc != 0) return rc;
            }
		
        return 0;
    }

	/**
	 * Puts the jar named in args[0] on the class path of this class's loader through
	 * Javacall.addToClasspath, so that getConnection's Class.forName can find the driver. An
	 * IOException is reported as a missing file and returns 603.
	 */
	public static int addDriver(String[] args) {
		String jarfile = args[0];
		try {
			Javacall.addToClasspath(StJdbc.class, jarfile);
			return 0;
			}
         catch (IOException e) {
			String errmsg = "file not found; {bf:" + jarfile + "} not found along Stata's ado-path";
			issueStataError(errmsg, e);
			return 603; 
			}
	}
    
    /**
     * Parses "name:value;name:value" into connection properties. For example,
     * "ssl:true;timeout:30" adds two entries. Text after a second colon is dropped, so "a:b:c"
     * sets a to b. An entry with no colon, including an empty input string, throws
     * ArrayIndexOutOfBounds, which is caught and returns 198; pairs before it remain stored.
     */
    private static int addConnProps(String conn_props) throws Exception {
        try {
            String[] keyvalues = conn_props.split(";");
            for (String keyvalue : keyvalues) {
                String[] cproperty = keyvalue.split(":");
                String name = cproperty[0];
                String prop = cproperty[1];
                m_connectionProps.put(name, prop);
            }
            return 0;
        } catch (Exception e) {
            String errmsg = "invalid connection property key value pair";
            issueStataError(errmsg, e);
            return 198;
        }
    }

    /**
     * Class.forName loads the driver class so that DriverManager can find it. Any failure prints a
     * message and returns null, which callers turn into m_jdbc_connect_error.
     */
    private static Connection getConnection() {
        Connection conn = null;
        try {
            Class.forName(m_driver);
            conn = DriverManager.getConnection(m_url, m_connectionProps);           
        } catch (ClassNotFoundException ex_class) {
            String errmsg = "connection failed; JDBC driver class {bf:" + m_driver + "} not found";
            issueStataError(errmsg, ex_class);
        } catch (SQLException ex_sql) {
            String errmsg = "connection failed";
            issueStataError(errmsg, ex_sql);
        } catch (Exception e) {
            String errmsg = "could not connect";
            issueStataError(errmsg, e);
        }
        return conn;
    }

    /**
     * A null connection is a no-op returning 0, so finally blocks can call this unconditionally.
     */
    private static int closeConnection(Connection conn) {
        if (conn != null) {
            try {
				conn.close();                
			} catch (SQLException e) {
				String errmsg = "could not close connection";
				issueStataError(errmsg, e);
				return m_jdbc_close_connect_error;
			}
        }
        return 0;
    }

    /**
     * Returns null after printing an error when creation fails. Callers check for null before
     * using the statement.
     */
    private static Statement createStatement(Connection conn, int rows) {
        Statement stmt = null;
        try {
			if (m_rs_type == 1){
				stmt = conn.createStatement (ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
				// A fetch size is applied only when rows is neither the default of 10 nor 0 or 1.
				// For example, rows 500 calls setFetchSize(500), while rows 10 leaves the driver
				// default.
				if ((rows == m_default_fetch_size) | (rows <= 1) ) {
					// Do nothing
				}
				else {
					stmt.setFetchSize(rows);
				}
			} else {
				stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
				if ((rows == m_default_fetch_size) | (rows <= 1) ) { // ignore fetch size if 1 row is requested
					// The test is a case-sensitive substring match on the driver class name, so
					// "com.mysql.cj.jdbc.Driver" matches.
					if (m_driver.contains("mysql"))	stmt.setFetchSize(Integer.MIN_VALUE); // Forces mysql stream mode
					
				}
				else {
					stmt.setFetchSize(rows);
				}
			}
             
        } catch (SQLException ex_sql) {
            String errmsg = "SQL statement failed";
            issueStataError(errmsg, ex_sql);
        } catch (Exception e) {
            String errmsg = "Stata SQL error";
            issueStataError(errmsg, e);
        }
        return stmt;
    }

    private static int closeStatement(Statement stmt) {
        if (stmt != null) {
            try {
                stmt.close();
            } catch (SQLException e) {
                String errmsg = "could not close statement";
                issueStataError(errmsg, e);
                return m_jdbc_close_statement_error;
            }
        }
        return 0;
    }

    private static int closeResultSet(ResultSet rs) {
        if (rs != null) {
            try {
                rs.close();
            } catch (SQLException e) {
                String errmsg = "could not close result set";
                issueStataError(errmsg, e);
                return m_jdbc_close_resultset_error;
            }
        }
        return 0;
    }

    /**
     * The split ignores quoting, so a ';' inside a string literal also splits the text. For
     * example, "UPDATE t SET a=1; SELECT * FROM t" prints the update count (say 3) and then leaves
     * rowsAffected at 0 for the SELECT.
     */
    private static long issueBatchStatements(Statement stmt, String sqls) throws Exception {
        int rowsAffected = 0;
		try {
            boolean hasResultSet = false;
            // Each ';'-separated piece runs as its own statement. The result is the last update
            // count seen: -1 when the driver reports no more results, -2 for an SQLException and
            // -3 for any other exception. A statement that returns a result set sets the value
            // to 0, so executeSQLQuery reads 0 or -1 as "fetch the result set".
            String[] sqlsSplit = sqls.split(";");
            for (String sql : sqlsSplit) {
                // Executing on the same Statement closes any earlier result set, so only the last
                // piece's result set stays reachable through getResultSet.
                hasResultSet = stmt.execute(sql);
				if (hasResultSet) rowsAffected = 0;
				if (!hasResultSet) {
					rowsAffected = stmt.getUpdateCount();
					// An update count of -1 ends the loop, and the remaining pieces are not
					// executed.
					if (rowsAffected < 0) break;
					SFIToolkit.displayln("{p}"+"{text}({bf:" + rowsAffected + "} rows affected)"+"{p_end}");
				} 
			}           
        } catch (SQLException ex_sql) {
            String errmsg = "SQL statements failed";
            issueStataError(errmsg, ex_sql);
            rowsAffected = -2;
        } catch (Exception e) {
            String errmsg = "Batch SQL statements failed";
            issueStataError(errmsg, e);
            rowsAffected = -3;
        }

        return rowsAffected;
    }

    /**
     * Replaces tokens with literal text, not regex patterns: \BS becomes a double quote, \LQ a
     * backtick and \RQ a single quote. For example, "SELECT \BSid\BS" becomes SELECT "id".
     */
    private static String filterSQL(String sql) throws Exception {
	    // Convert Stata escaped strings into proper strings
		String unescaped = sql;
		unescaped = unescaped.replace("\\BS", "\"");
		unescaped = unescaped.replace("\\LQ", "`");
		unescaped = unescaped.replace("\\RQ", "'");
    return unescaped;
    }

    /**
     * Arguments: SQL, rows (fetch size), allstring, a flag where true runs the text as one
     * executeQuery and false sends it through issueBatchStatements, the filter flag, and an
     * optional result-set type. It connects, creates variables and then loads rows, always closing
     * result set, statement and connection in that order.
     */
    public static int importResultSet(String[] args) {
        int rc = 0;
		int stata_rc = 0;
		long rowsAffected = 0;
		Statement stmt = null;
        ResultSet rs = null;

        if ((args.length != 5) & (args.length != 6)) {
            SFIToolkit.error("Incorrect number of args...\n\tExpected <string sqlstmt> <long rows> <boolean allstring> <boolean batch> <boolean filter>  | <int resultType>\n");
            return 198;
        }
		// parseInt runs outside the try, so a non-numeric type or rows argument propagates as
		// NumberFormatException before any connection is opened.
		if (args.length == 6) m_rs_type = Integer.parseInt(args[5]);

		int rows = Integer.parseInt(args[1]);
        if (rows < 0) {
            SFIToolkit.error("{p}invalid syntax; option {bf:rows()} must contain nonnegative integer{p_end}\n");
            return 198;
        }

        m_conn = getConnection();
        if (m_conn == null) return m_jdbc_connect_error;
        
        stmt = createStatement(m_conn, rows);
        if (stmt == null) return m_jdbc_statement_error;
        
		boolean filter = Boolean.parseBoolean(args[4]);
		boolean exec = Boolean.parseBoolean(args[3]);
		
        try {
            String sql = args[0];
            
			// Convert Stata escaped strings into proper strings
			if (filter)	sql = filterSQL(sql);
            
			// Execute the SQL statement
			if (exec) { // !batch
				rs = stmt.executeQuery(sql);
            } else {
				rowsAffected = issueBatchStatements(stmt, sql);
				// Returning from inside the try still runs the finally block, which closes the
				// statement and the connection.
				if (rowsAffected <= -1) {
					return m_jdbc_statement_error;
				} else {
					// After a batch, the result set of the last executed piece is read.
					rs = stmt.getResultSet();
				}
            }
			
            ResultSetMetaData rsmd = rs.getMetaData();

			int rsType =  rs.getType(); // Resultset type returned by driver
			int totalRows = 1;
			
			// A scrollable result is counted by moving to the last row, reading its row number and
			// rewinding. For example, 250 rows gives totalRows 250, and loadObservations then
			// allocates all observations at once. Forward-only results, and empty scrollable ones,
			// keep totalRows at 1, which selects the grow-by-one path.
			if (rsType != ResultSet.TYPE_FORWARD_ONLY) {
				if (rs.last()) {
					totalRows = rs.getRow();
					rs.beforeFirst(); // Move cursor before first row
				} else {
					totalRows = 1;
				}
			}
			
			boolean allstring = Boolean.parseBoolean(args[2]);
			// Variables are created from metadata before any row is read, because the row loaders
			// store column i into variable i.
			rc = createVariables(rs, rsmd, allstring);
			if (rc != 0) {
				SFIToolkit.error("{p}failed to load resultset column{p_end}");
				return m_jdbc_load_error;
			}
			stata_rc = loadObservations(rs, rsmd, totalRows, allstring);

        } catch (SQLException ex_sql) {
            String errmsg = "failed to load resultset";
            issueStataError(errmsg, ex_sql);
			stata_rc = m_jdbc_load_error;
        } catch (Exception e) {
            String errmsg = "failed to load dataset";
            issueStataError(errmsg, e);
			stata_rc = m_jdbc_load_error;
        } finally {
            // Each later close runs only if the earlier one succeeded, and a close failure code
            // replaces stata_rc even after a successful load.
            rc = closeResultSet(rs);
			if (rc == 0) {
				rc = closeStatement(stmt);
				if (rc == 0)  rc = closeConnection(m_conn);
				}
 			if (rc != 0) stata_rc = rc;
       }

		SFIToolkit.callGC();

        return stata_rc;
    }

    /**
     * Creates one variable per column in column order and labels variable i with column i's label.
     * The dataset is therefore expected to have no variables beforehand, and processRow relies on
     * the same indexes. The typed branch's type-to-variable mapping must stay in step with
     * processRow's switch.
     */
    private static int createVariables(ResultSet rs, ResultSetMetaData rsmd, boolean allstring) throws Exception {
        int precision;
        int rc = 0;
        String varname;
        String varlabel;
        String fmt;
        int displaySize;
        int scale;
        int left;
		
        for (int i = 1; i <= rsmd.getColumnCount(); i++) {
			varname = createVariableName(rsmd.getColumnLabel(i));
			varlabel = rsmd.getColumnLabel(i);
            int type = rsmd.getColumnType(i);
            // In all-string mode, numeric columns get width 30 and other columns use the driver's
            // precision; no labels are set here. For example, INTEGER gives str30, VARCHAR(40)
            // gives str40, and text with precision 0 gives a strL.
            if (allstring) {
                switch (type) {         
                    case java.sql.Types.ROWID:
                    case java.sql.Types.BIT:
                    case java.sql.Types.TINYINT:
                    case java.sql.Types.BIGINT:
                    case java.sql.Types.NUMERIC:
                    case java.sql.Types.DECIMAL:
                    case java.sql.Types.INTEGER:
                    case java.sql.Types.SMALLINT:
                    case java.sql.Types.FLOAT:
                    case java.sql.Types.REAL:
                    case java.sql.Types.DOUBLE:
                    case java.sql.Types.BOOLEAN:
                        precision = 30;
                        break;
                    default:
                        precision = rsmd.getPrecision(i);
                        break;
                }
                // Strings no longer than Data.getMaxStrLength() get a fixed-width str; longer ones,
                // and those of unknown length (precision 0), become strL.
                if ((precision > 0) && (precision <= m_max_str_length)) {
                    rc = Data.addVarStr(varname, precision);
                } else {
					rc = Data.addVarStrL(varname); 
                }
            } else { 
                switch (type) {
					
				// numeric
                case java.sql.Types.BIT:
                case java.sql.Types.TINYINT:
                case java.sql.Types.BOOLEAN:
                    rc = Data.addVarByte(varname);
					Data.setVarLabel(i, varlabel);
					break;
				case java.sql.Types.SMALLINT:
                    rc = Data.addVarInt(varname);
					Data.setVarLabel(i, varlabel);
					break;					
				case java.sql.Types.INTEGER:				
					rc = Data.addVarLong(varname);
					Data.setVarLabel(i, varlabel);
    				break;
				// Kept as text of the driver's precision so that values beyond a double's exact
				// integer range (2^53) keep all digits. For example, BIGINT precision 19 gives a
				// str19, filled by processRow with Long.toString.
				case java.sql.Types.ROWID:
				case java.sql.Types.BIGINT:
                    precision = rsmd.getPrecision(i);
                    rc = Data.addVarStr(varname, precision);
					Data.setVarLabel(i, varlabel);
                    break;
				case java.sql.Types.NUMERIC:
                case java.sql.Types.DECIMAL:
                case java.sql.Types.DOUBLE:
                    rc = Data.addVarDouble(varname);
					Data.setVarLabel(i, varlabel);
					precision = rsmd.getPrecision(i);
                    scale = rsmd.getScale(i);
                    displaySize = rsmd.getColumnDisplaySize(i);
                    // The display format comes from driver metadata. For example, DECIMAL with
                    // scale 2 and display size 12 gives "%10.2f", while scale 0 and display size
                    // 11 gives "%11.0g".
                    if (scale == 0) {
						fmt = "%" + Integer.toString(displaySize) + ".0g";
					} else {
						left = (displaySize - scale);
						fmt = "%" + Integer.toString(left) + "." + Integer.toString(scale) + "f";
					}
					Data.setVarFormat(i, fmt);
					break;
				case java.sql.Types.FLOAT:
                case java.sql.Types.REAL:
                    rc = Data.addVarFloat(varname);
					Data.setVarLabel(i, varlabel);
					precision = rsmd.getPrecision(i);
                    scale = rsmd.getScale(i);
                    displaySize = rsmd.getColumnDisplaySize(i);
                    if (scale == 0) {
						fmt = "%" + Integer.toString(displaySize) + ".0g";
					} else {
						left = (displaySize - scale);
						fmt = "%" + Integer.toString(left) + "." + Integer.toString(scale) + "f";
					}
					Data.setVarFormat(i, fmt);
					break;			
				
				// date/time 
				case java.sql.Types.TIME:
               	    rc = Data.addVarDouble(varname);
					Data.setVarLabel(i, varlabel);
					Data.setVarFormat(i, "%tchH:MM:SS");
					break;
				case java.sql.Types.TIMESTAMP:
					rc = Data.addVarDouble(varname);
					Data.setVarLabel(i, varlabel);
					Data.setVarFormat(i, "%tc");
					break;
				case java.sql.Types.DATE:
				    rc = Data.addVarDouble(varname);
					Data.setVarLabel(i, varlabel);
					Data.setVarFormat(i, "%td");
                    break;
				// Zoned times are not converted; they are stored as the driver's text at its
				// reported precision.
				case java.sql.Types.TIME_WITH_TIMEZONE:
				case java.sql.Types.TIMESTAMP_WITH_TIMEZONE:
                    precision = rsmd.getPrecision(i);
                    rc = Data.addVarStr(varname, precision);
					Data.setVarLabel(i, varlabel);
                    break;

				// character
				case java.sql.Types.CHAR:
                case java.sql.Types.VARCHAR:
                case java.sql.Types.LONGVARCHAR:
                case java.sql.Types.NVARCHAR:
				case java.sql.Types.NCHAR:
				case java.sql.Types.LONGNVARCHAR:
                    precision = rsmd.getPrecision(i);
                    if ((precision > 0) && (precision <= m_max_str_length)) {
                        rc = Data.addVarStr(varname, precision);
                    } else { 
						rc = Data.addVarStrL(varname); 
					}
					Data.setVarLabel(i, varlabel);
					break;


				// binaries
				case java.sql.Types.BINARY:
				case java.sql.Types.VARBINARY:
				case java.sql.Types.LONGVARBINARY:
                case java.sql.Types.BLOB:
                    rc = Data.addVarStrL(varname);
					Data.setVarLabel(i, varlabel);
                    break;
				
				// unsupported types
				case java.sql.Types.NULL:
				case java.sql.Types.DATALINK:
                case java.sql.Types.OTHER:
				case java.sql.Types.JAVA_OBJECT:
				case java.sql.Types.DISTINCT:
				case java.sql.Types.STRUCT:
				case java.sql.Types.ARRAY:
				case java.sql.Types.REF:
				case java.sql.Types.SQLXML:
				case java.sql.Types.REF_CURSOR:
                	SFIToolkit.display("{p}invalid column type; ");
					SFIToolkit.display("{bf:" + rsmd.getColumnName(i) + "} is of data type not supported by Stata{p_end}\n");
					// An empty str variable keeps column i in variable i for the later columns.
					rc = Data.addVarStr(varname, 1);
					Data.setVarLabel(i, varlabel);
					break;
                // Character LOBs become strL and are read in text mode.
                case java.sql.Types.CLOB:
                case java.sql.Types.NCLOB:
                    rc = Data.addVarStrL(varname);
					Data.setVarLabel(i, varlabel);
                    break;
                // Unknown types get a str1. processRow's default case stores getString into it.
                default:
                    SFIToolkit.display("{p}SQL data type unknown; ");
					SFIToolkit.display("{bf:" + rsmd.getColumnName(i) + "} is of SQL data type not supported by Stata. Stata will try and store the values as string{p_end}\n");
					rc = Data.addVarStr(varname, 1);
					Data.setVarLabel(i, varlabel);
					break;
                }
                // In the typed branch, the first failed variable creation stops further columns
                // and returns its code.
                if (rc != 0) return rc;
            }
        }
    return rc;
    }

    /**
     * Uses the column label when it is a valid name and not already a variable (getVarIndex below
     * 1 is taken as absent). Otherwise it takes the first free _v1, _v2 and so on. For example,
     * two columns labelled "order date" become _v1 and then _v2, because the caller creates each
     * variable before naming the next.
     */
    private static String createVariableName(String colName) {
        String vname = colName;
        if ((SFIToolkit.isValidVariableName(colName)) && (Data.getVarIndex(colName) < 1)) {
            return vname;
        }
        vname = "_v";
        for (int i = 1; i <= 120000; i++) {
            vname = "_v" + Integer.toString(i);
            if (Data.getVarIndex(vname) < 1) {
                break;
            }
        }
        return vname;
    }

    /**
     * obs always holds the next observation number, so the loaded count is obs minus 1. For
     * example, 3 rows leave obs at 4 and report 3. All-string mode, and typed mode without a known
     * row count, grow the dataset one observation per row. Typed mode with totalRows above 1
     * allocates every observation up front.
     */
    private static int loadObservations(ResultSet rs, ResultSetMetaData rsmd, long totalRows, boolean allstring) throws Exception {
        int rc = 0;
		long obs = 1;

        if (allstring) {
            while (rs.next()) {
				if ((rc = Data.setObsTotal(obs)) != 0) {
					SFIToolkit.error("{p}error adding an observation; observation {bf:" + obs + "} could not be added{p_end}\n");
					break;
				}
                rc = processStringRow(rs, rsmd, obs);
                if (rc != 0)  break;
				obs++;
                // A positive pollstd result stops loading with rc 1; observations already stored
                // remain.
                if (SFIToolkit.pollstd() > 0) {
                    rc = 1;
                    break;
                }
            }
        } else { 
			// Only a scrollable result with at least two rows reaches this branch; totalRows comes
			// from importResultSet's last()/getRow count.
			if (totalRows > 1) {
				rc = Data.setObsTotal(totalRows);
				if (rc != 0)
					{
				    SFIToolkit.error("error adding an observation(s)\n");
				    return m_jdbc_load_error;
					}
				 obs = 1;
				 while (rs.next()) {
					rc = processRow(rs, rsmd, obs);
					if (rc != 0) break;
					obs++;
					if (SFIToolkit.pollstd() > 0) {
						rc = 1;
						break;
					}
				}
            } else {
				while (rs.next()) {
					if ((rc = Data.setObsTotal(obs)) != 0) {
						SFIToolkit.error("{p}error adding an observation; observation {bf:" + obs + "} could not be added{p_end}\n");
						break;
					}
					rc = processRow(rs, rsmd, obs);
					if (rc != 0) break;
					obs++;
					if (SFIToolkit.pollstd() > 0) {
						rc = 1;
						break;
					}
				}
			}
        }
		// The message and the N and k globals are set only on success. N is the number of
		// observations loaded and k the number of columns.
		if (rc == 0) {
			obs--;
			SFIToolkit.displayln("{p}" + "{text}({bf:" + String.valueOf(obs) + "} observations loaded)" + "{p_end}");
			rc = Macro.setGlobal("N", Long.toString(obs), 3);
			if (rc == 0) {
				rc = Macro.setGlobal("k", Integer.toString(rsmd.getColumnCount()), 3);
			}
		}
        return rc;
    }

    /**
     * Chooses str or strL per variable rather than per column type, which matches whatever
     * createVariables made. An SQL NULL becomes "". Binary columns in this mode are read as
     * character streams.
     */
    private static int processStringRow(ResultSet rs, ResultSetMetaData rsmd, long obs) throws Exception {
        int rc = 0;
		String sVal;

        for (int i = 1; i <= rsmd.getColumnCount(); i++) {
            if (!Data.isVarTypeStrL(i)) {
				sVal = rs.getString(i);
				if ((sVal == null) | (rs.wasNull())) sVal = "";
                rc = Data.storeStrfFast(i, obs, sVal);
            } else {
                rc = readStrlValue(rs, i, obs, false);
            }
            if (rc != 0) return rc;
        }
    return rc;
    }

    /**
     * Column i is written to variable i, and the cases must mirror createVariables' typed branch
     * so that each store matches the variable type. wasNull is checked after each getter because
     * it reports on the last value read.
     */
    private static int processRow(ResultSet rs, ResultSetMetaData rsmd, long obs) throws Exception {
        int rc = 0;
		String sVal;
        double dVal;
        int precision;
        byte bVal;
        int iVal;
        long lVal;
        float fVal;
        Date dateVal;
        Timestamp tsVal;
        Timestamp tsdVal;

        for (int i = 1; i <= rsmd.getColumnCount(); i++) {
			int type = rsmd.getColumnType(i);
            switch (type) {

				// numeric
			case java.sql.Types.BIT:
			case java.sql.Types.BOOLEAN:
                // Booleans become 1 or 0; an SQL NULL becomes Stata's missing value.
                bVal = (byte) (rs.getBoolean(i) ? 1 : 0);
				if (rs.wasNull()) {
                	rc = Data.storeNumFast(i, obs, Missing.getValue());
				} else { 
					rc = Data.storeNumFast(i, obs, bVal);
				}
				break;
			case java.sql.Types.TINYINT:
				bVal = rs.getByte(i);
				if (rs.wasNull()) {
					rc = Data.storeNumFast(i, obs, Missing.getValue());
				} else { 
					rc = Data.storeNum(i, obs, bVal);
				}
				break;
			case java.sql.Types.SMALLINT:
				iVal = rs.getInt(i);
				if (rs.wasNull()) {
					rc = Data.storeNumFast(i, obs, Missing.getValue());
				} else {
					rc = Data.storeNum(i, obs, iVal);
				}
				break;
			case java.sql.Types.INTEGER:
                lVal = rs.getLong(i);
				if (rs.wasNull()) {
					rc = Data.storeNumFast(i, obs, Missing.getValue());
				} else { 
					rc = Data.storeNum(i, obs, lVal);
				}
				break;
			case java.sql.Types.ROWID:
			case java.sql.Types.BIGINT:
                // getLong returns 0 for SQL NULL and Long.toString never returns null, so the
                // wasNull test is what turns NULL into "" instead of "0".
                lVal = rs.getLong(i);
                sVal = Long.toString(lVal);
				if ((sVal == null) | (rs.wasNull())) sVal = "";
				rc = Data.storeStrfFast(i, obs, sVal);
				break;
			case java.sql.Types.NUMERIC:
            case java.sql.Types.DECIMAL:
            case java.sql.Types.DOUBLE:
                dVal = rs.getDouble(i);
				if (rs.wasNull()) {
					rc = Data.storeNumFast(i, obs, Missing.getValue());
				} else { 
					rc = Data.storeNumFast(i, obs, dVal);
				}
				break;
			case java.sql.Types.FLOAT:
            case java.sql.Types.REAL:
                fVal = rs.getFloat(i);
				if (rs.wasNull()) {
					rc = Data.storeNumFast(i, obs, Missing.getValue());
				} else { 
					rc = Data.storeNum(i, obs, fVal);
				}
				break;

			// date/time
			case java.sql.Types.DATE:
				// The date's milliseconds are copied into a Timestamp so toLocalDateTime can give
				// local calendar fields; getSIF then converts them to a %td day count. The initial
				// Timestamp value is overwritten.
				dateVal = rs.getDate(i);
				if (rs.wasNull()) {
					rc = Data.storeNumFast(i, obs, Missing.getValue());
					} else {
					tsdVal = new Timestamp(1);
					lVal = dateVal.getTime();
					tsdVal.setTime(lVal);
					LocalDateTime ldt = tsdVal.toLocalDateTime();
					dVal = DateTime.getSIF(ldt, "%td");
					rc = Data.storeNumFast(i, obs, dVal);
					}
                break;
			case java.sql.Types.TIME:
			case java.sql.Types.TIMESTAMP:
                // TIME is read through getTimestamp as well, and its variable's format shows only
                // the time of day.
                tsVal        = rs.getTimestamp(i);
				if (rs.wasNull()) {
					rc = Data.storeNumFast(i, obs, Missing.getValue());
					} else {
					LocalDateTime ldt = tsVal.toLocalDateTime();
					dVal = DateTime.getSIF(ldt, "%tc");
					rc = Data.storeNumFast(i, obs, dVal);
					}
				break;
			case java.sql.Types.TIME_WITH_TIMEZONE:
			case java.sql.Types.TIMESTAMP_WITH_TIMEZONE:
			    // Zoned values keep the driver's text form; NULL becomes "".
			    sVal = rs.getString(i);
				if ((sVal == null) | (rs.wasNull())) sVal = "";
				rc = Data.storeStr(i, obs, sVal);
				break;


			// string
			case java.sql.Types.CHAR:
            case java.sql.Types.VARCHAR:
            case java.sql.Types.LONGVARCHAR:
            case java.sql.Types.NVARCHAR:
			case java.sql.Types.NCHAR:
			case java.sql.Types.LONGNVARCHAR:
                // Recomputes the precision test from createVariables, so a fixed str gets
                // storeStrfFast and a strL gets readStrlValue.
                precision = rsmd.getPrecision(i);
                if ((precision > 0) && (precision <= m_max_str_length)) {
					sVal = rs.getString(i);
					if ((sVal == null) | (rs.wasNull())) sVal = "";
                    rc = Data.storeStrfFast(i, obs, sVal);
                } else {
					rc = readStrlValue(rs, i, obs, false);
				}
                break;

			// binaries
			case java.sql.Types.BINARY:
			case java.sql.Types.VARBINARY:
			case java.sql.Types.LONGVARBINARY:
            case java.sql.Types.BLOB:
				rc = readStrlValue(rs, i, obs, true);
                break;
			
			case java.sql.Types.CLOB:
			case java.sql.Types.NCLOB:
                rc = readStrlValue(rs, i, obs, false);
                break;


			// unsupported types
			case java.sql.Types.NULL:
			case java.sql.Types.DATALINK:
            case java.sql.Types.OTHER:
			case java.sql.Types.JAVA_OBJECT:
			case java.sql.Types.DISTINCT:
			case java.sql.Types.STRUCT:
			case java.sql.Types.ARRAY:
			case java.sql.Types.REF:
			case java.sql.Types.SQLXML:
			case java.sql.Types.REF_CURSOR:
				break;
            default:
				sVal = rs.getString(i);
				if ((sVal == null) | (rs.wasNull())) sVal = "";
				rc = Data.storeStr(i, obs, sVal);
                if (rc != 0) {
				    SFIToolkit.error("could not store unknown data type as string\n");
				}
				break;
            }
			// The first failing column ends the row and its code propagates to loadObservations,
			// which stops loading.
			if (rc != 0) return rc;
        }
    return rc;
    }

    /**
     * Copies one column value into the strL cell at (vIdx, obs). Binary values are streamed into a
     * strL pre-sized to the blob's length in chunks of up to 1024 bytes; a stream that fills each
     * buffer gives 1024, 1024 and 452 for 2,500 bytes. Text is read whole first so its UTF-8 size
     * is known before allocation. Over-limit values return 912; SQL errors return
     * m_jdbc_load_error.
     */
    private static int readStrlValue(ResultSet rs, int vIdx, long obs, boolean isBinary) throws Exception {
        int rc = 0;
        int readSize = 1024;
		StrLConnector dsc = null;
                
        if (isBinary) {				
			InputStream input = null;
			Blob myBlob = null;

			try {
            	dsc = new StrLConnector(vIdx,obs);
	        	myBlob = rs.getBlob(vIdx); 
				// A NULL blob leaves the cell as created. Returning here still runs the finally
				// block, which closes the connector.
				if (rs.wasNull()) return rc; // empty or missing
				
				long length = myBlob.length();
				if (length > m_max_strL_length)
					{
					SFIToolkit.error("{p}blob too large; {bf:" + Long.toString(length) + "} too large for a {bf:Strl}{p_end}\n");
					return 912;
					}
				// The column is read a second time as a stream; length 0 or a null stream leaves
				// the cell unallocated.
				input = rs.getBinaryStream(vIdx);
				if ((length == 0) | (input == null)) return rc;
					
				rc = Data.allocateStrL(dsc, length, true);
				if (rc != 0) return rc;

				byte buffer[] = new byte[readSize]; 
				int sz;
				// The loop ends when read returns -1 at end of stream. A positive pollstd result
				// stops it with rc 1, leaving the strL partly written.
				while ((sz = input.read(buffer)) > 0) {
					rc = Data.writeBytes(dsc, buffer, 0, sz);
					if (rc != 0) return rc;
					if (SFIToolkit.pollstd() > 0) {
						rc = 1;
						break;
					}
				}
			} 	catch (SQLException ex_sql) {
					String errmsg = "failed to read blob from resultset";
					issueStataError(errmsg, ex_sql);
					rc = m_jdbc_load_error;
			} 	catch (Exception e) {
					String errmsg = "failed to read blob from resultset";
					issueStataError(errmsg, e);
					rc = m_jdbc_load_error;
			} 	finally {
					if (input != null) input.close();
					// Releases the blob's resources once the bytes are copied.
					if (myBlob != null) myBlob.free();
					if (dsc != null) dsc.close();
			}

		} else {
			Reader reader = null;

			try {
				// The column is read before wasNull is tested. A character stream serves CLOBs and
				// long text columns alike.
				reader = rs.getCharacterStream(vIdx);
				if (rs.wasNull() || reader == null) { // store an empty string
					dsc = new StrLConnector(vIdx,obs);
					rc = Data.allocateStrL(dsc, 0, false);
					byte buffer[] = (new String("")).getBytes(Charset.forName("UTF-8"));
					rc = Data.writeBytes(dsc, buffer);
					return 0;
					}
				// The text is read whole, so the strL is allocated and written by its UTF-8 bytes.
				StringBuilder text = new StringBuilder();
				int sz = -1;
				char[] cbuffer  = new char[readSize];
				while ((sz = reader.read(cbuffer)) > 0) {
					text.append(cbuffer, 0, sz);
					if (SFIToolkit.pollstd() > 0) return 1;
				}
				// The limit is checked on bytes, not characters: "é" is one char but two UTF-8
				// bytes.
				byte[] buffer = text.toString().getBytes(Charset.forName("UTF-8"));
                long length = buffer.length;
				if (length > m_max_strL_length)
					{
					SFIToolkit.error("{p}clob too large; {bf:" + Long.toString(length) + "} too large for a {bf:Strl}{p_end}\n");
					return 912;
					}
                dsc = new StrLConnector(vIdx,obs);

				rc = Data.allocateStrL(dsc, length, false);
				if (rc == 0) rc = Data.writeBytes(dsc, buffer);
			} 	catch (SQLException ex_sql) {
					String errmsg = "failed to read clob from resultset";
					issueStataError(errmsg, ex_sql);					
					rc = m_jdbc_load_error;					
				} catch (Exception e) {
					String errmsg = "failed to insert clob into dataset";
					issueStataError(errmsg, e);
					rc = m_jdbc_load_error;					
				} finally {
					if (reader != null) reader.close();	
					if (dsc != null) dsc.close();
				}
			}
		if (dsc != null) dsc.close();
		return rc;
    }

	/**
	 * Arguments: table, rows (batch size) and overwrite. It needs a parsed varlist and a nonzero
	 * first parsed observation, otherwise it returns 100. It optionally empties the table, builds
	 * the INSERT, and then exports row by row when rows is 0 or 1, or in batches when rows is
	 * above 1.
	 */
	public static int exportResultSet(String[] args) {
        int rc = 0;
		int stata_rc = 0;
		Statement dstmt = null;
        PreparedStatement pstmt = null;
		boolean overwrite = false;
		
        if (args.length != 3) {
            SFIToolkit.error("Incorrect number of args...\n\tExpected  <string table> <long rows> <boolean overwrite>\n");
            return 198;
        }

		int rows = Integer.parseInt(args[1]);
        if (rows < 0) {
            SFIToolkit.error("{p}invalid syntax; option {bf:rows()} must contain nonnegative integer{p_end}\n");
            return 198;
        }

        int parsedVariables = Data.getParsedVarCount();
		long obsStart = Data.getObsParsedIn1();

        if (parsedVariables <= 0) {
            SFIToolkit.errorln("varlist required");
            return 100;
        }

		if (obsStart == 0) {
			SFIToolkit.errorln("varlist required");
			return 100;
			}

        overwrite = Boolean.parseBoolean(args[2]);
		
        m_conn = getConnection();
        if (m_conn == null) return m_jdbc_connect_error;

        try {
            String table = args[0];
            // The table name is spliced into the SQL text as given. DELETE runs on its own
            // statement, which is closed at once; an update count of -1 is accepted and only -2 or
            // -3 abort with m_jdbc_exec_error.
            if (overwrite){
                String sql = "DELETE FROM " + table;
                dstmt = createStatement(m_conn, m_default_fetch_size); 
				long rowsAffected = issueBatchStatements(dstmt, sql);
				rc = closeStatement(dstmt); // don't retain statement object
				if (rowsAffected < -1) return m_jdbc_exec_error;
            }

            // Must be reset before createPrepareStatement, which only ever sets it to true.
            m_hasStrl = false;
			String prepare = createPrepareStatement(table, 0); // 0==no upper case
			if (prepare == null) return m_jdbc_write_error;

			pstmt = m_conn.prepareStatement(prepare);
			// Batch mode rejects strL variables because only addPrepareValues creates the
			// per-variable Blob and Clob objects that writeStrlValue fills.
			if (rows > 1) {
				if (m_hasStrl) {
					SFIToolkit.errorln("{p}invalid syntax;  Cannot insert {bf:Strl} variables" +
                                       " when option {bf:rows()} is specified.{p_end}\n");
                    return m_jdbc_write_error;
                }
				stata_rc = addBatchPrepareValues(rows, pstmt);
			} else {
				stata_rc = addPrepareValues(pstmt);
			}

        } catch (SQLException ex_sql) {
            String errmsg = "failed to write resultset";
            issueStataError(errmsg, ex_sql);
			stata_rc = m_jdbc_write_error;
        } catch (Exception e) {
            String errmsg = "failed to write resultset";
            issueStataError(errmsg, e);
			stata_rc = m_jdbc_write_error;
        } finally {
            // Closing a null pstmt is a no-op, so the early returns above still close the
            // connection here.
            rc = closeStatement(pstmt);
            if (rc == 0) rc = closeConnection(m_conn);
			if (rc !=0) stata_rc = rc;
        }
		SFIToolkit.callGC();

    return stata_rc;
    }


    /**
     * Builds "INSERT INTO table (v1,v2) VALUES(?,?)" from the parsed variables in order. For
     * example, price and name give "INSERT INTO t (price,name) VALUES(?,?)". Parameter c later
     * binds parsed variable c. For each strL variable it also records in m_blobClob whether it
     * will be sent as BLOB or CLOB. It returns null after printing an error.
     */
    private static String createPrepareStatement(String table, int variableCase) throws Exception {
        String prepare = "";
        String prepareCols = "";
        String prepareVals = "";
		int vIdx = 0;

		long obsStart = Data.getObsParsedIn1();
		long obsEnd = Data.getObsParsedIn2();
		boolean isBinary = false;

		int parsedVariables = Data.getParsedVarCount();

		prepareCols = "(";
		prepareVals = "VALUES(";

        for (int v = 1; v <= parsedVariables; v++) {		// Handle mapped parsed vars
			vIdx = Data.mapParsedVarIndex(v);

			prepareCols += Data.getVarName(vIdx) + ",";
            prepareVals += "?,";

            // A strL variable is exported as BLOB when any in-range observation meeting the if
            // condition holds binary data, and as CLOB otherwise. For example, a text cell at obs
            // 1 and a binary cell at obs 2 give BLOB; the scan stops at the first binary cell.
            if (Data.getType(vIdx) == 101) {
                m_hasStrl = true;
                long obs = obsStart;
				try {
					while (obs <= obsEnd) {
						if (!Data.isParsedIfTrue(obs)){
							obs++;
							continue;
						}
						StrLConnector dsc = new StrLConnector(vIdx,obs);
						isBinary = dsc.isBinary();
						if (!isBinary) {
							dsc.close();
							obs++;
							continue;
						}
						dsc.close();
						break;
					}
					if (isBinary)	m_blobClob.put(vIdx, true);
					else			m_blobClob.put(vIdx, false);
				} catch (Exception e) {
				SFIToolkit.error(e.getMessage() + "\n");
				return null;
				}
            }
        }
		// Drops the trailing comma. This assumes at least one variable, which exportResultSet
		// checks before calling.
		prepareCols = prepareCols.substring(0, prepareCols.length() - 1);
        prepareCols += ") ";

        prepareVals = prepareVals.substring(0, prepareVals.length() - 1);
        prepareVals += ")";

		// 1 upper-cases the column list; exportResultSet passes 0.
		if (variableCase == 1) prepareCols = prepareCols.toUpperCase();

		prepare = "INSERT INTO " + table + " " + prepareCols + prepareVals;

    return prepare;
    }

	/**
	 * Each selected observation is bound, executed and committed on its own, so a failure rolls
	 * back only the current row and earlier rows stay in the table. count sums update counts. For
	 * example, obs 1–5 with the if condition true on 2 and 4 reports "(2 rows inserted)" and sets
	 * N=2.
	 */
	private static int addPrepareValues(PreparedStatement pstmt) throws Exception {
		int rc = 0;
		int rows = 0; 
		long count = 0;
		
        int parsedVariables = Data.getParsedVarCount();
		long obsStart = Data.getObsParsedIn1();
		long obsEnd = Data.getObsParsedIn2();
		
		try {
			// Creates one reusable LOB per strL variable. writeStrlValue truncates and refills it
			// for each row, which works because each row is executed before the next is bound.
			if (m_hasStrl) {
				Set<Integer> keys = m_blobClob.keySet();
				for (Integer key : keys) {
					boolean isBinary = m_blobClob.get(key);
                    if (isBinary) {
                        Blob myBlob = m_conn.createBlob();
                        m_Blobs.put(key, myBlob);
                    } else {
                        Clob myClob = m_conn.createClob();
                        m_Clobs.put(key, myClob);
                    }
				}
			}
			
			// Autocommit is turned off so each row's commit is explicit, and it is turned back on
			// after the loop.
			m_conn.setAutoCommit(false);
			for (long obs = obsStart; obs <= obsEnd; obs++) {

				if (Data.isParsedIfTrue(obs)) {
					rc = addRowToPrepare(pstmt, obs, parsedVariables);
					if (rc != 0) break;
					rows = pstmt.executeUpdate();
					count = count + (long) rows;
					m_conn.commit();
					if (SFIToolkit.pollstd() > 0) {
						rc = 1;
						break;
					}
				}
			}
			m_conn.setAutoCommit(true);

			if (rc == 0) {
				SFIToolkit.displayln("{p}"+"{text}({bf:" + String.valueOf(count) + "} rows inserted)"+"{p_end}");
				rc = Macro.setGlobal("N", Long.toString(count), 3);
				if (rc == 0) {
					rc = Macro.setGlobal("k", Integer.toString(parsedVariables), 3);
				}
			}
		} catch (SQLException ex_sql) {
            String errmsg = "failed to create resultset";
            issueStataError(errmsg, ex_sql);
			rc = m_jdbc_write_error;
			m_conn.rollback();
        } catch (Exception e) {
            String errmsg = "failed to create resultset";
            issueStataError(errmsg, e);
			rc = m_jdbc_write_error;
			m_conn.rollback();
        } finally {			
			// Frees every LOB created above, looked up through the same keys.
			if (m_hasStrl) {
				Set<Integer> keys = m_blobClob.keySet();
				for (Integer key : keys) {
					boolean isBinary = m_blobClob.get(key);
					if (isBinary) {
						Blob myBlob = m_Blobs.get(key);
						myBlob.free();
					} else {
						Clob myClob = m_Clobs.get(key);
						myClob.free();
					}
				}
			}
		}
    return rc;
		
	}

	/**
	 * Splits the parsed range into windows of `rows` observations; each window is sent with
	 * executeBatch and committed, and the rest go in one final batch. For example, obs 1–25 with
	 * rows 10: totalObs 24 gives 2 windows (1–10 and 11–20), then 21–25. count counts added rows,
	 * not driver update counts.
	 */
	private static int addBatchPrepareValues(long rows, PreparedStatement pstmt) throws Exception {
		int rc = 0;
		
		int parsedVariables = Data.getParsedVarCount();
		long obsStart = Data.getObsParsedIn1();
		long obsEnd = Data.getObsParsedIn2();
		 
		try {
			long batches = 0 ;
			long count = 0;
			long totalObs = 0;
			
			long startBatch = obsStart;
			long endBatch = obsStart + rows - 1;
			
			totalObs = (obsEnd - obsStart);
            // totalObs/rows is already integer division on longs, so floor does not change it.
            batches = (long) Math.floor(totalObs/rows);

            m_conn.setAutoCommit(false);
			// Hit batches
            for (long b = 1; b <= batches; b++) {
                for (long obs = startBatch; obs <= endBatch; obs++) {
					if (Data.isParsedIfTrue(obs)) {
						rc = addRowToPrepare(pstmt, obs, parsedVariables);
						// These breaks leave only the inner loop; the check after the loop ends
						// the outer one.
						if (rc != 0) break;
 						if (SFIToolkit.pollstd() > 0) {
							rc = 1;
							break;
						}
                        pstmt.addBatch(); 
						count ++;
					}
				}
				if (rc != 0) break;
				startBatch = endBatch + 1;
				endBatch = endBatch + rows;
                // Each window is sent and committed as a unit, so a later failure rolls back only
                // the uncommitted window.
                pstmt.executeBatch();
                m_conn.commit();
			}

            // Add remainder batch 
            if (rc == 0){
                for (long obs = startBatch; obs <= obsEnd; obs++){
                    if (!Data.isParsedIfTrue(obs)) {
						continue;
                    }
                    rc = addRowToPrepare(pstmt, obs, parsedVariables);
					if (rc != 0) break;
					if (SFIToolkit.pollstd() > 0) {
						rc = 1;
						break;
					}
					pstmt.addBatch(); // group each sql in one transaction
					count ++;
                }
				// The remainder batch is executed only when every row in it was added.
				if (rc == 0) pstmt.executeBatch();
				m_conn.commit();
			}
			m_conn.setAutoCommit(true);

			if (rc == 0) {
				SFIToolkit.displayln("{p}"+"{text}({bf:" + String.valueOf(count) + "} rows inserted)"+"{p_end}");
				rc = Macro.setGlobal("N", Long.toString(count), 3);
				if (rc == 0) {
					rc = Macro.setGlobal("k", Integer.toString(parsedVariables), 3);
				}
			}
        } catch (SQLException ex_sql) {
            String errmsg = "failed to create prepared statement";
            issueStataError(errmsg, ex_sql);
			rc = m_jdbc_write_error;
			// Rolls back only rows since the last commit; windows already committed stay.
			m_conn.rollback();
        } catch (Exception e) {
            String errmsg = "failed to create prepared statement";
            issueStataError(errmsg, e);
			rc = m_jdbc_write_error;
			m_conn.rollback();
		}
	return rc;
	}


    /**
     * Binds parsed variable c to parameter c, matching createPrepareStatement's column order.
     * Numeric types 1–5 bind as SMALLINT, INTEGER, FLOAT or DOUBLE, or as a date or time when the
     * format's second character is 't' or 'd'. Type 100 binds a string, type 101 goes to
     * writeStrlValue, and any other type returns 198.
     */
    private static int addRowToPrepare(PreparedStatement pstmt, long obs, int colCount) throws Exception {
        int rc = 0;
		int vIdx = 0;
        int type = 0;
		double dVal;
		String sVal2;
		boolean isMiss = false;
		String stFormat;
		
		try {
			 for (int c = 1; c <= colCount; c++) {			
				vIdx = Data.mapParsedVarIndex(c);
				
				type = Data.getType(vIdx);
				
				switch (type) {
					case 1:   // byte					
					case 2:   // int
					    dVal = Data.getNum(vIdx, obs);
						isMiss = Missing.isMissing(dVal);
                        if (isMiss) pstmt.setNull(c, java.sql.Types.SMALLINT);
						else 		pstmt.setShort(c, (short) dVal);
						break;
					case 3:   // long
						dVal = Data.getNum(vIdx, obs);
						isMiss = Missing.isMissing(dVal);
                        if (isMiss) pstmt.setNull(c, java.sql.Types.INTEGER);
						else 		pstmt.setInt(c, (int) dVal);
						break;
					case 4:   // float
						dVal = Data.getNum(vIdx, obs);
						stFormat = Data.getVarFormat(vIdx);
						// Only the second character of the display format is tested. For example,
						// "%tc" and "%td" give 't', while "%9.2f" gives '9' and is bound as a
						// plain number.
						if ((stFormat.substring(1, 2).equals("t"))  |
							(stFormat.substring(1, 2).equals("d"))) {
							rc = writeDateTimeValue(pstmt, vIdx , c, obs, dVal, stFormat);
						} else {
							isMiss = Missing.isMissing(dVal);
							if (isMiss) pstmt.setNull(c, java.sql.Types.FLOAT);
							else 		pstmt.setFloat(c, (float) dVal);
						}
						break;
					case 5:   // double
						dVal = Data.getNum(vIdx, obs);
						stFormat = Data.getVarFormat(vIdx);
						if ((stFormat.substring(1, 2).equals("t"))  |
							(stFormat.substring(1, 2).equals("d"))) {
							rc = writeDateTimeValue(pstmt, vIdx , c, obs, dVal, stFormat);
						} else {
							isMiss = Missing.isMissing(dVal);
							if (isMiss) pstmt.setNull(c, java.sql.Types.DOUBLE);
							else 		pstmt.setDouble(c, dVal);
						}
						break;
					case 100: // string
						sVal2 = Data.getStr(vIdx,  obs);
						// An empty string is bound as NULL, so empty text and SQL NULL are
						// exported the same way.
						if ("".equals(sVal2))	pstmt.setNull(c, java.sql.Types.VARCHAR);
						else 				pstmt.setString(c, sVal2);
						break;
					case 101: // strl
						rc = writeStrlValue(pstmt, vIdx, c, obs);
						break;
					default:               
						rc = 198;
						break;
				}
				
				if (rc != 0) return rc;
			}
			
		} catch (SQLException ex_sql) {
            String errmsg = "failed to create prepared statement";
            issueStataError(errmsg, ex_sql);
			rc = m_jdbc_write_error;
        } catch (Exception e) {
            String errmsg = "failed to data from dataset";
            issueStataError(errmsg, e);
        }
    return rc;	
    }


    /**
     * A second format character 'd', or "td" at positions 1–2, selects a DATE; anything else
     * selects a TIMESTAMP. For example, %td 0 gives 1960-01-01 and 365 gives 1960-12-31 (1960 has
     * 366 days), while %tc 86,400,000 gives 1960-01-02 00:00:00. Casting to long drops fractional
     * days or milliseconds. It always returns 0.
     */
    private static int writeDateTimeValue(PreparedStatement pstmt, int vIdx, int col, long obs, double dVal, String stFormat) throws Exception {
        // Sets a JDBC date or timestamp parameter from a Stata date or datetime value
        int rc = 0;

        boolean isMiss = Missing.isMissing(dVal);
		boolean isDate = false;
       
        if (stFormat.substring(1, 2).contentEquals("d")) {
			isDate = true;

		} else if (stFormat.substring(1, 3).contentEquals("td")) {
			isDate = true;
        }

		if (isDate) {
			if (isMiss) pstmt.setNull(col, java.sql.Types.DATE);
			else {
				// Stata %td values count days from 01jan1960, and %tc values milliseconds from
				// 01jan1960 00:00:00. Both are added to that local date and time, the inverse of
				// DateTime.getSIF on import, so the JVM's time zone does not shift them.
				pstmt.setDate(col, java.sql.Date.valueOf(java.time.LocalDate.of(1960, 1, 1).plusDays((long) dVal)));
			}
		} else {
			if (isMiss) pstmt.setNull(col, java.sql.Types.TIMESTAMP);
			else {
                pstmt.setTimestamp(col, Timestamp.valueOf(LocalDateTime.of(1960, 1, 1, 0, 0).plus((long) dVal, java.time.temporal.ChronoUnit.MILLIS)));
			}
		}
		
    return rc;
	} 
    
    /**
     * Copies one strL cell into the variable's shared Blob or Clob created by addPrepareValues,
     * then binds it. The m_blobClob entry decides the LOB kind for the whole variable. Text strL
     * cells carry a terminating "\0" that getSize counts, so a text cell "abc" has size 4 and is
     * cut back to 3. An empty cell is bound as NULL.
     */
    private static int writeStrlValue(PreparedStatement pstmt, int vIdx, int col, long obs) throws Exception {
		// Writes blobs or clobs from a strl variable
        int rc = 0;
		
        boolean isBinary = false;
        boolean cellBinary = false;
		long strLSize = 0;
		
		byte[] bytes = new byte[1024];
		StrLConnector dsc = null;


		isBinary = m_blobClob.get(vIdx);

        if (isBinary) {
			dsc = new StrLConnector(vIdx,obs);

			strLSize = dsc.getSize();
			Blob myBlob = m_Blobs.get(vIdx);

			OutputStream blobWriter = null;
			try {
				cellBinary = dsc.isBinary();
				
				// Size 0, or size 1 holding only the terminator of a non-binary cell, means no
				// data and binds a NULL BLOB.
				if ((strLSize == 0) | ((strLSize == 1) & !cellBinary))
					{
					pstmt.setNull(col, java.sql.Types.BLOB);
					return rc;
					}

				// Clears the previous row's bytes before writing from position 1.
				myBlob.truncate(0);
				blobWriter = myBlob.setBinaryStream(1);
				int sz = -1;
				// readBytes returns -1 at the end of the cell.
				while ((sz = Data.readBytes(dsc, bytes)) > -1) {
					blobWriter.write(bytes, 0, sz);
				}
				blobWriter.close();
				// strip off terminating "\0"
				if (!cellBinary)	myBlob.truncate(strLSize-1);
				pstmt.setBlob(col, myBlob);

			} catch (SQLException ex_sql) {
				String errmsg = "failed to create prepared statement";
				issueStataError(errmsg, ex_sql);
				rc = m_jdbc_write_error;
			} catch (Exception e) {
				String errmsg = "failed to read data from dataset";
				issueStataError(errmsg, e);
				rc = m_jdbc_write_error;
			} finally {
				if (blobWriter != null) blobWriter.close();
				if (dsc != null) dsc.close();
			}
        } else {
			Clob myClob = null;
			Writer clobWriter = null;
			String converted = null;
			
			try {
				dsc = new StrLConnector(vIdx,obs);

				strLSize = dsc.getSize();

				myClob = m_Clobs.get(vIdx);
				// The character stream is opened before the size test, so even a NULL cell opens a
				// writer, which the finally block closes.
				clobWriter = myClob.setCharacterStream(1);

				// An empty strL, which holds only its terminating "\0", becomes a NULL CLOB.
				if (strLSize <= 1) {
						pstmt.setNull(col, java.sql.Types.CLOB);
				} else {
						myClob.truncate(0);
						int sz = -1;
						ByteArrayOutputStream text = new ByteArrayOutputStream();
						while ((sz = Data.readBytes(dsc, bytes)) > 0) {
							text.write(bytes, 0, sz);
						}
						// strip off terminating "\0"
						converted = new String(text.toByteArray(), 0, text.size() - 1, Charset.forName("UTF-8"));
						clobWriter.write(converted);
						clobWriter.close();
						pstmt.setClob(col, myClob);
					} 
			} 	catch (SQLException ex_sql) {
					String errmsg = "failed to write data to resultset";
					issueStataError(errmsg, ex_sql);
					rc = m_jdbc_write_error;
				} catch (Exception e) {
					String errmsg = "failed to read data from dataset";
					issueStataError(errmsg, e);
					rc = m_jdbc_write_error;
				} finally {
					if (clobWriter != null) clobWriter.close();
					if (dsc != null) dsc.close();
				}
		} 
    return rc;
	} 

    /**
     * Arguments: SQL, rows (fetch size) and the filter flag. The text runs through
     * issueBatchStatements. A positive final update count is stored in N; -2 or -3 returns
     * m_jdbc_exec_error; 0 or -1 means the last piece may have a result set, which showResultSet
     * prints. For example, "DELETE FROM t; SELECT * FROM t" ends with the SELECT and prints its
     * rows.
     */
    public static int executeSQLQuery(String[] args) {
        int rc = 0;
		int stata_rc = 0;
		Statement stmt = null;
        ResultSet rs = null;
		long rowsAffected = 0;

		if (args.length != 3 ) {
				SFIToolkit.error("Incorrect number of args...\n\tExpected <string sqlstmt> <long rows> <boolean filter>\n");
				return 198;
			}

		int rows = Integer.parseInt(args[1]);
        if (rows < 0) {
            SFIToolkit.error("{p}invalid syntax; option {bf:rows()} must contain nonnegative integer{p_end}\n");
            return 198;
        }
		
        m_conn = getConnection();
        if (m_conn == null) return m_jdbc_connect_error;

        stmt = createStatement(m_conn, rows);
        if (stmt == null) return m_jdbc_statement_error;

		try {
			boolean filter = Boolean.parseBoolean(args[2]);
			String sql = args[0];
			if (filter) sql = filterSQL(sql);
			rowsAffected = issueBatchStatements(stmt, sql);
			
			if (rowsAffected > 0) {
				stata_rc = Macro.setGlobal("N", Long.toString(rowsAffected), 3);
			} else if (rowsAffected < -1) {
				stata_rc = m_jdbc_exec_error;
			} else {
				rs = stmt.getResultSet();
				if (rs != null) stata_rc = showResultSet(rs);
			}
        } catch (Exception e) {
			stata_rc = m_jdbc_exec_error;
        } finally { // Close everything down
            rc = closeResultSet(rs);
			if (rc == 0) {
				rc = closeStatement(stmt);
				if (rc == 0)  rc = closeConnection(m_conn);
				}
 			if (rc != 0) stata_rc = rc;
        }
		
		SFIToolkit.callGC();
    return stata_rc;
    }

    /**
     * Prints each row as a boxed block through displayRow, using the linesize global (78 when
     * empty) and the longest column name for alignment. On success, k is the column count and N is
     * row minus 1. For example, three rows leave row at 4 and set N=3.
     */
    private static int showResultSet(ResultSet rs) throws Exception {
        int rc =0;
        long row = 1;
		int colNameLengthMax = 0;
		int colNameLength = 0;
		
        String sLineSize = Macro.getGlobalSafe("linesize", 5);
		if ("".equals(sLineSize)) sLineSize = "78";
        // A non-numeric linesize throws here, and executeSQLQuery's catch turns that into
        // m_jdbc_exec_error.
        int lineSize = Integer.parseInt(sLineSize);

        ResultSetMetaData rsmd = rs.getMetaData();
     
		for (int c = 1; c <= rsmd.getColumnCount(); c++) {
			colNameLength = rsmd.getColumnName(c).length();
			if (colNameLength > colNameLengthMax) colNameLengthMax = colNameLength;
		}
 		
		SFIToolkit.displayln("\n");
		
        while (rs.next()) {
            rc = displayRow(rs, rsmd, row, colNameLengthMax, lineSize);		
			if (rc != 0) break;
			row++;
			if (SFIToolkit.pollstd() > 0) {
				rc = 1;
				 break;
			}
        }

        if (rc == 0) {
            rc = Macro.setGlobal("k", Integer.toString(rsmd.getColumnCount()), 3);
			if (rc == 0) rc = Macro.setGlobal("N", Long.toString(row - 1), 3);
        }
		return rc;
    }

    /**
     * Width arithmetic, for example lineSize 78 and colMax 8: the bars are 11 and 60 dashes
     * (colMax+3 and lineSize−colMax−10). Values longer than 70 (lineSize−colMax) are cut to 55
     * characters plus "...". A 5-character value gets 53 spaces of padding (78−5−8−2−10).
     */
    private static int displayRow(ResultSet rs, ResultSetMetaData rsmd, long row, int colMax, int lineSize) throws Exception {
		int rc = 0;
		
        int colPad;
		int leftIndent = 2;
        String colName;
        String sColPad;
        int valPad;
		int valTopBotPad; // 10 is for " . | . " characters 
		valTopBotPad = lineSize - colMax - 10;
        String sValPad;
        String sColTopBotPad;
        String sValTopBotPad;
        String output;
		output = "";
		sValPad = "0";
		sColPad = "0";
		sColTopBotPad = String.valueOf(colMax + 3);
        sValTopBotPad = String.valueOf(valTopBotPad);
		
        String sLI = Integer.toString(leftIndent);
		// The row number uses the default locale's grouping, for example "1,234.".
		output = "{space " + sLI + "}"+String.format("%,d",row)+".";
		SFIToolkit.displayln(output);
		output =  "{space " + sLI + "}{c TLC}{hline ";
        output = output + sColTopBotPad+"}{c TT}{hline ";
        output = output + sValTopBotPad+"}{c TRC}";
        SFIToolkit.displayln(output);
		
        for (int c = 1; c <= rsmd.getColumnCount(); c++) {          
			colName    = rsmd.getColumnName(c);
            // Names over 28 characters are shown as their first 29 plus "..." with no padding, so
            // they can push that line past the frame.
            if (colName.length()>28) {
				colName = colName.substring(0, 29) + "...";
				sColPad = "0";
			} else {
				colPad      = colMax  - colName.length();
				sColPad     = Integer.toString(colPad);
			}
			
            String sVal = rs.getString(c);
			if((sVal != null) && (sVal.length() > (lineSize - colMax))){
				// Math.max keeps the cut length from going negative when lineSize is very small.
				sVal = rs.getString(c).substring(0, Math.max(0, lineSize - colMax - leftIndent - 10 - 3)) + "...";
			} else {
			    if ((sVal == null) | (rs.wasNull())) sVal = "";
            }
			
			valPad = lineSize - sVal.length() - colMax - leftIndent - 10;
			// Clamped so a long name or value never produces a negative space count.
			if (valPad < 0) valPad = 0;
			sValPad = Integer.toString(valPad);	
            
			output = "{space " + sLI + "}{c |}{text} ";
			output = output + colName + " {space ";
			output = output + sColPad + "} {c |}{result} ";
			output = output + sVal + " {space " + sValPad + "}";
            output = output + "{c |}";
			
            SFIToolkit.displayln(output);
			
			if (SFIToolkit.pollstd() > 0) {
				rc = 1;
				 break;
			}
        }
		
		output = "{space " + sLI + "}{c BLC}{hline ";
        output = output + sColTopBotPad + "}{c BT}{hline ";
        output = output + sValTopBotPad + "}{c BRC}";
        SFIToolkit.displayln(output);
        SFIToolkit.displayln("");
		
    return rc;
    }

    /**
     * Lists catalog names from DatabaseMetaData.getCatalogs and sets k to their count. The
     * connection is closed only if closing the result set succeeds.
     */
    public static int showDatabases(String[] args) {
        int rc = 0;
		int stata_rc = 0;
	    ResultSet rs = null;

        m_conn = getConnection();        
		if (m_conn == null) return m_jdbc_connect_error;
        
        try {
            DatabaseMetaData metaData = m_conn.getMetaData();
            rs = metaData.getCatalogs();
			SFIToolkit.displayln("\n{text}Databases");
			SFIToolkit.displayln("{text}{hline}");
            int k = 0;
            while (rs.next()) {
                SFIToolkit.displayln("{result}" + rs.getString(1));
				k++;
            }
			SFIToolkit.displayln("{text}{hline}");
			rc = Macro.setGlobal("k", Integer.toString(k), 3);
			stata_rc = rc;
        } catch (Exception e) {
			stata_rc = m_jdbc_exec_error;
        } finally { // Close everything down
            rc = closeResultSet(rs);
			if (rc == 0) {
				rc = closeConnection(m_conn);
				if (rc != 0) stata_rc = rc;
				}
        }
		SFIToolkit.callGC();
		
    return stata_rc;
    }

    /**
     * Arguments: a table-name pattern and a table type. Only negative types are rejected;
     * displayDatabaseMetaData treats 1 as TABLE, VIEW and ALIAS and any other value, such as 3, as
     * TABLE only. It uses a local connection rather than m_conn.
     */
    public static int showTables(String[] args) {
        int rc = 0;
		int stata_rc = 0;
	    Connection conn = null;

        if (args.length != 2 ) {
            SFIToolkit.error("Incorrect number of args...\n\tExpected <string tablename> <int table_type>\n");
            return 198;
        }

		int tableType = Integer.parseInt(args[1]);
        if (tableType < 0) {
            SFIToolkit.error("{p}invalid syntax; table_type must be 1,2,3,4,or 5{p_end}\n");
            return 198;
        }
        
		conn = getConnection();
        if (conn == null) return m_jdbc_connect_error;
        
        try {
            String tableName = args[0];
            stata_rc = displayDatabaseMetaData(conn, tableName, tableType);
        } catch (Exception e) {
			stata_rc = m_jdbc_exec_error;
        } finally { 
            rc = closeConnection(conn); 
			if (rc != 0) stata_rc = rc;
        }
		SFIToolkit.callGC();
		
    return stata_rc;
    }

	private static int displayDatabaseMetaData(Connection conn, String tableName, int tableTypes) throws Exception {
        ResultSet rs = null;
        int rc = 0;
		int stata_rc = 0;
		
        try {
			// An empty name becomes "%", which matches every table in getTables' pattern syntax.
			// Null catalog and schema do not narrow the search.
			if (tableName.isEmpty()) tableName = "%";
			DatabaseMetaData dbmd = conn.getMetaData();

			if (tableTypes == 1){
				String[] sTableTypes = {"TABLE", "VIEW", "ALIAS"};
				rs = dbmd.getTables(null, null, tableName, (sTableTypes));
			} else {
				String[] sTableTypes = {"TABLE"};
				rs = dbmd.getTables(null, null, tableName, (sTableTypes));
			}

			int k = 0;
			while (rs.next()) {
				// The header is printed only once the first row exists, so an empty result prints
				// just "No tables found."
				if (k==0){
					SFIToolkit.displayln("\n{text}Database: {result}"+ conn.getCatalog());
					SFIToolkit.displayln("{text}{hline}");
					SFIToolkit.displayln("{text}Tables");
					SFIToolkit.displayln("{text}{hline}");
				}
				SFIToolkit.displayln(rs.getString("TABLE_NAME"));
				// A positive pollstd result stops the listing, and the closing rule and k are then
				// skipped.
				if (SFIToolkit.pollstd() > 0) {
					rc = 1;
					break;
				}
				k++;
			}

			if (rc == 0) {
				if (k > 0) {
					SFIToolkit.displayln("{text}{hline}");
				} else {
					SFIToolkit.displayln("\n{p}{text}No tables found.{p_end}");
				}
				rc = Macro.setGlobal("k", Integer.toString(k), 3);
			}
		} catch (SQLException ex_sql) {
            String errmsg = "failed to execute SQL";
            issueStataError(errmsg, ex_sql);
			stata_rc = m_jdbc_exec_error;
        } catch (Exception e) {
            String errmsg = "failed to display resultset";
            issueStataError(errmsg, e);
			stata_rc = m_jdbc_exec_error;
        } finally { 
            rc = closeResultSet(rs); 
			if (rc != 0) stata_rc = rc;
        }
	return stata_rc;
	}


    /**
     * Requires exactly one non-empty table name, otherwise it returns 198. It uses a local
     * connection and closes it whatever happens.
     */
    public static int describeTable(String[] args) {
        int stata_rc = 0;
	    Connection conn = null;

		if (args.length != 1 ) {
				SFIToolkit.error("Incorrect number of args...\n\tExpected <string tableNamet>\n");
				return 198;
			}
		
        String tableName = args[0];
        if (tableName.isEmpty()) {
            SFIToolkit.error("{p}invalid syntax; table name required{p_end}\n");
            return 198;
        }
        
		conn = getConnection();
        if (conn == null) return m_jdbc_connect_error;
        
        try {
            stata_rc = displayTableMetaData(conn, tableName);
        } catch (Exception e) {
			stata_rc = m_jdbc_exec_error;
        } finally {
            int rc = closeConnection(conn);
			if (rc != 0) stata_rc = rc;
        }
		SFIToolkit.callGC();
    return stata_rc;
    }

	/**
	 * Lists the name and type of each column of the table found by getColumns, then sets k to the
	 * column count, or prints "table not found" and sets k to 0. The table name is a pattern, so
	 * '_' and '%' in it act as wildcards, and schema "%" searches every schema.
	 */
	private static int displayTableMetaData(Connection conn, String tableName) throws Exception {
        int rc = 0;
		int stata_rc = 0;
		String colName;
		String colType;
		
        try {        
			DatabaseMetaData dbm = conn.getMetaData();
			ResultSet rs = dbm.getColumns(null, "%", tableName, "%");
			
			int k = 0;
			while (rs.next()) {
				if (k == 0){//write header
					SFIToolkit.displayln("\n{text}Table: {result}"+ tableName);
					SFIToolkit.displayln("{text}{hline}");
					SFIToolkit.displayln("{text}Column name{space 32}Column type");
					SFIToolkit.displayln("{text}{hline}");
				}
				colName = rs.getString("COLUMN_NAME");
				colType = rs.getString("TYPE_NAME");
				// The type name is placed at column 44, matching the header's 32 spaces after
				// "Column name".
				SFIToolkit.displayln("{result}"+colName +"{col 44}{text}"+colType);
				if (SFIToolkit.pollstd() > 0) {
					rc = 1;
					break;
				}
				k++;
			}
			
			if (rc == 0) {
				if (k > 0) {
					SFIToolkit.displayln("{text}{hline}");
				} else {
					SFIToolkit.displayln("{p}{bf:" + tableName + "}: table not found{p_end}");
					}
				rc = Macro.setGlobal("k", Integer.toString(k), 3);
				}
			stata_rc = rc;
		} catch (SQLException ex_sql) {
            String errmsg = "failed to execute SQL";
            issueStataError(errmsg, ex_sql);
			stata_rc = m_jdbc_exec_error;
        } catch (Exception e) {
            String errmsg = "failed to execute SQL";
            issueStataError(errmsg, e);
			stata_rc = m_jdbc_exec_error;

        }
	return stata_rc;
	}
}
