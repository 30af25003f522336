package oracle.pg.rdbms.pgql.pgview.translation;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import oracle.pg.rdbms.pgql.pgview.metadata.MetadataConnector;
import oracle.pgql.lang.ir.GraphPattern;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryPath;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgql.lang.ir.VertexPairConnection;

/**
 * Provides functionality to translate a set of label expressions into a set
 * of possible labels for a PGQL variable.
 * <p>
 * The map returned from
 * {@link LabelTranslator#generateVariableLabelMap(GraphPattern, MetadataConnector)}
 * will contain all the variables declared in the query, not just the ones
 * with assigned label expressions.
 */

public class LabelTranslator {

  /**
   * Generates a set of PGQL variables as key with vertex/edge labels as value.
   * In case of any invalid label expression this function throws
   * {@link IllegalArgumentException}
   *
   * @param graphPattern
   *          graph instance.
   * @param metadataConnector
   * 			metadataConnector instance.
   * @return a map containing vertex/edge as key and label set as value.
   */
  static Map<QueryVariable, Set<String>> generateVariableLabelMap(GraphPattern graphPattern,
      MetadataConnector metadataConnector) {
    return generateVariableLabelMap(graphPattern.getVertices(), graphPattern.getConnections(),
        graphPattern.getConstraints(), metadataConnector);
  }

  /**
   * {@link #generateVariableLabelMap(GraphPattern, MetadataConnector)}
   *
   * @param queryPath
   *          queryPath instance.
   * @param metadataConnector
   * 			metadataConnector instance.
   * @return a map containing vertex/edge as key and label set as value.
   */
  static Map<QueryVariable, Set<String>> generateVariableLabelMap(QueryPath queryPath,
      MetadataConnector metadataConnector) {
    // The path's vertex and connection lists are copied into sets so that paths share the helper
    // with graph patterns.
    return generateVariableLabelMap(new HashSet<>(queryPath.getVertices()), new HashSet<>(queryPath.getConnections()),
        queryPath.getConstraints(), metadataConnector);
  }

  // helper method for graph and query path
  private static Map<QueryVariable, Set<String>> generateVariableLabelMap(Set<QueryVertex> vertices,
      Set<VertexPairConnection> connections, Set<QueryExpression> constraints, MetadataConnector metadataConnector) {
    // Every vertex starts with all vertex labels and every edge with all edge labels. Paths start
    // with an empty set and are not validated. Connections of any other type get no entry.
    Map<QueryVariable, Set<String>> variableLabelMap = new HashMap<>();
    Set<String> allPossibleEdgeLabels = metadataConnector.getAllEdgeLabels();
    Set<String> allPossibleVertexLabels = metadataConnector.getAllVertexLabels();
    // initialize algorithm with all the possible labels

    // vertices
    vertices.forEach(v -> variableLabelMap.put(v, new HashSet<>(allPossibleVertexLabels)));

    // edges
    connections.forEach(v -> {
      if (v.getVariableType() == QueryVariable.VariableType.EDGE) {
        variableLabelMap.put(v, new HashSet<>(allPossibleEdgeLabels));
      } else if (v.getVariableType() == QueryVariable.VariableType.PATH) {
        variableLabelMap.put(v, new HashSet<>());
      }
    });

    // step 1: Iterate over all 'has_label' function calls and filter
    // the labels.
    constraints.stream().filter(LabelTranslator::isLabelExpression).forEach(queryExpression -> {
      // identify the variable for which to get the label expression.
      QueryVariable labelVariable = getVarForLabelExpression(queryExpression);
      // collect all the labels specified in the expression.
      Set<String> assignedLabels = collectLabels(queryExpression);
      // retain the labels from possible labels.
      variableLabelMap.get(labelVariable).retainAll(assignedLabels);
      // Several has_label constraints on one variable intersect. With possible labels {A, B},
      // has_label(x, 'A') together with has_label(x, 'B') leaves nothing and throws. The message
      // names the first assigned label in set iteration order.
      if (variableLabelMap.get(labelVariable).size() == 0 && assignedLabels.size() > 0) {
        throw new IllegalArgumentException("Label " + assignedLabels.iterator().next() + " does not exist");
      }
    });

    // step 2: At this point all independent labels have been filtered.
    // Check for any invalid label (both edge and vertex).
    for (QueryVariable var : variableLabelMap.keySet()) {
      if (var.getVariableType() == QueryVariable.VariableType.VERTEX) {
        // validate vertex labels for any invalid label
        validateLabelsForVar(variableLabelMap, var, metadataConnector::isVertexLabel);
      } else if (var.getVariableType() == QueryVariable.VariableType.EDGE) {
        // validate edge labels for any invalid label
        validateLabelsForVar(variableLabelMap, var, metadataConnector::isEdgeLabel);
      } else if (var.getVariableType() == QueryVariable.VariableType.PATH) {
        // path labels are not validated
        continue;
      } else {
        throw new IllegalArgumentException("Invalid variable type in label map");
      }
    }
    return variableLabelMap;
  }

