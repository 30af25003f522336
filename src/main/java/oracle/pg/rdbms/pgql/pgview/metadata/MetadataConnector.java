/*
 * Reads and writes the metadata of PG view graphs, which is kept in five tables named by the graph
 * name plus a fixed suffix. The static methods create those tables from a parsed CREATE PROPERTY
 * GRAPH, check that they exist, and drop them; creation resolves every element key and edge-end
 * key through JDBC metadata before it writes anything. An instance reads all five tables once in
 * its constructor into maps keyed by strings such as "VERTEX:Person" or "EDGE_SOURCE:knows". Its
 * query methods answer from those maps and go back to the database only for column types. Element
 * table aliases are the links between the maps.
 */
package oracle.pg.rdbms.pgql.pgview.metadata;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.UnaryOperator;

import oracle.pg.rdbms.pgql.DbmsUtils;
import oracle.pg.rdbms.pgql.PgqlToSqlException;
import oracle.pg.rdbms.pgql.pgview.util.Pair;
import oracle.pgql.lang.ddl.propertygraph.CreatePropertyGraph;
import oracle.pgql.lang.ddl.propertygraph.EdgeTable;
import oracle.pgql.lang.ddl.propertygraph.ElementTable;
import oracle.pgql.lang.ddl.propertygraph.Label;
import oracle.pgql.lang.ddl.propertygraph.Property;
import oracle.pgql.lang.ir.SchemaQualifiedName;

/**
 * Answers questions about a PG view graph from its five metadata tables, which are read once
 * when the instance is built. Element tables are named by their alias (ET_NAME); their base
 * tables live in the graph's schema.
 */
public class MetadataConnector {

  /**
   * createPgView pairs each suffix with METADATA_COLUMNS by index, so the two arrays must stay in
   * the same order.
   */
  private static final String[] METADATA_SUFFIXES =
      { "_ELEM_TABLE$", "_LABEL$", "_PROPERTY$", "_KEY$", "_SRC_DST_KEY$" };

  /**
   * The columns of the metadata tables, in the order of METADATA_SUFFIXES.
   */
  private static final String[] METADATA_COLUMNS = {
      "ET_NAME VARCHAR2(128), ET_TYPE VARCHAR2(6), TABLE_NAME VARCHAR2(128)",
      "ET_NAME VARCHAR2(128), ET_TYPE VARCHAR2(6), LABEL_NAME VARCHAR2(128)",
      "ET_NAME VARCHAR2(128), ET_TYPE VARCHAR2(6), LABEL_NAME VARCHAR2(128), PROPERTY_NAME VARCHAR2(128), COLUMN_NAME VARCHAR2(128)",
      "ET_NAME VARCHAR2(128), KEY_TYPE VARCHAR2(16), COLUMN_NAME VARCHAR2(128), COLUMN_NUMBER NUMBER",
      "ET_NAME VARCHAR2(128), KEY_TYPE VARCHAR2(16), VT_NAME VARCHAR2(128)" };

  /**
   * Kept for the column type lookups that run after the constructor.
   */
  private final Connection conn;
  /**
   * The graph's schema, which also holds every base table, so qualified base table names and
   * column lookups use it.
   */
  private final String schemaName;

  /**
   * Insertion order is kept, so getAdjacentTables lists edge tables in the order their rows were
   * read.
   */
  private final Map<String, String> vertexTables = new LinkedHashMap<>(); // alias -> base table
  private final Map<String, String> edgeTables = new LinkedHashMap<>();
  /**
   * KEY_TYPE is VERTEX or EDGE for an element's own key, and EDGE_SOURCE or EDGE_DESTINATION for
   * the columns of an edge end; each list is in COLUMN_NUMBER order.
   */
  private final Map<String, List<String>> keys = new HashMap<>(); // KEY_TYPE:alias -> columns
  private final Map<String, String> srcDstTables = new HashMap<>(); // KEY_TYPE:edge -> vertex alias
  /**
   * A label carried by several tables collects all their aliases, e.g. VERTEX:Person -> {EMP,
   * STUDENT}.
   */
  private final Map<String, Set<String>> labelTables = new HashMap<>(); // ET_TYPE:label -> aliases
  /**
   * Every label read from _LABEL$ gets an entry here, so a label without properties yields an
   * empty set.
   */
  private final Map<String, Set<String>> labelProperties = new HashMap<>(); // ET_TYPE:label -> props
  /**
   * Keyed by alias and property name, not by label, so every label of a table sees the same column
   * for a property name.
   */
  private final Map<String, String> propertyColumns = new HashMap<>(); // alias:property -> column

