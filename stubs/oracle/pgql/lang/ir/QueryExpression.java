// Stand-in for the PGQL parser's IR, written from this project's callers.
package oracle.pgql.lang.ir;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Collectors;

import oracle.pgql.lang.util.AbstractQueryExpressionVisitor;

/**
 * An expression. toString() prints PGQL that is also SQL for literals, property accesses
 * (V.PROP), operators (binary ones fully parenthesized) and function calls. Two expressions are
 * equal when they are of the same class and print the same (a VarRef: the same variable).
 */
public abstract class QueryExpression {

  public enum ExpressionType {
    INTEGER, DECIMAL, STRING, BOOLEAN, DATE, TIME, TIME_WITH_TIMEZONE, TIMESTAMP, TIMESTAMP_WITH_TIMEZONE,
    BIND_VARIABLE, VARREF, PROP_ACCESS, STAR,
    SUB, ADD, MUL, DIV, MOD, UMIN,
    AND, OR, NOT,
    EQUAL, NOT_EQUAL, GREATER, GREATER_EQUAL, LESS, LESS_EQUAL,
    CONCAT, FUNCTION_CALL,
    AGGR_COUNT, AGGR_MIN, AGGR_MAX, AGGR_SUM, AGGR_AVG, AGGR_LISTAGG, AGGR_ARRAY_AGG,
    SCALAR_SUBQUERY, EXISTS, CAST, EXTRACT_EXPRESSION, IN_EXPRESSION, IN_VALUE_LIST, IS_NULL,
    IF_ELSE, SIMPLE_CASE, SUBSTRING
  }

  public abstract ExpressionType getExpType();

  public abstract void accept(AbstractQueryExpressionVisitor visitor);

  @Override
  public boolean equals(Object o) {
    return o != null && o.getClass() == getClass() && o.toString().equals(toString());
  }

  @Override
  public int hashCode() {
    return toString().hashCode();
  }

  private static final DateTimeFormatter OFFSET = DateTimeFormatter.ofPattern("xxx");

  private static String printTime(LocalTime time) {
    return DateTimeFormatter.ISO_LOCAL_TIME.format(time);
  }

  public abstract static class UnaryExpression extends QueryExpression {
    private final QueryExpression exp;

    protected UnaryExpression(QueryExpression exp) {
      this.exp = exp;
    }

    public QueryExpression getExp() {
      return exp;
    }
  }

  /** Prints "(exp1 op exp2)". */
  public abstract static class BinaryExpression extends QueryExpression {
    private QueryExpression exp1;
    private QueryExpression exp2;
    private final String operator;

    protected BinaryExpression(QueryExpression exp1, QueryExpression exp2, String operator) {
      this.exp1 = exp1;
      this.exp2 = exp2;
      this.operator = operator;
    }

    public QueryExpression getExp1() {
      return exp1;
    }

    public void setExp1(QueryExpression exp1) {
      this.exp1 = exp1;
    }

    public QueryExpression getExp2() {
      return exp2;
    }

    public void setExp2(QueryExpression exp2) {
      this.exp2 = exp2;
    }

    @Override
    public String toString() {
      return "(" + exp1 + " " + operator + " " + exp2 + ")";
    }
  }

  // ---------------------------------------------------------------- constants

  public abstract static class Constant<T> extends QueryExpression {
    private final T value;

    protected Constant(T value) {
      this.value = value;
    }

    public T getValue() {
      return value;
    }

    public static class ConstInteger extends Constant<Long> {
      public ConstInteger(long value) {
        super(value);
      }

      public ExpressionType getExpType() {
        return ExpressionType.INTEGER;
      }

      public void accept(AbstractQueryExpressionVisitor visitor) {
        visitor.visit(this);
      }

      @Override
      public String toString() {
        return getValue().toString();
      }
    }

    public static class ConstDecimal extends Constant<Double> {
      public ConstDecimal(double value) {
        super(value);
      }

      public ExpressionType getExpType() {
        return ExpressionType.DECIMAL;
      }

