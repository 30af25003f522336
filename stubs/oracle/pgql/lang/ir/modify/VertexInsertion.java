// Stand-in for the PGQL parser's IR, written from this project's callers.
package oracle.pgql.lang.ir.modify;

import java.util.List;

import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgql.lang.util.AbstractQueryExpressionVisitor;

public class VertexInsertion extends AbstractInsertion {

  private final QueryVertex vertex;

  public VertexInsertion(QueryVertex vertex, List<QueryExpression> labels, List<SetPropertyExpression> properties) {
    super(labels, properties);
    this.vertex = vertex;
  }

  public QueryVertex getVertex() {
    return vertex;
  }

  @Override
  public InsertionType getInsertionType() {
    return InsertionType.VERTEX_INSERTION;
  }

  @Override
  public void accept(AbstractQueryExpressionVisitor visitor) {
    visitor.visit(this);
  }
}
