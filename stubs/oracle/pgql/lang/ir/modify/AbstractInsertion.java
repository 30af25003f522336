// Stand-in for the PGQL parser's IR, written from this project's callers.
package oracle.pgql.lang.ir.modify;

import java.util.List;

import oracle.pgql.lang.ir.QueryExpression;

/** An insertion: labels (ConstString each, LABELS (L)) and PROPERTIES (v.p = exp, ...). */
public abstract class AbstractInsertion implements Insertion {

  private final List<QueryExpression> labels;
  private final List<SetPropertyExpression> properties;

  protected AbstractInsertion(List<QueryExpression> labels, List<SetPropertyExpression> properties) {
    this.labels = labels;
    this.properties = properties;
  }

  public List<QueryExpression> getLabels() {
    return labels;
  }

  public List<SetPropertyExpression> getProperties() {
    return properties;
  }
}
