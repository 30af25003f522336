// Stand-in for the PGQL parser's IR, written from this project's callers.
package oracle.pgql.lang.ir.modify;

import java.util.List;

import oracle.pgql.lang.ir.SchemaQualifiedName;
import oracle.pgql.lang.util.AbstractQueryExpressionVisitor;

/** INSERT [INTO g] insertion, insertion, ...; getGraphName() null without INTO. */
public class InsertClause implements Modification {

  private final SchemaQualifiedName graphName;
  private final List<Insertion> insertions;

  public InsertClause(SchemaQualifiedName graphName, List<Insertion> insertions) {
    this.graphName = graphName;
    this.insertions = insertions;
  }

  public SchemaQualifiedName getGraphName() {
    return graphName;
  }

  public List<Insertion> getInsertions() {
    return insertions;
  }

  @Override
  public void accept(AbstractQueryExpressionVisitor visitor) {
    visitor.visit(this);
  }
}
