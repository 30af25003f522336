package oracle.pg.rdbms.pgql.pgview.translation;

import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.pg.rdbms.pgql.pgview.metadata.MetadataConnector;
import oracle.pgql.lang.ir.GraphPattern;
import oracle.pgql.lang.ir.QueryEdge;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.ir.QueryVertex;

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

  static VariableTableBinding generateVariableTableBinding(GraphPattern graphPattern,
      MetadataConnector metadataConnector) {
    throw new UnsupportedOperationException("not yet");
  }

  static List<Map<QueryVariable, String>> generateAllPatternInstantiations(GraphPattern graphPattern,
      VariableTableBinding variableTableBinding, MetadataConnector metadataConnector) {
    throw new UnsupportedOperationException("not yet");
  }
}
