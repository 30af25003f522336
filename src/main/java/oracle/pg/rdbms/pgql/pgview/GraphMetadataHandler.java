/*
 * Builds a PGQL metadata graph that describes the property graphs visible to the current user, and
 * can tear it down again. graphMetadataInitiator runs the viewsBlock PL/SQL, which refreshes
 * GRAPH_LIST$, temp_property_graphs and eight union views over each graph's _ELEM_TABLE$,
 * _SRC_DST_KEY$, _KEY$, _LABEL$ and _PROPERTY$ tables. If the metadata graph's element table is
 * missing from the schema, it then creates PROPERTY_GRAPH_METADATA on top of those views. The JDBC
 * and PGQL connections live in static fields set by graphMetadataInitiator, so createGraph,
 * dropGraph and cleanup all use whatever connection the most recent initiation stored. cleanup
 * drops the views first and then the tables.
 */
package oracle.pg.rdbms.pgql.pgview;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.pg.rdbms.pgql.GraphType;
import oracle.pg.rdbms.pgql.PgqlConnection;
import oracle.pg.rdbms.pgql.PgqlStatement;
import oracle.pgql.lang.PgqlException;

/**
 * All members are static, so every caller shares the one pair of connections stored by the most
 * recent graphMetadataInitiator call.
 */
public class GraphMetadataHandler {

  // Statement to create a metadata graph
  static final String createGraphStatement = 
"CREATE PROPERTY GRAPH PROPERTY_GRAPH_METADATA "
+ "VERTEX TABLES ( "
+ "  temp_property_graphs AS property_graph "
+ "   KEY(owner, graph_name) "
+ "   PROPERTIES ARE ALL COLUMNS, "
+ " temp_vertex_tables AS vertex_table  "
+ "   KEY(owner, graph_name, vertex_table_alias) "
+ "   PROPERTIES ARE ALL COLUMNS EXCEPT(owner, graph_name), "
+ " temp_edge_tables AS edge_table "
+ "   KEY(owner, graph_name, edge_table_alias) "
+ "   PROPERTIES ARE ALL COLUMNS EXCEPT(owner, graph_name, source_table_alias, destination_table_alias), "
+ " temp_vertex_key_columns AS vertex_key_column  "
+ "   KEY(owner, graph_name, vertex_table_alias, column_name) "
+ "   LABEL key_column "
+ "   PROPERTIES (column_name, ordinal_position), "
+ " temp_edge_key_columns AS edge_key_column "
+ "   KEY(owner, graph_name, edge_table_alias, column_name) "
+ "   LABEL key_column "
+ "   PROPERTIES (column_name, ordinal_position), "
+ " temp_labels AS label "
+ "   KEY(owner, graph_name, label_name) "
+ "   PROPERTIES (label_name), "
+ " temp_label_properties AS property "
+ "   KEY(owner, graph_name, label_name, property_name) "
+ "   PROPERTIES (property_name)) "
+ "EDGE TABLES ( "
+ " temp_vertex_tables "
+ "   KEY(owner, graph_name, vertex_table_alias) "
+ "   SOURCE KEY(owner, graph_name) REFERENCES property_graph "
+ "   DESTINATION KEY(owner, graph_name, vertex_table_alias) REFERENCES vertex_table "
+ "   LABEL has_vertex_table NO PROPERTIES, "
+ " temp_edge_tables "
+ "   KEY(owner, graph_name, edge_table_alias) "
+ "   SOURCE KEY(owner, graph_name) REFERENCES property_graph "
+ "   DESTINATION KEY(owner, graph_name, edge_table_alias) REFERENCES edge_table "
+ "   LABEL has_edge_table NO PROPERTIES, "
+ " temp_vertex_key_columns "
+ "   KEY(owner, graph_name, vertex_table_alias, column_name) "
+ "   SOURCE KEY(owner, graph_name, vertex_table_alias) REFERENCES vertex_table "
+ "   DESTINATION KEY(owner, graph_name, vertex_table_alias, column_name) REFERENCES vertex_key_column "
+ "   LABEL has_key_column NO PROPERTIES, "
+ " temp_edge_key_columns "
+ "   KEY(owner, graph_name, edge_table_alias, column_name) "
+ "   SOURCE KEY(owner, graph_name, edge_table_alias) REFERENCES edge_table "
+ "   DESTINATION KEY(owner, graph_name, edge_table_alias, column_name) REFERENCES edge_key_column "
+ "   LABEL has_key_column NO PROPERTIES, "
+ " temp_vertex_labels "
+ "   KEY(owner, graph_name, vertex_table_alias, label_name) "
+ "   SOURCE KEY(owner, graph_name, vertex_table_alias) REFERENCES vertex_table "
+ "   DESTINATION KEY(owner, graph_name, label_name) REFERENCES label "
+ "   LABEL has_label NO PROPERTIES, "
+ " temp_edge_labels "
+ "   KEY(owner, graph_name, edge_table_alias, label_name) "
+ "   SOURCE KEY(owner, graph_name, edge_table_alias) REFERENCES edge_table "
+ "   DESTINATION KEY(owner, graph_name, label_name) REFERENCES label "
+ "   LABEL has_label NO PROPERTIES, "
+ " temp_edge_tables AS edge_has_source_table "
+ "   KEY(owner, graph_name, edge_table_alias, source_table_alias) "
+ "   SOURCE KEY(owner, graph_name, edge_table_alias) REFERENCES edge_table "
+ "   DESTINATION KEY(owner, graph_name, source_table_alias) REFERENCES vertex_table "
+ "   LABEL has_source_table NO PROPERTIES, "
+ " temp_edge_tables AS edge_has_destination_table "
+ "   KEY(owner, graph_name, edge_table_alias, destination_table_alias) "
+ "   SOURCE KEY(owner, graph_name, edge_table_alias) REFERENCES edge_table "
+ "   DESTINATION KEY(owner, graph_name, destination_table_alias) REFERENCES vertex_table "
+ "   LABEL has_destination_table NO PROPERTIES, "
+ " temp_label_properties AS label_properties "
+ "   KEY(owner, graph_name, label_name, property_name) "
+ "   SOURCE KEY(owner, graph_name, label_name) REFERENCES label "
+ "   DESTINATION KEY(owner, graph_name, label_name, property_name) REFERENCES property "
+ "   LABEL has_property NO PROPERTIES) "
+ "OPTIONS (PG_VIEW)";

