/*
 * Runs a whole session against a local database. It creates two plain tables, wraps the connection
 * as a PgqlConnection to define a PG view graph over them, and runs a pattern query, a path query,
 * an update and a delete through that graph. It also prints a native-graph translation, which
 * needs no connection, and then drops the graph. The update and the delete are checked by reading
 * the base tables with plain SQL.
 */
package example;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import oracle.pg.rdbms.pgql.PgqlConnection;
import oracle.pg.rdbms.pgql.PgqlStatement;
import oracle.pg.rdbms.pgql.pgnative.PgNativeQueryTranslator;
import oracle.pgql.lang.Pgql;

/**
 * A caller's part: two tables, a PG view graph over them, a query, a path query, an update, a
 * delete, a native-graph translation, and the drop of the graph.
 */
public class Example
{
  public static void main(String[] args) throws Exception
  {
    // Both resources close when the block ends; the PgqlStatement made below is closed by hand
    // before that.
    try (Connection conn = DriverManager.getConnection("jdbc:oracle:thin:@//localhost:1521/example", "hr", "hr");
        Statement sql = conn.createStatement())
    {
      sql.execute("CREATE TABLE persons (id NUMBER PRIMARY KEY, name VARCHAR2(20), age NUMBER)");
      sql.execute("CREATE TABLE knows (src NUMBER, dst NUMBER, since NUMBER(4))");
      sql.execute("INSERT INTO persons VALUES (1, 'Ann', 30), (2, 'Bob', 25), (3, 'Cid', 41)");
      sql.execute("INSERT INTO knows VALUES (1, 2, 2010), (2, 3, 2015), (3, 1, 2020)");

      PgqlStatement stmt = PgqlConnection.getConnection(conn).createStatement();
      // KEY (src, dst) builds each knows edge's id from both columns, and the SOURCE and
      // DESTINATION keys join them to persons.id; with PG_VIEW the data stays in these tables.
      stmt.execute("CREATE PROPERTY GRAPH friends"
          + " VERTEX TABLES (persons KEY (id) LABEL person PROPERTIES (name, age))"
          + " EDGE TABLES (knows KEY (src, dst) SOURCE KEY (src) REFERENCES persons"
          + " DESTINATION KEY (dst) REFERENCES persons LABEL knows PROPERTIES (since))"
          + " OPTIONS (PG_VIEW)");

      stmt.execute("SELECT a.name, b.name AS friend, e.since FROM MATCH (a:person)-[e:knows]->(b:person) ON friends"
          + " ORDER BY e.since");
      print("Who knows whom", stmt.getResultSet());

      // With edges 1 to 2, 2 to 3 and 3 to 1, the person with id 1 reaches id 2 in one hop and id
      // 3 in two, so two rows print.
      stmt.execute("SELECT b.name AS reached FROM MATCH (a:person) -/:knows{1,2}/-> (b:person) ON friends"
          + " WHERE a.name = 'Ann' ORDER BY reached");
      print("Reached from Ann in one or two hops", stmt.getResultSet());

      stmt.execute("UPDATE p SET (p.age = p.age + 1) FROM MATCH (p:person) ON friends WHERE p.name = 'Ann'");
      // The update was written to the persons table itself, which plain SQL on the same connection
      // then shows.
      print("Persons after Ann's birthday", sql.executeQuery("SELECT * FROM persons ORDER BY id"));

      stmt.execute("DELETE e FROM MATCH (a:person)-[e:knows]->(b:person) ON friends WHERE b.name = 'Cid'");
      print("Knows after deleting the edges into Cid", sql.executeQuery("SELECT * FROM knows ORDER BY src"));

      System.out.println("Native-graph translation:\n  " + PgNativeQueryTranslator.translateQuery(new Pgql().parse(
          "SELECT a.name, COUNT(*) AS friends FROM MATCH (a:person)-[e:knows]->(b:person) ON friends GROUP BY a.name")
          .getGraphQuery()));

      stmt.execute("DROP PROPERTY GRAPH friends");
      stmt.close();
      System.out.println("Graph dropped.");
    }
  }

  /**
   * Pads each label and value to ten characters and trims the line end, reads every column as a
   * string, and closes the result set once all rows are printed.
   */
  private static void print(String title, ResultSet rs) throws Exception
  {
    System.out.println(title + ":");
    int columns = rs.getMetaData().getColumnCount();
    StringBuilder header = new StringBuilder();
    for (int i = 1; i <= columns; i++)
    {
      header.append(String.format("%-10s", rs.getMetaData().getColumnLabel(i)));
    }
    System.out.println("  " + header.toString().trim());
    while (rs.next())
    {
      StringBuilder row = new StringBuilder();
      for (int i = 1; i <= columns; i++)
      {
        row.append(String.format("%-10s", rs.getString(i)));
      }
      System.out.println("  " + row.toString().trim());
    }
    rs.close();
  }
}
