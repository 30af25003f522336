package oracle.pg.rdbms.pgql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers for PGQL translation: feature gating by version, string unescaping, backing-table
 * naming, graph type lookup and option parsing.
 */
public class PgqlUtils
{
  private static Logger ms_log = LoggerFactory.getLogger(PgqlUtils.class);

  public static final String VT_SUFFIX = "VT$";

  /** 
   * DbFeature to version mapping
   * 
   */
  enum DbFeature {
    //                  DB Version OPG Version
    CREATE_PG_WITH_TBS_SET (DbmsUtils.DB_18C, DbmsUtils.OPG_20_1),
    /**
     * No finite OPG version reaches OPG_NOT_AVAILABLE, so in practice only a database version of 18
     * or later enables this feature.
     */
    INSERT_UPDATE_DELETE   (DbmsUtils.DB_18C, DbmsUtils.OPG_NOT_AVAILABLE),
    VERTEX_LABELS          (DbmsUtils.DB_19C, DbmsUtils.OPG_20_1),
    DROP_GRAPH_DIFFERENT_OWNER (DbmsUtils.DB_20C, DbmsUtils.OPG_20_1),
    POPULATE_DISTINCT_PG_TABLES(DbmsUtils.DB_20C, DbmsUtils.OPG_20_1),
    PROJECT_NULL_PROPERTIES(DbmsUtils.DB_20C, DbmsUtils.OPG_20_1),
    ANALYZE_PG_DIFFERENT_OWNER(DbmsUtils.DB_20C, DbmsUtils.OPG_20_3); 

    private final int requiredVersion;
    private final double requiredOpgVersion;

    DbFeature(int minVersion, double minOpgVersion) {
        this.requiredVersion = minVersion;
        this.requiredOpgVersion = minOpgVersion;
    }

    /**
     * Either version alone is enough. For PROJECT_NULL_PROPERTIES, db 19 with OPG 20.1 passes
     * through the OPG branch, while db 19 with OPG 20.0 fails both.
     */
    public boolean isSupported(int dbVersion, double opgVersion) {
        return (dbVersion >= this.requiredVersion || opgVersion >= this.requiredOpgVersion);
    }  
  };

  /**
   * Parses a string with escape sequences
   * @param str the input string
   * @return the output unescaped string
   */
  public static String unescapePgqlString(String str) throws PgqlToSqlException 
  {
    char[] chars = str.toCharArray();
    StringBuffer unescStr = new StringBuffer("");
    // Only the escapes backslash, n, t and r are accepted. For example, the four characters a,
    // backslash, t, b become the three characters a, tab, b.
    for (int i=0; i<chars.length; i++)
    {
      if (chars[i] == '\\') 
      {
        // A backslash as the last character has nothing to escape, so the literal is rejected.
        if (i+1>=chars.length) 
        {
          throw new PgqlToSqlException("Invalid String literal: \"" + str + "\"");
        }
        if (chars[i+1] == '\\') 
        {
          unescStr.append('\\');
        }
        else if (chars[i+1] == 'n') 
        {
          unescStr.append('\n');
        }
        else if (chars[i+1] == 't') 
        {
          unescStr.append('\t');
        }
        else if (chars[i+1] == 'r') 
        {
          unescStr.append('\r');
        } 
        else 
        {
          // Any other escape, such as a backslash before a quote, rejects the whole literal rather
          // than keeping the character.
          throw new PgqlToSqlException("Invalid String literal: \"" + str + "\"");
        }
        // Skips the escape letter that was already consumed.
        i++; 
      }
      else 
      {
        unescStr.append(chars[i]);
      }
    }
    if (ms_log.isDebugEnabled())
    {
      ms_log.debug("unescapePgqlString input=[" + str + "] output=[" + unescStr + "]");
    }
    return unescStr.toString();
  }
 
