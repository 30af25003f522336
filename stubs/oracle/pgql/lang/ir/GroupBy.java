// Stand-in for the PGQL parser's IR, written from this project's callers.
package oracle.pgql.lang.ir;

import java.util.List;

import oracle.pgql.lang.util.AbstractQueryExpressionVisitor;

public class GroupBy {

  private final List<ExpAsVar> elements;

  public GroupBy(List<ExpAsVar> elements) {
    this.elements = elements;
  }

  public List<ExpAsVar> getElements() {
    return elements;
  }

  public void accept(AbstractQueryExpressionVisitor visitor) {
    visitor.visit(this);
  }
}
