/*
 * Turns PGQL expression trees into SQL text, or into expression nodes that print as SQL.
 * Translator walks a tree recursively: it first asks its subclass's leaf() for a translation and
 * falls back to a shared switch over expression kinds. Each result is a Sql node carrying its text
 * and whether it is a condition, and value() and condition() convert between the two forms.
 * InnerTranslator resolves variables to tables and key columns through the binding map and the
 * MetadataConnector, and it builds correlated subqueries with TableTranslator and QueryTranslator.
 * OuterTranslator maps the same leaves to quoted column names made from their expression text,
 * wrapping them in MIN when the query groups.
 */
package oracle.pg.rdbms.pgql.pgview.translation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.pg.rdbms.pgql.BindValueInfo;
import oracle.pg.rdbms.pgql.PgqlUtils;
import oracle.pg.rdbms.pgql.pgview.metadata.MetadataConnector;
import oracle.pg.rdbms.pgql.pgview.translation.PathTranslator.PathAggregateInfo;
import oracle.pg.rdbms.pgql.pgview.translation.expression.Projection;
import oracle.pg.rdbms.pgql.pgview.translation.expression.TableExpression;
import oracle.pg.rdbms.pgql.pgview.translation.expression.Union;
import oracle.pg.rdbms.pgql.pgview.util.Pair;
import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.GraphPattern;
import oracle.pgql.lang.ir.OrderByElem;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpression.Aggregation;
import oracle.pgql.lang.ir.QueryExpression.BinaryExpression;
import oracle.pgql.lang.ir.QueryExpression.ConcatExpression;
import oracle.pgql.lang.ir.QueryExpression.Constant;
import oracle.pgql.lang.ir.QueryExpression.FunctionCall;
import oracle.pgql.lang.ir.QueryExpression.PropertyAccess;
import oracle.pgql.lang.ir.QueryExpression.UnaryExpression;
import oracle.pgql.lang.ir.QueryExpression.VarRef;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgql.lang.ir.SelectQuery;
import oracle.pgql.lang.ir.VertexPairConnection;
import oracle.pgql.lang.util.AbstractQueryExpressionVisitor;

/**
 * Translates PGQL expressions into SQL over the tables a pattern's variables are bound to.
 * <p>
 * Three places get SQL: a block of the inner query, where each variable is bound to one table
 * (translateForSubSelect); its WHERE clause, an expression over columns (translateQueryExpression
 * with isWhere); and the outer query, which reads the inner blocks' columns, each named after the
 * PGQL text of the expression it holds (translateQueryExpression). A boolean that must be a value
 * (in an inner select list, an argument, a THEN) becomes 1 or 0; a value used as a condition is
 * compared with 1.
 */
class ExpressionTranslator {

  /**
   * Inputs for one inner block; a fresh InnerTranslator is built from them on each
   * translateForSubSelect call.
   */
  static class SubSelectTransOptions {
    /**
     * Variable to table name for this instantiation. InnerTranslator.table() throws for a variable
     * missing from it, and subquery() copies it under the subquery's own bindings.
     */
    final Map<QueryVariable, String> conf;
    final MetadataConnector metadataConnector;
    final boolean isWhere;
    /**
     * Read by key() to choose between a vertex's own table and an edge's endpoint columns, and by
     * pathAggregation() for path aggregate columns; its ctx is passed on when subquery() generates
     * blocks.
     */
    final TranslationInfo translationInfo;

    SubSelectTransOptions(Map<QueryVariable, String> conf, MetadataConnector metadataConnector,
        boolean isWhere, TranslationInfo translationInfo) {
      this.conf = conf;
      this.metadataConnector = metadataConnector;
      this.isWhere = isWhere;
      this.translationInfo = translationInfo;
    }
  }

  /**
   * aggregate: the outer query groups, so a column outside an aggregation is read through one.
   * Grouping and ordering expressions print as the others do.
   */
  static class QueryExpTransOptions {
    final boolean aggregate;
    final boolean isWhere;
    /**
     * Aggregations the inner blocks already compute as path columns; in the outer query such an
     * aggregation is read as a column named after its text instead of being computed again.
     */
    final Map<QueryExpression.Aggregation, PathAggregateInfo> pathAggregations;

    QueryExpTransOptions(boolean aggregate, boolean isGroupOrOrderBy, boolean isWhere,
        Map<QueryExpression.Aggregation, PathAggregateInfo> pathAggregations) {
      this.aggregate = aggregate;
      this.isWhere = isWhere;
      this.pathAggregations = pathAggregations;
    }
  }