  /*
   * Gets edge table name for the given graph
   *
   * @param conn
   * @param graphOwner
   * @param graphName
   * @return the edge table name for the given graph
   */
  public static String getEdgeTabName(Connection conn, String graphOwner, String graphName) throws SQLException
  {
    // Suffixes are appended after the sanitized name. countPgSchemaTables checks the same four
    // suffixes (GE$, GT$, VT$, VD$), so the two must stay in step.
    return DbmsUtils.sanitizeGraphOwner(conn, graphOwner) + "." + DbmsUtils.sanitizeGraphName(conn, graphName) + "GE$";
  }

  /*
   * Gets skeleton table name for the given graph
   *
   * @param conn
   * @param graphOwner
   * @param graphName
   * @return the skeleton table name for the given graph
   */
  public static String getSkeletonTabName(Connection conn, String graphOwner, String graphName) throws SQLException
  {
    return DbmsUtils.sanitizeGraphOwner(conn, graphOwner) + "." + DbmsUtils.sanitizeGraphName(conn, graphName) + "GT$";
  }

  /*
   * Gets vertex table name for the given graph
   *
   * @param conn
   * @param graphOwner
   * @param graphName
   * @return the vertex table name for the given graph
   */
  public static String getVertexTabName(Connection conn, String graphOwner, String graphName) throws SQLException
  {
    return DbmsUtils.sanitizeGraphOwner(conn, graphOwner) + "." + DbmsUtils.sanitizeGraphName(conn, graphName) + VT_SUFFIX;
  }

  /*
   * Gets $VD table name for the given graph
   *
   * @param conn
   * @param graphOwner
   * @param graphName
   * @return the $VD table name for the given graph
   */
  public static String getDistinctVertexTabName(Connection conn, String graphOwner, String graphName) throws SQLException
  {
    return DbmsUtils.sanitizeGraphOwner(conn, graphOwner) + "." + DbmsUtils.sanitizeGraphName(conn, graphName) + "VD$";
  }

  /*
   * Finds type of pgql metadata
   *
   * @param conn
   * @param graphOwner
   * @param graphName
   * @return GraphType.PG_SCHEMA or GraphType.PG_VIEWS whether type of pgql metadata is PG_SCHEMA or PG_VIEWS.
   * null otherwise.
   */
  static GraphType getGraphType(Connection conn, String graphOwner, String graphName) throws PgqlToSqlException
  {
    // Graph metadata takes precedence: if present, the graph is PG_VIEWS without looking at the
    // backing tables.
    if (PgqlTranslator.containsGraphMetadata(conn, graphOwner, graphName)) 
    {
      return GraphType.PG_VIEWS;
    }
    // decode maps the matching table name to a GraphType ordinal, and values()[...] maps it back.
    // Both sides use ordinal(), so reordering the enum stays consistent.
    String query = 
      "select decode(table_name, ?, " + GraphType.PG_SCHEMA.ordinal() + ", ?, " + GraphType.PG_VIEWS.ordinal() + ")\n" +
      "from sys.all_tables\n" +
      "where owner = ?\n" +
      "  and table_name IN(?, ?)";

    GraphType type = null;
    ResultSet rs = null;
    try (PreparedStatement ps = conn.prepareStatement(query))
    {
      // The graph name is matched as given, with no upper-casing, so it must already be in the
      // data dictionary's case.
      String pgSchemaTable = graphName + PgqlUtils.VT_SUFFIX;
      String pgViewTable = graphName + "_ELEM_TABLE$";
      ps.setString(1, pgSchemaTable);
      ps.setString(2, pgViewTable);
      ps.setString(3, graphOwner);
      ps.setString(4, pgSchemaTable);
      ps.setString(5, pgViewTable);
      rs = ps.executeQuery();
      // If both tables exist, two rows come back and only the first one read decides the type. No
      // row means the graph is not found and null is returned.
      if (rs.next()) {
        type = GraphType.values()[rs.getInt(1)];
      } else {
        type = null;
      }
    }
    catch (SQLException ex)
    {
      // Only the message of the SQLException is carried over.
      throw new PgqlToSqlException(ex.getMessage());
    }
    finally
    {
      // The statement is closed by try-with-resources, so only the result set is passed here.
      DbmsUtils.quietlyCloseResultSetAndStmt(rs, null);
    }

    return type;
  }