  static void validateLabelsForVar(Map<QueryVariable, Set<String>> variableLabelMap, QueryVariable var,
      Function<String, Boolean> validator) {
    Set<String> labels = variableLabelMap.get(var);
    // An empty label set passes, since allMatch on an empty stream is true.
    if (!labels.stream().allMatch(validator::apply)) {
      throw new IllegalArgumentException("Invalid labels are present");
    }
  }

  /**
   * Checks if the passed query expression is a label expression. Label
   * expression are expressions which have 'has_label' function call or
   * combination of 'OR' expressions which a has 'has_label' call.
   *
   * @param queryExpression
   * @return true if the expression is label expression, false otherwise.
   */
  static boolean isLabelExpression(QueryExpression queryExpression) {
    // Only has_label calls, and ORs built entirely from them on one variable, qualify. An OR that
    // mixes in any other expression or another variable, or an AND, is not a label expression
    // and is ignored by step 1. The function name must match exactly, in lower case.
    switch (queryExpression.getExpType()) {
    case FUNCTION_CALL:
      QueryExpression.FunctionCall functionCall = (QueryExpression.FunctionCall) queryExpression;
      return functionCall.getFunctionName().equals("has_label");
    case OR:
      QueryExpression.LogicalExpression.Or orExpression = (QueryExpression.LogicalExpression.Or) queryExpression;
      return isLabelExpression(orExpression.getExp1()) && isLabelExpression(orExpression.getExp2())
          && getVarForLabelExpression(orExpression.getExp1()).equals(getVarForLabelExpression(orExpression.getExp2()));
    default:
      return false;
    }
  }

  /**
   * Get the variable on which the label expression is defined. If the node
   * passed is logical OR expression then it will be recursively unwound
   * to find the variable.
   *
   * @param queryExpression
   *          a label expression
   * @return the variable for which this label expression is defined
   */
  private static QueryVariable getVarForLabelExpression(QueryExpression queryExpression) {
    // The first argument is assumed to be a variable reference; any other argument fails the cast.
    // The assert is checked only when assertions are enabled. For an OR, the variable of the
    // left-most has_label call is used.
    switch (queryExpression.getExpType()) {
    case FUNCTION_CALL:
      QueryExpression.FunctionCall functionCall = (QueryExpression.FunctionCall) queryExpression;
      List<QueryExpression> args = functionCall.getArgs();
      assert args.size() == 2;
      return ((QueryExpression.VarRef) args.get(0)).getVariable();
    case OR:
      QueryExpression.LogicalExpression.Or orExpression = (QueryExpression.LogicalExpression.Or) queryExpression;
      QueryVariable leftVar = getVarForLabelExpression(orExpression.getExp1());
      return leftVar == null ? getVarForLabelExpression(orExpression.getExp2()) : leftVar;
    default:
      return null;
    }
  }

  /**
   * Collects all the labels definitions from a label expression.
   *
   * @param queryExpression
   *          a label expression
   * @return a set of labels present in label expression.
   */
  private static Set<String> collectLabels(QueryExpression queryExpression) {
    switch (queryExpression.getExpType()) {
    case FUNCTION_CALL:
      if (isLabelExpression(queryExpression)) {
        QueryExpression.FunctionCall functionCall = (QueryExpression.FunctionCall) queryExpression;
        List<QueryExpression> args = functionCall.getArgs();
        assert args.size() == 2;
        // The second argument must be a string constant, otherwise the cast fails.
        String label = ((QueryExpression.Constant.ConstString) args.get(1)).getValue();
        return Collections.singleton(label);
      }
      // A function call other than has_label contributes no labels.
      return new HashSet<>();
    // An OR yields the union of both sides: has_label(x, 'A') OR has_label(x, 'B') gives {A, B},
    // so x keeps either label.
    case OR:
      QueryExpression.LogicalExpression.Or orExpression = (QueryExpression.LogicalExpression.Or) queryExpression;
      Set<String> leftChildLabels = collectLabels(orExpression.getExp1());
      Set<String> rightChildLabels = collectLabels(orExpression.getExp2());
      Set<String> allLabels = new HashSet<>();
      allLabels.addAll(leftChildLabels);
      allLabels.addAll(rightChildLabels);
      return allLabels;
    default:
      // Step 1 passes only expressions accepted by isLabelExpression, so other types do not reach
      // this point from there.
      throw new UnsupportedOperationException("Unsupported label expression type: " + queryExpression.getExpType());
    }
  }
}