  /**
   * True when all five metadata tables of the graph exist under the owner.
   */
  public static boolean existsPgView(Connection conn, String schemaName, String graphName) {
    // Bind 1 is the owner and binds 2 to 6 are the five metadata table names.
    String query = "SELECT COUNT(*) FROM SYS.ALL_TABLES WHERE OWNER = ? AND TABLE_NAME IN (?, ?, ?, ?, ?)";
    try (PreparedStatement ps = conn.prepareStatement(query)) {
      ps.setString(1, schemaName);
      for (int i = 0; i < METADATA_SUFFIXES.length; i++) {
        ps.setString(i + 2, graphName + METADATA_SUFFIXES[i]);
      }
      try (ResultSet rs = ps.executeQuery()) {
        // COUNT(*) always returns exactly one row, so the result of next needs no check.
        rs.next();
        // A count below five, e.g. 4, means that at least one metadata table is missing.
        return rs.getInt(1) == METADATA_SUFFIXES.length;
      }
    } catch (SQLException ex) {
      throw new PgqlToSqlException(ex);
    }
  }

  /**
   * Writes the metadata tables of a new PG view graph in the schema. The properties of a label are
   * the columns it names, or all the table's columns less those excepted, or none. The keys are
   * found first, so that a missing table, or a table or edge end without one, leaves no tables behind.
   */
  public static void createPgView(Connection conn, String schemaName, CreatePropertyGraph graph) {
    // The caller has already resolved the schema, so only the bare graph name is needed here.
    String graphName = graph.getGraphName().getName();
    try (Statement stmt = conn.createStatement()) {
      // Vertex keys are found before any edge, because each edge end looks up its vertex table's
      // key in this map, which is keyed by the parsed table object.
      Map<ElementTable, List<String>> keys = new HashMap<>();
      for (ElementTable table : graph.getVertexTables()) {
        keys.put(table, getKey(conn, schemaName, table));
      }
      Map<String, List<String>> endKeys = new HashMap<>(); // KEY_TYPE:edge alias -> columns
      for (EdgeTable table : graph.getEdgeTables()) {
        keys.put(table, getKey(conn, schemaName, table));
        // Each end is stored under its type and the edge alias, e.g. EDGE_SOURCE:knows ->
        // [SRC_ID].
        endKeys.put("EDGE_SOURCE:" + table.getTableAlias(), getEdgeEndColumns(conn, schemaName, table,
            table.getSourceKey(), table.getSourceVertexTable(), keys.get(table.getSourceVertexTable())));
        endKeys.put("EDGE_DESTINATION:" + table.getTableAlias(), getEdgeEndColumns(conn, schemaName, table,
            table.getDestinationKey(), table.getDestinationVertexTable(), keys.get(table.getDestinationVertexTable())));
      }
      // Tables are created only after every key lookup above has succeeded, so a key that cannot
      // be found throws before any DDL runs.
      for (int i = 0; i < METADATA_SUFFIXES.length; i++) {
        stmt.execute("CREATE TABLE " + DbmsUtils.getTableForSuffix(conn, schemaName, graphName, METADATA_SUFFIXES[i])
            + " (" + METADATA_COLUMNS[i] + ")");
      }
      // Vertex rows are written first, then each edge with its source and destination ends.
      for (ElementTable table : graph.getVertexTables()) {
        insertElementTable(conn, schemaName, graphName, table, "VERTEX", keys.get(table));
      }
      for (EdgeTable table : graph.getEdgeTables()) {
        insertElementTable(conn, schemaName, graphName, table, "EDGE", keys.get(table));
        insertEdgeEnd(conn, schemaName, graphName, table, "EDGE_SOURCE", table.getSourceVertexTable().getTableAlias(),
            endKeys.get("EDGE_SOURCE:" + table.getTableAlias()));
        insertEdgeEnd(conn, schemaName, graphName, table, "EDGE_DESTINATION",
            table.getDestinationVertexTable().getTableAlias(),
            endKeys.get("EDGE_DESTINATION:" + table.getTableAlias()));
      }
    } catch (SQLException ex) {
      throw new PgqlToSqlException(ex);
    }
  }