  /*
   * Determines number of pg schema metadata tables for the given graph
   *
   * @param conn
   * @param graphOwner
   * @param graphName
   * @return the number of pg schema metadata tables for the given graph
   */
  static int countPgSchemaTables(Connection conn, String graphOwner, String graphName)
  {
    // Returns 0 to 4, one for each of the VT$, GE$, VD$ and GT$ tables present under the owner.
    String query = "SELECT COUNT(*) FROM SYS.ALL_TABLES WHERE owner = ? AND table_name IN(?, ?, ?, ?)";

    int i = 0;
    ResultSet rs = null;
    // Determine if graph is PG schema
    try (PreparedStatement ps = conn.prepareStatement(query))
    {
      // Upper-cased before lookup, unlike getGraphType. A null graph name throws
      // NullPointerException before the try/catch can turn it into 0.
      String clnGraphName = graphName.toUpperCase();
      ps.setString(1, graphOwner);
      ps.setString(2, clnGraphName + PgqlUtils.VT_SUFFIX);
      ps.setString(3, clnGraphName + "GE$");
      ps.setString(4, clnGraphName + "VD$");
      ps.setString(5, clnGraphName + "GT$");
      rs = ps.executeQuery();
      rs.next();
      i = rs.getInt(1);
    }
    catch (SQLException ex)
    {
      // Any SQL failure is reported as 0, the same as no tables.
      return 0;
    }
    finally
    {
      DbmsUtils.quietlyCloseResultSetAndStmt(rs, null);
    }

    return i;
  }

  /**
   * Gets enquoted temporary table name for the given graph derived from <code>pgFuncName</code>; enquoted table is already sanitized
   * @param pgFuncName PGQL function name
   * @param graphName Graph name
   * @return Enquoted and sanitized temporary table name
   * @throws SQLException when encounters any underlying SQL-related exception
   */
  public static String getTemporaryTabName(Connection conn, String graphName, String pgFuncName) throws SQLException
  {
    // Upper-cased before enquoting, so the quoted name keeps the upper-case form.
    return DbmsUtils.enquoteTableName(conn, getTemporaryTabName(graphName, pgFuncName).toUpperCase());
  }

  /**
   * Gets temporary table name for the given graph derived from <code>pgFuncName</code>
   * @param pgFuncName PGQL function name
   * @param graphName Graph name
   * @return Temporary table name
   */
  public static String getTemporaryTabName(String graphName, String pgFuncName)
  {
    // Graph G and function f give "ora$ptt_G$f". The ora$ptt_ prefix is the default name prefix
    // for Oracle private temporary tables.
    return "ora$ptt_" + graphName + "$" + pgFuncName;
  }

