// Stand-in for the PGQL parser's IR, written from this project's callers.
package oracle.pgql.lang.ir;

import oracle.pgql.lang.util.AbstractQueryExpressionVisitor;

/** An ORDER BY item; a reference to a SELECT alias is a VarRef to that ExpAsVar. */
public class OrderByElem {

  private final QueryExpression exp;
  private final boolean ascending;

  public OrderByElem(QueryExpression exp, boolean ascending) {
    this.exp = exp;
    this.ascending = ascending;
  }

  public QueryExpression getExp() {
    return exp;
  }

  public boolean isAscending() {
    return ascending;
  }

  public void accept(AbstractQueryExpressionVisitor visitor) {
    visitor.visit(this);
  }

  @Override
  public String toString() {
    return exp + (ascending ? " ASC" : " DESC");
  }
}
