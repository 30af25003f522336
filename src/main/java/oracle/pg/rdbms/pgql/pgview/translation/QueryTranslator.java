/*
 * Translates a PGQL SELECT or MODIFY query into a SQL table expression over the vertex and edge
 * tables described by MetadataConnector. translateQuery first gathers the columns an inner select
 * must expose from the projection, GROUP BY, ORDER BY and HAVING, and registers path aggregations
 * as a side effect. For each alternative that comes from expanding any-directed edges, it builds
 * one inner Projection per pattern instantiation, with table references, join conditions and
 * translated WHERE filters. The inner projections are combined with Union, and wrapForModificators
 * puts one outer Projection on top for DISTINCT, grouping, HAVING, ordering, OFFSET and LIMIT. The
 * pathAggregations map is filled during collection and passed to the later steps, so collection
 * must run first.
 */
package oracle.pg.rdbms.pgql.pgview.translation;

import static oracle.pg.rdbms.pgql.pgview.translation.ExpressionTranslator.translateQueryExpression;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.pg.rdbms.pgql.PgqlUtils;
import oracle.pg.rdbms.pgql.QueryContext;
import oracle.pg.rdbms.pgql.pgview.metadata.MetadataConnector;
import oracle.pg.rdbms.pgql.pgview.translation.ExpressionTranslator.QueryExpTransOptions;
import oracle.pg.rdbms.pgql.pgview.translation.ExpressionTranslator.SubSelectTransOptions;
import oracle.pg.rdbms.pgql.pgview.translation.PathTranslator.PathAggregateInfo;
import oracle.pg.rdbms.pgql.pgview.translation.expression.EmptyProjection;
import oracle.pg.rdbms.pgql.pgview.translation.expression.Projection;
import oracle.pg.rdbms.pgql.pgview.translation.expression.TableExpression;
import oracle.pg.rdbms.pgql.pgview.translation.expression.TableReference;
import oracle.pg.rdbms.pgql.pgview.translation.expression.Union;
import oracle.pg.rdbms.pgql.pgview.util.Pair;
import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.GraphPattern;
import oracle.pgql.lang.ir.GraphQuery;
import oracle.pgql.lang.ir.OrderByElem;
import oracle.pgql.lang.ir.QueryEdge;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpression.Aggregation;
import oracle.pgql.lang.ir.QueryExpression.ConcatExpression;
import oracle.pgql.lang.ir.QueryExpression.Constant;
import oracle.pgql.lang.ir.QueryExpression.FunctionCall;
import oracle.pgql.lang.ir.QueryExpression.IsNull;
import oracle.pgql.lang.ir.QueryExpression.LogicalExpression;
import oracle.pgql.lang.ir.QueryExpression.LogicalExpression.And;
import oracle.pgql.lang.ir.QueryExpression.PropertyAccess;
import oracle.pgql.lang.ir.QueryExpression.RelationalExpression.Equal;
import oracle.pgql.lang.ir.QueryPath;
import oracle.pgql.lang.ir.QueryType;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgql.lang.ir.SelectQuery;
import oracle.pgql.lang.ir.VertexPairConnection;
import oracle.pgql.lang.ir.modify.ModifyQuery;
import oracle.pgql.lang.util.AbstractQueryExpressionVisitor;

public class QueryTranslator {

  /**
   * Read once, when the class is initialised, from the with_clause.sql resource; a failure there
   * makes the class unusable.
   */
  private static final String WITH_CLAUSE = getWithClause();

