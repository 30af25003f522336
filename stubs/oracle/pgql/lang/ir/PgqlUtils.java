// Stand-in for the PGQL parser's IR, written from this project's callers.
package oracle.pgql.lang.ir;

import java.util.LinkedHashSet;
import java.util.Set;

import oracle.pgql.lang.util.AbstractQueryExpressionVisitor;

public class PgqlUtils {

  private PgqlUtils() {
  }

  /** Same as printIdentifier(identifier, false). */
  public static String printIdentifier(String identifier) {
    return printIdentifier(identifier, false);
  }

  /**
   * An identifier matching [A-Z][A-Z0-9_]* is printed as is unless alwaysQuote; any other is put
   * in double quotes, inner double quotes doubled.
   */
  public static String printIdentifier(String identifier, boolean alwaysQuote) {
    if (!alwaysQuote && identifier.matches("[A-Z][A-Z0-9_]*")) {
      return identifier;
    }
    return "\"" + identifier.replace("\"", "\"\"") + "\"";
  }

  /** A string literal in single quotes, inner single quotes doubled: it's gives 'it''s'. */
  public static String printLiteral(String value) {
    return "'" + value.replace("'", "''") + "'";
  }

  /** The variables that the expression refers to (variable references and property accesses). */
  public static Set<QueryVariable> getVariables(QueryExpression exp) {
    Set<QueryVariable> variables = new LinkedHashSet<>();
    exp.accept(new AbstractQueryExpressionVisitor() {
      @Override
      public void visit(QueryExpression.VarRef varRef) {
        variables.add(varRef.getVariable());
      }

      @Override
      public void visit(QueryExpression.PropertyAccess propertyAccess) {
        variables.add(propertyAccess.getVariable());
      }
    });
    return variables;
  }
}