  /**
   * The expression for a select column or WHERE conjunct of an inner block. A vertex or edge (or
   * its id()) gives its element id as ((('TABLE' || '(') || key) || ')'), key being a column or
   * (k1 || ',') || k2 ...; a property gives its column (NULL when the table lacks it); a path
   * aggregation the path table's column; _ora_comp_key_f_(v) the key columns of v as arguments.
   * Everything else is SQL text.
   */
  static QueryExpression translateForSubSelect(QueryExpression exp, SubSelectTransOptions options) {
    InnerTranslator translator = new InnerTranslator(options);
    switch (exp.getExpType()) {
    // Vertex and edge references become a ConcatExpression tree rather than Sql text; other
    // references, such as expression aliases, fall through to the generic translation, which
    // inlines the aliased expression.
    case VARREF:
      QueryVariable variable = getQueryVariable((VarRef) exp);
      if (variable.getVariableType() == QueryVariable.VariableType.VERTEX
          || variable.getVariableType() == QueryVariable.VariableType.EDGE) {
        // For a key of two columns A and B, the loop in elementId sets the key to A, then to
        // concat(concat(A, ','), B), before wrapping it in the table name and parentheses.
        return translator.elementId(variable);
      }
      break;
    case PROP_ACCESS:
      return translator.property((PropertyAccess) exp);
    case STAR:
      // Returned unchanged so the caller prints it as is.
      return exp;
    case FUNCTION_CALL:
      FunctionCall call = (FunctionCall) exp;
      if (call.getFunctionName().equals("id")) {
        // id(v) gives exactly the same expression as a bare reference to v.
        return translator.elementId(translator.argVariable(call, 0));
      } else if (call.getFunctionName().equals(ModifyTranslator.COMPOSITE_KEY_FUNCTION)) {
        Pair<QueryVariable, List<String>> key = translator.key(translator.argVariable(call, 0));
        // One Column argument per key column. When key() reads a vertex from an edge's endpoint
        // columns, key.first is the edge, so the columns print against the edge's table.
        return new FunctionCall(call.getFunctionName(), key.second.stream()
            .map(column -> new Column(key.first, column)).collect(Collectors.toList()));
      }
      break;
    default:
      // A path aggregation becomes a column of the path table; pathAggregation builds a new Column
      // on each of its two calls.
      if (exp instanceof Aggregation && translator.pathAggregation(exp) != null) {
        return translator.pathAggregation(exp);
      }
    }
    // Everything else becomes text. In a WHERE it is a condition (a value is compared with 1);
    // otherwise it is a value (a condition becomes CASE ... 1/0). The Sql flag records which form
    // was chosen.
    return options.isWhere ? new Sql(translator.condition(exp), true) : new Sql(translator.value(exp), false);
  }

  /**
   * With isWhere, a condition over columns (the inner WHERE: translated conjuncts and joins).
   * Otherwise an expression of the outer query over the inner blocks' columns.
   */
  static String translateQueryExpression(QueryExpression exp, QueryExpTransOptions options) {
    if (options.isWhere) {
      // The only leaf handled here is a property access, printed as quoted variable.property. A
      // vertex or edge reference reaches the generic VARREF case and throws, and aggregations and
      // subqueries throw through the base Translator.
      return new Translator() {
        @Override
        Sql leaf(QueryExpression leaf, boolean inAggregate) {
          return leaf.getExpType() == QueryExpression.ExpressionType.PROP_ACCESS
              ? new Sql(escapePropertyAccess((PropertyAccess) leaf), false) : null;
        }
      }.condition(exp);
    }
    // The text is taken directly rather than through value(), so a boolean result stays in
    // condition form here.
    return new OuterTranslator(options.aggregate, options.pathAggregations).translate(exp, false).text;
  }

  static String escapePropertyAccess(PropertyAccess propertyAccess) {
    // The two names are quoted separately and joined by '.', so a '.' inside either name cannot
    // merge with the separator.
    return PgqlUtils.escapeAndEnquoteIdentifier(propertyAccess.getVariable().getName()) + "."
        + PgqlUtils.escapeAndEnquoteIdentifier(propertyAccess.getPropertyName());
  }

  /**
   * The value as text with '\' doubled and ',' preceded by '\'.
   */
  static QueryExpression escapeCommas(QueryExpression exp) {
    String text = exp.getExpType() == QueryExpression.ExpressionType.PROP_ACCESS
        ? escapePropertyAccess((PropertyAccess) exp) : exp.toString();
    // The inner REPLACE doubles backslashes before the outer one adds a backslash before each
    // comma, so the added backslashes are not doubled. For example, a,b\c becomes a\,b\\c. In the
    // Java literals, '\\' is one backslash in SQL.
    return new Sql("REPLACE(REPLACE(" + text + ", '\\', '\\\\'), ',', '\\,')", false);
  }