  /**
   * PL/SQL block that drops the eight temp views and then the seven tables, including the tables
   * behind the metadata graph. Each drop sits in its own nested block: SQLCODE -942 (object does
   * not exist) is swallowed so the loop continues, while any other error is re-raised and stops
   * the remaining drops. The varray limits 8 and 7 equal the number of names listed, so adding a
   * name without raising the matching limit makes the block fail when the array is constructed.
   */
  static final String bulkDeleteStatement = 
    "DECLARE\n"
    + "    type array_t is varray(8) of varchar2(30);\n"
    + "    array_view array_t := " 
    + "array_t('TEMP_VERTEX_TABLES', 'TEMP_VERTEX_LABELS', 'TEMP_EDGE_LABELS', 'TEMP_EDGE_TABLES', "
    + "'TEMP_VERTEX_KEY_COLUMNS', 'TEMP_EDGE_KEY_COLUMNS', 'TEMP_LABEL_PROPERTIES', 'TEMP_LABELS');\n"
    + "    type array_s is varray(7) of varchar2(50);\n"
    + "    array_table array_s := " 
    + "array_s('TEMP_PROPERTY_GRAPHS', 'GRAPH_LIST$', 'PROPERTY_GRAPH_METADATA_ELEM_TABLE$', "
    + "'PROPERTY_GRAPH_METADATA_LABEL$', 'PROPERTY_GRAPH_METADATA_PROPERTY$', 'PROPERTY_GRAPH_METADATA_KEY$', "
    + "'PROPERTY_GRAPH_METADATA_SRC_DST_KEY$');\n"
    + "BEGIN\n"
    + "    FOR i in 1..array_view.count LOOP\n"
    + "    BEGIN\n"
    + "        EXECUTE IMMEDIATE 'DROP VIEW ' || array_view(i);\n"
    + "        EXCEPTION\n"
    + "            WHEN OTHERS THEN\n"
    + "            IF SQLCODE != -942 THEN\n"
    + "                RAISE;\n"
    + "            END IF;\n"
    + "    END;\n"
    + "    END LOOP;\n"
    + "    FOR i in 1..array_table.count LOOP\n"
    + "    BEGIN\n"
    + "        EXECUTE IMMEDIATE 'DROP TABLE ' || array_table(i);\n"
    + "        EXCEPTION\n"
    + "            WHEN OTHERS THEN\n"
    + "            IF SQLCODE != -942 THEN\n"
    + "                RAISE;\n"
    + "            END IF;\n"
    + "    END;\n"
    + "    END LOOP;\n"
    + "END;"
  ;