      public void accept(AbstractQueryExpressionVisitor visitor) {
        visitor.visit(this);
      }

      @Override
      public String toString() {
        return java.math.BigDecimal.valueOf(getValue()).toPlainString();
      }
    }

    /** Prints 'it''s'. */
    public static class ConstString extends Constant<String> {
      public ConstString(String value) {
        super(value);
      }

      public ExpressionType getExpType() {
        return ExpressionType.STRING;
      }

      public void accept(AbstractQueryExpressionVisitor visitor) {
        visitor.visit(this);
      }

      @Override
      public String toString() {
        return PgqlUtils.printLiteral(getValue());
      }
    }

    /** Prints TRUE or FALSE. */
    public static class ConstBoolean extends Constant<Boolean> {
      public ConstBoolean(boolean value) {
        super(value);
      }

      public ExpressionType getExpType() {
        return ExpressionType.BOOLEAN;
      }

      public void accept(AbstractQueryExpressionVisitor visitor) {
        visitor.visit(this);
      }

      @Override
      public String toString() {
        return getValue() ? "TRUE" : "FALSE";
      }
    }

    /** Prints DATE '2020-01-31'. */
    public static class ConstDate extends Constant<LocalDate> {
      public ConstDate(LocalDate value) {
        super(value);
      }

      public ExpressionType getExpType() {
        return ExpressionType.DATE;
      }

      public void accept(AbstractQueryExpressionVisitor visitor) {
        visitor.visit(this);
      }

      @Override
      public String toString() {
        return "DATE '" + getValue() + "'";
      }
    }

    /** Prints TIME '10:15:00'. */
    public static class ConstTime extends Constant<LocalTime> {
      public ConstTime(LocalTime value) {
        super(value);
      }

      public ExpressionType getExpType() {
        return ExpressionType.TIME;
      }

      public void accept(AbstractQueryExpressionVisitor visitor) {
        visitor.visit(this);
      }

      @Override
      public String toString() {
        return "TIME '" + printTime(getValue()) + "'";
      }
    }

    /** Prints TIME '10:15:00+01:00'. */
    public static class ConstTimeWithTimezone extends Constant<OffsetTime> {
      public ConstTimeWithTimezone(OffsetTime value) {
        super(value);
      }

      public ExpressionType getExpType() {
        return ExpressionType.TIME_WITH_TIMEZONE;
      }

      public void accept(AbstractQueryExpressionVisitor visitor) {
        visitor.visit(this);
      }

      @Override
      public String toString() {
        return "TIME '" + printTime(getValue().toLocalTime()) + OFFSET.format(getValue()) + "'";
      }
    }

    /** Prints TIMESTAMP '2020-01-31 10:15:00[.fraction]'. */
    public static class ConstTimestamp extends Constant<LocalDateTime> {
      public ConstTimestamp(LocalDateTime value) {
        super(value);
      }

      public ExpressionType getExpType() {
        return ExpressionType.TIMESTAMP;
      }

      public void accept(AbstractQueryExpressionVisitor visitor) {
        visitor.visit(this);
      }

      @Override
      public String toString() {
        return "TIMESTAMP '" + getValue().toLocalDate() + " " + printTime(getValue().toLocalTime()) + "'";
      }
    }

    /** Prints TIMESTAMP '2020-01-31 10:15:00 +01:00'. */
    public static class ConstTimestampWithTimezone extends Constant<OffsetDateTime> {
      public ConstTimestampWithTimezone(OffsetDateTime value) {
        super(value);
      }

      public ExpressionType getExpType() {
        return ExpressionType.TIMESTAMP_WITH_TIMEZONE;
      }

      public void accept(AbstractQueryExpressionVisitor visitor) {
        visitor.visit(this);
      }

      @Override
      public String toString() {
        return "TIMESTAMP '" + getValue().toLocalDate() + " " + printTime(getValue().toLocalTime()) + " "
            + OFFSET.format(getValue()) + "'";
      }
    }
  }

  // ---------------------------------------------------------------- references

