// Stand-in for the PGQL parser's entry point, written from this project's callers.
package oracle.pgql.lang;

import oracle.pgql.lang.metadata.AbstractMetadataProvider;

/**
 * Parses one PGQL statement: SELECT, INSERT/UPDATE/DELETE, CREATE PROPERTY GRAPH or DROP PROPERTY
 * GRAPH. Errors are PgqlExceptions; a syntax error names line and column and what was found.
 */
public class Pgql {

  public PgqlResult parse(String statement) throws PgqlException {
    return parse(statement, null);
  }

  /**
   * With a provider, the graph's schema is asked for (getGraphSchema(name) for ON name, else
   * getGraphSchema()); when one is present, a vertex or edge label it lacks is a PgqlException.
   */
  public PgqlResult parse(String statement, AbstractMetadataProvider metadataProvider) throws PgqlException {
    return new PgqlResult(new Parser(statement, metadataProvider).parseStatement());
  }
}