  /**
   * Builds the inner select list before any table binding, because the edge rewriting of each
   * alternative and the per-instantiation projections both work on that shared list.
   */
  public static TableExpression translateQuery(GraphQuery graphQuery,
      MetadataConnector metadataConnector, QueryContext ctx) {
    // For MODIFY the projection comes from ModifyTranslator and is never DISTINCT; any other query
    // type is rejected before the pattern is read.
    List<ExpAsVar> selectElements;
    boolean isDistinct;
    if (graphQuery.getQueryType() == QueryType.SELECT) {
      SelectQuery selectQuery = (SelectQuery) graphQuery;
      selectElements = selectQuery.getProjection().getElements();
      isDistinct = selectQuery.getProjection().isDistinct();
    } else if (graphQuery.getQueryType() == QueryType.MODIFY) {
      selectElements =
          ModifyTranslator.generateSelectElements((ModifyQuery) graphQuery, metadataConnector);
      isDistinct = false;
    } else {
      throw new UnsupportedOperationException(
          "Query type not supported:" + graphQuery.getQueryType());
    }

    GraphPattern graphPattern = graphQuery.getGraphPattern();

    // Maps every vertex and connection that lies inside a path to that path; isPathAggregation
    // uses it to tell path aggregations from ordinary ones. If a variable occurs in two paths, the
    // path put last wins.
    Map<QueryVariable, QueryPath> pathVariables = new HashMap<>();
    graphPattern.getConnections().stream()
        .filter(conn -> conn.getVariableType() == QueryVariable.VariableType.PATH)
        .forEach(conn -> {
          QueryPath path = (QueryPath)conn;
          path.getVertices().forEach(vertex -> pathVariables.put(vertex, path));
          path.getConnections().forEach(connection -> pathVariables.put(connection, path));
        });
    // Filled as a side effect of addSubSelectElements, in scan order: select list, GROUP BY, ORDER
    // BY, HAVING, then WHERE. That order sets the numbers the aggregations get.
    Map<QueryExpression.Aggregation, PathAggregateInfo> pathAggregations = new HashMap<>();

    // subSelectElems holds the inner select columns, and subSelectVars holds their escaped, quoted
    // names, which is how duplicates are detected.
    List<ExpAsVar> subSelectElems = new ArrayList<>();
    Set<String> subSelectVars = new HashSet<>();
    for (ExpAsVar selectElement : selectElements) {
      addSubSelectElements(selectElement.getExp(), subSelectElems, subSelectVars, pathAggregations,
          pathVariables, true);
    }
    List<ExpAsVar> groupByElements = new ArrayList<>();
    if (graphQuery.getGroupBy() != null) {
      groupByElements = graphQuery.getGroupBy().getElements();
      for (ExpAsVar groupByElem : groupByElements) {
        addSubSelectElements(groupByElem.getExp(), subSelectElems, subSelectVars, pathAggregations,
            pathVariables, true);
      }
    }
    List<OrderByElem> orderByElems = graphQuery.getOrderBy().getElements();
    for (OrderByElem orderByElem : orderByElems) {
      addSubSelectElements(orderByElem.getExp(), subSelectElems, subSelectVars, pathAggregations,
          pathVariables, true);
    }
    QueryExpression havingExp = graphQuery.getHaving();
    if (havingExp != null) {
      addSubSelectElements(havingExp, subSelectElems, subSelectVars, pathAggregations, pathVariables,
          true);
    }

    // WHERE constraints are applied inside each inner projection, so none of their terms is
    // projected (addProjection false). They are still scanned so that path aggregations inside
    // them are registered.
    for (QueryExpression whereConstraint : graphPattern.getConstraints()) {
      addSubSelectElements(whereConstraint, subSelectElems, subSelectVars, pathAggregations,
          pathVariables, false);
    }

    // Each returned pair is one alternative set of connections. When there is more than one,
    // graphPattern and subSelectElems are rewritten in place for that alternative before it is
    // bound and translated. The stream must therefore run sequentially, one alternative at a time.
    // Each alternative starts from the query's own constraints, without the self-loop filters of
    // the alternatives before it.
    Set<QueryExpression> constraints = new HashSet<>(graphPattern.getConstraints());
    // The input is a copy of the pattern's connections with an empty edge map, so the expansion
    // itself does not change graphPattern.
    List<Pair<List<VertexPairConnection>, Map<String, QueryEdge>>> extendedConnections =
        AnyDirectedEdgeExtender
            .extendAnyDirectedEdges(new Pair<>(new ArrayList<>(graphPattern.getConnections()),
                new HashMap<String, QueryEdge>()));

    TableExpression tab = extendedConnections.stream().map(extension -> {
      if (extendedConnections.size() > 1) {
        graphPattern.getConstraints().retainAll(constraints);
        AnyDirectedEdgeExtender edgeExtender = new AnyDirectedEdgeExtender(extension);
        edgeExtender.replaceExtendedEdges(graphPattern, subSelectElems);
      }

      // Each instantiation maps pattern variables to table names; getTables and the join helpers
      // read each map that way.
      TableTranslator.VariableTableBinding variableTableBinding =
          TableTranslator.generateVariableTableBinding(graphPattern, metadataConnector);
      List<Map<QueryVariable, String>> patternInstantiation =
          TableTranslator.generateAllPatternInstantiations(graphPattern, variableTableBinding, metadataConnector);
      return generateTranslation(patternInstantiation, graphPattern, subSelectElems,
          metadataConnector, pathAggregations, ctx);
    }).filter(tableExpression -> !tableExpression.getClass().equals(EmptyProjection.class))
        .reduce(Union::new).orElse(new EmptyProjection(subSelectElems));
    // The WITH clause is added when at least one path connection of the pattern asks for it
    // through PathTranslator.useWithClause.
    return wrapForModificators(tab,
        graphPattern.getConnections().stream().anyMatch(
            conn -> conn.getVariableType() == QueryVariable.VariableType.PATH && PathTranslator.useWithClause(
                (QueryPath) conn, ctx)), selectElements, isDistinct, groupByElements, orderByElems,
        havingExp, graphQuery.getOffset(), graphQuery.getLimit(), pathAggregations);
  }

  /**
   * Convenience overload that splits the pattern into vertices, connections and constraints.
   */
  static TableExpression generateTranslation(
      List<Map<QueryVariable, String>> patternInstantiations, GraphPattern graphPattern,
      List<ExpAsVar> subSelectElems, MetadataConnector metadataConnector,
      Map<QueryExpression.Aggregation, PathAggregateInfo> pathAggregations,
      QueryContext ctx) {
    return generateTranslation(patternInstantiations, graphPattern.getVertices(),
        graphPattern.getConnections(), graphPattern.getConstraints(), subSelectElems,
        metadataConnector, pathAggregations, ctx);
  }