  /**
   * A key column in a path key of several columns. It is the plain column, as in the element id,
   * so that a path's keys, which are cut from element ids, compare equal to it.
   */
  static QueryExpression escapeKeyColumnForPath(QueryVariable variable, String keyColumn, String table,
      MetadataConnector metadataConnector) {
    return new Column(variable, keyColumn);
  }

  static String aggregateIfRequired(String column, boolean aggregate) {
    // For example, "x" with aggregate true gives MIN("x"). This lets a column that is not grouped
    // appear in a grouped select list.
    return aggregate ? "MIN(" + column + ")" : column;
  }

  /**
   * The vertex or edge a variable stands for: a SELECT or GROUP BY alias of a variable reference
   * is followed to that variable.
   */
  static QueryVariable getQueryVariable(QueryVariable variable) {
    // Follows chains of aliases, such as SELECT v AS x then GROUP BY x AS y. It stops at a vertex
    // or edge, or at an alias of a non-reference expression such as v.name, which is returned as
    // it stands.
    while (variable.getVariableType() == QueryVariable.VariableType.EXP_AS_VAR
        && ((ExpAsVar) variable).getExp().getExpType() == QueryExpression.ExpressionType.VARREF) {
      variable = ((VarRef) ((ExpAsVar) variable).getExp()).getVariable();
    }
    return variable;
  }

  static QueryVariable getQueryVariable(QueryExpression.VarRef varRef) {
    return getQueryVariable(varRef.getVariable());
  }

  /**
   * Translated SQL text. Its type is none the callers act on; condition tells whether it is a
   * condition or a value.
   */
  private static class Sql extends QueryExpression {
    final String text;
    final boolean condition;

    Sql(String text, boolean condition) {
      this.text = text;
      this.condition = condition;
    }

    @Override
    public ExpressionType getExpType() {
      return condition ? ExpressionType.EXISTS : ExpressionType.SCALAR_SUBQUERY;
    }

    @Override
    public void accept(AbstractQueryExpressionVisitor visitor) {
    }

    @Override
    public String toString() {
      // Prints the raw SQL, so a Sql node placed inside a ConcatExpression or a FunctionCall
      // prints verbatim.
      return text;
    }
  }

  /**
   * A column of the table a variable is bound to; prints quoted.
   */
  private static class Column extends PropertyAccess {
    Column(QueryVariable variable, String column) {
      super(variable, column);
    }

    @Override
    public String toString() {
      return escapePropertyAccess(this);
    }
  }

  /**
   * Prints the expression kinds all places share; leaf() gives the place's own ones.
   */
  private abstract static class Translator {

    /**
     * Returns null to hand the expression to the generic switch. It runs before that switch, so a
     * subclass can take over any kind.
     */
    abstract Sql leaf(QueryExpression exp, boolean inAggregate);

    /**
     * Only InnerTranslator overrides this, so EXISTS and scalar subqueries fail in the outer query
     * and in the WHERE translator.
     */
    Sql subquery(SelectQuery query, boolean exists) {
      throw new UnsupportedOperationException("Subqueries are supported in WHERE only");
    }

    String value(QueryExpression exp) {
      return value(exp, false);
    }

    String value(QueryExpression exp, boolean inAggregate) {
      Sql sql = translate(exp, inAggregate);
      // The explicit NOT branch means a condition that is unknown, for example a comparison with
      // NULL, matches neither WHEN and yields NULL rather than 0.
      return sql.condition ? "CASE WHEN " + sql.text + " THEN 1 WHEN NOT " + sql.text + " THEN 0 END" : sql.text;
    }

    String condition(QueryExpression exp) {
      Sql sql = translate(exp, false);
      // A value used as a condition is compared with 1; for example, a boolean column "v"."F"
      // gives ("v"."F" = 1).
      return sql.condition ? sql.text : "(" + sql.text + " = 1)";
    }