  private static void insertElementTable(Connection conn, String schemaName, String graphName, ElementTable table,
      String elementType, List<String> key) throws SQLException {
    // The alias names the element in every metadata row; the base table name is stored only in
    // _ELEM_TABLE$.
    String alias = table.getTableAlias();
    String tableName = table.getTableName().getName();
    insert(conn, schemaName, graphName, "_ELEM_TABLE$", alias, elementType, tableName);
    // Key columns are numbered from 1, so the constructor can restore their order with ORDER BY
    // COLUMN_NUMBER.
    for (int i = 0; i < key.size(); i++) {
      insert(conn, schemaName, graphName, "_KEY$", alias, elementType, key.get(i), i + 1);
    }
    for (Label label : table.getLabels()) {
      insert(conn, schemaName, graphName, "_LABEL$", alias, elementType, label.getName());
      List<Property> properties = label.getProperties();
      // For a label over all columns, each column of the base table except the excepted ones
      // becomes a property named like its column, e.g. columns ID and NAME with NAME excepted give
      // one property ID -> ID.
      if (label.isAllColumns()) {
        properties = new ArrayList<>();
        for (String column : getTableColumns(conn, schemaName, tableName)) {
          if (!label.getExceptColumns().contains(column)) {
            properties.add(new Property(column, column));
          }
        }
      }
      for (Property property : properties) {
        insert(conn, schemaName, graphName, "_PROPERTY$", alias, elementType, label.getName(),
            property.getPropertyName(), property.getColumnName());
      }
    }
  }

  private static void insertEdgeEnd(Connection conn, String schemaName, String graphName, EdgeTable table,
      String keyType, String vertexTable, List<String> key) throws SQLException {
    // One _SRC_DST_KEY$ row names the vertex alias this end points to, and _KEY$ rows under the
    // end's key type hold the edge columns in order.
    insert(conn, schemaName, graphName, "_SRC_DST_KEY$", table.getTableAlias(), keyType, vertexTable);
    for (int i = 0; i < key.size(); i++) {
      insert(conn, schemaName, graphName, "_KEY$", table.getTableAlias(), keyType, key.get(i), i + 1);
    }
  }

  private static void insert(Connection conn, String schemaName, String graphName, String suffix,
      Object... values) throws SQLException {
    // There is one marker per value, e.g. three values give "?, ?, ?". The INSERT has no column
    // list, so the values must match the order of the table's columns in METADATA_COLUMNS.
    String marks = String.join(", ", Collections.nCopies(values.length, "?"));
    try (PreparedStatement ps = conn.prepareStatement("INSERT INTO "
        + DbmsUtils.getTableForSuffix(conn, schemaName, graphName, suffix) + " VALUES (" + marks + ")")) {
      for (int i = 0; i < values.length; i++) {
        // setObject binds the Integer column number as a number and every other value as a string.
        ps.setObject(i + 1, values[i]);
      }
      ps.executeUpdate();
    }
  }

