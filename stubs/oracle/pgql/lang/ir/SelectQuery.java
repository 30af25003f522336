// Stand-in for the PGQL parser's IR, written from this project's callers.
package oracle.pgql.lang.ir;

import java.util.stream.Collectors;

import oracle.pgql.lang.util.AbstractQueryExpressionVisitor;

public class SelectQuery extends GraphQuery {

  private final Projection projection;

  public SelectQuery(SchemaQualifiedName graphName, Projection projection, GraphPattern graphPattern,
      GroupBy groupBy, QueryExpression having, OrderBy orderBy, QueryExpression limit, QueryExpression offset) {
    super(graphName, graphPattern, groupBy, having, orderBy, limit, offset);
    this.projection = projection;
  }

  public Projection getProjection() {
    return projection;
  }

  @Override
  public QueryType getQueryType() {
    return QueryType.SELECT;
  }

  @Override
  public StatementType getStatementType() {
    return StatementType.SELECT;
  }

  @Override
  public void accept(AbstractQueryExpressionVisitor visitor) {
    visitor.visit(this);
  }

  @Override
  public String toString() {
    return "SELECT " + (projection.isDistinct() ? "DISTINCT " : "")
        + projection.getElements().stream().map(GraphQuery::printItem).collect(Collectors.joining(", "))
        + printTail();
  }
}