  /** A bind variable "?"; its 0-based position among the statement's bind variables. */
  public static class BindVariable extends QueryExpression {
    private final int parameterIndex;

    public BindVariable(int parameterIndex) {
      this.parameterIndex = parameterIndex;
    }

    public int getParameterIndex() {
      return parameterIndex;
    }

    public ExpressionType getExpType() {
      return ExpressionType.BIND_VARIABLE;
    }

    public void accept(AbstractQueryExpressionVisitor visitor) {
      visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof BindVariable && ((BindVariable) o).parameterIndex == parameterIndex;
    }

    @Override
    public int hashCode() {
      return parameterIndex;
    }

    @Override
    public String toString() {
      return "?";
    }
  }

  /** A reference to a vertex, edge, path or SELECT/GROUP BY alias (ExpAsVar); prints its name. */
  public static class VarRef extends QueryExpression {
    private final QueryVariable variable;

    public VarRef(QueryVariable variable) {
      this.variable = variable;
    }

    public QueryVariable getVariable() {
      return variable;
    }

    public ExpressionType getExpType() {
      return ExpressionType.VARREF;
    }

    public void accept(AbstractQueryExpressionVisitor visitor) {
      visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof VarRef && ((VarRef) o).variable.equals(variable);
    }

    @Override
    public int hashCode() {
      return variable.hashCode();
    }

    @Override
    public String toString() {
      return PgqlUtils.printIdentifier(variable.getName(), false);
    }
  }

  /** var.prop; prints printIdentifier(var) + "." + printIdentifier(prop), e.g. N.NAME. */
  public static class PropertyAccess extends QueryExpression {
    private final QueryVariable variable;
    private final String propertyName;

    public PropertyAccess(QueryVariable variable, String propertyName) {
      this.variable = variable;
      this.propertyName = propertyName;
    }

    public QueryVariable getVariable() {
      return variable;
    }

    public String getPropertyName() {
      return propertyName;
    }

    public ExpressionType getExpType() {
      return ExpressionType.PROP_ACCESS;
    }

    public void accept(AbstractQueryExpressionVisitor visitor) {
      visitor.visit(this);
    }

    @Override
    public String toString() {
      return PgqlUtils.printIdentifier(variable.getName(), false) + "."
          + PgqlUtils.printIdentifier(propertyName, false);
    }
  }

  /** The * of COUNT(*). */
  public static class Star extends QueryExpression {
    public ExpressionType getExpType() {
      return ExpressionType.STAR;
    }

    public void accept(AbstractQueryExpressionVisitor visitor) {
      visitor.visit(this);
    }

    @Override
    public String toString() {
      return "*";
    }
  }

  // ---------------------------------------------------------------- operators

  public static final class ArithmeticExpression {
    private ArithmeticExpression() {
    }

    public static class Add extends BinaryExpression {
      public Add(QueryExpression exp1, QueryExpression exp2) {
        super(exp1, exp2, "+");
      }

      public ExpressionType getExpType() {
        return ExpressionType.ADD;
      }

      public void accept(AbstractQueryExpressionVisitor visitor) {
        visitor.visit(this);
      }
    }

    public static class Sub extends BinaryExpression {
      public Sub(QueryExpression exp1, QueryExpression exp2) {
        super(exp1, exp2, "-");
      }

      public ExpressionType getExpType() {
        return ExpressionType.SUB;
      }

      public void accept(AbstractQueryExpressionVisitor visitor) {
        visitor.visit(this);
      }
    }

    public static class Mul extends BinaryExpression {
      public Mul(QueryExpression exp1, QueryExpression exp2) {
        super(exp1, exp2, "*");
      }

      public ExpressionType getExpType() {
        return ExpressionType.MUL;
      }

      public void accept(AbstractQueryExpressionVisitor visitor) {
        visitor.visit(this);
      }
    }

    public static class Div extends BinaryExpression {
      public Div(QueryExpression exp1, QueryExpression exp2) {
        super(exp1, exp2, "/");
      }