  /**
   * Drops the metadata tables of a PG view graph.
   */
  public static void dropPgView(Connection conn, String schemaName, String graphName) {
    // Tables are dropped in suffix order, and the first DROP that fails ends the loop with an
    // exception, leaving the later tables in place.
    try (Statement stmt = conn.createStatement()) {
      for (String suffix : METADATA_SUFFIXES) {
        stmt.execute("DROP TABLE " + DbmsUtils.getTableForSuffix(conn, schemaName, graphName, suffix));
      }
    } catch (SQLException ex) {
      throw new PgqlToSqlException(ex);
    }
  }

  /**
   * The KEY columns, or else the table's primary key; an element table needs one of them, since
   * its key makes the element ids. The table, or view, must exist.
   */
  private static List<String> getKey(Connection conn, String schemaName, ElementTable table) throws SQLException {
    // An empty column list is taken to mean that the table or view does not exist in the schema.
    if (getTableColumns(conn, schemaName, table.getTableName().getName()).isEmpty()) {
      throw new PgqlToSqlException("Table " + table.getTableName().getName() + " does not exist");
    }
    // An explicit KEY clause takes precedence over the primary key and is returned as written.
    if (table.getKey() != null) {
      return table.getKey();
    }
    // Sorting on KEY_SEQ restores the column order of a composite primary key, whatever order the
    // driver returns the rows in.
    Map<Integer, String> key = new TreeMap<>();
    try (ResultSet rs = conn.getMetaData().getPrimaryKeys(null, schemaName, table.getTableName().getName())) {
      while (rs.next()) {
        key.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME"));
      }
    }
    if (key.isEmpty()) {
      throw new PgqlToSqlException("Table " + table.getTableName().getName() + " has neither a KEY nor a primary key");
    }
    return new ArrayList<>(key.values());
  }

  /**
   * The given KEY columns of an edge end, or else the columns of the edge table's one foreign key
   * to the vertex table's key, in the order of that key.
   */
  private static List<String> getEdgeEndColumns(Connection conn, String schemaName, EdgeTable edge, List<String> endKey,
      ElementTable vertexTable, List<String> vertexKey) throws SQLException {
    // An explicit KEY clause on the end is used as written, and no foreign key is consulted.
    if (endKey != null) {
      return endKey;
    }
    // Each foreign key is gathered by its name, as a map from referenced column to edge column.
    Map<String, Map<String, String>> foreignKeys = new HashMap<>(); // FK_NAME -> referenced column -> column
    try (ResultSet rs = conn.getMetaData().getImportedKeys(null, schemaName, edge.getTableName().getName())) {
      while (rs.next()) {
        // Only foreign keys that point at this vertex table's base table are kept; the names are
        // compared exactly.
        if (rs.getString("PKTABLE_NAME").equals(vertexTable.getTableName().getName())) {
          foreignKeys.computeIfAbsent(rs.getString("FK_NAME"), name -> new HashMap<>())
              .put(rs.getString("PKCOLUMN_NAME"), rs.getString("FKCOLUMN_NAME"));
        }
      }
    }
    // A foreign key qualifies only when the columns it references are exactly the vertex key's
    // columns as a set, e.g. key (ID) keeps a key on (ID) and drops one on (ID, ORG).
    foreignKeys.values().removeIf(columns -> !columns.keySet().equals(new HashSet<>(vertexKey)));
    // With no qualifying foreign key, or with more than one, the end is unresolved and needs
    // explicit KEY columns.
    if (foreignKeys.size() != 1) {
      throw new PgqlToSqlException("Edge table " + edge.getTableName().getName()
          + " needs KEY columns or one foreign key to the key of " + vertexTable.getTableName().getName());
    }
    Map<String, String> foreignKey = foreignKeys.values().iterator().next();
    List<String> key = new ArrayList<>();
    // The edge columns are listed in the vertex key's order, so position i of the end key refers
    // to position i of the vertex key, as getEdgeEndKey expects.
    for (String column : vertexKey) {
      key.add(foreignKey.get(column));
    }
    return key;
  }

