package oracle.pg.rdbms.pgql;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Wraps a JDBC connection with the schema and graph that PGQL statements use by default.
 */
public class PgqlConnection
{
  private final Connection conn;
  private String schema;
  private String graph;

  private PgqlConnection(Connection conn)
  {
    this.conn = conn;
    try
    {
      // The default schema is the user's current schema.
      this.schema = conn.getSchema();
    }
    catch (SQLException ex)
    {
      throw new PgqlToSqlException(ex);
    }
  }

  public static PgqlConnection getConnection(Connection conn)
  {
    return new PgqlConnection(conn);
  }

  public Connection getJdbcConnection()
  {
    return conn;
  }

  public String getSchema()
  {
    return schema;
  }

  public void setSchema(String schema)
  {
    this.schema = schema;
  }

  public String getGraph()
  {
    return graph;
  }

  public void setGraph(String graph)
  {
    this.graph = graph;
  }

  public PgqlStatement createStatement()
  {
    return new PgqlStatement(this);
  }
}