  static TableExpression generateTranslation(
      List<Map<QueryVariable, String>> patternInstantiations, Set<QueryVertex> vertices,
      Set<VertexPairConnection> connections, Set<QueryExpression> constraints,
      List<ExpAsVar> subSelectElems, MetadataConnector metadataConnector,
      Map<QueryExpression.Aggregation, PathAggregateInfo> pathAggr,
      QueryContext ctx) {

    // One TranslationInfo is shared by every instantiation of this alternative. It supplies the
    // vertex connection lists, needVertexEdgeJoin and getEdgeConnection used below.
    TranslationInfo translationInfo =
        new TranslationInfo(subSelectElems, connections, constraints, pathAggr, ctx);

    List<Projection> allProjections = new ArrayList<>();
    for (Map<QueryVariable, String> instantiation : patternInstantiations) {
      List<TableExpression> tables =
          getTables(vertices, connections, instantiation, translationInfo, metadataConnector, ctx);
      QueryExpression filterWhere =
          translateWhere(constraints, instantiation, metadataConnector, translationInfo);
      QueryExpression joinWhere =
          getJoinFilter(translationInfo, instantiation, metadataConnector);

      // Both parts start from a true constant, so normalize strips the seeds. With no constraints
      // and no joins, And(true, true) reduces to true, and getWhereString then gives an empty
      // WHERE.
      QueryExpression where =
          normalize(new QueryExpression.LogicalExpression.And(joinWhere, filterWhere));
      List<Pair<String, String>> solutionBlockSpecificSelectElements =
          generateSpecificSelectElements(subSelectElems, instantiation, metadataConnector,
              translationInfo);
      // Inner projections carry no distinct flag, WITH clause, grouping, HAVING, ordering, offset
      // or limit; those belong to the outer projection built in wrapForModificators.
      Projection projection =
          new Projection(false, "", solutionBlockSpecificSelectElements, tables,
              getWhereString(where, pathAggr), Collections.emptyList(), null, Collections.emptyList(), "",
              "");
      allProjections.add(projection);
    }


    // Reduction nests left to right: three projections p1, p2, p3 become Union(Union(p1, p2), p3).
    // No instantiations gives an EmptyProjection.
    return allProjections.stream().map(projection -> (TableExpression) projection).reduce(Union::new)
        .orElse(new EmptyProjection(subSelectElems));
  }

  /**
   * Produces (SQL text, alias) pairs in select-list order. One select element may yield several
   * pairs: one per composite key column, or a table and key pair for a path vertex.
   */
  private static List<Pair<String, String>> generateSpecificSelectElements(
      List<ExpAsVar> selectElements, Map<QueryVariable, String> conf,
      MetadataConnector metadataConnector, TranslationInfo translationInfo) {
    List<Pair<String, String>> translatedExpressions = new ArrayList<>();
    for (int i = 0; i < selectElements.size(); i++) {
      ExpAsVar expAsVar = selectElements.get(i);
      QueryExpression translatedExpression = ExpressionTranslator.translateForSubSelect(
          expAsVar.getExp(),
          new SubSelectTransOptions(conf, metadataConnector, false, translationInfo));

      QueryExpression exp = expAsVar.getExp();
      // Case matching comp key function
      if (exp.getExpType() == QueryExpression.ExpressionType.FUNCTION_CALL
          && ((FunctionCall) exp).getFunctionName().equals("_ora_comp_key_f_")
          && translatedExpression.getExpType() == QueryExpression.ExpressionType.FUNCTION_CALL
          && ((FunctionCall) translatedExpression).getFunctionName()
              .equals("_ora_comp_key_f_")) {
        // The alias base is the first argument of the untranslated call. Each translated argument
        // must be a PropertyAccess. With base v and three arguments the aliases are v_0, v_1 and
        // v_2, the names wrapForModificators reads back.
        String varName =
            ((FunctionCall) exp).getArgs().get(0).toString();
        FunctionCall function = (FunctionCall) (translatedExpression);
        for (int j = 0; j < function.getArgs().size(); j++) {
          PropertyAccess prop =
              (PropertyAccess) function.getArgs().get(j);
          translatedExpressions.add(new Pair<>(prop.toString(), varName + "_" + j));
        }
        // Case isPathVertex
      } else if (PathTranslator.isPathVertex(expAsVar)) {
        // The translated path-vertex expression is expected to nest as Concat(Concat(Concat(table,
        // ...), key), ...); the table part is the innermost left operand, and the key is the right
        // operand of the outer left part.
        QueryExpression tableExp = ((ConcatExpression) ((ConcatExpression) ((ConcatExpression) translatedExpression)
            .getExp1()).getExp1()).getExp1();
        QueryExpression keyExp =
            ((ConcatExpression) ((ConcatExpression) translatedExpression).getExp1()).getExp2();
        keyExp = escapeforPath(keyExp, false);
        // The alias drops the first two characters of the element name, and the two columns are
        // named <alias>_table and <alias>_key.
        String alias = expAsVar.getName().substring(2);
        translatedExpressions.add(new Pair<>(tableExp.toString(), alias + "_table"));
        translatedExpressions.add(new Pair<>(keyExp.toString(), alias + "_key"));
      } else {
        String alias = null;
        // A STAR expression gets a null alias, because it expands to several columns.
        if (!QueryExpression.ExpressionType.STAR.equals(translatedExpression.getExpType())) {
          alias = expAsVar.getName();
        }
        translatedExpressions
            .add(new Pair<>(escapePropertyAccess(translatedExpression), alias));
      }
    }
    return translatedExpressions;
  }

  /**
   * Only a bare property access is escaped through ExpressionTranslator; any other expression is
   * rendered with toString.
   */
  static String escapePropertyAccess(QueryExpression exp) {
    if (exp.getExpType() == QueryExpression.ExpressionType.PROP_ACCESS) {
      return ExpressionTranslator.escapePropertyAccess((PropertyAccess) exp);
    } else {
      return exp.toString();
    }
  }

