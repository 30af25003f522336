// Stand-in for the PGQL parser's IR, written from this project's callers.
package oracle.pgql.lang.ir.modify;

import java.util.List;

import oracle.pgql.lang.util.AbstractQueryExpressionVisitor;

/** UPDATE v SET (...), e SET (...). */
public class UpdateClause implements Modification {

  private final List<Update> updates;

  public UpdateClause(List<Update> updates) {
    this.updates = updates;
  }

  public List<Update> getUpdates() {
    return updates;
  }

  @Override
  public void accept(AbstractQueryExpressionVisitor visitor) {
    visitor.visit(this);
  }
}
