// Stand-in for the PGQL parser's IR, written from this project's callers.
package oracle.pgql.lang.ir.modify;

import java.util.List;

import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.util.AbstractQueryExpressionVisitor;

/** DELETE v, e. */
public class DeleteClause implements Modification {

  private final List<QueryExpression.VarRef> deletions;

  public DeleteClause(List<QueryExpression.VarRef> deletions) {
    this.deletions = deletions;
  }

  public List<QueryExpression.VarRef> getDeletions() {
    return deletions;
  }

  @Override
  public void accept(AbstractQueryExpressionVisitor visitor) {
    visitor.visit(this);
  }
}