  // PLSQL block code that creates GRAPH_LIST$, temp_property_graphs table
  // and 8 dynamic views built on top of all _ELEM_TABLE$, _SRC_DST_KEY$, _KEY$, _LABEL$
  // and _PROPERTY$ tables available for the current user except the
  // PROPERTY_GRAPH_METADATA_ELEM_TABLE$.
  private static String viewsBlock = 
"DECLARE\n"
    + "    TYPE graph_data IS RECORD (\n"
    + "        OWNER VARCHAR(128),\n"
    + "        GRAPH_NAME VARCHAR(128)\n"
    + "    );\n"
    + "    TYPE graph_data_table IS TABLE OF graph_data;\n"
    + "    temp_graph_data graph_data_table;\n"
    + "    query1 CLOB;\n"
    + "    query2 CLOB;\n"
    + "    query3 CLOB;\n"
    + "    query4 CLOB;\n"
    + "    query5 CLOB;\n"
    + "    query6 CLOB;\n"
    + "    query7 CLOB;\n"
    + "    query8 CLOB;\n"
    + "    graph_count DBMS_ID;\n"
    + "    CURSOR cur IS\n"
    + "            SELECT OWNER, SUBSTR(TABLE_NAME, 1, INSTR(TABLE_NAME, '_ELEM_TABLE$') - 1) AS GRAPH_NAME, ROWNUM rn, count(*) over (partition by 1) as cnt\n"
    + "            FROM SYS.ALL_TABLES\n"
    + "            WHERE TABLE_NAME LIKE '%_ELEM_TABLE$' AND TABLE_NAME <> 'PROPERTY_GRAPH_METADATA_ELEM_TABLE$';\n"
    + "BEGIN\n"
    + "    BEGIN\n"
    + "        EXECUTE IMMEDIATE 'CREATE TABLE GRAPH_LIST$ (OWNER VARCHAR2(128), GRAPH_NAME VARCHAR2(128))';\n"
    // should be an error : ORA-00955
    + "        EXCEPTION\n"
    + "            WHEN OTHERS THEN\n"
    + "            IF SQLCODE != -955 THEN\n"
    + "                RAISE;\n"
    + "            END IF;\n"
    + "    END;\n"
    + "    BEGIN\n"
    + "        EXECUTE IMMEDIATE 'CREATE TABLE temp_property_graphs (OWNER VARCHAR2(128), GRAPH_NAME VARCHAR2(128))';\n"
    // should be an error : ORA-00955
    + "        EXCEPTION\n"
    + "            WHEN OTHERS THEN\n"
    + "            IF SQLCODE != -955 THEN\n"
    + "                RAISE;\n"
    + "            END IF;\n"
    + "    END;\n"
    + "    EXECUTE IMMEDIATE 'TRUNCATE TABLE temp_property_graphs';\n"
    + "    EXECUTE IMMEDIATE 'WITH temp_table AS (SELECT /*+ materialize */ OWNER, SUBSTR(TABLE_NAME, 1, INSTR(TABLE_NAME, ''_ELEM_TABLE$'') - 1) AS GRAPH_NAME \n"
    + "        FROM SYS.ALL_TABLES\n"
    + "        WHERE TABLE_NAME LIKE ''%_ELEM_TABLE$'' AND TABLE_NAME <> ''PROPERTY_GRAPH_METADATA_ELEM_TABLE$'') SELECT * FROM temp_table' BULK COLLECT INTO temp_graph_data;\n"
    + "             \n"
    + "    FOR i IN 1..temp_graph_data.count LOOP\n" 
    + "        EXECUTE IMMEDIATE 'INSERT INTO temp_property_graphs(owner, graph_name) VALUES(:1, :2)' USING temp_graph_data(i).owner, temp_graph_data(i).graph_name;\n"
    + "    END LOOP;\n"
    + "    EXECUTE IMMEDIATE 'SELECT COUNT(*) as cnt FROM (\n"
    + "                (SELECT OWNER, GRAPH_NAME FROM GRAPH_LIST$ MINUS SELECT OWNER, GRAPH_NAME FROM temp_property_graphs)\n" 
    + "                UNION ALL\n"
    + "                (SELECT OWNER, GRAPH_NAME FROM temp_property_graphs MINUS SELECT OWNER, GRAPH_NAME FROM GRAPH_LIST$)\n"
    + "            )' INTO graph_count;\n"
    + "    IF graph_count != 0 OR temp_graph_data.count = 0 THEN\n" 
    + "        EXECUTE IMMEDIATE 'TRUNCATE TABLE GRAPH_LIST$';\n" 
    + "        EXECUTE IMMEDIATE 'INSERT INTO GRAPH_LIST$ SELECT * FROM temp_property_graphs';\n"
    + "        query1 := 'CREATE OR REPLACE VIEW temp_vertex_tables AS SELECT * FROM ( ';\n"
    + "        query2 := 'CREATE OR REPLACE VIEW temp_edge_tables AS SELECT * FROM ( ';\n"
    + "        query3 := 'CREATE OR REPLACE VIEW temp_vertex_key_columns AS SELECT * FROM ( ';\n"
    + "        query4 := 'CREATE OR REPLACE VIEW temp_edge_key_columns AS SELECT * FROM ( ';\n"
    + "        query5 := 'CREATE OR REPLACE VIEW temp_vertex_labels AS SELECT * FROM ( ';\n"
    + "        query6 := 'CREATE OR REPLACE VIEW temp_edge_labels AS SELECT * FROM ( ';\n"
    + "        query7 := 'CREATE OR REPLACE VIEW temp_labels AS SELECT * FROM ( ';\n"
    + "        query8 := 'CREATE OR REPLACE VIEW temp_label_properties AS SELECT * FROM ( ';\n"
    + "        FOR g_rec IN cur LOOP \n"
    + "            query1:= query1 || 'SELECT ' || SYS.DBMS_ASSERT.ENQUOTE_LITERAL(REPLACE(g_rec.owner, '''', '''''')) || ' AS OWNER , ' || SYS.DBMS_ASSERT.ENQUOTE_LITERAL(REPLACE(g_rec.graph_name, '''', '''''')) || ' AS GRAPH_NAME, et_name AS VERTEX_TABLE_ALIAS, table_name AS TABLE_NAME  \n" 
    + "                    FROM ' || SYS.DBMS_ASSERT.ENQUOTE_NAME(g_rec.owner, false) || '.' || SYS.DBMS_ASSERT.ENQUOTE_NAME(g_rec.graph_name || '_ELEM_TABLE$', false) || '\n" 
    + "                    WHERE et_type=''VERTEX''';\n"
    + "                     \n"
    + "            query2:= query2 || 'SELECT ' || SYS.DBMS_ASSERT.ENQUOTE_LITERAL(REPLACE(g_rec.owner, '''', '''''')) || ' AS OWNER , ' || SYS.DBMS_ASSERT.ENQUOTE_LITERAL(REPLACE(g_rec.graph_name, '''', '''''')) || ' AS GRAPH_NAME, t.et_name AS EDGE_TABLE_ALIAS, t.table_name AS TABLE_NAME, t1.vt_name AS SOURCE_TABLE_ALIAS, t2.vt_name AS DESTINATION_TABLE_ALIAS \n" 
    + "                    FROM ' || SYS.DBMS_ASSERT.ENQUOTE_NAME(g_rec.owner, false) || '.' || SYS.DBMS_ASSERT.ENQUOTE_NAME(g_rec.graph_name || '_ELEM_TABLE$', false) ||' t, ' || SYS.DBMS_ASSERT.ENQUOTE_NAME(g_rec.owner, false) || '.' || SYS.DBMS_ASSERT.ENQUOTE_NAME(g_rec.graph_name || '_SRC_DST_KEY$', false) || ' t1, ' || SYS.DBMS_ASSERT.ENQUOTE_NAME(g_rec.owner, false) || '.' || SYS.DBMS_ASSERT.ENQUOTE_NAME(g_rec.graph_name || '_SRC_DST_KEY$', false) ||' t2\n" 
    + "                    WHERE t.et_type = ''EDGE'' AND t1.key_type = ''EDGE_SOURCE'' AND t1.et_name=t.et_name AND t2.key_type = ''EDGE_DESTINATION'' AND t2.et_name=t.et_name';\n" 
    + "                     \n"
    + "            query3:= query3 || 'SELECT ' || SYS.DBMS_ASSERT.ENQUOTE_LITERAL(REPLACE(g_rec.owner, '''', '''''')) || ' AS OWNER , ' || SYS.DBMS_ASSERT.ENQUOTE_LITERAL(REPLACE(g_rec.graph_name, '''', '''''')) || ' AS GRAPH_NAME, et_name AS VERTEX_TABLE_ALIAS , column_name AS COLUMN_NAME, column_number AS ORDINAL_POSITION  \n"
    + "                    FROM ' || SYS.DBMS_ASSERT.ENQUOTE_NAME(g_rec.owner, false) || '.' || SYS.DBMS_ASSERT.ENQUOTE_NAME(g_rec.graph_name || '_KEY$', false) ||'\n" 
    + "                    WHERE key_type = ''VERTEX''';\n"
    + "                     \n"
    + "            query4:= query4 || 'SELECT ' || SYS.DBMS_ASSERT.ENQUOTE_LITERAL(REPLACE(g_rec.owner, '''', '''''')) || ' AS OWNER , ' || SYS.DBMS_ASSERT.ENQUOTE_LITERAL(REPLACE(g_rec.graph_name, '''', '''''')) || ' AS GRAPH_NAME, et_name AS EDGE_TABLE_ALIAS , column_name AS COLUMN_NAME, column_number AS ORDINAL_POSITION  \n" 
    + "                    FROM ' || SYS.DBMS_ASSERT.ENQUOTE_NAME(g_rec.owner, false) || '.' || SYS.DBMS_ASSERT.ENQUOTE_NAME(g_rec.graph_name || '_KEY$', false) ||'\n" 
    + "                    WHERE key_type = ''EDGE''';\n"
    + "                     \n"
    + "            query5:= query5 || 'SELECT ' || SYS.DBMS_ASSERT.ENQUOTE_LITERAL(REPLACE(g_rec.owner, '''', '''''')) || ' AS OWNER , ' || SYS.DBMS_ASSERT.ENQUOTE_LITERAL(REPLACE(g_rec.graph_name, '''', '''''')) || ' AS GRAPH_NAME, et_name AS VERTEX_TABLE_ALIAS, label_name AS LABEL_NAME \n" 
    + "                    FROM ' || SYS.DBMS_ASSERT.ENQUOTE_NAME(g_rec.owner, false) || '.' || SYS.DBMS_ASSERT.ENQUOTE_NAME(g_rec.graph_name || '_LABEL$', false) ||'\n" 
    + "                    WHERE et_type = ''VERTEX''';\n"
    + "                     \n"
    + "            query6:= query6 || 'SELECT ' || SYS.DBMS_ASSERT.ENQUOTE_LITERAL(REPLACE(g_rec.owner, '''', '''''')) || ' AS OWNER , ' || SYS.DBMS_ASSERT.ENQUOTE_LITERAL(REPLACE(g_rec.graph_name, '''', '''''')) || ' AS GRAPH_NAME, et_name AS EDGE_TABLE_ALIAS, label_name AS LABEL_NAME \n" 
    + "                    FROM ' || SYS.DBMS_ASSERT.ENQUOTE_NAME(g_rec.owner, false) || '.' || SYS.DBMS_ASSERT.ENQUOTE_NAME(g_rec.graph_name || '_LABEL$', false) ||'\n" 
    + "                    WHERE et_type = ''EDGE''';\n"
    + "                     \n"
    + "            query7:= query7 || 'SELECT DISTINCT ' || SYS.DBMS_ASSERT.ENQUOTE_LITERAL(REPLACE(g_rec.owner, '''', '''''')) || ' AS OWNER , ' || SYS.DBMS_ASSERT.ENQUOTE_LITERAL(REPLACE(g_rec.graph_name, '''', '''''')) || ' AS GRAPH_NAME, label_name AS LABEL_NAME \n" 
    + "                    FROM ' || SYS.DBMS_ASSERT.ENQUOTE_NAME(g_rec.owner, false) || '.' || SYS.DBMS_ASSERT.ENQUOTE_NAME(g_rec.graph_name || '_LABEL$', false) ||'\n" 
    + "                    ';\n"
    + "            query8:= query8 || 'SELECT DISTINCT ' || SYS.DBMS_ASSERT.ENQUOTE_LITERAL(REPLACE(g_rec.owner, '''', '''''')) || ' AS OWNER , ' || SYS.DBMS_ASSERT.ENQUOTE_LITERAL(REPLACE(g_rec.graph_name, '''', '''''')) || ' AS GRAPH_NAME, label_name AS LABEL_NAME, property_name AS PROPERTY_NAME \n" 
    + "                    FROM ' || SYS.DBMS_ASSERT.ENQUOTE_NAME(g_rec.owner, false) || '.' || SYS.DBMS_ASSERT.ENQUOTE_NAME(g_rec.graph_name || '_PROPERTY$', false) ||'\n" 
    + "                    ';\n"
    + "             \n"
    + "            IF g_rec.rn != g_rec.cnt THEN \n"
    + "                query1:= query1 || ' UNION ALL ';\n"
    + "                query2:= query2 || ' UNION ALL ';\n"
    + "                query3:= query3 || ' UNION ALL ';\n"
    + "                query4:= query4 || ' UNION ALL ';\n"
    + "                query5:= query5 || ' UNION ALL ';\n"
    + "                query6:= query6 || ' UNION ALL ';\n"
    + "                query7:= query7 || ' UNION ALL ';\n"
    + "                query8:= query8 || ' UNION ALL ';\n"
    + "            END IF;\n"
    + "        END LOOP;\n"
    + "        IF temp_graph_data.count = 0 THEN\n" 
    + "            query1 := query1 || 'SELECT ''owner'' AS OWNER, ''graph_name'' AS GRAPH_NAME, ''et_name'' AS VERTEX_TABLE_ALIAS, ''table_name'' AS TABLE_NAME FROM DUAL where 1 <> 1';\n" 
    + "            query2 := query2 || 'SELECT ''owner'' AS OWNER, ''graph_name'' AS GRAPH_NAME, ''et_name'' AS EDGE_TABLE_ALIAS, ''table_name'' AS TABLE_NAME, ''vt_name'' AS SOURCE_TABLE_ALIAS, ''vt_name'' AS DESTINATION_TABLE_ALIAS FROM dual WHERE 1 <> 1';\n" 
    + "            query3 := query3 || 'SELECT ''owner'' AS OWNER, ''graph_name'' AS GRAPH_NAME, ''et_name'' AS VERTEX_TABLE_ALIAS , ''column_name'' AS COLUMN_NAME, 1 AS ORDINAL_POSITION FROM dual WHERE 1 <> 1';\n" 
    + "            query4 := query4 || 'SELECT ''owner'' AS OWNER, ''graph_name'' AS GRAPH_NAME, ''et_name'' AS EDGE_TABLE_ALIAS , ''column_name'' AS COLUMN_NAME, 1 AS ORDINAL_POSITION FROM dual WHERE 1 <> 1';\n" 
    + "            query5 := query5 || 'SELECT ''owner'' AS OWNER, ''graph_name'' AS GRAPH_NAME, ''et_name'' AS VERTEX_TABLE_ALIAS, ''label_name'' AS LABEL_NAME FROM dual WHERE 1 <> 1';\n" 
    + "            query6 := query6 || 'SELECT ''owner'' AS OWNER, ''graph_name'' AS GRAPH_NAME, ''et_name'' AS EDGE_TABLE_ALIAS, ''label_name'' AS LABEL_NAME FROM dual WHERE 1 <> 1';\n" 
    + "            query7 := query7 || 'SELECT ''owner'' AS OWNER, ''graph_name'' AS GRAPH_NAME, ''label_name'' as LABEL_NAME FROM dual WHERE 1 <> 1';\n"
    + "            query8 := query8 || 'SELECT ''owner'' AS OWNER, ''graph_name'' AS GRAPH_NAME, ''label_name'' as LABEL_NAME, ''property_name'' AS PROPERTY_NAME FROM dual WHERE 1 <> 1';\n"
    + "        END IF;\n"
    + "        query1:= query1 || ' )';\n" 
    + "        query2:= query2 || ' )';\n" 
    + "        query3:= query3 || ' )';\n" 
    + "        query4:= query4 || ' )';\n" 
    + "        query5:= query5 || ' )';\n" 
    + "        query6:= query6 || ' )';\n" 
    + "        query7:= query7 || ' )';\n" 
    + "        query8:= query8 || ' )';\n" 
    + "        EXECUTE IMMEDIATE query1;\n" 
    + "        EXECUTE IMMEDIATE query2;\n" 
    + "        EXECUTE IMMEDIATE query3;\n" 
    + "        EXECUTE IMMEDIATE query4;\n" 
    + "        EXECUTE IMMEDIATE query5;\n" 
    + "        EXECUTE IMMEDIATE query6;\n" 
    + "        EXECUTE IMMEDIATE query7;\n" 
    + "        EXECUTE IMMEDIATE query8;\n" 
    + "    END IF;\n" 
    + "END;"
  ;

