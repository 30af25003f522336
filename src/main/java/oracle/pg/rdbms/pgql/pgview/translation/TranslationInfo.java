package oracle.pg.rdbms.pgql.pgview.translation;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.pg.rdbms.pgql.QueryContext;
import oracle.pg.rdbms.pgql.pgview.translation.PathTranslator.PathAggregateInfo;
import oracle.pg.rdbms.pgql.pgview.util.Pair;
import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryPath;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.ir.VertexPairConnection;
import oracle.pgql.lang.util.AbstractQueryExpressionVisitor;

/**
 * What the translation of one pattern needs to know about how its vertices are connected.
 */
class TranslationInfo {

  enum Position {
    SRC, DST
  }

  private final Map<QueryVariable, List<Pair<VertexPairConnection, Position>>> vertexConnections =
      new LinkedHashMap<>();
  // vertices whose own table must be in FROM: their properties are read, or a subquery names them
  private final Set<QueryVariable> readVertices = new HashSet<>();
  private final Map<QueryExpression.Aggregation, PathAggregateInfo> pathAggr;
  final QueryContext ctx;

  TranslationInfo(List<ExpAsVar> subSelectElems, Set<VertexPairConnection> connections,
      Set<QueryExpression> constraints, Map<QueryExpression.Aggregation, PathAggregateInfo> pathAggr,
      QueryContext ctx) {
    this.pathAggr = pathAggr;
    this.ctx = ctx;
    // edges first, so that the first connection of a vertex is an edge when it has one
    List<VertexPairConnection> ordered = connections.stream()
        .sorted((a, b) -> Boolean.compare(a instanceof QueryPath, b instanceof QueryPath))
        .collect(Collectors.toList());
    for (VertexPairConnection connection : ordered) {
      vertexConnections.computeIfAbsent(connection.getSrc(), v -> new ArrayList<>())
          .add(new Pair<>(connection, Position.SRC));
      vertexConnections.computeIfAbsent(connection.getDst(), v -> new ArrayList<>())
          .add(new Pair<>(connection, Position.DST));
    }
    subSelectElems.forEach(elem -> collectReadVertices(elem.getExp()));
    constraints.forEach(this::collectReadVertices);
  }

  private void collectReadVertices(QueryExpression exp) {
    AbstractQueryExpressionVisitor subqueryVisitor = new AbstractQueryExpressionVisitor() {
      @Override
      public void visit(QueryExpression.PropertyAccess propertyAccess) {
        readVertices.add(propertyAccess.getVariable());
      }

      @Override
      public void visit(QueryExpression.VarRef varRef) {
        readVertices.add(varRef.getVariable());
      }
    };
    exp.accept(new AbstractQueryExpressionVisitor() {
      @Override
      public void visit(QueryExpression.PropertyAccess propertyAccess) {
        readVertices.add(propertyAccess.getVariable());
      }

      @Override
      public void visit(QueryExpression.Function.Exists exists) {
        exists.getQuery().accept(subqueryVisitor);
      }

      @Override
      public void visit(QueryExpression.ScalarSubquery scalarSubquery) {
        scalarSubquery.getQuery().accept(subqueryVisitor);
      }
    });
  }

  /**
   * Every vertex that is an endpoint of an edge or path, with its connections, edges first.
   */
  Map<QueryVariable, List<Pair<VertexPairConnection, Position>>> getVertexConnections() {
    return vertexConnections;
  }

  /**
   * The first edge (not path) the vertex is an endpoint of, or null.
   */
  Pair<VertexPairConnection, Position> getEdgeConnection(QueryVariable vertex) {
    return vertexConnections.getOrDefault(vertex, new ArrayList<>()).stream()
        .filter(conn -> conn.first.getVariableType() == QueryVariable.VariableType.EDGE)
        .findFirst().orElse(null);
  }

  /**
   * True when the vertex's table must be joined: it is no endpoint of an edge, or its properties
   * are read, or a subquery refers to it. Otherwise its key is read from an edge's columns.
   */
  boolean needVertexEdgeJoin(QueryVariable vertex) {
    return vertex.getVariableType() == QueryVariable.VariableType.VERTEX
        && (readVertices.contains(vertex) || getEdgeConnection(vertex) == null);
  }

  /**
   * The aggregations over the path, in the order they were registered (then by text).
   */
  List<QueryExpression.Aggregation> getPathAggregations(QueryPath path) {
    return pathAggr.entrySet().stream().filter(entry -> entry.getValue().path.equals(path))
        .sorted(Comparator.comparing((Map.Entry<QueryExpression.Aggregation, PathAggregateInfo> entry) ->
            entry.getValue().index).thenComparing(entry -> entry.getKey().toString()))
        .map(Map.Entry::getKey).collect(Collectors.toList());
  }

  Map<QueryExpression.Aggregation, PathAggregateInfo> getPathAggregations() {
    return pathAggr;
  }
}
