// Stand-in for the PGQL parser's IR, written from this project's callers.
package oracle.pgql.lang.ir.modify;

import java.util.List;
import java.util.stream.Collectors;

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

  protected String printLabelsAndProperties() {
    return (labels.isEmpty() ? "" : " LABELS (" + labels.stream().map(l -> l instanceof QueryExpression.Constant.ConstString
        ? oracle.pgql.lang.ir.PgqlUtils.printIdentifier(((QueryExpression.Constant.ConstString) l).getValue())
        : l.toString()).collect(Collectors.joining(", ")) + ")")
        + (properties.isEmpty() ? "" : " PROPERTIES (" + properties.stream().map(Object::toString)
            .collect(Collectors.joining(", ")) + ")");
  }
}