  /**
   * Shared JDBC connection used by bulkExecute; it is null until graphMetadataInitiator runs, and
   * each call overwrites it.
   */
  private static Connection conn;
  /**
   * PGQL wrapper around conn used by createGraph and dropGraph; it is replaced together with conn
   * on each initiation.
   */
  private static PgqlConnection pgqlConn;

  /**
  * Method that creates GRAPH_LIST$, temp_property_graphs table, 8 PL/SQL
  * dynamic views, and the PROPERTY_GRAPH_METADATA property graph in case it
  * doesn't exist
  *
  * @param connection  open Oracle jdbc connection
  * @param schemaName  schema in which the metadata graph is looked up
  * @return GraphType.PG_VIEWS in case of success, null otherwise
  */
  public static GraphType graphMetadataInitiator(Connection connection, String schemaName)
      throws SQLException {
    // Must be assigned before bulkExecute runs, because bulkExecute reads the static field rather
    // than the parameter.
    conn = connection;
    // Wrapped here so that createGraph, called later in this method, and dropGraph, called by
    // outside code, run PGQL on the same connection.
    pgqlConn = PgqlConnection.getConnection(conn);
    // Declared outside the try so the finally block can close it whether or not the query ran.
    ResultSet rs = null;
    // The query looks for the metadata graph's own element table under the given owner. The
    // try-with-resources closes the prepared statement on every path, including the early return
    // from the catch.
    try (PreparedStatement ps = 
      connection.prepareStatement("SELECT TABLE_NAME "
        + "FROM SYS.ALL_TABLES "
        + "WHERE TABLE_NAME = 'PROPERTY_GRAPH_METADATA_ELEM_TABLE$' AND OWNER=?")) {
      // The views are refreshed before the existence check, so they are rebuilt even when the
      // graph already exists. Inside the block, each graph name is the table name cut before
      // '_ELEM_TABLE$': for MYGRAPH_ELEM_TABLE$, INSTR finds the suffix at position 8 and SUBSTR
      // keeps characters 1 to 7, giving MYGRAPH. The views are rebuilt only when the symmetric
      // difference between GRAPH_LIST$ and the fresh list is non-empty, or when no graphs exist.
      // With two graphs, the cursor yields rn 1 and 2 with cnt 2, so UNION ALL is appended only
      // after the first select. With zero graphs, each view gets a WHERE 1 <> 1 placeholder, so it
      // still exists with its columns but no rows.
      bulkExecute(viewsBlock);
      // Binds the owner in the query to schemaName, so a metadata graph owned by a different
      // schema does not count as existing.
      ps.setString(1, schemaName);
      rs = ps.executeQuery();
      // No row means the metadata graph has not been created in this schema yet. When a row is
      // found, creation is skipped and only the views refreshed above change.
      if (!rs.next()) {
        // Runs after viewsBlock on purpose: the graph's vertex and edge tables are the temp_*
        // views, so they must already exist when the graph is created.
        createGraph();
      }
    } catch (Exception e) {
      // Any failure, whether a SQLException from the PL/SQL or a PgqlException from createGraph,
      // drops all views and tables. The caller then gets null instead of an exception.
      cleanup();
      // Returning from the catch still runs the finally block below, so the result set is closed
      // on this path too.
      return null;
    } finally {
      // rs stays null if the failure happened before executeQuery. A SQLException thrown by close
      // propagates through the method's throws clause.
      if (rs != null) {
        rs.close();
      }
    }
    // Reached only when the refresh and any graph creation both succeeded.
    return GraphType.PG_VIEWS;
  }