  /**
   * Extract runtime options for query
   *
   * @param ctx
   * @param opts Java String containing flags and their values to control query processing
   */
  public static void setQueryOptions(QueryContext ctx, String opts)
  {
    // Later sources override earlier ones: feature defaults, then system properties, then the
    // options string. useRW defaults to true here, while the QueryContext constructor sets it to
    // false.
    if (ms_log.isDebugEnabled())
    {
      ms_log.debug("Setting query options ...");
    }

    ctx.projNullProps    = PgqlUtils.DbFeature.PROJECT_NULL_PROPERTIES.isSupported(ctx.dbVersion, ctx.opgVersion);
    ctx.useVLCol         = PgqlUtils.DbFeature.VERTEX_LABELS.isSupported(ctx.dbVersion, ctx.opgVersion);
    ctx.useGtTab         = PgqlUtils.DbFeature.POPULATE_DISTINCT_PG_TABLES.isSupported(ctx.dbVersion, ctx.opgVersion);
    ctx.useVdTab         = PgqlUtils.DbFeature.POPULATE_DISTINCT_PG_TABLES.isSupported(ctx.dbVersion, ctx.opgVersion);
    ctx.useIso           = false;
    ctx.useRW            = true;
    ctx.useDistRW        = false;
    ctx.allEdgeHash      = false;
    ctx.allVertexHash    = false;
    ctx.allEdgeNL        = false;
    ctx.allVertexNL      = false;
    ctx.maxPathLen       = 0;
    ctx.addDefaultNull   = true;
    ctx.reversePath      = true;
    ctx.pushSrcHops      = true;
    ctx.pushDstHops      = false;

    // Set Options from System-Level Properties
    if (ms_log.isDebugEnabled())
    {
      ms_log.debug("Checking system parameters ...");
    }

    ctx.projNullProps    = extractBooleanProperty("oracle.pg.rdbms.pgql.projNullProps", ctx.projNullProps);
    ctx.useVLCol         = extractBooleanProperty("oracle.pg.rdbms.pgql.useVLCol",      ctx.useVLCol);
    ctx.useGtTab         = extractBooleanProperty("oracle.pg.rdbms.pgql.useGtTab",      ctx.useGtTab);
    ctx.useVdTab         = extractBooleanProperty("oracle.pg.rdbms.pgql.useVdTab",      ctx.useVdTab);
    ctx.useIso           = extractBooleanProperty("oracle.pg.rdbms.pgql.useIso",        ctx.useIso);
    ctx.useRW            = extractBooleanProperty("oracle.pg.rdbms.pgql.useRW",         ctx.useRW);
    ctx.useDistRW        = extractBooleanProperty("oracle.pg.rdbms.pgql.useDistRW",     ctx.useDistRW);
    ctx.allEdgeHash      = extractBooleanProperty("oracle.pg.rdbms.pgql.allEdgeHash",   ctx.allEdgeHash);
    ctx.allVertexHash    = extractBooleanProperty("oracle.pg.rdbms.pgql.allVertexHash", ctx.allVertexHash);
    ctx.allEdgeNL        = extractBooleanProperty("oracle.pg.rdbms.pgql.allEdgeNL",     ctx.allEdgeNL);
    ctx.allVertexNL      = extractBooleanProperty("oracle.pg.rdbms.pgql.allVertexNL",   ctx.allVertexNL);
    ctx.maxPathLen       = extractIntProperty   ("oracle.pg.rdbms.pgql.maxPathLen",     ctx.maxPathLen);
    ctx.addDefaultNull   = extractBooleanProperty("oracle.pg.rdbms.pgql.addDefaultNull", ctx.addDefaultNull);
    ctx.reversePath      = extractBooleanProperty("oracle.pg.rdbms.pgql.reversePath",   ctx.reversePath);
    ctx.pushSrcHops      = extractBooleanProperty("oracle.pg.rdbms.pgql.pushSrcHops",   ctx.pushSrcHops);
    ctx.pushDstHops      = extractBooleanProperty("oracle.pg.rdbms.pgql.pushDstHops",   ctx.pushDstHops);

    if (ms_log.isDebugEnabled())
    {
      ms_log.debug("... Done checking system parameters");
    }

    // Set Options from Options String
    if (ms_log.isDebugEnabled())
    {
      ms_log.debug("Checking options string ...");
      ms_log.debug("options=[" + opts + "]");
    }

    if (opts != null) 
    {
      // Every option is matched against the upper-cased copy, so "use_rw=f" counts.
      String uOptions = opts.toUpperCase(); 

      ctx.projNullProps  = extractBooleanOptionValue(uOptions, "PROJ_NULL_PROPS", ctx.projNullProps);
      ctx.useVLCol       = extractBooleanOptionValue(uOptions, "USE_VL_COL",      ctx.useVLCol);
      ctx.useGtTab       = extractBooleanOptionValue(uOptions, "USE_GT_TAB",      ctx.useGtTab);
      ctx.useVdTab       = extractBooleanOptionValue(uOptions, "USE_VD_TAB",      ctx.useVdTab);
      ctx.useIso         = extractBooleanOptionValue(uOptions, "USE_ISO",         ctx.useIso);
      ctx.useRW          = extractBooleanOptionValue(uOptions, "USE_RW",          ctx.useRW);
      ctx.useDistRW      = extractBooleanOptionValue(uOptions, "USE_DIST_RW",     ctx.useDistRW);

      // These flags are substring matches that can only turn an option on. The options string
      // cannot switch them off once a system property has set them.
      if (uOptions.contains("ALL_EDGE_HASH"))
      {
        ctx.allEdgeHash = true;
      }
      if (uOptions.contains("ALL_VERTEX_HASH"))
      {
        ctx.allVertexHash = true;
      }
      if (uOptions.contains("ALL_EDGE_NL"))
      {
        ctx.allEdgeNL = true;
      }
      if (uOptions.contains("ALL_VERTEX_NL"))
      {
        ctx.allVertexNL = true;
      }
      if (uOptions.contains("MAX_PATH_LEN"))
      {
        // For example, "max_path_len=3,use_rw=F" gives 3, because the upper-cased copy is
        // searched.
        ctx.maxPathLen = extractIntOptionValue(uOptions, "MAX_PATH_LEN=", ctx.maxPathLen);
      }

      ctx.addDefaultNull = extractBooleanOptionValue(uOptions, "ADD_DEFAULT_NULL", ctx.addDefaultNull);
      ctx.reversePath    = extractBooleanOptionValue(uOptions, "REVERSE_PATH",     ctx.reversePath);
      ctx.pushSrcHops    = extractBooleanOptionValue(uOptions, "PUSH_SRC_HOPS",    ctx.pushSrcHops);
      ctx.pushDstHops    = extractBooleanOptionValue(uOptions, "PUSH_DST_HOPS",    ctx.pushDstHops);
    }

    if (ms_log.isDebugEnabled())
    {
      ms_log.debug("... Done checking options string");
      ms_log.debug("... Done setting options ... QueryContext:\n" + ctx.toString()); 
    }
  }

