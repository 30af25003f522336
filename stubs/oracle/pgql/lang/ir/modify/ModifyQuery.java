// Stand-in for the PGQL parser's IR, written from this project's callers.
package oracle.pgql.lang.ir.modify;

import java.util.List;

import oracle.pgql.lang.ir.GraphPattern;
import oracle.pgql.lang.ir.GraphQuery;
import oracle.pgql.lang.ir.GroupBy;
import oracle.pgql.lang.ir.OrderBy;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryType;
import oracle.pgql.lang.ir.SchemaQualifiedName;
import oracle.pgql.lang.ir.StatementType;
import oracle.pgql.lang.util.AbstractQueryExpressionVisitor;

/**
 * INSERT / UPDATE / DELETE clauses (in text order) with an optional FROM MATCH (getGraphPattern()
 * null without one).
 */
public class ModifyQuery extends GraphQuery {

  private final List<Modification> modifications;

  public ModifyQuery(SchemaQualifiedName graphName, List<Modification> modifications, GraphPattern graphPattern,
      GroupBy groupBy, QueryExpression having, OrderBy orderBy, QueryExpression limit, QueryExpression offset) {
    super(graphName, graphPattern, groupBy, having, orderBy, limit, offset);
    this.modifications = modifications;
  }

  public List<Modification> getModifications() {
    return modifications;
  }

  @Override
  public QueryType getQueryType() {
    return QueryType.MODIFY;
  }

  @Override
  public StatementType getStatementType() {
    return StatementType.MODIFY;
  }

  @Override
  public void accept(AbstractQueryExpressionVisitor visitor) {
    visitor.visit(this);
  }
}
