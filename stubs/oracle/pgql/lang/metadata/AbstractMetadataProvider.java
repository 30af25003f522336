// Stand-in for the PGQL parser's metadata SPI, written from this project's callers.
package oracle.pgql.lang.metadata;

import java.util.Optional;

import oracle.pgql.lang.ir.SchemaQualifiedName;

/**
 * Gives the parser a graph's schema: getGraphSchema(name) for a query with ON name, else
 * getGraphSchema(). An empty Optional means "unknown": the parser then checks nothing.
 */
public abstract class AbstractMetadataProvider {

  /** The schema of the default graph. */
  public abstract Optional<GraphSchema> getGraphSchema();

  /** The schema of the named graph. */
  public abstract Optional<GraphSchema> getGraphSchema(SchemaQualifiedName graphName);
}