    Sql translate(QueryExpression exp, boolean inAggregate) {
      // Nodes that are already translated, such as those from translateForSubSelect or
      // escapeCommas, pass through untouched.
      if (exp instanceof Sql) {
        return (Sql) exp;
      }
      Sql leaf = leaf(exp, inAggregate);
      if (leaf != null) {
        return leaf;
      }
      switch (exp.getExpType()) {
      case INTEGER: case DECIMAL: case STRING: case DATE: case TIME: case TIME_WITH_TIMEZONE:
      case TIMESTAMP: case TIMESTAMP_WITH_TIMEZONE: case STAR: case IN_VALUE_LIST:
        // Literals and IN lists print through the IR's own toString.
        return new Sql(exp.toString(), false);
      case BOOLEAN:
        // Booleans are values: TRUE used as a condition becomes (1 = 1).
        return new Sql(((Constant.ConstBoolean) exp).getValue() ? "1" : "0", false);
      case BIND_VARIABLE:
        return new Sql(BindValueInfo.getBvEncoding((QueryExpression.BindVariable) exp), false);
      case SUB:
        return binary(exp, "-", false, inAggregate);
      case ADD:
        return binary(exp, "+", false, inAggregate);
      case MUL:
        return binary(exp, "*", false, inAggregate);
      case DIV:
        return binary(exp, "/", false, inAggregate);
      case CONCAT:
        return binary(exp, "||", false, inAggregate);
      // Comparison operands are read as values, so a boolean operand becomes CASE ... 1/0, and the
      // result is flagged as a condition.
      case EQUAL:
        return binary(exp, "=", true, inAggregate);
      case NOT_EQUAL:
        return binary(exp, "<>", true, inAggregate);
      case GREATER:
        return binary(exp, ">", true, inAggregate);
      case GREATER_EQUAL:
        return binary(exp, ">=", true, inAggregate);
      case LESS:
        return binary(exp, "<", true, inAggregate);
      case LESS_EQUAL:
        return binary(exp, "<=", true, inAggregate);
      case AND:
      case OR:
        BinaryExpression logical = (BinaryExpression) exp;
        // The operands are translated as conditions, and the operator prints from the enum name,
        // AND or OR.
        return new Sql("(" + condition(logical.getExp1()) + " " + exp.getExpType() + " "
            + condition(logical.getExp2()) + ")", true);
      case MOD:
        BinaryExpression mod = (BinaryExpression) exp;
        // MOD is printed as a function call with both operands as values.
        return new Sql("MOD(" + value(mod.getExp1(), inAggregate) + ", " + value(mod.getExp2(), inAggregate) + ")", false);
      case UMIN:
        return new Sql("(-" + value(((UnaryExpression) exp).getExp(), inAggregate) + ")", false);
      case NOT:
        // The operand is translated as a condition, and the negation stays a condition.
        return new Sql("(NOT " + condition(((UnaryExpression) exp).getExp()) + ")", true);
      case IS_NULL:
        return new Sql("(" + value(((UnaryExpression) exp).getExp(), inAggregate) + " IS NULL)", true);
      case CAST:
        QueryExpression.Function.Cast cast = (QueryExpression.Function.Cast) exp;
        // sqlType maps the PGQL type name to an SQL type.
        return new Sql("CAST(" + value(cast.getExp(), inAggregate) + " AS " + sqlType(cast.getTargetTypeName()) + ")", false);
      case EXTRACT_EXPRESSION:
        QueryExpression.ExtractExpression extract = (QueryExpression.ExtractExpression) exp;
        return new Sql("EXTRACT(" + extract.getField() + " FROM " + value(extract.getExp(), inAggregate) + ")", false);
      case IN_EXPRESSION:
        QueryExpression.InPredicate in = (QueryExpression.InPredicate) exp;
        String list = value(in.getInValueList(), inAggregate);
        // Parentheses are added only when the translated list does not already start with one; for
        // example, a bind variable's encoding gets wrapped.
        return new Sql("(" + value(in.getExp(), inAggregate) + " IN " + (list.startsWith("(") ? list : "(" + list + ")") + ")", true);
      case IF_ELSE:
        QueryExpression.IfElse ifElse = (QueryExpression.IfElse) exp;
        // With no ELSE branch, a false condition makes the CASE yield NULL.
        return new Sql("CASE WHEN " + condition(ifElse.getExp1()) + " THEN " + value(ifElse.getExp2(), inAggregate)
            + (ifElse.getExp3() == null ? "" : " ELSE " + value(ifElse.getExp3(), inAggregate)) + " END", false);
      case SIMPLE_CASE:
        QueryExpression.SimpleCase simpleCase = (QueryExpression.SimpleCase) exp;
        return new Sql("CASE " + value(simpleCase.getCaseOperand(), inAggregate) + simpleCase.getWhenThenExps().stream()
            .map(w -> " WHEN " + value(w.getWhen(), inAggregate) + " THEN " + value(w.getThen(), inAggregate))
            .collect(Collectors.joining()) + (simpleCase.getElseExp() == null ? ""
            : " ELSE " + value(simpleCase.getElseExp(), inAggregate)) + " END", false);
      case SUBSTRING:
        QueryExpression.SubstringExpression substring = (QueryExpression.SubstringExpression) exp;
        return new Sql("SUBSTR(" + value(substring.getExp(), inAggregate) + ", " + value(substring.getStartPosition(), inAggregate)
            + (substring.getStringLength() == null ? "" : ", " + value(substring.getStringLength(), inAggregate)) + ")", false);
      case FUNCTION_CALL:
        FunctionCall call = (FunctionCall) exp;
        // The function name and optional package prefix print as given, and each argument is
        // translated as a value.
        return new Sql((call.getPackageName() == null ? "" : call.getPackageName() + ".") + call.getFunctionName() + "("
            + call.getArgs().stream().map(arg -> value(arg, inAggregate)).collect(Collectors.joining(", ")) + ")", false);
      case EXISTS:
        // Subqueries go to subquery(), which throws unless the translator is an InnerTranslator.
        return subquery(((QueryExpression.Function.Exists) exp).getQuery(), true);
      case SCALAR_SUBQUERY:
        return subquery(((QueryExpression.ScalarSubquery) exp).getQuery(), false);
      case VARREF:
        QueryVariable variable = ((VarRef) exp).getVariable();
        // An alias is replaced by its expression, translated in place. Vertex and edge references
        // never get here because leaf() handles them first.
        if (variable.getVariableType() == QueryVariable.VariableType.EXP_AS_VAR) {
          return translate(((ExpAsVar) variable).getExp(), inAggregate);
        }
        throw new IllegalArgumentException("Variable " + variable.getName() + " cannot be used here");
      case AGGR_COUNT: case AGGR_MIN: case AGGR_MAX: case AGGR_SUM: case AGGR_AVG: case AGGR_LISTAGG:
      case AGGR_ARRAY_AGG:
        // Aggregations go to aggregation(), which only OuterTranslator allows.
        return aggregation((Aggregation.AbstractAggregation) exp);
      default:
        throw new UnsupportedOperationException("Expression not supported: " + exp);
      }
    }

