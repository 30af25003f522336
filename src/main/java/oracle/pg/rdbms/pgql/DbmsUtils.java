/*
 * Static helpers between PGQL translation and the Oracle JDBC layer: they decode typed result
 * columns into PgqlResultElement values, set statement bind values, build quoted SQL literals and
 * identifiers, and wrap generated SQL in a SELECT that carries optimizer hints and an optional
 * ROWNUM limit. getPgqlResultElement hands value decoding to readObjFromResultSet, which reads a
 * type code column and then a neighbouring column at a fixed offset from it. getQueryWrapper
 * builds its hint through buildHintString and buildHint, and uses hasWithClause to keep a leading
 * shortest-path WITH FUNCTION block ahead of the wrapper. The version and capability probes query
 * the database and turn specific Oracle error codes into fallback results. The only shared state
 * is the logger and the constants.
 */
package oracle.pg.rdbms.pgql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.List;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleStatement;
import oracle.pgql.lang.PgqlException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbmsUtils
{

	private static Logger ms_log = LoggerFactory.getLogger(DbmsUtils.class);
	
	protected static final String NON_SIMPLE_GRAPH_NAME_ERROR = "PG schema graph names must be simple SQL names";
	
	// shared static error messages 
	private static final String VERTEX_NOT_SUPPORTED_ERROR = "OracleVertex objects cannot be returned through this interface";
	private static final String EDGE_NOT_SUPPORTED_ERROR = "OracleEdge objects cannot be returned through this interface";
	private static final String UNEXPECTED_COLUMN_TYPE_ERROR = "Encountered unexpected column type when constructing PGQL result";
	private static final String UNKNOWN_DAL_TYPE_ERROR = "readObjFromResultSet: unknown T col value: ";

	protected static final int DEFAULT_TIMEOUT = 0;
	protected static final int DEFAULT_PARALLEL = 0;
	/**
	 * buildHint leaves out the dynamic_sampling hint when the requested value equals this default.
	 */
	protected static final int DEFAULT_DS = 2;
	protected static final int DEFAULT_PARALLEL_PTT = 1;
	/**
	 * A negative limit makes getQueryWrapper add no ROWNUM condition, so -1 means no limit.
	 */
	protected static final int DEFAULT_MAX_RESULTS = -1;

	public static final int DB_18C = 18;
	public static final int DB_19C = 19;
	public static final int DB_20C = 20;
	
	public static final double OPG_20_1 = 20.1;
	public static final double OPG_20_3 = 20.3;
	public static final double OPG_NOT_AVAILABLE = Double.MAX_VALUE;
	/**
	 * getOpgVersion returns this when the version function is missing, and returns the parsed
	 * version string otherwise.
	 */
	public static final double OPG_PATCH_NOT_INSTALLED = Double.MIN_VALUE; 

	/**
	 * Oracle error codes: getOpgVersion maps 904 (invalid identifier) to OPG_PATCH_NOT_INSTALLED,
	 * and isMaxStringSizeExtended maps 1704 (literal too long) to false.
	 */
	public final static int ORA_INVALID_ID = 904;
	public final static int ORA_LITERAL_TOO_LONG = 1704;
	
	protected static final String K_L_COL_EXTD_SIZE="3100";
	protected static final String V_COL_EXTD_SIZE="15000";

	protected static final String ALL_COLS_STD_SIZE="2000";

	/**
	 * splitClobInChunks cuts long strings into literals of at most this many characters, counted
	 * before quotes are doubled.
	 */
	private static final int CHUNKS_LENGTH = 3500;
	
	/**
	 * Closes the result set and statements quietly
	 * 
	 * @param rs
	 * @param stmt
	 */
	public static void quietlyCloseResultSetAndStmt(ResultSet rs, Statement stmt) 
	{
		// A failure while closing the result set is swallowed, and the finally block still closes
		// the statement.
		try
		{
			if (rs!=null)
				rs.close();

			if (ms_log.isDebugEnabled())
				ms_log.debug("quietlyCloseResultSetAndStmt: close result set");
		} catch (SQLException ex) {

		} finally 
		{
			try {			
				if (stmt!=null) 
				{
					stmt.close();
					if (ms_log.isDebugEnabled()) ms_log.debug("quietlyCloseResultSetAndStmt: done closing statement in final block");
				}
			} catch(SQLException se2) { }
		}

	}

	/**
	 * Only VALUE columns can be turned into elements; vertex, edge and any other column type raise
	 * PgqlException. The type code at the column's SQL offset becomes the element's value type,
	 * and the value itself is decoded from the columns that follow it.
	 */
	public static PgqlResultElement getPgqlResultElement(
			final ResultSet rs, 
			final PgqlColumnDescriptor colDesc) throws SQLException, PgqlException
	{
		Object value = "";
		int valueType = -1;
		int objIdx;
		switch(colDesc.getColType())
		{
		case VERTEX:
			throw new PgqlException(VERTEX_NOT_SUPPORTED_ERROR);
		case EDGE:
			throw new PgqlException(EDGE_NOT_SUPPORTED_ERROR);
		case VALUE:
			objIdx = colDesc.getSqlOffset();
			valueType = rs.getInt(objIdx);

			if (ms_log.isDebugEnabled())
				ms_log.debug("Populating a VALUE result element: valueType=["+valueType+"]");

			try 
			{
				value = readObjFromResultSet(rs, objIdx);
			}
			catch (SQLException | PgqlException e) 
			{
				if (ms_log.isDebugEnabled())
					ms_log.debug("Exception getting VALUE");
				// The exception is only logged here and then rethrown unchanged, so callers see
				// the original SQLException or PgqlException.
				throw e;
			}
			return new PgqlResultElementImpl(colDesc.getColType(), valueType, colDesc.getColName(), value);
		default:
			if (ms_log.isDebugEnabled())
				ms_log.debug("Encountered unexpected column type=[" + colDesc.getColType() + "]");
			throw new PgqlException(UNEXPECTED_COLUMN_TYPE_ERROR);
		}
	}
	
	/**
	 * Decodes one value stored as a group of columns: the type code at idxTypeCol, text at
	 * idxTypeCol+1, numbers at +2 and the timestamp at +3. For example, code 2 with idxTypeCol 5
	 * returns getInt(7). Code 0 returns null, and an unrecognised code raises PgqlException with
	 * the code appended to the message.
	 */
	public static Object readObjFromResultSet(
			final ResultSet rs, 
			final int idxTypeCol) throws SQLException, PgqlException
	{
		Object val = null;
		int type = rs.getInt(idxTypeCol);

		if (type == 0)
		{	
			if (ms_log.isDebugEnabled())
				ms_log.debug("readObjFromResultSet: TYPE_DT_EMPTY");
		}
		else if (type == 1)
		{
			if (ms_log.isDebugEnabled())
				ms_log.debug("readObjFromResultSet: TYPE_DT_STRING");
			val = rs.getString(idxTypeCol+1);
		}
		else if (type == 3) 
		{
			if (ms_log.isDebugEnabled())
				ms_log.debug("readObjFromResultSet: TYPE_DT_FLOAT");
			val = rs.getFloat(idxTypeCol+2);
			// JDBC numeric getters return 0 for SQL NULL, so wasNull tells a stored zero from a
			// missing value. The same pattern is repeated for each numeric type below.
			if (((Float)val).floatValue() == 0.0F && rs.wasNull())
			{
				val = null;
			}
		} 
		else if (type == 2) 
		{
			if (ms_log.isDebugEnabled())
				ms_log.debug("readObjFromResultSet: TYPE_DT_INTEGER");
			val = rs.getInt(idxTypeCol+2);
			if (((Integer)val).intValue() == 0 && rs.wasNull())
			{
				val = null;
			}
		} 
		else if (type == 4) 
		{
			if (ms_log.isDebugEnabled())
				ms_log.debug("readObjFromResultSet: TYPE_DT_DOUBLE");
			val = rs.getDouble(idxTypeCol+2);
			if (((Double)val).doubleValue() == 0.0 && rs.wasNull())
			{
				val = null;
			}
		} 
		else if (type == 7) 
		{	
			if (ms_log.isDebugEnabled())
				ms_log.debug("readObjFromResultSet: TYPE_DT_LONG");
			val = rs.getLong(idxTypeCol+2);
			if (((Long)val).longValue() == 0 && rs.wasNull())
			{
				val = null;
			}
		} 
		else if (type == 8) 
		{	
			if (ms_log.isDebugEnabled())
				ms_log.debug("readObjFromResultSet: TYPE_DT_SHORT");
			val = rs.getShort(idxTypeCol+2);
			if (((Short)val).shortValue() == 0 && rs.wasNull())
			{
				val = null;
			}
		} 
		else if (type == 9) 
		{	
			if (ms_log.isDebugEnabled())
				ms_log.debug("readObjFromResultSet: TYPE_DT_BYTE");
			val = rs.getByte(idxTypeCol+2);
			if (((Byte)val).byteValue() == 0 && rs.wasNull())
			{
				val = null;
			}
		} 
		else if (type == 10) 
		{
			if (ms_log.isDebugEnabled())
				ms_log.debug("readObjFromResultSet: TYPE_DT_CHAR");
			String s = rs.getString(idxTypeCol+1);
			// A null or empty string gives null; otherwise only the first character is kept.
			if (s != null && !s.isEmpty())
				val = s.charAt(0);
		} 
		else if (type == 6) 
		{   
			if (ms_log.isDebugEnabled()) 
				ms_log.debug("readObjFromResultSet: TYPE_DT_BOOL");
			String s = rs.getString(idxTypeCol+1);
			if (s!=null) 
			{
				// Only the exact string "Y" gives TRUE; any other non-null text, such as "y" or
				// "N", gives FALSE.
				if ("Y".equals(s))
					val = Boolean.TRUE;
				else
					val = Boolean.FALSE;
			}
		} 
		else if (type == 5) 
		{
			if (ms_log.isDebugEnabled())
				ms_log.debug("readObjFromResultSet: TYPE_DT_DATE");
			
			val =rs.getTimestamp(idxTypeCol+3);
		} 
		else if (type == 20 || type == 30 || type == 25 || type == 101) 
		{
			if (ms_log.isDebugEnabled())
				ms_log.debug("readObjFromResultSet: TYPE_DT_SPATIAL, TYPE_DT_URI, or TYPE_DT_JSON");
			
			val =rs.getString(idxTypeCol+1);
		}
		else
		{   
			if (ms_log.isDebugEnabled())
				ms_log.debug("readObjFromResultSet: UNKNOWN");
			throw new PgqlException(UNKNOWN_DAL_TYPE_ERROR+Integer.toString(type));    
		}
		return val;
	}
	
	/**
	 * Normalises the Oracle session time zone offset to a sign followed by five characters, e.g.
	 * "5:30" becomes "+5:30" and then "+05:30", while "-08:00" is left unchanged. The connection
	 * must be an OracleConnection, or the cast throws ClassCastException.
	 */
	static String getTzOffsetStr(Connection conn) throws SQLException {
		String tzOffsetStr = ((OracleConnection)conn).getSessionTimeZoneOffset();
		
  	  	if (!tzOffsetStr.startsWith("+") && !tzOffsetStr.startsWith("-")) {
  	  		tzOffsetStr = "+"+tzOffsetStr;
  	  	}
  	  	
  	  	String sign = tzOffsetStr.substring(0, 1);
  	  	String offset = tzOffsetStr.substring(1);

  	  	if (offset.length() < 5) {
  	  		// pad 0 to the beginning
  	  		offset = "0"+offset;
  	  	}
  	  	return sign + offset;
	}
	
	/**
	 * A null or empty list sets nothing. JDBC parameters are 1-based, so list index idx binds to
	 * placeholder idx+1. Strings are bound as national character strings, and any type not listed
	 * raises SQLException; a null element fails on getClass() with a NullPointerException.
	 */
	public static void setBindValues(PreparedStatement ps, List<Object> bindValues) throws SQLException
	{
		// Set bind values
		if (bindValues!=null && bindValues.size()>0)
		{
			Object bindValue;
			if (ms_log.isDebugEnabled())
				ms_log.debug("Setting bind values: bind list size "+bindValues.size());	
			int idx = 0;
			while(idx < bindValues.size())
			{
				bindValue = bindValues.get(idx);
				if (bindValue instanceof String)
					ps.setNString(idx+1, (String)bindValue);
				else
				if (bindValue instanceof Integer)
					ps.setInt(idx+1, (Integer)bindValue);
				else
				if (bindValue instanceof Long)
					ps.setLong(idx+1, (Long)bindValue);
				else
				if (bindValue instanceof Float)
					ps.setFloat(idx+1, (Float)bindValue);
				else
				if (bindValue instanceof Double)
					ps.setDouble(idx+1, (Double)bindValue);
				else
				if (bindValue instanceof Timestamp)
					ps.setTimestamp(idx+1, (Timestamp)bindValue);				
				else
					throw new SQLException("Unrecognized bind value type: "+bindValue.getClass().toString());

				idx++;
			}
		} 		
		
	}	
	
	/**
	 * Defaults to a national character literal, e.g. it's becomes n'it''s'.
	 */
	public static String escapeAndEnquoteLiteral(String str) throws PgqlToSqlException
	{
		return escapeAndEnquoteLiteral(str, true);
	}

	/**
	 * Each single quote is doubled and the whole string is wrapped in quotes, with an n prefix
	 * when forNVarchar is true. A null input makes replace throw, and that is reported as a
	 * PgqlToSqlException.
	 */
	public static String escapeAndEnquoteLiteral(String str, boolean forNVarchar) throws PgqlToSqlException
	{

		String escStr = (forNVarchar?"n":"");

		try
		{
			escStr = escStr + "\'" + str.replace("'","''") + "\'";
		}
		catch(Exception ex)
		{
			throw new PgqlToSqlException("Invalid SQL literal "+str);
		}

		if (ms_log.isDebugEnabled())
			ms_log.debug("escapeSingleQuotes input=["+str+"] output=["+escStr+"]");

		return escStr;
	}

	/**
	 * Builds a parenthesised concatenation of to_clob literals. An 8000-character input gives
	 * pieces 0-3500, 3500-7000 and 7000-8000, i.e. "(to_clob('…') ||to_clob('…') ||to_clob('…'))".
	 * Because the loop test is strict, an input of exactly 3500 characters stays a single piece,
	 * and an empty string gives "(to_clob(''))".
	 */
	public static String splitClobInChunks(String longString) {
		String result = "(";
		int idx = 0;
		while (idx + CHUNKS_LENGTH < longString.length()) {
			String chunk = longString.substring(idx, idx + CHUNKS_LENGTH);
			chunk = escapeAndEnquoteLiteral(chunk, false);
			result = result + "to_clob(" + chunk + ") ||";
			idx += CHUNKS_LENGTH;
		}
		result = result + "to_clob(" + escapeAndEnquoteLiteral(longString.substring(idx), false) + "))";
		return result;
	}
	
	/**
	 * alwaysQuote is true, so the name is always returned in double quotes and its case is
	 * preserved. The temporary statement is closed in the finally block.
	 */
	public static String enquoteTableName(Connection conn, String tableName) throws SQLException 
	{
		OracleStatement ostmt = null;

		try {
			ostmt = (OracleStatement) conn.createStatement();
			return ostmt.enquoteIdentifier(tableName, true);
		} catch (SQLException ex) {
			throw ex;
		} finally {
			try {
				if (ostmt != null)
					ostmt.close();
			} catch (SQLException ex) {
				throw ex;
			}
		}
	}
	
	/**
	 * Non-simple names are rejected first. Then enquoteIdentifier is called with alwaysQuote
	 * false, which by the JDBC contract returns a simple name unchanged.
	 */
	public static String sanitizeGraphName(Connection conn, String graphName) throws SQLException, PgqlToSqlException 
	{
		OracleStatement ostmt = null;
		
		try {
			ostmt = (OracleStatement) conn.createStatement();

			// one way to ensure that the graph name is valid
			if ( !ostmt.isSimpleIdentifier(graphName))
				throw new PgqlToSqlException(NON_SIMPLE_GRAPH_NAME_ERROR);
		
			return ostmt.enquoteIdentifier(graphName, false);
		} 
		catch (SQLException | PgqlToSqlException ex) 
		{
			throw ex;
		}
		finally 
		{
			try 
			{
				if (ostmt != null)
					ostmt.close();
			} 
			catch (SQLException ex) 
			{
				throw ex;
			}
		}
	}

	/**
	 * Plain names come back from sanitizeIdentifier unquoted, so they are quoted here, e.g. scott
	 * becomes "scott" with its case kept. A name that is already quoted is left as it is.
	 */
	public static String sanitizeGraphOwner(Connection conn, String ownerName) throws SQLException 
	{
		String clnGraphOwner = sanitizeIdentifier(conn, ownerName);
		if (!clnGraphOwner.startsWith("\"")) {
			clnGraphOwner = "\"" + clnGraphOwner + "\"";
		}
		return clnGraphOwner;
	}

	public static String sanitizeIdentifier (Connection conn, String identifier) throws SQLException
	{
		try (OracleStatement ostmt = (OracleStatement) conn.createStatement()) 
		{
			return ostmt.enquoteIdentifier(identifier, false);
		}
	}

	/**
	 * Wraps a query into a subselect carrying the optimizer hints, without a row limit.
	 * @param query
	 * @return
	 */
	public static StringBuffer getQueryWrapper(String query, int parallel, int dynamicSampling)
	{
		return getQueryWrapper(query, DEFAULT_MAX_RESULTS, parallel, dynamicSampling);
	}
	
	/**
	 * Only a query that begins with exactly this text counts; leading whitespace or different
	 * casing returns false.
	 */
	public static boolean hasWithClause(String query)
	{
		if (query == null)
			return false;
		return query.startsWith("WITH FUNCTION shortest_path_function");
	}

	public static StringBuffer getQueryWrapper(String query, int maxResults, int parallel, int dynamicSampling)
	{
		String hint = buildHintString(parallel, dynamicSampling, false, false);

		String where = "";
		if (maxResults >= 0) 
		{
			where="\nWHERE ROWNUM <= " + maxResults;
		}

		StringBuffer wQuery = new StringBuffer();

		if (hint.equals("") && where.equals(""))
			wQuery.append(query);
		else
		{
			String withClause = "";
			if (hasWithClause(query))
			{
				// The WITH block runs up to and including "END shortest_path_function;". It is cut
				// off and put back in front of the outer SELECT, so the function declarations
				// still open the statement and only the select part goes inside FROM(...).
				int endIdx = query.indexOf("END shortest_path_function;") + ("END shortest_path_function;").length();
				withClause = query.substring(0, endIdx) + "\n";

				//if we have with clause, select part of the query follows the with clause
				query = query.replace(withClause, "");
			}
				
			wQuery.append(withClause)
				.append("SELECT ")
				.append(hint)
				.append("* FROM(")
				.append(query)
				.append(")")
				.append(where);

		}
		return  wQuery;
	}
	
	protected static String buildHintString(int parallel, int dynamicSampling, boolean append, boolean nologging)
	{
		String hint = buildHint(parallel, dynamicSampling, append, nologging); 

		if (!hint.equals(""))
			hint= "/*+ "+hint+"*/ ";
		
		return hint;
	}
	
	/**
	 * Tokens appear in the order nologging, parallel, append, dynamic_sampling, each followed by a
	 * space. For example, parallel 8, append true and dynamicSampling 4 give "parallel(8) append
	 * dynamic_sampling(4) ". A parallel value of 0 or less, or a sampling value of 2 or below 0,
	 * adds nothing.
	 */
	public static String buildHint(int parallel, int dynamicSampling, boolean append, boolean nologging)
	{
		String hint = "";
		if (nologging)
			hint += "nologging ";
		
		if (parallel>0)
			hint += "parallel(" + parallel + ") ";

		if (append)
			hint += "append ";

		// Valid values for dynamicSampling are from 0 -10
		// value of -1 means not to add the dynamic_sampling hint to the query
		if (dynamicSampling != DEFAULT_DS && dynamicSampling > -1) 
			hint += "dynamic_sampling(" + dynamicSampling + ") ";

		return hint;
	}
	
	/**
	 * A SQLException from the metadata call is rethrown wrapped in PgqlToSqlException.
	 */
	protected static int getDatabaseMajorVersion(Connection conn)  
	{
		int dbVersion; 
		try {
			
			dbVersion = conn.getMetaData().getDatabaseMajorVersion();
			
		} catch (SQLException ex) {
			throw new PgqlToSqlException(ex);
		}
		return dbVersion;
	}

	/**
	 * The version string is parsed as a double, e.g. "20.3" gives 20.3, so it can be compared with
	 * OPG_20_1 and OPG_20_3. ORA-904 means the function cannot be resolved and gives
	 * OPG_PATCH_NOT_INSTALLED; any other error is wrapped in PgqlToSqlException.
	 */
	protected static double getOpgVersion(Connection conn)
	{
		double opgVersion; 
		try(Statement stmt = conn.createStatement())
		{
			try(ResultSet rs = stmt.executeQuery("SELECT opg_apis.get_opg_version() from sys.dual")) 
			{
				rs.next();
				opgVersion = Double.parseDouble(rs.getString(1)); 
			}
		} catch (SQLException ex) 
		{
			if (ex.getErrorCode() == ORA_INVALID_ID)
				opgVersion = OPG_PATCH_NOT_INSTALLED;
			else
				throw new PgqlToSqlException(ex); 
		}
		return opgVersion;
	}

	/**
	 * Checks whether the database accepts string literals longer than 4000 bytes.
	 *
	 * @param conn
	 * @return true if extended, false if standard size
	 */
	static boolean isMaxStringSizeExtended(Connection conn) {
		// The PL/SQL block builds a 4001-character string and runs a dynamic SELECT with it as a
		// literal. Success leaves the result true, ORA-1704 sets it to false, and any other error
		// is wrapped in PgqlToSqlException.
		boolean isExtended = true;
		try (Statement stmt = conn.createStatement()) {
			String createStmt =
					"DECLARE\n" +
							"  str_column varchar2(4001) := '';\n" +
							"BEGIN\n" +
							"  for i in 1 .. 4001 loop\n" +
							"    str_column := str_column || 'x';\n" +
							"  end loop;\n" +
							"  execute immediate  'select ''' || str_column || ''' as x from sys.dual';\n"
							+ "END;";
			stmt.execute(createStmt);
		} catch (SQLException ex) {
			if (ex.getErrorCode() == ORA_LITERAL_TOO_LONG) {
				isExtended = false;
			} else {
				throw new PgqlToSqlException(ex);
			}
		}
		return isExtended;
	}

	public static String getTableForSuffix(Connection conn, String graphSchema, String graphName, String suffix)
			throws SQLException {
		// For example, schema scott, graph G and suffix VT$ give "scott"."GVT$". The owner and the
		// table name both end up quoted, so their case is kept.
		return DbmsUtils.sanitizeGraphOwner(conn, graphSchema) + "." + enquoteTableName(conn, graphName + suffix);
	}

	/**
	 * Returns a parallel degree that is safe for private temporary tables when bind values are used.
	 *
	 * @param parallel
	 * @param bindValues
	 * @return
	 */
	public static int getParallelSafeValueForPTT(int parallel, List<Object> bindValues) {
		// With a parallel degree above 1 and a non-empty bind list, the degree drops to
		// DEFAULT_PARALLEL_PTT. For example, (8, [x]) gives 1, while (8, null) and (1, [x]) keep
		// their values.
		if (parallel > 1 && bindValues != null && bindValues.size() > 0) {
			if (ms_log.isDebugEnabled())
				ms_log.debug("Parallel not safe for PTT, using [" + DEFAULT_PARALLEL_PTT + "] instead");
			parallel = DEFAULT_PARALLEL_PTT;
		}
		return parallel;
	}

}
