package oracle.pg.rdbms.pgql.pgview.translation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.stream.Collectors;

import oracle.pg.rdbms.pgql.pgview.metadata.MetadataConnector;
import oracle.pg.rdbms.pgql.pgview.util.Pair;
import oracle.pgql.lang.ir.Direction;
import oracle.pgql.lang.ir.GraphPattern;
import oracle.pgql.lang.ir.QueryEdge;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryPath;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgql.lang.ir.VertexPairConnection;

/**
 * Finds the tables each variable of a pattern may bind to.
 */
public class TableTranslator {

  public static class VariableTableBinding {
    public final Map<QueryVertex, Set<String>> vertexTableMap;
    public final Map<QueryEdge, Set<String>> edgeTableMap;

    VariableTableBinding(Map<QueryVertex, Set<String>> vertexTableMap, Map<QueryEdge, Set<String>> edgeTableMap) {
      this.vertexTableMap = vertexTableMap;
      this.edgeTableMap = edgeTableMap;
    }
  }

  /**
   * The tables of each vertex and edge: those of its labels (all of its kind when it has none),
   * then narrowed until every edge table's source and destination tables are among those of the
   * edge's endpoints and every endpoint table is the source or destination of one of them. A path
   * of at least one hop narrows its endpoints the same way. Null for a null pattern.
   */
  static VariableTableBinding generateVariableTableBinding(GraphPattern graphPattern,
      MetadataConnector metadataConnector) {
    return graphPattern == null ? null
        : generateVariableTableBinding(graphPattern, metadataConnector, Collections.emptyMap());
  }

  /**
   * As above, with the vertices of an enclosing query (outerConf) kept to the table they are bound
   * to there.
   */
  static VariableTableBinding generateVariableTableBinding(GraphPattern graphPattern,
      MetadataConnector metadataConnector, Map<QueryVariable, String> outerConf) {
    Map<QueryVariable, Set<String>> labels =
        LabelTranslator.generateVariableLabelMap(graphPattern, metadataConnector);
    Map<QueryVertex, Set<String>> vertexTables = new LinkedHashMap<>();
    for (QueryVertex vertex : graphPattern.getVertices()) {
      Set<String> tables = getTables(labels.get(vertex), metadataConnector::getVertexTablesForLabel);
      if (outerConf.containsKey(vertex)) {
        tables.retainAll(Collections.singleton(outerConf.get(vertex)));
      }
      vertexTables.put(vertex, tables);
    }
    Map<QueryEdge, Set<String>> edgeTables = new LinkedHashMap<>();
    graphPattern.getConnections().stream()
        .filter(conn -> conn.getVariableType() == QueryVariable.VariableType.EDGE)
        .forEach(edge -> edgeTables.put((QueryEdge) edge,
            getTables(labels.get(edge), metadataConnector::getEdgeTablesForLabel)));

    boolean changed = true;
    while (changed) {
      changed = false;
      for (VertexPairConnection conn : graphPattern.getConnections()) {
        Set<String> tables;
        boolean anyDirection = conn.getDirection() == Direction.ANY;
        if (conn.getVariableType() == QueryVariable.VariableType.EDGE) {
          tables = edgeTables.get(conn);
          Set<String> srcVertexTables = vertexTables.get(conn.getSrc());
          Set<String> dstVertexTables = vertexTables.get(conn.getDst());
          changed |= tables.removeIf(tab -> !(srcVertexTables.contains(metadataConnector.getSrcTable(tab))
              && dstVertexTables.contains(metadataConnector.getDstTable(tab)))
              && !(anyDirection && dstVertexTables.contains(metadataConnector.getSrcTable(tab))
              && srcVertexTables.contains(metadataConnector.getDstTable(tab))));
        } else if (((QueryPath) conn).getMinHops() > 0) {
          QueryPath path = (QueryPath) conn;
          tables = getTables(LabelTranslator.generateVariableLabelMap(path, metadataConnector)
              .get(path.getConnections().get(0)), metadataConnector::getEdgeTablesForLabel);
        } else {
          continue;
        }
        Set<String> srcTables = tables.stream().map(metadataConnector::getSrcTable).collect(Collectors.toSet());
        Set<String> dstTables = tables.stream().map(metadataConnector::getDstTable).collect(Collectors.toSet());
        if (anyDirection) {
          srcTables.addAll(dstTables);
          dstTables = srcTables;
        }
        changed |= vertexTables.get(conn.getSrc()).retainAll(srcTables);
        changed |= vertexTables.get(conn.getDst()).retainAll(dstTables);
      }
    }
    return new VariableTableBinding(vertexTables, edgeTables);
  }