  /**
   * Extract runtime options for modify
   *
   * @param modifyCtx
   * @param opts Java String containing flags and their values to control query processing
   */
  public static void setModifyOptions(ModifyContext modifyCtx, String opts)
  {
    if (ms_log.isDebugEnabled())
    {
      ms_log.debug("Setting modify options ...");
    }

    // Reset global and modify-specific options
    modifyCtx.resetOptions();

    // Set Options from System-Level Properties
    if (ms_log.isDebugEnabled())
    {
      ms_log.debug("Checking system parameters ...");
    }
    modifyCtx.setOptionsFromSystemProperties();

    if (ms_log.isDebugEnabled())
    {
      ms_log.debug("... Done checking system parameters");
    }

    // Set Options from Options String
    if (ms_log.isDebugEnabled())
    {
      ms_log.debug("Checking options string ...");
      ms_log.debug("options=[" + opts + "]");
    }

    if (opts != null) 
    {
      String uOptions = opts.toUpperCase(); 
      // As in setQueryOptions, the options string is matched upper-cased.
      modifyCtx.setOptionsFromString(uOptions);
    }

    if (ms_log.isDebugEnabled())
    {
      ms_log.debug("... Done checking options string");
      ms_log.debug("... Done setting options ... ModifyContext:\n" + modifyCtx.toString()); 
    }
  }

  /**
   * Extracts the value of a boolean system property
   * @param propName the property name
   * @param defaultValue the default value if the property is not set
   * @return the value of the property or the default value
   */
  public static boolean extractBooleanProperty(String propName, boolean defaultValue) 
  {
    boolean boolVal = defaultValue;
    String val = null;
    try
    {
      // System.getProperty can throw SecurityException. The error is logged and the default is
      // kept.
      val = System.getProperty(propName);
    }
    catch (Exception ex)
    {
      if (ms_log.isDebugEnabled()) 
      {
        ms_log.debug("Error extracting system property ["+propName+"] "+ex.getMessage());
      }
    }
    if (val != null) 
    {
      // Any value other than "true" (case-insensitive) yields false, so a set but malformed
      // property turns the option off instead of keeping the default.
      boolVal = Boolean.parseBoolean(val);
    }
    return boolVal;
  }

