// Stand-in for the PGQL parser's IR, written from this project's callers.
package oracle.pgql.lang.ir;

import java.util.Objects;

import oracle.pgql.lang.util.AbstractQueryExpressionVisitor;

/**
 * A variable: vertex, edge, path or named expression. Equal by name and variable type only (edges
 * are mutated by the translator, so endpoints and direction are not part of equality).
 * Unquoted names are upper case; anonymous variables get generated names.
 */
public abstract class QueryVariable {

  public enum VariableType {
    VERTEX, EDGE, PATH, EXP_AS_VAR
  }

  private final String name;
  private final boolean anonymous;

  protected QueryVariable(String name, boolean anonymous) {
    this.name = name;
    this.anonymous = anonymous;
  }

  public String getName() {
    return name;
  }

  public boolean isAnonymous() {
    return anonymous;
  }

  public abstract VariableType getVariableType();

  public abstract void accept(AbstractQueryExpressionVisitor visitor);

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof QueryVariable)) {
      return false;
    }
    QueryVariable other = (QueryVariable) o;
    return Objects.equals(name, other.name) && getVariableType() == other.getVariableType();
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, getVariableType());
  }

  @Override
  public String toString() {
    return PgqlUtils.printIdentifier(name);
  }
}