      public ExpressionType getExpType() {
        return ExpressionType.DIV;
      }

      public void accept(AbstractQueryExpressionVisitor visitor) {
        visitor.visit(this);
      }
    }

    /** Prints MOD(a, b), the SQL function form. */
    public static class Mod extends BinaryExpression {
      public Mod(QueryExpression exp1, QueryExpression exp2) {
        super(exp1, exp2, "%");
      }

      public ExpressionType getExpType() {
        return ExpressionType.MOD;
      }

      public void accept(AbstractQueryExpressionVisitor visitor) {
        visitor.visit(this);
      }

      @Override
      public String toString() {
        return "MOD(" + getExp1() + ", " + getExp2() + ")";
      }
    }

    /** Unary minus: -X, or -(-X). */
    public static class UMin extends UnaryExpression {
      public UMin(QueryExpression exp) {
        super(exp);
      }

      public ExpressionType getExpType() {
        return ExpressionType.UMIN;
      }

      public void accept(AbstractQueryExpressionVisitor visitor) {
        visitor.visit(this);
      }

      @Override
      public String toString() {
        String exp = getExp().toString();
        return exp.startsWith("-") ? "-(" + exp + ")" : "-" + exp;
      }
    }
  }

  public static final class LogicalExpression {
    private LogicalExpression() {
    }

    public static class And extends BinaryExpression {
      public And(QueryExpression exp1, QueryExpression exp2) {
        super(exp1, exp2, "AND");
      }

      public ExpressionType getExpType() {
        return ExpressionType.AND;
      }

      public void accept(AbstractQueryExpressionVisitor visitor) {
        visitor.visit(this);
      }
    }

    public static class Or extends BinaryExpression {
      public Or(QueryExpression exp1, QueryExpression exp2) {
        super(exp1, exp2, "OR");
      }

      public ExpressionType getExpType() {
        return ExpressionType.OR;
      }

      public void accept(AbstractQueryExpressionVisitor visitor) {
        visitor.visit(this);
      }
    }

    /** Prints NOT X. */
    public static class Not extends UnaryExpression {
      public Not(QueryExpression exp) {
        super(exp);
      }

      public ExpressionType getExpType() {
        return ExpressionType.NOT;
      }

      public void accept(AbstractQueryExpressionVisitor visitor) {
        visitor.visit(this);
      }

      @Override
      public String toString() {
        return "NOT " + getExp();
      }
    }
  }

  public static final class RelationalExpression {
    private RelationalExpression() {
    }

    public static class Equal extends BinaryExpression {
      public Equal(QueryExpression exp1, QueryExpression exp2) {
        super(exp1, exp2, "=");
      }

      public ExpressionType getExpType() {
        return ExpressionType.EQUAL;
      }

      public void accept(AbstractQueryExpressionVisitor visitor) {
        visitor.visit(this);
      }
    }

    /** Prints (a <> b). */
    public static class NotEqual extends BinaryExpression {
      public NotEqual(QueryExpression exp1, QueryExpression exp2) {
        super(exp1, exp2, "<>");
      }

      public ExpressionType getExpType() {
        return ExpressionType.NOT_EQUAL;
      }

      public void accept(AbstractQueryExpressionVisitor visitor) {
        visitor.visit(this);
      }
    }

    public static class Greater extends BinaryExpression {
      public Greater(QueryExpression exp1, QueryExpression exp2) {
        super(exp1, exp2, ">");
      }

      public ExpressionType getExpType() {
        return ExpressionType.GREATER;
      }

      public void accept(AbstractQueryExpressionVisitor visitor) {
        visitor.visit(this);
      }
    }

    public static class GreaterEqual extends BinaryExpression {
      public GreaterEqual(QueryExpression exp1, QueryExpression exp2) {
        super(exp1, exp2, ">=");
      }

      public ExpressionType getExpType() {
        return ExpressionType.GREATER_EQUAL;
      }

      public void accept(AbstractQueryExpressionVisitor visitor) {
        visitor.visit(this);
      }
    }