  public MetadataConnector(Connection conn, String schemaName, String graphName) {
    this.conn = conn;
    this.schemaName = schemaName;
    try {
      // Rows with ET_TYPE VERTEX go to vertexTables, and rows with any other type go to
      // edgeTables.
      for (String[] row : read(graphName, "_ELEM_TABLE$", "ET_NAME, ET_TYPE, TABLE_NAME", "")) {
        ("VERTEX".equals(row[1]) ? vertexTables : edgeTables).put(row[0], row[2]);
      }
      // ORDER BY COLUMN_NUMBER returns each key's columns in the order they were written, so
      // appending keeps them ordered.
      for (String[] row : read(graphName, "_KEY$", "ET_NAME, KEY_TYPE, COLUMN_NAME", " ORDER BY COLUMN_NUMBER")) {
        keys.computeIfAbsent(row[1] + ":" + row[0], k -> new ArrayList<>()).add(row[2]);
      }
      for (String[] row : read(graphName, "_SRC_DST_KEY$", "ET_NAME, KEY_TYPE, VT_NAME", "")) {
        srcDstTables.put(row[1] + ":" + row[0], row[2]);
      }
      // An alias is added under each of its labels, and an empty property set is created at the
      // same time.
      for (String[] row : read(graphName, "_LABEL$", "ET_NAME, ET_TYPE, LABEL_NAME", "")) {
        labelTables.computeIfAbsent(row[1] + ":" + row[2], k -> new LinkedHashSet<>()).add(row[0]);
        labelProperties.computeIfAbsent(row[1] + ":" + row[2], k -> new LinkedHashSet<>());
      }
      for (String[] row : read(graphName, "_PROPERTY$", "ET_NAME, ET_TYPE, LABEL_NAME, PROPERTY_NAME, COLUMN_NAME", "")) {
        // Each property row adds the name to its label's set and records the alias's column for
        // that property.
        labelProperties.computeIfAbsent(row[1] + ":" + row[2], k -> new LinkedHashSet<>()).add(row[3]);
        propertyColumns.put(row[0] + ":" + row[3], row[4]);
      }
    } catch (SQLException ex) {
      throw new PgqlToSqlException(ex);
    }
  }

  /**
   * Each row of one metadata table is read as strings; orderBy is appended as written, so it is
   * either empty or starts with a space.
   */
  private List<String[]> read(String graphName, String suffix, String columns, String orderBy)
      throws SQLException {
    List<String[]> rows = new ArrayList<>();
    String table = DbmsUtils.getTableForSuffix(conn, schemaName, graphName, suffix);
    try (PreparedStatement ps = conn.prepareStatement("SELECT " + columns + " FROM " + table + orderBy);
        ResultSet rs = ps.executeQuery()) {
      // The array width follows the selected columns, e.g. three for "ET_NAME, ET_TYPE,
      // TABLE_NAME".
      int n = rs.getMetaData().getColumnCount();
      while (rs.next()) {
        String[] row = new String[n];
        for (int i = 0; i < n; i++) {
          row[i] = rs.getString(i + 1);
        }
        rows.add(row);
      }
    }
    return rows;
  }

  public Set<String> getAllVertexLabels() {
    return getLabels("VERTEX");
  }

  public Set<String> getAllEdgeLabels() {
    return getLabels("EDGE");
  }

  /**
   * Labels are the labelTables keys with the element type prefix removed, e.g. VERTEX:Person gives
   * Person, kept in key iteration order.
   */
  private Set<String> getLabels(String elementType) {
    Set<String> labels = new LinkedHashSet<>();
    labelTables.keySet().stream().filter(k -> k.startsWith(elementType + ":"))
        .forEach(k -> labels.add(k.substring(elementType.length() + 1)));
    return labels;
  }

