// Stand-in for the PGQL parser's IR, written from this project's callers.
package oracle.pgql.lang.ir;

import java.util.List;

import oracle.pgql.lang.util.AbstractQueryExpressionVisitor;

/** Never null in a query; an empty list when there is no ORDER BY. */
public class OrderBy {

  private final List<OrderByElem> elements;

  public OrderBy(List<OrderByElem> elements) {
    this.elements = elements;
  }

  public List<OrderByElem> getElements() {
    return elements;
  }

  public void accept(AbstractQueryExpressionVisitor visitor) {
    visitor.visit(this);
  }
}