    public static class Less extends BinaryExpression {
      public Less(QueryExpression exp1, QueryExpression exp2) {
        super(exp1, exp2, "<");
      }

      public ExpressionType getExpType() {
        return ExpressionType.LESS;
      }

      public void accept(AbstractQueryExpressionVisitor visitor) {
        visitor.visit(this);
      }
    }

    public static class LessEqual extends BinaryExpression {
      public LessEqual(QueryExpression exp1, QueryExpression exp2) {
        super(exp1, exp2, "<=");
      }

      public ExpressionType getExpType() {
        return ExpressionType.LESS_EQUAL;
      }

      public void accept(AbstractQueryExpressionVisitor visitor) {
        visitor.visit(this);
      }
    }
  }

  /** Prints (a || b). */
  public static class ConcatExpression extends BinaryExpression {
    public ConcatExpression(QueryExpression exp1, QueryExpression exp2) {
      super(exp1, exp2, "||");
    }

    public ExpressionType getExpType() {
      return ExpressionType.CONCAT;
    }

    public void accept(AbstractQueryExpressionVisitor visitor) {
      visitor.visit(this);
    }
  }

  /** Prints X IS NULL ("IS NOT NULL" is NOT over this). */
  public static class IsNull extends UnaryExpression {
    public IsNull(QueryExpression exp) {
      super(exp);
    }

    public ExpressionType getExpType() {
      return ExpressionType.IS_NULL;
    }

    public void accept(AbstractQueryExpressionVisitor visitor) {
      visitor.visit(this);
    }

    @Override
    public String toString() {
      return getExp() + " IS NULL";
    }
  }

  // ---------------------------------------------------------------- calls

  /**
   * A function call, printed [package.]name(args) as written. The built-in id, label, labels and
   * has_label are always lower case; has_label(v, 'L') is the constraint of a label in a pattern.
   */
  public static class FunctionCall extends QueryExpression {
    private final String packageName;
    private final String functionName;
    private final List<QueryExpression> args;

    public FunctionCall(String functionName, List<QueryExpression> args) {
      this(null, functionName, args);
    }

    public FunctionCall(String packageName, String functionName, List<QueryExpression> args) {
      this.packageName = packageName;
      this.functionName = functionName;
      this.args = args;
    }

    public String getPackageName() {
      return packageName;
    }

    public String getFunctionName() {
      return functionName;
    }

    public List<QueryExpression> getArgs() {
      return args;
    }

    public ExpressionType getExpType() {
      return ExpressionType.FUNCTION_CALL;
    }

    public void accept(AbstractQueryExpressionVisitor visitor) {
      visitor.visit(this);
    }

    @Override
    public String toString() {
      return (packageName == null ? "" : packageName + ".") + functionName + "("
          + args.stream().map(Object::toString).collect(Collectors.joining(", ")) + ")";
    }
  }

  public abstract static class Aggregation extends QueryExpression {

    /** Prints NAME([DISTINCT ]exp), e.g. COUNT(*), COUNT(DISTINCT N.NAME), SUM(E.W). */
    public abstract static class AbstractAggregation extends Aggregation {
      private final boolean distinct;
      private final QueryExpression exp;

      protected AbstractAggregation(boolean distinct, QueryExpression exp) {
        this.distinct = distinct;
        this.exp = exp;
      }

      public boolean isDistinct() {
        return distinct;
      }

      public QueryExpression getExp() {
        return exp;
      }

      protected abstract String getName();

      @Override
      public String toString() {
        return getName() + "(" + (distinct ? "DISTINCT " : "") + exp + ")";
      }
    }

    /** COUNT(*) has a Star as its expression. */
    public static class AggrCount extends AbstractAggregation {
      public AggrCount(boolean distinct, QueryExpression exp) {
        super(distinct, exp);
      }

      protected String getName() {
        return "COUNT";
      }

      public ExpressionType getExpType() {
        return ExpressionType.AGGR_COUNT;
      }