    private Sql binary(QueryExpression exp, String operator, boolean condition, boolean inAggregate) {
      BinaryExpression binary = (BinaryExpression) exp;
      // Every binary result is parenthesized, so nesting keeps PGQL precedence: a - (b + c) prints
      // (a - (b + c)).
      return new Sql("(" + value(binary.getExp1(), inAggregate) + " " + operator + " "
          + value(binary.getExp2(), inAggregate) + ")", condition);
    }

    Sql aggregation(Aggregation.AbstractAggregation aggregation) {
      throw new UnsupportedOperationException("Aggregation not allowed here: " + aggregation);
    }
  }

  /**
   * For example, CAST(x AS LONG) becomes CAST(x AS NUMBER(19)). Names not listed here, such as
   * DATE, pass through unchanged.
   */
  private static String sqlType(String pgqlType) {
    switch (pgqlType) {
    case "STRING":
      return "VARCHAR2(4000)";
    case "LONG":
      return "NUMBER(19)";
    case "FLOAT":
      return "BINARY_FLOAT";
    case "DOUBLE":
      return "BINARY_DOUBLE";
    case "BOOLEAN":
      // Booleans are stored as NUMBER(1) to match the 1/0 convention used for values.
      return "NUMBER(1)";
    default:
      return pgqlType;
    }
  }

  /**
   * The outer query: references to what the inner blocks select become their columns.
   */
  private static class OuterTranslator extends Translator {
    final boolean aggregate;
    final Map<QueryExpression.Aggregation, PathAggregateInfo> pathAggregations;

    OuterTranslator(boolean aggregate, Map<QueryExpression.Aggregation, PathAggregateInfo> pathAggregations) {
      this.aggregate = aggregate;
      this.pathAggregations = pathAggregations;
    }

    private Sql column(QueryExpression exp, boolean inAggregate) {
      // The inner blocks select each such expression as a column named by its PGQL text, so here
      // that text is quoted as a name. MIN is added only when the query groups and the expression
      // is not already inside an aggregation; for example, the argument of COUNT(v.name) stays
      // plain.
      return new Sql(aggregateIfRequired(PgqlUtils.escapeAndEnquoteIdentifier(exp.toString()),
          aggregate && !inAggregate), false);
    }

    @Override
    Sql leaf(QueryExpression exp, boolean inAggregate) {
      switch (exp.getExpType()) {
      case PROP_ACCESS:
        return column(exp, inAggregate);
      case VARREF:
        QueryVariable variable = ((VarRef) exp).getVariable();
        return variable.getVariableType() == QueryVariable.VariableType.VERTEX
            || variable.getVariableType() == QueryVariable.VariableType.EDGE ? column(exp, inAggregate) : null;
      case FUNCTION_CALL:
        FunctionCall call = (FunctionCall) exp;
        switch (call.getFunctionName()) {
        case "id":
        case "label":
        case "is_source_of":
        case "is_destination_of":
          return column(exp, inAggregate);
        case "has_label": // the sub-select gives 1 or 0 from all the table's labels
          // Compared with 1 so that has_label can be used directly as a condition.
          return new Sql("(" + column(exp, inAggregate).text + " = 1)", true);
        default:
          return null;
        }
      default:
        // Other aggregations return null and are computed by aggregation().
        return exp instanceof Aggregation && pathAggregations.containsKey(exp) ? column(exp, inAggregate) : null;
      }
    }