  /**
   * Reduces a key expression to the plain key value. A DECODE call is replaced by the first
   * argument of its first argument, which must itself be a function call. A concatenation of the
   * form Concat(Concat(a, sep), b) is rewritten in place, with a and b reduced with comma escaping
   * on. Any other expression is returned unchanged. Escaping is off at the top level, so only
   * parts of a multi-column key get their commas escaped.
   */
  private static QueryExpression escapeforPath(QueryExpression keyExp, boolean escapeCommas) {
    if (keyExp.getExpType() == QueryExpression.ExpressionType.FUNCTION_CALL && ((FunctionCall) keyExp)
        .getFunctionName().equalsIgnoreCase("DECODE")) {
      FunctionCall fc1 = (FunctionCall) keyExp;
      FunctionCall fc2 = (FunctionCall) fc1.getArgs().get(0);
      keyExp = fc2.getArgs().get(0);
      if (escapeCommas) {
        keyExp = ExpressionTranslator.escapeCommas(keyExp);
      }
    } else if (keyExp.getExpType() == QueryExpression.ExpressionType.CONCAT) {
      ConcatExpression ce = (ConcatExpression) keyExp;
      ConcatExpression exp1 = (ConcatExpression) ce.getExp1();
      exp1.setExp1(escapeforPath(exp1.getExp1(), true));
      ce.setExp2(escapeforPath(ce.getExp2(), true));
    }
    return keyExp;
  }

  /**
   * Removes true constants from And trees, bottom up. And(true, And(a, true)) becomes a, and
   * And(true, true) becomes true. A false constant stays in the tree.
   */
  private static QueryExpression normalize(QueryExpression queryExpression) {
    if (queryExpression.getExpType() == QueryExpression.ExpressionType.AND) {
      And andExpression = (And) queryExpression;
      QueryExpression expr1 = normalize(andExpression.getExp1());
      QueryExpression expr2 = normalize(andExpression.getExp2());
      if (expr1.getExpType() == QueryExpression.ExpressionType.BOOLEAN) {
        Constant.ConstBoolean constantExpression =
            (Constant.ConstBoolean) expr1;
        if (constantExpression.getValue()) {
          return expr2;
        }
      }
      if (expr2.getExpType() == QueryExpression.ExpressionType.BOOLEAN) {
        Constant.ConstBoolean constantExpression =
            (Constant.ConstBoolean) expr2;
        if (constantExpression.getValue()) {
          return expr1;
        }
      }
      return new And(expr1, expr2);
    }
    return queryExpression;
  }

  /**
   * A lone true constant means no WHERE text, and a lone false constant becomes the always-false 1
   * <> 1. Anything else is translated with the path aggregations in scope.
   */
  private static String getWhereString(QueryExpression whereExpression, Map<QueryExpression.Aggregation, PathAggregateInfo> pathAggregations) {
    if (whereExpression.getExpType() == QueryExpression.ExpressionType.BOOLEAN) {
      Constant.ConstBoolean boolExpr = (Constant.ConstBoolean) whereExpression;
      if (boolExpr.getValue()) {
        return "";
      } else
        return "1 <> 1";
    } else
      return translateQueryExpression(whereExpression, new QueryExpTransOptions(false, false, true, pathAggregations));
  }

  /**
   * Joins are chained, not built for every pair: a variable with connections c0, c1 and c2 gets
   * c0=c1 and c1=c2. Then the variable is joined to its first connection when its own table is
   * used. Otherwise, if it has an edge connection, that edge's key columns must be non-null.
   */
  private static QueryExpression getJoinFilter(TranslationInfo translationInfo,
      Map<QueryVariable, String> conf, MetadataConnector metadataConnector) {

    QueryExpression joinFilter = new Constant.ConstBoolean(true);
    Map<QueryVariable, List<Pair<VertexPairConnection, TranslationInfo.Position>>> vertexConnections =
        translationInfo.getVertexConnections();

    for (QueryVariable v : vertexConnections.keySet()) {
      List<Pair<VertexPairConnection, TranslationInfo.Position>> connections =
          vertexConnections.get(v);
      if (connections.size() > 1) {
        Pair<VertexPairConnection, TranslationInfo.Position> pos1 =
            connections.get(0);
        for (int i = 1; i < connections.size(); i++) {
          Pair<VertexPairConnection, TranslationInfo.Position> pos2 =
              connections.get(i);
          joinFilter = new And(joinFilter,
              getConnectionsJoin(pos1, pos2, conf, metadataConnector));
          pos1 = pos2;
        }
      }
      if (translationInfo.needVertexEdgeJoin(v)) {
        // The variable is cast to QueryVertex, so needVertexEdgeJoin must only be true for
        // vertices.
        joinFilter = new And(joinFilter,
            getVertexConnectionJoin(connections.get(0), (QueryVertex) v, conf, metadataConnector));
      } else {
        Pair<VertexPairConnection, TranslationInfo.Position> edge = translationInfo.getEdgeConnection(v);
        if (edge != null) {
          joinFilter = new And(joinFilter, getEdgeKeyNotNull(edge, conf, metadataConnector));
        }
      }
    }
    return joinFilter;
  }