      public void accept(AbstractQueryExpressionVisitor visitor) {
        visitor.visit(this);
      }
    }

    public static class AggrMin extends AbstractAggregation {
      public AggrMin(boolean distinct, QueryExpression exp) {
        super(distinct, exp);
      }

      protected String getName() {
        return "MIN";
      }

      public ExpressionType getExpType() {
        return ExpressionType.AGGR_MIN;
      }

      public void accept(AbstractQueryExpressionVisitor visitor) {
        visitor.visit(this);
      }
    }

    public static class AggrMax extends AbstractAggregation {
      public AggrMax(boolean distinct, QueryExpression exp) {
        super(distinct, exp);
      }

      protected String getName() {
        return "MAX";
      }

      public ExpressionType getExpType() {
        return ExpressionType.AGGR_MAX;
      }

      public void accept(AbstractQueryExpressionVisitor visitor) {
        visitor.visit(this);
      }
    }

    public static class AggrSum extends AbstractAggregation {
      public AggrSum(boolean distinct, QueryExpression exp) {
        super(distinct, exp);
      }

      protected String getName() {
        return "SUM";
      }

      public ExpressionType getExpType() {
        return ExpressionType.AGGR_SUM;
      }

      public void accept(AbstractQueryExpressionVisitor visitor) {
        visitor.visit(this);
      }
    }

    public static class AggrAvg extends AbstractAggregation {
      public AggrAvg(boolean distinct, QueryExpression exp) {
        super(distinct, exp);
      }

      protected String getName() {
        return "AVG";
      }

      public ExpressionType getExpType() {
        return ExpressionType.AGGR_AVG;
      }

      public void accept(AbstractQueryExpressionVisitor visitor) {
        visitor.visit(this);
      }
    }

    public static class AggrArrayAgg extends AbstractAggregation {
      public AggrArrayAgg(boolean distinct, QueryExpression exp) {
        super(distinct, exp);
      }

      protected String getName() {
        return "ARRAY_AGG";
      }

      public ExpressionType getExpType() {
        return ExpressionType.AGGR_ARRAY_AGG;
      }

      public void accept(AbstractQueryExpressionVisitor visitor) {
        visitor.visit(this);
      }
    }

    /** LISTAGG(x, ';'); the separator is null when not given, printed LISTAGG(x). */
    public static class AggrListagg extends AbstractAggregation {
      private final String separator;

      public AggrListagg(boolean distinct, QueryExpression exp, String separator) {
        super(distinct, exp);
        this.separator = separator;
      }

      public String getSeparator() {
        return separator;
      }

      protected String getName() {
        return "LISTAGG";
      }

      public ExpressionType getExpType() {
        return ExpressionType.AGGR_LISTAGG;
      }

      public void accept(AbstractQueryExpressionVisitor visitor) {
        visitor.visit(this);
      }

      @Override
      public String toString() {
        return "LISTAGG(" + (isDistinct() ? "DISTINCT " : "") + getExp()
            + (separator == null ? "" : ", " + PgqlUtils.printLiteral(separator)) + ")";
      }
    }
  }

  public static final class Function {
    private Function() {
    }

    /** CAST(x AS type); the type name upper case, e.g. STRING, INTEGER, TIMESTAMP WITH TIME ZONE. */
    public static class Cast extends UnaryExpression {
      private final String targetTypeName;

      public Cast(QueryExpression exp, String targetTypeName) {
        super(exp);
        this.targetTypeName = targetTypeName;
      }

      public String getTargetTypeName() {
        return targetTypeName;
      }

      public ExpressionType getExpType() {
        return ExpressionType.CAST;
      }

      public void accept(AbstractQueryExpressionVisitor visitor) {
        visitor.visit(this);
      }

      @Override
      public String toString() {
        return "CAST(" + getExp() + " AS " + targetTypeName + ")";
      }
    }

    /** EXISTS (subquery). */
    public static class Exists extends QueryExpression {
      private final SelectQuery query;

      public Exists(SelectQuery query) {
        this.query = query;
      }