    @Override
    Sql aggregation(Aggregation.AbstractAggregation aggregation) {
      String distinct = aggregation.isDistinct() ? "DISTINCT " : "";
      // The argument is translated with inAggregate true, so the columns inside it are not wrapped
      // in MIN.
      String arg = value(aggregation.getExp(), true);
      // For example, AGGR_COUNT gives COUNT.
      String name = aggregation.getExpType().toString().substring("AGGR_".length());
      switch (aggregation.getExpType()) {
      case AGGR_LISTAGG:
        String separator = ((Aggregation.AggrListagg) aggregation).getSeparator();
        // A null separator becomes an empty string constant, and the items are ordered by the
        // argument itself.
        return new Sql("LISTAGG(" + distinct + arg + ", " + new Constant.ConstString(separator == null ? "" : separator)
            + ") WITHIN GROUP (ORDER BY " + arg + ")", false);
      case AGGR_ARRAY_AGG:
        return new Sql("JSON_ARRAYAGG(" + arg + ")", false);
      default:
        // COUNT(*) works through this branch because STAR prints as *.
        return new Sql(name + "(" + distinct + arg + ")", false);
      }
    }
  }

  /**
   * An inner block: variables are bound to the tables of one pattern instantiation.
   */
  private static class InnerTranslator extends Translator {
    final SubSelectTransOptions options;
    final MetadataConnector metadataConnector;

    InnerTranslator(SubSelectTransOptions options) {
      this.options = options;
      this.metadataConnector = options.metadataConnector;
    }

    private String table(QueryVariable variable) {
      // A missing binding means the variable is not part of this instantiation, and the exception
      // stops the translation.
      String table = options.conf.get(variable);
      if (table == null) {
        throw new IllegalArgumentException("Variable " + variable.getName()
            + " is not bound here (subqueries are supported in WHERE only)");
      }
      return table;
    }

    QueryVariable argVariable(FunctionCall call, int index) {
      // The argument is cast to VarRef, and aliases are followed to the vertex or edge they name.
      return getQueryVariable((VarRef) call.getArgs().get(index));
    }

    /**
     * The variable whose columns hold the key and the key columns: a vertex whose table is not
     * joined is read from the endpoint columns of an edge.
     */
    Pair<QueryVariable, List<String>> key(QueryVariable variable) {
      String table = table(variable);
      if (variable.getVariableType() == QueryVariable.VariableType.EDGE) {
        // An edge's key is always read from its own table's key columns.
        return new Pair<>(variable, metadataConnector.getEdgeTableKey(table));
      }
      TranslationInfo info = options.translationInfo;
      Pair<VertexPairConnection, TranslationInfo.Position> edge =
          info.needVertexEdgeJoin(variable) ? null : info.getEdgeConnection(variable);
      if (edge == null) {
        return new Pair<>(variable, metadataConnector.getVertexTableKey(table));
      }
      return endKey(edge.first, edge.second);
    }

    private Pair<QueryVariable, List<String>> endKey(VertexPairConnection edge, TranslationInfo.Position position) {
      String edgeTable = table(edge);
      // The endpoint side comes from position, and only the first of each pair is kept, as the
      // column read from the edge variable's row.
      List<Pair<String, String>> key = position == TranslationInfo.Position.SRC
          ? metadataConnector.getEdgeTableSrcKey(edgeTable) : metadataConnector.getEdgeTableDstKey(edgeTable);
      return new Pair<>(edge, key.stream().map(pair -> pair.first).collect(Collectors.toList()));
    }

    private static QueryExpression elementId(String table, Pair<QueryVariable, List<String>> key) {
      QueryExpression keyExp = null;
      for (String column : key.second) {
        QueryExpression columnExp = new Column(key.first, column);
        // The key is built as a left-nested chain: A, then (A || ',') || B, and so on.
        keyExp = keyExp == null ? columnExp
            : new ConcatExpression(new ConcatExpression(keyExp, new Constant.ConstString(",")), columnExp);
      }
      return new ConcatExpression(new ConcatExpression(new ConcatExpression(new Constant.ConstString(table),
          new Constant.ConstString("(")), keyExp), new Constant.ConstString(")"));
    }

    QueryExpression elementId(QueryVariable variable) {
      // The prefix is the variable's own table even when key() reads the columns from an edge, so
      // the prefix is the same either way.
      return elementId(table(variable), key(variable));
    }