  private static QueryExpression getConnectionsJoin(
      Pair<VertexPairConnection, TranslationInfo.Position> pos1,
      Pair<VertexPairConnection, TranslationInfo.Position> pos2, Map<QueryVariable, String> conf,
      MetadataConnector metadataConnector) {
    QueryExpression join = new Constant.ConstBoolean(true);
    VertexPairConnection conn1 = pos1.first;
    VertexPairConnection conn2 = pos2.first;
    if (conn1.getVariableType() == QueryVariable.VariableType.EDGE
        && conn2.getVariableType() == QueryVariable.VariableType.EDGE) {
      // Both sides are edges, so their source or destination key columns are compared by position.
      // The loop runs over the first key's length and expects the second key to be at least as
      // long.
      List<String> key1 = getEdgeSrcOrDstKey(pos1, conf, metadataConnector);
      List<String> key2 = getEdgeSrcOrDstKey(pos2, conf, metadataConnector);
      for (int i = 0; i < key1.size(); i++) {
        PropertyAccess key1Access = new PropertyAccess(conn1, key1.get(i));
        PropertyAccess key2Access = new PropertyAccess(conn2, key2.get(i));

        join = new And(join, new Equal(key1Access, key2Access));
      }

    } else {
      // At least one side is a path, so equality is on both the table-name expression and the key
      // expression of the shared vertex.
      Pair<QueryExpression, QueryExpression> exp1 =
          getSrcOrDstTableAndKeyExp(pos1, conf, metadataConnector);
      Pair<QueryExpression, QueryExpression> exp2 =
          getSrcOrDstTableAndKeyExp(pos2, conf, metadataConnector);
      join = new And(new Equal(exp1.first, exp2.first), new Equal(exp1.second, exp2.second));
    }
    return join;
  }

  private static List<String> getEdgeSrcOrDstKey(
      Pair<VertexPairConnection, TranslationInfo.Position> connection, Map<QueryVariable, String> conf,
      MetadataConnector metadataConnector) {
    return getEdgeSrcOrDstKeyPair(connection, conf, metadataConnector).stream()
        .map(pair -> pair.first).collect(Collectors.toList());
  }

  /**
   * The pairs come from the edge table's source key or destination key, chosen by the position. In
   * each pair the first element is the edge column and the second is the matching vertex column,
   * as getVertexEdgeJoin uses them.
   */
  private static List<Pair<String, String>> getEdgeSrcOrDstKeyPair(
      Pair<VertexPairConnection, TranslationInfo.Position> connection, Map<QueryVariable, String> conf,
      MetadataConnector metadataConnector) {
    String edge = conf.get(connection.first);
    List<Pair<String, String>> key;
    if (connection.second == TranslationInfo.Position.SRC) {
      key = metadataConnector.getEdgeTableSrcKey(edge);
    } else {
      key = metadataConnector.getEdgeTableDstKey(edge);
    }
    return key;
  }

  private static Pair<QueryExpression, QueryExpression> getSrcOrDstTableAndKeyExp(
      Pair<VertexPairConnection, TranslationInfo.Position> connection,
      Map<QueryVariable, String> conf,
      MetadataConnector metadataConnector) {
    QueryExpression tableExp;
    QueryExpression keyExp;
    if (connection.first.getVariableType() == QueryVariable.VariableType.PATH) {
      // A path exposes its end vertex as two properties, named from the position's string form
      // followed by _TABLE and _KEY.
      tableExp = new PropertyAccess(connection.first, connection.second + "_TABLE");
      keyExp = new PropertyAccess(connection.first, connection.second + "_KEY");
    } else {
      // For an edge, the table side is the end vertex's table name as a string constant, so it can
      // be compared with a path's _TABLE value.
      tableExp = getSrcOrDstTable(connection, conf);
      keyExp = getKeyExpForPath(getEdgeSrcOrDstKey(connection, conf, metadataConnector),
          connection.first, conf.get(connection.first), metadataConnector);
    }
    return new Pair<>(tableExp, keyExp);
  }

  private static QueryExpression getSrcOrDstTable(Pair<VertexPairConnection, TranslationInfo.Position> connection,
      Map<QueryVariable, String> conf) {
    QueryVertex vertex;
    if (connection.second == TranslationInfo.Position.SRC) {
      vertex = connection.first.getSrc();
    } else {
      vertex = connection.first.getDst();
    }
    return new Constant.ConstString(conf.get(vertex));
  }

  /**
   * Builds one key value from the key columns, joined with "," between them. With columns a, b and
   * c the result is Concat(Concat(Concat(Concat(a, ","), b), ","), c). A single column stays a
   * plain, unescaped property access. An empty list gives null.
   */
  private static QueryExpression getKeyExpForPath(List<String> keyColumns,
      QueryVariable variable, String tableName, MetadataConnector metadataConnector) {
    QueryExpression keyExp = null;
    boolean escapeKeyCol = keyColumns.size() > 1;
    for (String keyCol : keyColumns) {
      QueryExpression colAccess;
      if (escapeKeyCol) {
        colAccess = ExpressionTranslator.escapeKeyColumnForPath(variable, keyCol, tableName, metadataConnector);
      } else {
        colAccess = new PropertyAccess(variable, keyCol);
      }
      if (keyExp == null) {
        keyExp = colAccess;
      } else {
        keyExp = new ConcatExpression(
          new ConcatExpression(keyExp, new Constant.ConstString(",")), colAccess);
      }
    }
    return keyExp;
  }