  public boolean isVertexLabel(String label) {
    return labelTables.containsKey("VERTEX:" + label);
  }

  public boolean isEdgeLabel(String label) {
    return labelTables.containsKey("EDGE:" + label);
  }

  public Set<String> getVertexPropertiesForLabel(String label) {
    // An unknown label gives a new empty set that is not stored in the map.
    return labelProperties.getOrDefault("VERTEX:" + label, new LinkedHashSet<>());
  }

  public Set<String> getEdgePropertiesForLabel(String label) {
    return labelProperties.getOrDefault("EDGE:" + label, new LinkedHashSet<>());
  }

  public Set<String> getVertexTablesForLabel(String label) {
    return labelTables.getOrDefault("VERTEX:" + label, new LinkedHashSet<>());
  }

  public Set<String> getEdgeTablesForLabel(String label) {
    return labelTables.getOrDefault("EDGE:" + label, new LinkedHashSet<>());
  }

  public SchemaQualifiedName getSchemaQualifiedVertexTableName(String table) {
    // Maps the alias to its base table; an unknown alias gives a name whose table part is null.
    return new SchemaQualifiedName(schemaName, vertexTables.get(table));
  }

  public SchemaQualifiedName getSchemaQualifiedEdgeTableName(String table) {
    return new SchemaQualifiedName(schemaName, edgeTables.get(table));
  }

  public List<String> getVertexTableKey(String table) {
    // An unknown alias gives a new empty list, not null.
    return keys.getOrDefault("VERTEX:" + table, new ArrayList<>());
  }

  public List<String> getEdgeTableKey(String table) {
    return keys.getOrDefault("EDGE:" + table, new ArrayList<>());
  }

  public String getSrcTable(String edgeTable) {
    // Null when the edge alias has no source row.
    return srcDstTables.get("EDGE_SOURCE:" + edgeTable);
  }

  public String getDstTable(String edgeTable) {
    return srcDstTables.get("EDGE_DESTINATION:" + edgeTable);
  }

  /**
   * Pairs each source key column of the edge table with the key column of the source vertex
   * table it refers to, in key order.
   */
  public List<Pair<String, String>> getEdgeTableSrcKey(String edgeTable) {
    return getEdgeEndKey(edgeTable, "EDGE_SOURCE", getSrcTable(edgeTable));
  }

  public List<Pair<String, String>> getEdgeTableDstKey(String edgeTable) {
    return getEdgeEndKey(edgeTable, "EDGE_DESTINATION", getDstTable(edgeTable));
  }

  private List<Pair<String, String>> getEdgeEndKey(String edgeTable, String keyType, String vertexTable) {
    // Edge columns and vertex key columns are paired by position, e.g. [SRC_ID] with [ID] gives
    // (SRC_ID, ID); this relies on createPgView having stored the end columns in vertex key order.
    List<String> edgeColumns = keys.getOrDefault(keyType + ":" + edgeTable, new ArrayList<>());
    List<String> vertexColumns = getVertexTableKey(vertexTable);
    List<Pair<String, String>> key = new ArrayList<>();
    for (int i = 0; i < edgeColumns.size(); i++) {
      key.add(new Pair<>(edgeColumns.get(i), vertexColumns.get(i)));
    }
    return key;
  }

  /**
   * The edge tables whose destination is the given vertex table.
   */
  public Set<String> getInputTables(String vertexTable) {
    return getAdjacentTables(vertexTable, "EDGE_DESTINATION");
  }

  /**
   * The edge tables whose source is the given vertex table.
   */
  public Set<String> getOutputTables(String vertexTable) {
    return getAdjacentTables(vertexTable, "EDGE_SOURCE");
  }

  /**
   * Scans every edge alias and keeps those whose end of the given type points at the vertex alias,
   * in the order the edge tables were read.
   */
  private Set<String> getAdjacentTables(String vertexTable, String keyType) {
    Set<String> tables = new LinkedHashSet<>();
    for (String edgeTable : edgeTables.keySet()) {
      if (vertexTable.equals(srcDstTables.get(keyType + ":" + edgeTable))) {
        tables.add(edgeTable);
      }
    }
    return tables;
  }