    QueryExpression property(PropertyAccess propertyAccess) {
      QueryVariable variable = getQueryVariable(propertyAccess.getVariable());
      // The property name is looked up in the edge-table or vertex-table metadata, depending on
      // the variable's kind.
      String column = variable.getVariableType() == QueryVariable.VariableType.EDGE
          ? metadataConnector.getColumnNameForEdgeTable(table(variable), propertyAccess.getPropertyName())
          : metadataConnector.getColumnNameForVertexTable(table(variable), propertyAccess.getPropertyName());
      // A property the table lacks reads NULL in this block, while the other blocks of the union
      // can still give it values.
      return column == null ? new Sql("NULL", false) : new Column(variable, column);
    }

    QueryExpression pathAggregation(QueryExpression aggregation) {
      PathAggregateInfo info = options.translationInfo.getPathAggregations().get(aggregation);
      // The path variable of the aggregation owns the column, and PathTranslator names it.
      return info == null ? null : new Column(info.path, PathTranslator.getAggregateColumn(options.translationInfo, aggregation));
    }

    private List<String> labels(QueryVariable variable) {
      String table = table(variable);
      boolean edge = variable.getVariableType() == QueryVariable.VariableType.EDGE;
      // Keeps the labels whose table list contains this variable's table. Sorting makes label()
      // pick the same label on every run.
      return (edge ? metadataConnector.getAllEdgeLabels() : metadataConnector.getAllVertexLabels()).stream()
          .filter(label -> (edge ? metadataConnector.getEdgeTablesForLabel(label)
              : metadataConnector.getVertexTablesForLabel(label)).contains(table))
          .sorted().collect(Collectors.toList());
    }

    @Override
    Sql leaf(QueryExpression exp, boolean inAggregate) {
      switch (exp.getExpType()) {
      case PROP_ACCESS:
        return new Sql(property((PropertyAccess) exp).toString(), false);
      case VARREF:
        QueryVariable variable = getQueryVariable((VarRef) exp);
        return variable.getVariableType() == QueryVariable.VariableType.VERTEX
            || variable.getVariableType() == QueryVariable.VariableType.EDGE
            ? new Sql(elementId(variable).toString(), false) : null;
      case FUNCTION_CALL:
        FunctionCall call = (FunctionCall) exp;
        switch (call.getFunctionName()) {
        case "id":
          return new Sql(elementId(argVariable(call, 0)).toString(), false);
        case "label": // the first in alphabetical order when the table has several
          List<String> labels = labels(argVariable(call, 0));
          // Returns NULL when no label maps to the table.
          return new Sql(labels.isEmpty() ? "NULL" : new Constant.ConstString(labels.get(0)).toString(), false);
        case "has_label":
          String label = ((Constant.ConstString) call.getArgs().get(1)).getValue();
          // The second argument must be a string constant. The answer is fixed at translation time
          // for this block's table, as a constant 1 or 0.
          return new Sql(labels(argVariable(call, 0)).contains(label) ? "1" : "0", false);
        case "is_source_of":
        case "is_destination_of":
          return endpointTest(call, call.getFunctionName().equals("is_source_of"));
        default:
          return null;
        }
      default:
        QueryExpression column = exp instanceof Aggregation ? pathAggregation(exp) : null;
        // Path aggregations become their column text; anything else returns null and goes to the
        // generic switch.
        return column == null ? null : new Sql(column.toString(), false);
      }
    }

    /**
     * is_source_of(v, e) / is_destination_of(v, e): the vertex's element id against that of the
     * edge table's source or destination row.
     */
    private Sql endpointTest(FunctionCall call, boolean source) {
      QueryVariable first = argVariable(call, 0);
      QueryVariable second = argVariable(call, 1);
      // Whichever argument is a vertex is taken as the vertex, and the other as the edge.
      QueryVariable vertex = first.getVariableType() == QueryVariable.VariableType.VERTEX ? first : second;
      QueryVariable edge = vertex == first ? second : first;
      String edgeTable = table(edge);
      String endTable = source ? metadataConnector.getSrcTable(edgeTable) : metadataConnector.getDstTable(edgeTable);
      // If the edge table's endpoint table is not the vertex's table in this instantiation, no row
      // can match, so the result is a constant 0.
      if (!endTable.equals(table(vertex))) {
        return new Sql("0", false);
      }
      QueryExpression endId = elementId(endTable,
          endKey((VertexPairConnection) edge, source ? TranslationInfo.Position.SRC : TranslationInfo.Position.DST));
      return new Sql("(" + elementId(vertex) + " = " + endId + ")", true);
    }