      public SelectQuery getQuery() {
        return query;
      }

      public ExpressionType getExpType() {
        return ExpressionType.EXISTS;
      }

      public void accept(AbstractQueryExpressionVisitor visitor) {
        visitor.visit(this);
      }

      @Override
      public String toString() {
        return "EXISTS (" + query + ")";
      }
    }
  }

  /** A subquery giving one value: (subquery). */
  public static class ScalarSubquery extends QueryExpression {
    private final SelectQuery query;

    public ScalarSubquery(SelectQuery query) {
      this.query = query;
    }

    public SelectQuery getQuery() {
      return query;
    }

    public ExpressionType getExpType() {
      return ExpressionType.SCALAR_SUBQUERY;
    }

    public void accept(AbstractQueryExpressionVisitor visitor) {
      visitor.visit(this);
    }

    @Override
    public String toString() {
      return "(" + query + ")";
    }
  }

  /** EXTRACT(FIELD FROM x). */
  public static class ExtractExpression extends UnaryExpression {

    public enum ExtractField {
      YEAR, MONTH, DAY, HOUR, MINUTE, SECOND, TIMEZONE_HOUR, TIMEZONE_MINUTE
    }

    private final ExtractField field;

    public ExtractExpression(ExtractField field, QueryExpression exp) {
      super(exp);
      this.field = field;
    }

    public ExtractField getField() {
      return field;
    }

    public ExpressionType getExpType() {
      return ExpressionType.EXTRACT_EXPRESSION;
    }

    public void accept(AbstractQueryExpressionVisitor visitor) {
      visitor.visit(this);
    }

    @Override
    public String toString() {
      return "EXTRACT(" + field + " FROM " + getExp() + ")";
    }
  }

  /** x IN (v1, v2), or x IN ? ; the list is an InValueList or a BindVariable. */
  public static class InPredicate extends QueryExpression {
    private final QueryExpression exp;
    private final QueryExpression inValueList;

    public InPredicate(QueryExpression exp, QueryExpression inValueList) {
      this.exp = exp;
      this.inValueList = inValueList;
    }

    public QueryExpression getExp() {
      return exp;
    }

    public QueryExpression getInValueList() {
      return inValueList;
    }

    public ExpressionType getExpType() {
      return ExpressionType.IN_EXPRESSION;
    }

    public void accept(AbstractQueryExpressionVisitor visitor) {
      visitor.visit(this);
    }

    @Override
    public String toString() {
      return exp + " IN " + inValueList;
    }

    /**
     * A list of constants of one type (INTEGER, DECIMAL, STRING, DATE or TIMESTAMP; integers mixed
     * with decimals give DECIMAL). Prints (v1, v2).
     */
    public static class InValueList extends QueryExpression {
      private final ExpressionType arrayElementType;
      private final List<Constant<?>> values;

      public InValueList(ExpressionType arrayElementType, List<Constant<?>> values) {
        this.arrayElementType = arrayElementType;
        this.values = values;
      }

      public ExpressionType getArrayElementType() {
        return arrayElementType;
      }

      public long[] getIntegerValues() {
        return values.stream().mapToLong(v -> ((Number) v.getValue()).longValue()).toArray();
      }

      public double[] getDecimalValues() {
        return values.stream().mapToDouble(v -> ((Number) v.getValue()).doubleValue()).toArray();
      }

      public String[] getStringValues() {
        return values.stream().map(v -> (String) v.getValue()).toArray(String[]::new);
      }

      public LocalDate[] getDateValues() {
        return values.stream().map(v -> (LocalDate) v.getValue()).toArray(LocalDate[]::new);
      }

      public LocalDateTime[] getTimestampValues() {
        return values.stream().map(v -> (LocalDateTime) v.getValue()).toArray(LocalDateTime[]::new);
      }

      public ExpressionType getExpType() {
        return ExpressionType.IN_VALUE_LIST;
      }

      public void accept(AbstractQueryExpressionVisitor visitor) {
        visitor.visit(this);
      }