  private static QueryExpression getVertexConnectionJoin(Pair<VertexPairConnection, TranslationInfo.Position> connection,
      QueryVertex vertex, Map<QueryVariable, String> conf, MetadataConnector metadataConnector) {
    // An edge is joined to the vertex column by column. Anything else is treated as a path and
    // joined on table name and key.
    if (connection.first.getVariableType() == QueryVariable.VariableType.EDGE) {
      List<Pair<String, String>> edgeTableKey = getEdgeSrcOrDstKeyPair(connection, conf, metadataConnector);
      return getVertexEdgeJoin(edgeTableKey, (QueryEdge) connection.first, vertex);
    } else {
      return getVertexPathJoin((QueryPath) connection.first, vertex, connection.second, conf,
          metadataConnector);
    }
  }

  private static QueryExpression getVertexEdgeJoin(List<Pair<String, String>> edgeTableKey, QueryEdge edge,
      QueryVertex vertex) {
    QueryExpression join = new Constant.ConstBoolean(true);
    for (Pair<String, String> keyColumn : edgeTableKey) {
      PropertyAccess keyAccess = new PropertyAccess(edge, keyColumn.first);
      PropertyAccess vertexKey = new PropertyAccess(vertex, keyColumn.second);
      QueryExpression vertexFilter = new Equal(keyAccess, vertexKey);
      join = new And(join, vertexFilter);
    }
    return join;
  }

  private static QueryExpression getVertexPathJoin(QueryPath path, QueryVertex vertex,
      TranslationInfo.Position position, Map<QueryVariable, String> conf,
      MetadataConnector metadataConnector) {
    // The vertex's table name must equal the path's table value, and its key, built the same way
    // as the path's key, must equal the path's key value.
    PropertyAccess tableAccess = new PropertyAccess(path, position + "_TABLE");
    PropertyAccess keyAccess = new PropertyAccess(path, position + "_KEY");
    String tab = conf.get(vertex);
    List<String> keyColumns = metadataConnector.getVertexTableKey(tab);
    QueryExpression vertexKey = getKeyExpForPath(keyColumns, vertex, tab, metadataConnector);
    return new And(new Equal(tableAccess, new Constant.ConstString(tab)),
        new Equal(keyAccess, vertexKey));
  }

  /**
   * Used when a vertex is not joined to its own table: the edge's key columns for that end must
   * all be non-null, with one NOT IS NULL term per column.
   */
  private static QueryExpression getEdgeKeyNotNull(Pair<VertexPairConnection, TranslationInfo.Position> connection, Map<QueryVariable, String> conf, MetadataConnector metadataConnector) {
    QueryExpression join = new Constant.ConstBoolean(true);
    List<String> edgeKey = getEdgeSrcOrDstKey(connection, conf, metadataConnector);
    for (String keyColumn : edgeKey) {
      PropertyAccess keyAccess = new PropertyAccess(connection.first, keyColumn);
      QueryExpression edgeFilter = new LogicalExpression.Not(new IsNull(keyAccess));
      join = new And(join, edgeFilter);
    }
    return join;
  }

  private static QueryExpression translateWhere(Set<QueryExpression> constraints,
      Map<QueryVariable, String> conf, MetadataConnector metadataConnector, TranslationInfo translationInfo) {
    // Label constraints are skipped here. The rest are translated and ANDed onto a true seed, so
    // an empty set gives true.
    return constraints.stream()
        .filter(queryExpression -> !LabelTranslator.isLabelExpression(queryExpression))
        .map(queryExpression -> ExpressionTranslator
            .translateForSubSelect(queryExpression, new SubSelectTransOptions(conf, metadataConnector, true, translationInfo)))
        .reduce(new Constant.ConstBoolean(true), And::new);
  }

  private static List<TableExpression> getTables(Set<QueryVertex> vertices,
      Set<VertexPairConnection> connections, Map<QueryVariable, String> variableTableMap,
      TranslationInfo translationInfo, MetadataConnector metadataConnector, QueryContext ctx) {
    // Tables are listed as vertices first (only those needing a vertex-edge join), then every
    // edge, then one translated table expression per path.
    List<TableExpression> allTables = vertices.stream()
        .filter(translationInfo::needVertexEdgeJoin).map(queryVertex -> new TableReference(
            metadataConnector.getSchemaQualifiedVertexTableName(variableTableMap.get(queryVertex)),
            queryVertex)).collect(Collectors.toList());
    connections.stream()
        .filter(conn -> conn.getVariableType() == QueryVariable.VariableType.EDGE)
        .map(conn -> (QueryEdge) conn)
        .forEach(queryEdge -> allTables.add(new TableReference(
            metadataConnector.getSchemaQualifiedEdgeTableName(variableTableMap.get(queryEdge)),
            queryEdge)));

    connections.stream()
        .filter(conn -> conn.getVariableType() == QueryVariable.VariableType.PATH)
        .map(conn -> (QueryPath) conn).forEach(queryPath -> allTables.add(PathTranslator
        .translatePath(queryPath, variableTableMap, metadataConnector, translationInfo, ctx)));

    return allTables;
  }