  /**
   * The column behind a property of the table, or null when the table lacks the property.
   */
  public String getColumnNameForVertexTable(String table, String property) {
    // propertyColumns is shared by vertex and edge tables, so the alias is first checked against
    // the vertex tables.
    return vertexTables.containsKey(table) ? propertyColumns.get(table + ":" + property) : null;
  }

  public String getColumnNameForEdgeTable(String table, String property) {
    return edgeTables.containsKey(table) ? propertyColumns.get(table + ":" + property) : null;
  }

  public String getColumnTypeForVertexProperty(String table, String property) {
    // Resolves the alias to its base table and the property to its column, then asks the database
    // for that column's type.
    return getColumnType(vertexTables.get(table), getColumnNameForVertexTable(table, property));
  }

  public String getColumnTypeForEdgeProperty(String table, String property) {
    return getColumnType(edgeTables.get(table), getColumnNameForEdgeTable(table, property));
  }

  public String getTypeForVertexKeyColumn(String table, String column) {
    // The key column is already a base table column, so it is passed as given, with no property
    // lookup.
    return getColumnType(vertexTables.get(table), column);
  }

  /**
   * The SQL type of a base table column as the database reports it, with the length for
   * character types, e.g. VARCHAR2(20).
   */
  private String getColumnType(String table, String column) {
    // Only the first matching row is used; getColumns escapes the names so that they match
    // exactly.
    try (ResultSet rs = getColumns(conn, schemaName, table, column)) {
      if (!rs.next()) {
        throw new PgqlToSqlException("Column " + column + " of table " + table + " does not exist");
      }
      String type = rs.getString("TYPE_NAME");
      // Character types get their length appended, e.g. VARCHAR2 with size 20 gives VARCHAR2(20);
      // other types keep the bare type name.
      switch (rs.getInt("DATA_TYPE")) {
      case Types.CHAR:
      case Types.VARCHAR:
      case Types.NCHAR:
      case Types.NVARCHAR:
        type += "(" + rs.getInt("COLUMN_SIZE") + ")";
        break;
      default:
        break;
      }
      return type;
    } catch (SQLException ex) {
      throw new PgqlToSqlException(ex);
    }
  }

  /**
   * The columns of a table in the graph's schema, in their order, as the database reports them.
   */
  private static List<String> getTableColumns(Connection conn, String schemaName, String table) {
    List<String> columns = new ArrayList<>();
    // A null column pattern does not narrow the search in JDBC, so every column of the table is
    // returned, in ordinal order.
    try (ResultSet rs = getColumns(conn, schemaName, table, null)) {
      while (rs.next()) {
        columns.add(rs.getString("COLUMN_NAME"));
      }
    } catch (SQLException ex) {
      throw new PgqlToSqlException(ex);
    }
    return columns;
  }

  /**
   * Names are matched exactly: the pattern characters _ and % in them are escaped.
   */
  private static ResultSet getColumns(Connection conn, String schemaName, String table, String column)
      throws SQLException {
    DatabaseMetaData md = conn.getMetaData();
    // getColumns reads its arguments as LIKE patterns. The escape string itself is doubled first
    // so that the escapes added next are not doubled too; then _ and % are escaped, e.g. with
    // escape \ the name MY_TAB becomes MY\_TAB.
    String esc = md.getSearchStringEscape();
    UnaryOperator<String> exact =
        name -> name == null ? null : name.replace(esc, esc + esc).replace("_", esc + "_").replace("%", esc + "%");
    // A null catalog leaves the catalog out of the search, and a null column stays null so that it
    // matches every column.
    return md.getColumns(null, exact.apply(schemaName), exact.apply(table), exact.apply(column));
  }
}