  private static Set<String> getTables(Set<String> labels, Function<String, Set<String>> tablesForLabel) {
    Set<String> tables = new LinkedHashSet<>();
    labels.forEach(label -> tables.addAll(tablesForLabel.apply(label)));
    return tables;
  }

  /**
   * Every assignment of one table to each vertex and edge of the pattern that the binding allows
   * and in which each edge's table has its endpoints' tables as source and destination tables
   * (either way round for an edge of any direction).
   */
  static List<Map<QueryVariable, String>> generateAllPatternInstantiations(GraphPattern graphPattern,
      VariableTableBinding variableTableBinding, MetadataConnector metadataConnector) {
    List<Map<QueryVariable, String>> instantiations = new ArrayList<>();
    instantiations.add(new HashMap<>());
    for (QueryVertex vertex : graphPattern.getVertices()) {
      instantiations = extend(instantiations, vertex, variableTableBinding.vertexTableMap.get(vertex),
          (conf, tab) -> true);
    }
    for (Map.Entry<QueryEdge, Set<String>> edge : variableTableBinding.edgeTableMap.entrySet()) {
      QueryEdge queryEdge = edge.getKey();
      instantiations = extend(instantiations, queryEdge, edge.getValue(),
          (conf, tab) -> fits(metadataConnector, tab, conf.get(queryEdge.getSrc()), conf.get(queryEdge.getDst()))
              || !queryEdge.isDirected()
              && fits(metadataConnector, tab, conf.get(queryEdge.getDst()), conf.get(queryEdge.getSrc())));
    }
    return instantiations;
  }

  private static boolean fits(MetadataConnector metadataConnector, String edgeTable, String srcTable,
      String dstTable) {
    return metadataConnector.getSrcTable(edgeTable).equals(srcTable)
        && metadataConnector.getDstTable(edgeTable).equals(dstTable);
  }

  private static List<Map<QueryVariable, String>> extend(List<Map<QueryVariable, String>> instantiations,
      QueryVariable variable, Set<String> tables, BiPredicate<Map<QueryVariable, String>, String> fits) {
    List<Map<QueryVariable, String>> extended = new ArrayList<>();
    for (Map<QueryVariable, String> conf : instantiations) {
      for (String tab : tables) {
        if (fits.test(conf, tab)) {
          Map<QueryVariable, String> extendedConf = new HashMap<>(conf);
          extendedConf.put(variable, tab);
          extended.add(extendedConf);
        }
      }
    }
    return extended;
  }

  /**
   * The pattern once for each reading of its any-direction edges as directed ones
   * (AnyDirectedEdgeExtender). A reading against the edge's own direction excludes self-loops,
   * which the other reading already gives.
   */
  static List<GraphPattern> getDirectedAlternatives(Set<QueryVertex> vertices,
      Collection<VertexPairConnection> connections, Set<QueryExpression> constraints) {
    List<GraphPattern> alternatives = new ArrayList<>();
    for (Pair<List<VertexPairConnection>, Map<String, QueryEdge>> alternative : AnyDirectedEdgeExtender
        .extendAnyDirectedEdges(new Pair<>(new ArrayList<>(connections), new HashMap<>()))) {
      Set<QueryExpression> alternativeConstraints = new LinkedHashSet<>(constraints);
      new AnyDirectedEdgeExtender(alternative).eliminateSelfEdgesDuplicates(alternativeConstraints);
      alternatives.add(new GraphPattern(vertices, new LinkedHashSet<>(alternative.first), alternativeConstraints));
    }
    return alternatives;
  }
}