  /**
   * Builds the outer Projection over the union of inner projections. Its WHERE is empty because
   * the inner projections already filter. When a GROUP BY is present, select and ORDER BY
   * expressions are translated in aggregate form; HAVING is always translated that way.
   */
  private static TableExpression wrapForModificators(TableExpression translation,
      boolean addWithClause,
      List<ExpAsVar> selectElements, boolean isDistinct, List<ExpAsVar> groupByElems,
      List<OrderByElem> orderByElems, QueryExpression havingExp, QueryExpression offsetExp, QueryExpression limitExp, Map<QueryExpression.Aggregation, PathAggregateInfo> pathAggregations) {
    String withClause = addWithClause ? WITH_CLAUSE : "";
    List<Pair<String, String>> newSelectElements = new ArrayList<>();
    // addAggregate is true only when there is at least one GROUP BY element.
    boolean addAggregate = groupByElems.size() > 0;
    selectElements.forEach(x -> {
      if (x.getExp().getExpType() == QueryExpression.ExpressionType.FUNCTION_CALL && x
          .getName().startsWith("_ora_comp_key_")) {
          // The number after the last underscore in the name is the column count; a name ending in
          // _3 yields the columns <var>_0, <var>_1 and <var>_2, matching the aliases made for the
          // inner projections.
          int numKeyColumns =
              Integer.parseInt(x.getName().substring(x.getName().lastIndexOf("_") + 1));
          String var =
              ((FunctionCall) (x.getExp())).getArgs().get(0).toString();
          for (int i = 0; i < numKeyColumns; i++) {
            String keyColumn = PgqlUtils.escapeAndEnquoteIdentifier(var + "_" + i);
            newSelectElements.add(new Pair<>(ExpressionTranslator.aggregateIfRequired(keyColumn, addAggregate), keyColumn));
          }
        } else {
          newSelectElements.add(new Pair<>(translateQueryExpression(x.getExp(),
              new QueryExpTransOptions(addAggregate, false, false, pathAggregations)), x.getName()));
        }
      }
    );

    // The outer projection reads from the single combined inner expression.
    List<TableExpression> tabs = Collections.singletonList(translation);

    List<String> groupBy = groupByElems.stream().map(x -> translateQueryExpression(x.getExp(),
        new QueryExpTransOptions(false, true, false, pathAggregations)))
        .collect(Collectors.toList());
    String having = havingExp == null ? null : translateQueryExpression(havingExp,
        new QueryExpTransOptions(true, false, false, pathAggregations));
    List<String> orderBy = orderByElems.stream()
        .map(x -> translateQueryExpression(x.getExp(),
            new QueryExpTransOptions(groupByElems.size() > 0, true, false, pathAggregations)) + (
            x.isAscending() ? "" : " DESC")).collect(Collectors.toList());

    String offset = "";
    if (offsetExp != null) {
      // OFFSET and LIMIT accept only an integer literal or a bind variable; any other expression
      // type raises IllegalArgumentException before translation.
      if (offsetExp.getExpType() != QueryExpression.ExpressionType.INTEGER &&
      offsetExp.getExpType() != QueryExpression.ExpressionType.BIND_VARIABLE) {
        throw new IllegalArgumentException("Unexpected expression type for OFFSET");
      }
      offset = translateQueryExpression(offsetExp, new QueryExpTransOptions(false, false, false, pathAggregations));
    }

    String limit = "";
    if (limitExp != null) {
      if (limitExp.getExpType() != QueryExpression.ExpressionType.INTEGER &&
              limitExp.getExpType() != QueryExpression.ExpressionType.BIND_VARIABLE) {
        throw new IllegalArgumentException("Unexpected expression type for LIMIT");
      }
      limit = translateQueryExpression(limitExp, new QueryExpTransOptions(false, false, false, pathAggregations));
    }

    return new Projection(isDistinct, withClause, newSelectElements, tabs, "", groupBy, having,
        orderBy, offset, limit);
  }

  private static String getWithClause() {

    // The context class loader must find with_clause.sql, and the resource must not be empty.
    ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

    try (Scanner in =
        new Scanner(classLoader.getResourceAsStream("with_clause.sql")).useDelimiter("\\A")) {
      return in.next();
    }
  }