  /**
   * Runs a complete anonymous PL/SQL block through a CallableStatement on the shared conn. If
   * graphMetadataInitiator has not run first, conn is null and prepareCall raises a
   * NullPointerException.
   */
  private static void bulkExecute(String plsqlBlock) throws SQLException {
    // Declared outside the try so the finally block can close the statement only when prepareCall
    // succeeded.
    CallableStatement stmt = null;
    try {
      // The block is passed as plain text with no bind parameters; prepareCall accepts a whole
      // DECLARE/BEGIN block as one call.
      stmt = conn.prepareCall(plsqlBlock);
      // The statement's return value is ignored because the blocks return no result set; errors
      // arrive as SQLException.
      stmt.execute();
    } finally {
      // Closing in finally releases the statement even when execute throws, and the exception
      // still reaches the caller.
      if (stmt != null) {
        stmt.close();
      }
    }
  }

  /**
   * Public teardown used by graphMetadataInitiator on failure and available to outside callers.
   * Every exception is caught, including a NullPointerException when no connection has been stored
   * yet, so this method never throws.
   */
  public static void cleanup() {
    try {
      // If a drop fails with an error other than -942, the PL/SQL block stops at that point and
      // the objects after it are left in place.
      bulkExecute(bulkDeleteStatement);
    } catch (Exception e) {
    }
  }

