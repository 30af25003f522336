// Stand-in for the PGQL parser's IR, written from this project's callers.
package oracle.pgql.lang.ir;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.pgql.lang.util.AbstractQueryExpressionVisitor;

/**
 * A SELECT or modify query. getGraphName() is the graph of ON g (or INSERT INTO g), null when
 * absent; getGraphPattern() is null for a modify query without MATCH; GROUP BY, HAVING, LIMIT and
 * OFFSET are null when absent; getOrderBy() is never null. LIMIT/OFFSET are a ConstInteger or a
 * BindVariable.
 */
public abstract class GraphQuery implements Statement {

  private final SchemaQualifiedName graphName;
  private final GraphPattern graphPattern;
  private final GroupBy groupBy;
  private final QueryExpression having;
  private final OrderBy orderBy;
  private final QueryExpression limit;
  private final QueryExpression offset;

  protected GraphQuery(SchemaQualifiedName graphName, GraphPattern graphPattern, GroupBy groupBy,
      QueryExpression having, OrderBy orderBy, QueryExpression limit, QueryExpression offset) {
    this.graphName = graphName;
    this.graphPattern = graphPattern;
    this.groupBy = groupBy;
    this.having = having;
    this.orderBy = orderBy;
    this.limit = limit;
    this.offset = offset;
  }

  public abstract QueryType getQueryType();

  public abstract void accept(AbstractQueryExpressionVisitor visitor);

  public SchemaQualifiedName getGraphName() {
    return graphName;
  }

  public GraphPattern getGraphPattern() {
    return graphPattern;
  }

  public GroupBy getGroupBy() {
    return groupBy;
  }

  public QueryExpression getHaving() {
    return having;
  }

  public OrderBy getOrderBy() {
    return orderBy;
  }

  public QueryExpression getLimit() {
    return limit;
  }

  public QueryExpression getOffset() {
    return offset;
  }

  /** Prints " FROM MATCH ... ON g WHERE ... GROUP BY ... HAVING ... ORDER BY ... LIMIT ... OFFSET ...". */
  protected String printTail() {
    StringBuilder sb = new StringBuilder();
    if (graphPattern != null) {
      List<String> patterns = new ArrayList<>();
      List<QueryVertex> connected = new ArrayList<>();
      for (VertexPairConnection c : graphPattern.getConnections()) {
        patterns.add(printConnection(c));
        connected.add(c.getSrc());
        connected.add(c.getDst());
      }
      graphPattern.getVertices().stream().filter(v -> !connected.contains(v))
          .forEach(v -> patterns.add("(" + v + ")"));
      sb.append(" FROM MATCH ").append(String.join(", MATCH ", patterns));
      if (graphName != null) {
        sb.append(" ON ").append(graphName);
      }
      if (!graphPattern.getConstraints().isEmpty()) {
        sb.append(" WHERE ").append(graphPattern.getConstraints().stream().map(Object::toString)
            .collect(Collectors.joining(" AND ")));
      }
    }
    if (groupBy != null) {
      sb.append(" GROUP BY ").append(groupBy.getElements().stream().map(GraphQuery::printItem)
          .collect(Collectors.joining(", ")));
    }
    if (having != null) {
      sb.append(" HAVING ").append(having);
    }
    if (!orderBy.getElements().isEmpty()) {
      sb.append(" ORDER BY ").append(orderBy.getElements().stream().map(Object::toString)
          .collect(Collectors.joining(", ")));
    }
    if (limit != null) {
      sb.append(" LIMIT ").append(limit);
    }
    if (offset != null) {
      sb.append(" OFFSET ").append(offset);
    }
    return sb.toString();
  }

  static String printItem(ExpAsVar item) {
    return item.getExp() + (item.isAnonymous() ? "" : " AS " + item);
  }

  private static String printConnection(VertexPairConnection c) {
    String left = c.getDirection() == Direction.INCOMING ? "(" + c.getDst() + ")" : "(" + c.getSrc() + ")";
    String right = c.getDirection() == Direction.INCOMING ? "(" + c.getSrc() + ")" : "(" + c.getDst() + ")";
    String start = c.getDirection() == Direction.INCOMING ? "<-" : "-";
    String end = c.getDirection() == Direction.OUTGOING ? "->" : "-";
    if (c instanceof QueryPath) {
      QueryPath p = (QueryPath) c;
      VertexPairConnection hop = p.getConnections().get(0);
      String labels = printLabels(p.getConstraints(), hop);
      String quantifier = "{" + p.getMinHops() + "," + (p.getMaxHops() < 0 ? "" : p.getMaxHops()) + "}";
      if (!p.allowsNamedVariables()) {
        return left + " " + start + "/" + (labels == null ? "" : ":" + labels) + quantifier + "/" + end + " " + right;
      }
      return (p.getPathFindingGoal() == QueryPath.PathFindingGoal.SHORTEST ? "ANY SHORTEST " : "ANY ") + left
          + " " + start + "[" + hop + (labels == null ? "" : ":" + labels) + "]" + end + quantifier + " " + right;
    }
    return left + " " + start + "[" + c + "]" + end + " " + right;
  }

  /** The labels of has_label constraints on the variable, joined with |, or null. */
  private static String printLabels(Set<QueryExpression> constraints, QueryVariable variable) {
    List<String> labels = new ArrayList<>();
    for (QueryExpression constraint : constraints) {
      collectLabels(constraint, variable, labels);
    }
    return labels.isEmpty() ? null
        : labels.stream().map(PgqlUtils::printIdentifier).collect(Collectors.joining("|"));
  }

  private static void collectLabels(QueryExpression exp, QueryVariable variable, List<String> labels) {
    if (exp instanceof QueryExpression.LogicalExpression.Or) {
      collectLabels(((QueryExpression.LogicalExpression.Or) exp).getExp1(), variable, labels);
      collectLabels(((QueryExpression.LogicalExpression.Or) exp).getExp2(), variable, labels);
    } else if (exp instanceof QueryExpression.FunctionCall) {
      QueryExpression.FunctionCall call = (QueryExpression.FunctionCall) exp;
      if (call.getFunctionName().equals("has_label") && call.getArgs().size() == 2
          && call.getArgs().get(0) instanceof QueryExpression.VarRef
          && ((QueryExpression.VarRef) call.getArgs().get(0)).getVariable().equals(variable)
          && call.getArgs().get(1) instanceof QueryExpression.Constant.ConstString) {
        labels.add(((QueryExpression.Constant.ConstString) call.getArgs().get(1)).getValue());
      }
    }
  }
}