  /**
   * Extracts the value of an integer system property
   * @param propName the property name
   * @param defaultValue the default value if the property is not set
   * @return the value of the property or the default value
   */
  public static int extractIntProperty(String propName, int defaultValue) 
  {
    int intVal = defaultValue;
    String val = null;
    try
    {
      val = System.getProperty(propName);
    }
    catch (Exception ex)
    {
      if (ms_log.isDebugEnabled()) 
      {
        ms_log.debug("Error extracting system property ["+propName+"] "+ex.getMessage());
      }
    }
    if (val != null)
    {
      try
      {
        // A non-integer value is logged and the default is kept.
        intVal = Integer.parseInt(val);
      }
      catch (NumberFormatException ex)
      {
        if (ms_log.isDebugEnabled()) 
        {
          ms_log.debug("Error extracting system property ["+propName+"] invalid integer ["+val+"]");
        }
      }
    }
    return intVal;
  }

  /**
   * Extracts the value (T or F) of a boolean option in the options string
   * @param options the options string
   * @param optionName the option name
   * @param defaultValue the default value if the property is not set
   * @return the value of the option or the default value
   */
  public static boolean extractBooleanOptionValue(String options, String optionName, boolean defaultValue)
  {
    boolean boolVal = defaultValue;
    // The match is case-sensitive and by substring, so "=TRUE" also counts. If both "=T" and "=F"
    // appear, "=F" wins because it is checked last.
    if (options.contains(optionName+"=T"))
    {
      boolVal = true;
    }
    if (options.contains(optionName+"=F"))
    {
      boolVal = false;
    }
    return boolVal;
  }

  /**
   * Extracts the value of an integer option in the options string
   * @param options the options string
   * @param optionName the option name
   * @param defaultValue the default value if the property is not set
   * @return the value of the option or the default value
   */
  public static int extractIntOptionValue(String options, String optionName, int defaultValue)
  {
    int numVal = defaultValue;
    
    // Only the first occurrence is read. The value runs up to the nearest newline, tab, space or
    // comma, or to the end of the string. "MAX_PATH_LEN=5 USE_ISO=T" yields 5.
    int idx = options.indexOf(optionName);
    if (idx >= 0)
    {
      int startIdx = idx + optionName.length();
      int endIdx = options.length();
      String[] chars = {"\n", "\t", " ", ","};

      for(int i=0; i<chars.length; i++) 
      {
        int charIdx = options.indexOf(chars[i], startIdx);
        if (charIdx >= 0 && charIdx < endIdx) endIdx = charIdx;
      }

      // An empty value such as "MAX_PATH_LEN=," leaves endIdx equal to startIdx and keeps the
      // default.
      if (endIdx > startIdx) 
      {
        try 
        {
          numVal = Integer.parseInt(options.substring(startIdx, endIdx));
        }  
        catch (NumberFormatException ex) 
        {
          ms_log.debug("Error setting option "+optionName);
        }     
      }
    }
    return numVal;
  }

  /** 
   * Escapes and enquotes a given column name.
   * Calls escapeAndEnquoteIdentifier(columnName, true)
   * 
   * @param   columnName Column name
   * @return  The sanitized column enquoted with double quote (")
   * @see   oracle.pg.rdbms.pgql.PgqlUtils#escapeAndEnquoteIdentifier(String, boolean)
   */
  public static String escapeAndEnquoteIdentifier(String columnName) {
    return escapeAndEnquoteIdentifier(columnName, true);
  }

  /**
   * Escapes and optionally enquotes the given column name
   * @param columnName Column name
   * @param alwaysQuote TRUE if a PGQL identifier should always be enquoted
   * @return The sanitized identifier; when quoted, inner double quotes are removed
   */
  public static String escapeAndEnquoteIdentifier(String columnName, boolean alwaysQuote) {
    String identifier = oracle.pgql.lang.ir.PgqlUtils.printIdentifier(columnName, alwaysQuote);
    // Every double quote inside a quoted form is dropped before rewrapping, so the quoted text
    // a""b becomes "ab".
    if (identifier.startsWith("\"")) {
      identifier = "\"" + identifier.replaceAll("\"", "") + "\"";
    }
    return identifier;
  }

}