    /**
     * A subquery correlated with this block. Its blocks bind the vertices it shares with this one
     * to the same tables and select their element ids, which the subquery's own WHERE compares
     * with this block's; other variables of this block are read from this block's tables.
     */
    @Override
    Sql subquery(SelectQuery query, boolean exists) {
      GraphPattern pattern = query.getGraphPattern();
      // These are the subquery vertices that are already bound in this block; they carry the
      // correlation.
      List<QueryVertex> shared = pattern.getVertices().stream().filter(options.conf::containsKey)
          .collect(Collectors.toList());
      List<QueryExpression> selected = new ArrayList<>();
      // Their element ids are selected first so that the WHERE clause built below can compare them
      // with this block's ids.
      shared.forEach(vertex -> selected.add(new VarRef(vertex)));
      // A scalar subquery also selects everything its SELECT, GROUP BY, ORDER BY and HAVING read;
      // EXISTS needs only the correlation columns.
      if (!exists) {
        query.getProjection().getElements().forEach(elem -> selected.add(elem.getExp()));
        if (query.getGroupBy() != null) {
          query.getGroupBy().getElements().forEach(elem -> selected.add(elem.getExp()));
        }
        query.getOrderBy().getElements().forEach(elem -> selected.add(elem.getExp()));
        if (query.getHaving() != null) {
          selected.add(query.getHaving());
        }
      }
      List<ExpAsVar> subSelectElems = new ArrayList<>();
      Set<String> names = new HashSet<>();
      // Elements are deduplicated by their text, which is also their alias, so a column used in
      // several places is selected once under the name OuterTranslator.column reads.
      selected.forEach(exp -> QueryTranslator.getSubSelectElements(exp, new HashMap<>(), new HashMap<>())
          .stream().filter(elem -> names.add(elem.toString()))
          .forEach(elem -> subSelectElems.add(new ExpAsVar(elem, elem.toString(), false))));

      TableExpression blocks = null;
      // Each directed alternative of the subquery pattern yields one block, and the blocks are
      // combined with UNION.
      for (GraphPattern alternative : TableTranslator.getDirectedAlternatives(pattern.getVertices(),
          pattern.getConnections(), pattern.getConstraints())) {
        List<Map<QueryVariable, String>> instantiations = TableTranslator.generateAllPatternInstantiations(
            alternative, TableTranslator.generateVariableTableBinding(alternative, metadataConnector, options.conf),
            metadataConnector).stream().map(conf -> {
              // The instantiation is laid over this block's bindings, so variables of this block
              // stay resolvable, and the subquery's own bindings win for any variable bound in
              // both.
              Map<QueryVariable, String> merged = new HashMap<>(options.conf);
              merged.putAll(conf);
              return merged;
            }).collect(Collectors.toList());
        TableExpression block = QueryTranslator.generateTranslation(instantiations, alternative, subSelectElems,
            metadataConnector, new HashMap<>(), options.translationInfo.ctx);
        blocks = blocks == null ? block : new Union(blocks, block);
      }
      // Each shared vertex's selected column, named by its reference text, must equal this block's
      // element id for it. With no shared vertex the joined string is empty.
      String where = shared.stream().map(vertex -> PgqlUtils.escapeAndEnquoteIdentifier(new VarRef(vertex).toString())
          + " = " + elementId(vertex)).collect(Collectors.joining(" AND "));
      if (exists) {
        // EXISTS needs no select list; the union of blocks is filtered by the correlation
        // condition only.
        return new Sql("EXISTS (" + new Projection(false, "", Collections.emptyList(), Collections.singletonList(blocks),
            where, Collections.emptyList(), null, Collections.emptyList(), "", "").prettyPrint() + ")", true);
      }
      boolean aggregate = query.getGroupBy() != null;
      // Grouping exists only when there is a GROUP BY, and then select and order expressions read
      // non-grouped columns through MIN.
      OuterTranslator outer = new OuterTranslator(aggregate, new HashMap<>());
      List<Pair<String, String>> select = query.getProjection().getElements().stream()
          .map(elem -> new Pair<String, String>(outer.value(elem.getExp()), null)).collect(Collectors.toList());
      List<String> groupBy = aggregate ? query.getGroupBy().getElements().stream()
          .map(elem -> new OuterTranslator(false, new HashMap<>()).value(elem.getExp()))
          .collect(Collectors.toList()) : Collections.emptyList();
      List<String> orderBy = new ArrayList<>();
      for (OrderByElem elem : query.getOrderBy().getElements()) {
        // An ascending element adds nothing, and a descending one appends DESC.
        orderBy.add(outer.value(elem.getExp()) + (elem.isAscending() ? "" : " DESC"));
      }
      Projection projection = new Projection(query.getProjection().isDistinct(), "", select,
          Collections.singletonList(blocks), where, groupBy,
          query.getHaving() == null ? null : new OuterTranslator(true, new HashMap<>()).condition(query.getHaving()),
          orderBy, query.getOffset() == null ? "" : outer.value(query.getOffset()),
          query.getLimit() == null ? "" : outer.value(query.getLimit()));
      // The parentheses make the printed query usable as a scalar value.
      return new Sql("(" + projection.prettyPrint() + ")", false);
    }
  }
}