      @Override
      public String toString() {
        return values.stream().map(Object::toString).collect(Collectors.joining(", ", "(", ")"));
      }
    }
  }

  /** CASE WHEN exp1 THEN exp2 [ELSE exp3] END; a searched CASE with several WHENs nests these. */
  public static class IfElse extends QueryExpression {
    private final QueryExpression exp1;
    private final QueryExpression exp2;
    private final QueryExpression exp3;

    public IfElse(QueryExpression exp1, QueryExpression exp2, QueryExpression exp3) {
      this.exp1 = exp1;
      this.exp2 = exp2;
      this.exp3 = exp3;
    }

    public QueryExpression getExp1() {
      return exp1;
    }

    public QueryExpression getExp2() {
      return exp2;
    }

    /** The ELSE expression, null when absent. */
    public QueryExpression getExp3() {
      return exp3;
    }

    public ExpressionType getExpType() {
      return ExpressionType.IF_ELSE;
    }

    public void accept(AbstractQueryExpressionVisitor visitor) {
      visitor.visit(this);
    }

    @Override
    public String toString() {
      return "CASE WHEN " + exp1 + " THEN " + exp2 + (exp3 == null ? "" : " ELSE " + exp3) + " END";
    }
  }

  /** CASE operand WHEN w THEN t ... [ELSE e] END. */
  public static class SimpleCase extends QueryExpression {
    private final QueryExpression caseOperand;
    private final List<WhenThenExpression> whenThenExps;
    private final QueryExpression elseExp;

    public SimpleCase(QueryExpression caseOperand, List<WhenThenExpression> whenThenExps, QueryExpression elseExp) {
      this.caseOperand = caseOperand;
      this.whenThenExps = whenThenExps;
      this.elseExp = elseExp;
    }

    public QueryExpression getCaseOperand() {
      return caseOperand;
    }

    public List<WhenThenExpression> getWhenThenExps() {
      return whenThenExps;
    }

    /** Null when absent. */
    public QueryExpression getElseExp() {
      return elseExp;
    }

    public ExpressionType getExpType() {
      return ExpressionType.SIMPLE_CASE;
    }

    public void accept(AbstractQueryExpressionVisitor visitor) {
      visitor.visit(this);
    }

    @Override
    public String toString() {
      return "CASE " + caseOperand + " "
          + whenThenExps.stream().map(w -> "WHEN " + w.getWhen() + " THEN " + w.getThen())
              .collect(Collectors.joining(" "))
          + (elseExp == null ? "" : " ELSE " + elseExp) + " END";
    }

    public static class WhenThenExpression {
      private final QueryExpression when;
      private final QueryExpression then;

      public WhenThenExpression(QueryExpression when, QueryExpression then) {
        this.when = when;
        this.then = then;
      }

      public QueryExpression getWhen() {
        return when;
      }

      public QueryExpression getThen() {
        return then;
      }
    }
  }

  /** SUBSTRING(x FROM s [FOR l]), printed SUBSTR(x, s[, l]). */
  public static class SubstringExpression extends QueryExpression {
    private final QueryExpression exp;
    private final QueryExpression startPosition;
    private final QueryExpression stringLength;

    public SubstringExpression(QueryExpression exp, QueryExpression startPosition, QueryExpression stringLength) {
      this.exp = exp;
      this.startPosition = startPosition;
      this.stringLength = stringLength;
    }

    public QueryExpression getExp() {
      return exp;
    }

    public QueryExpression getStartPosition() {
      return startPosition;
    }

    /** Null when absent. */
    public QueryExpression getStringLength() {
      return stringLength;
    }

    public ExpressionType getExpType() {
      return ExpressionType.SUBSTRING;
    }

    public void accept(AbstractQueryExpressionVisitor visitor) {
      visitor.visit(this);
    }

    @Override
    public String toString() {
      return "SUBSTR(" + exp + ", " + startPosition + (stringLength == null ? "" : ", " + stringLength) + ")";
    }
  }
}
