/*
 * Tests creating and dropping a graph kept as PG views, reading its metadata back through
 * MetadataConnector, and handing its schema to the PGQL parser. Each test builds the persons,
 * cities and lives tables with socialTables and then runs CREATE_GRAPH through a PgqlStatement.
 * Metadata is looked up under schema HR and the upper-cased graph name SOCIAL.
 */
package oracle.pg.rdbms.pgql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.stream.Collectors;

import oracle.pg.rdbms.pgql.pgview.metadata.MetadataConnector;
import oracle.pgql.lang.PgqlException;
import oracle.pgql.lang.metadata.GraphSchema;

import org.junit.jupiter.api.Test;

/**
 * Create and drop a PG view graph; its schema for the parser.
 */
class PgViewGraphTest
{
  /**
   * The faulty variants in the tests are made with String.replace on pieces of this text: "cities
   * KEY", "lives KEY (pid)", "SOURCE KEY (pid) REFERENCES persons" and "OPTIONS (PG_VIEW)". Any
   * edit must keep those pieces word for word. The DESTINATION of lives has no KEY clause, so it
   * depends on the foreign key from lives.cid.
   */
  static final String CREATE_GRAPH = "CREATE PROPERTY GRAPH social VERTEX TABLES ("
      + " persons KEY (id) LABEL person PROPERTIES (name, age AS years),"
      + " cities KEY (id) PROPERTIES ARE ALL COLUMNS EXCEPT (id))"
      + " EDGE TABLES (lives KEY (pid) SOURCE KEY (pid) REFERENCES persons"
      + " DESTINATION cities LABEL lives_in NO PROPERTIES) OPTIONS (PG_VIEW)";

  /**
   * Makes the tables of the social graph on a database of its own and returns the connection.
   */
  static Connection socialTables(String db) throws SQLException
  {
    Connection conn = GraphTypeTest.connect(db);
    try (Statement stmt = conn.createStatement())
    {
      stmt.execute("CREATE TABLE persons (id NUMBER PRIMARY KEY, name VARCHAR2(20), age NUMBER)");
      stmt.execute("CREATE TABLE cities (id NUMBER PRIMARY KEY, cname VARCHAR2(20))");
      // Only cid has a foreign key (to cities.id). It lets the destination in CREATE_GRAPH go
      // without KEY columns, while the source needs KEY (pid) REFERENCES persons.
      stmt.execute("CREATE TABLE lives (pid NUMBER, cid NUMBER REFERENCES cities(id))");
    }
    // The connection stays open and belongs to the caller, which closes it with
    // try-with-resources.
    return conn;
  }