  /**
   * Collects named vertex and edge references (anonymous and path references are skipped), every
   * property access, and whole id, label, has_label, _ora_comp_key_f_, is_source_of and
   * is_destination_of calls without descending into them. has_label is whole because a table may
   * have several labels, and label(x) gives only the first. Other calls are searched argument by
   * argument.
   */
  static List<QueryExpression> getSubSelectElements(QueryExpression exp, Map<QueryExpression.Aggregation, PathAggregateInfo> pathAggregations, Map<QueryVariable, QueryPath> pathVariables) {
    // The visitor appends to this list as it goes, and nested calls append the results of their
    // own recursive searches.
    List<QueryExpression> subSelectElements = new ArrayList<>();
    exp.accept(new AbstractQueryExpressionVisitor() {
      @Override
      public void visit(QueryExpression.VarRef varRef) {
        QueryVariable variable = varRef.getVariable();
        if (!variable.isAnonymous()) {
          switch (variable.getVariableType()) {
            case VERTEX:
            case EDGE:
              subSelectElements.add(varRef);
              break;
            default:
              break;
          }
        }
      }

      @Override
      public void visit(QueryExpression.PropertyAccess prop) {
        subSelectElements.add(prop);
      }

      @Override
      public void visit(FunctionCall functionCall) {
        if (functionCall.getFunctionName().equalsIgnoreCase("id")
            || functionCall.getFunctionName().equalsIgnoreCase("label")
            || functionCall.getFunctionName().equalsIgnoreCase("has_label")
            || functionCall.getFunctionName().equalsIgnoreCase("_ora_comp_key_f_")
            || functionCall.getFunctionName().equalsIgnoreCase("is_source_of")
            || functionCall.getFunctionName().equalsIgnoreCase("is_destination_of")) {
          subSelectElements.add(functionCall);
        } else {
          functionCall.getArgs()
              .forEach(arg -> subSelectElements.addAll(getSubSelectElements(arg, pathAggregations, pathVariables)));
        }
      }

      @Override
      public void visit(Aggregation.AggrCount aggrCount) {
        visit((Aggregation.AbstractAggregation) aggrCount);
      }

      @Override
      public void visit(Aggregation.AggrListagg aggrListagg) {
        visit((Aggregation.AbstractAggregation) aggrListagg);
      }

      @Override
      public void visit(Aggregation.AggrMin aggrMin) {
        visit((Aggregation.AbstractAggregation) aggrMin);
      }

      @Override
      public void visit(Aggregation.AggrMax aggrMax) {
        visit((Aggregation.AbstractAggregation) aggrMax);
      }

      @Override
      public void visit(Aggregation.AggrSum aggrSum) {
        visit((Aggregation.AbstractAggregation) aggrSum);
      }

      @Override
      public void visit(Aggregation.AggrAvg aggrAvg) {
        visit((Aggregation.AbstractAggregation) aggrAvg);
      }

      @Override
      public void visit(Aggregation.AggrArrayAgg aggrArrayagg) {
        visit((Aggregation.AbstractAggregation) aggrArrayagg);
      }

      public void visit(Aggregation.AbstractAggregation agg) {
        // An aggregation that refers to a path variable and holds no nested aggregation is
        // registered with its path. Any other aggregation is searched inside its argument
        // expression.
        QueryPath queryPath = isPathAggregation(agg, pathVariables);
        if (queryPath != null) {
          // A path aggregation is kept whole and numbered by its order of registration, so the
          // first one found gets 1; one found again keeps its number.
          pathAggregations.putIfAbsent(agg, new PathAggregateInfo(queryPath, pathAggregations.size() + 1, null));
          subSelectElements.add(agg);
        } else {
          subSelectElements.addAll(getSubSelectElements(agg.getExp(), pathAggregations, pathVariables));
        }
      }
    });
    return subSelectElements;
  }

  /**
   * Collects every aggregation the visitor reaches in the expression, whatever its kind.
   */
  private static List<QueryExpression> getAggregates(QueryExpression exp) {
    List<QueryExpression> aggregates = new ArrayList<>();
    exp.accept(new AbstractQueryExpressionVisitor() {
      @Override
      public void visit(Aggregation.AggrCount aggrCount){
        aggregates.add(aggrCount);
      }

      @Override
      public void visit(Aggregation.AggrListagg aggrListagg){
        aggregates.add(aggrListagg);
      }

      @Override
      public void visit(Aggregation.AggrMin aggrMin){
        aggregates.add(aggrMin);
      }

      @Override
      public void visit(Aggregation.AggrMax aggrMax){
        aggregates.add(aggrMax);
      }

      @Override
      public void visit(Aggregation.AggrSum aggrSum){
        aggregates.add(aggrSum);
      }

      @Override
      public void visit(Aggregation.AggrAvg aggrAvg){
        aggregates.add(aggrAvg);
      }

      @Override
      public void visit(Aggregation.AggrArrayAgg aggrArrayagg){
        aggregates.add(aggrArrayagg);
      }
    });
    return aggregates;
  }

  private static QueryPath isPathAggregation(Aggregation aggregation, Map<QueryVariable, QueryPath> pathVariables) {
    // If the aggregated expression itself contains an aggregation, the result is always null.
    // Otherwise the first variable that belongs to a path decides which path is returned.
    boolean hasAggregates = getAggregates(((Aggregation.AbstractAggregation)aggregation).getExp()).size() > 0;
    for (QueryVariable variable : oracle.pgql.lang.ir.PgqlUtils.getVariables(aggregation)) {
      if (pathVariables.containsKey(variable) && !hasAggregates) {
        return pathVariables.get(variable);
      }
    }
    return null;
  }

  private static void addSubSelectElements(QueryExpression queryExpression,
      List<ExpAsVar> subSelectProj, Set<String> subSelectVars, Map<QueryExpression.Aggregation, PathAggregateInfo> pathAggregations, Map<QueryVariable, QueryPath> pathVariables, boolean addProjection) {
    // Elements are deduplicated by the escaped, quoted form of their string, but stored under the
    // unescaped string as the column name. With addProjection false, the call still registers path
    // aggregations but adds no columns.
    List<QueryExpression> queryExpressions =
        getSubSelectElements(queryExpression, pathAggregations, pathVariables);
    for (QueryExpression exp : queryExpressions) {
      if (addProjection) {
        String subSelectVar = exp.toString();
        String escapedVar = PgqlUtils.escapeAndEnquoteIdentifier(subSelectVar);
        if (!subSelectVars.contains(escapedVar)) {
          subSelectProj.add(new ExpAsVar(exp, subSelectVar, false));
          subSelectVars.add(escapedVar);
        }
      }
    }
  }

}