  /**
   * Executes createGraphStatement through PGQL, with vertices for graphs, vertex tables, edge
   * tables, key columns, labels and properties. temp_edge_tables is used four ways: as edge_table
   * vertices, as has_edge_table edges, and under two aliases that link each edge table to its
   * source and destination vertex tables. Vertex and edge key columns share the key_column label.
   * The statement throws PgqlException to its caller, which is graphMetadataInitiator.
   */
  private static void createGraph() throws PgqlException {
    PgqlStatement pgqlStmt = null;
    try {
      // Uses the shared pgqlConn, so graphMetadataInitiator must have set it first.
      pgqlStmt = pgqlConn.createStatement();
      pgqlStmt.execute(createGraphStatement);
    } finally {
      // The PGQL statement is closed even when execution fails, and the failure still propagates.
      if (pgqlStmt != null) {
        pgqlStmt.close();
      }
    }
  }
  
  /**
   * Drops only the PROPERTY_GRAPH_METADATA graph through PGQL; the temp views and GRAPH_LIST$ stay
   * in place. cleanup drops the views and tables, including PROPERTY_GRAPH_METADATA_ELEM_TABLE$,
   * which is the table graphMetadataInitiator checks for.
   */
  public static void dropGraph() throws PgqlException {
    PgqlStatement pgqlStmt = null;
    try {
      // Depends on pgqlConn set by graphMetadataInitiator; before that call the field is null and
      // this line throws a NullPointerException.
      pgqlStmt = pgqlConn.createStatement();
      pgqlStmt.execute("DROP PROPERTY GRAPH PROPERTY_GRAPH_METADATA");
    } finally {
      // The statement is closed whether or not the drop succeeded, and any PgqlException is passed
      // on to the caller.
      if (pgqlStmt != null) {
        pgqlStmt.close();
      }
    }
  }
}