  @Test
  void createAndDropGraph() throws Exception
  {
    try (Connection conn = socialTables("j1"))
    {
      PgqlStatement stmt = PgqlConnection.getConnection(conn).createStatement();
      // A missing table, an edge table with neither a KEY nor a primary key, and an edge end with
      // neither KEY columns nor a foreign key leave no graph behind.
      PgqlToSqlException missing = assertThrows(PgqlToSqlException.class,
          () -> stmt.execute(CREATE_GRAPH.replace("cities KEY", "nosuch AS cities KEY")));
      // Object names in the message are upper-cased, so the replaced table nosuch shows up as
      // NOSUCH.
      assertTrue(missing.getMessage().contains("NOSUCH"), missing.getMessage());
      // Without the KEY clause, lives has no key at all, because the table has no primary key.
      assertThrows(PgqlToSqlException.class, () -> stmt.execute(CREATE_GRAPH.replace("lives KEY (pid)", "lives")));
      PgqlToSqlException noForeignKey = assertThrows(PgqlToSqlException.class,
          () -> stmt.execute(CREATE_GRAPH.replace("SOURCE KEY (pid) REFERENCES persons", "SOURCE persons")));
      assertTrue(noForeignKey.getMessage().contains("LIVES"), noForeignKey.getMessage());
      assertFalse(MetadataConnector.existsPgView(conn, "HR", "SOCIAL"));
      // execute returns false because DDL gives no result set.
      assertFalse(stmt.execute(CREATE_GRAPH));

      MetadataConnector metadata = new MetadataConnector(conn, "HR", "SOCIAL");
      // Labels come back in declaration order. cities has no LABEL clause, so its label is its
      // table name, CITIES.
      assertEquals("[PERSON, CITIES]", metadata.getAllVertexLabels().toString());
      // YEARS is the alias given to column age. The next line maps it back to the column AGE.
      assertEquals("[YEARS, NAME]", sorted(metadata.getVertexPropertiesForLabel("PERSON")));
      assertEquals("AGE", metadata.getColumnNameForVertexTable("PERSONS", "YEARS"));
      assertEquals("[CNAME]", metadata.getVertexPropertiesForLabel("CITIES").toString());
      assertEquals("[LIVES]", metadata.getEdgeTablesForLabel("LIVES_IN").toString());
      assertEquals("PERSONS", metadata.getSrcTable("LIVES"));
      // The destination key pairs the edge column CID with the referenced column ID, both taken
      // from the foreign key.
      assertEquals("CID", metadata.getEdgeTableDstKey("LIVES").get(0).first);
      assertEquals("ID", metadata.getEdgeTableDstKey("LIVES").get(0).second);
      // CITIES is the destination of the edge table LIVES, so LIVES is listed as its input.
      assertEquals("[LIVES]", metadata.getInputTables("CITIES").toString());
      // NUMBER and VARCHAR2(20) are reported with the type names the connected database's catalog
      // uses.
      assertEquals("DECFLOAT", metadata.getTypeForVertexKeyColumn("PERSONS", "ID"));
      assertEquals("CHARACTER VARYING(20)", metadata.getColumnTypeForVertexProperty("PERSONS", "NAME"));
      assertEquals(GraphType.PG_VIEWS, PgqlUtils.getGraphType(conn, "HR", "SOCIAL"));

      // A graph that exists cannot be created again.
      assertThrows(PgqlToSqlException.class, () -> stmt.execute(CREATE_GRAPH));
      // After the drop, a second DROP fails and a new CREATE succeeds, which shows the drop
      // removed everything.
      stmt.execute("DROP PROPERTY GRAPH social");
      assertFalse(MetadataConnector.existsPgView(conn, "HR", "SOCIAL"));
      assertThrows(PgqlToSqlException.class, () -> stmt.execute("DROP PROPERTY GRAPH social"));
      stmt.execute(CREATE_GRAPH);
      assertTrue(MetadataConnector.existsPgView(conn, "HR", "SOCIAL"));

      PgqlException noPgView = assertThrows(PgqlException.class,
          () -> stmt.execute(CREATE_GRAPH.replace("OPTIONS (PG_VIEW)", "")));
      // Without the PG_VIEW option, creation is refused with a PgqlException whose message names
      // the option.
      assertTrue(noPgView.getMessage().contains("PG_VIEW"));
    }
  }

  private static String sorted(java.util.Collection<String> values)
  {
    // The values are sorted in descending order, so the assertion does not depend on the
    // collection's own order; for example {NAME, YEARS} gives "[YEARS, NAME]".
    return values.stream().sorted((a, b) -> b.compareTo(a)).collect(Collectors.toList()).toString();
  }

  @Test
  void graphSchemaForTheParser() throws Exception
  {
    try (Connection conn = socialTables("j6"))
    {
      PgqlConnection pgqlConn = PgqlConnection.getConnection(conn);
      pgqlConn.createStatement().execute(CREATE_GRAPH);
      pgqlConn.setGraph("SOCIAL");

      // MetadataProvider reads the schema of the graph last set on the connection.
      GraphSchema schema = new MetadataProvider(pgqlConn).getGraphSchema().get();
      assertEquals(Arrays.asList("PERSON", "CITIES"),
          schema.getVertexLabels().stream().map(l -> l.getLabel()).collect(Collectors.toList()));
      assertEquals("LIVES_IN", schema.getEdgeLabels().get(0).getLabel());
      // PERSON has two properties, NAME and YEARS.
      assertEquals(2, schema.getVertexLabels().get(0).getProperties().size());
      pgqlConn.setGraph("OTHER");
      // No graph named OTHER exists, so the Optional is empty.
      assertFalse(new MetadataProvider(pgqlConn).getGraphSchema().isPresent());

      PgqlException unknownLabel = assertThrows(PgqlException.class,
          () -> pgqlConn.createStatement().execute("SELECT p.name FROM MATCH (p:animal) ON social"));
      // The parser checks labels against the graph's schema, and the unknown label is named in
      // upper case.
      assertTrue(unknownLabel.getMessage().contains("ANIMAL"), unknownLabel.getMessage());
    }
  }
}
