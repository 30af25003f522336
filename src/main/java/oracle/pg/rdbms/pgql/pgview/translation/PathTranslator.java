package oracle.pg.rdbms.pgql.pgview.translation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import oracle.pg.rdbms.pgql.DbmsUtils;
import oracle.pg.rdbms.pgql.PgqlUtils;
import oracle.pg.rdbms.pgql.QueryContext;
import oracle.pg.rdbms.pgql.pgview.metadata.MetadataConnector;
import oracle.pg.rdbms.pgql.pgview.translation.expression.TableExpression;
import oracle.pg.rdbms.pgql.pgview.translation.expression.TableReference;
import oracle.pg.rdbms.pgql.pgview.translation.expression.Union;
import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.GraphPattern;
import oracle.pgql.lang.ir.QueryEdge;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpression.Aggregation;
import oracle.pgql.lang.ir.QueryPath;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.ir.QueryVertex;

/**
 * Translates path patterns into tables of the vertex pairs they connect.
 * <p>
 * A path table has the columns SRC_TABLE, SRC_KEY, DST_TABLE, DST_KEY (the vertex table and key
 * of the path's ends, keys as QueryTranslator.getKeyExpForPath builds them) and AGG_1, AGG_2, ...
 * for the aggregations over the path. It is built from the one-hop query of the path's edge (the
 * edge tables its labels allow, columns "SRC_table", "SRC_key", "DST_table", "DST_key" and the
 * aggregated values): a bounded path joins it with itself once for each length, a path without
 * upper bound and without MAX_PATH_LEN asks shortest_path_function (with_clause.sql) for every
 * pair of vertices. A reachability path keeps each pair once, ANY and ANY SHORTEST keep one
 * shortest path for each pair.
 */
class PathTranslator {

  static class PathAggregateInfo {
    final QueryPath path;
    final int index;

    /**
     * The column is not used: getAggregateColumn names it.
     */
    PathAggregateInfo(QueryPath path, int index, String column) {
      this.path = path;
      this.index = index;
    }
  }

  /**
   * An end of the hop, selected as NAME_table and NAME_key (QueryTranslator takes the name after
   * its first two characters).
   */
  private static class PathVertex extends ExpAsVar {
    PathVertex(QueryVertex vertex, String name) {
      super(new QueryExpression.VarRef(vertex), "P_" + name, true);
    }
  }

  /**
   * The path table of one instantiation, named after the path variable.
   */
  private static class PathTable extends TableExpression {
    private final String query;
    private final QueryPath path;

    PathTable(String query, QueryPath path) {
      this.query = query;
      this.path = path;
    }

    @Override
    public String prettyPrint() {
      return "(" + query + ") " + PgqlUtils.escapeAndEnquoteIdentifier(path.getName());
    }
  }

  static boolean isPathVertex(ExpAsVar expAsVar) {
    return expAsVar instanceof PathVertex;
  }

  static boolean useWithClause(QueryPath path, QueryContext ctx) {
    return path.getMaxHops() < 0 && ctx.maxPathLen <= 0;
  }

  /**
   * The path table's column of an aggregation over the path.
   */
  static String getAggregateColumn(TranslationInfo translationInfo, QueryExpression aggregation) {
    QueryPath path = translationInfo.getPathAggregations().get(aggregation).path;
    return "AGG_" + (translationInfo.getPathAggregations(path).indexOf(aggregation) + 1);
  }

  static TableExpression translatePath(QueryPath path, Map<QueryVariable, String> conf,
      MetadataConnector metadataConnector, TranslationInfo translationInfo, QueryContext ctx) {
    List<Aggregation> aggregations = translationInfo.getPathAggregations(path);
    String hop = translateHop(path, aggregations, metadataConnector, ctx);
    String srcTable = conf.get(path.getSrc());
    String dstTable = conf.get(path.getDst());
    if (useWithClause(path, ctx)) {
      return new PathTable(translateUnbounded(path, aggregations, hop, srcTable, dstTable, metadataConnector), path);
    }

    long maxHops = path.getMaxHops() < 0 ? Math.max(ctx.maxPathLen, path.getMinHops()) : path.getMaxHops();
    List<String> lengths = new ArrayList<>();
    if (path.getMinHops() == 0 && srcTable.equals(dstTable)) {
      QueryVertex vertex = new QueryVertex("V", true);
      String key = getKey(vertex, srcTable, metadataConnector);
      String table = DbmsUtils.escapeAndEnquoteLiteral(srcTable, false);
      lengths.add("SELECT " + table + " AS SRC_TABLE, " + key + " AS SRC_KEY, " + table
          + " AS DST_TABLE, " + key + " AS DST_KEY, 0 AS HOPS" + getAggregates(aggregations, new ArrayList<>())
          + "\nFROM " + new TableReference(metadataConnector.getSchemaQualifiedVertexTableName(srcTable), vertex)
          .prettyPrint());
    }
    for (int k = (int) Math.max(path.getMinHops(), 1); hop != null && k <= maxHops; k++) {
      List<String> hops = IntStream.rangeClosed(1, k).mapToObj(i -> "H" + i).collect(Collectors.toList());
      String last = hops.get(k - 1);
      List<String> where = new ArrayList<>(Arrays.asList(
          "H1.\"SRC_table\" = " + DbmsUtils.escapeAndEnquoteLiteral(srcTable, false),
          last + ".\"DST_table\" = " + DbmsUtils.escapeAndEnquoteLiteral(dstTable, false)));
      for (int i = 1; i < k; i++) {
        where.add("H" + i + ".\"DST_table\" = H" + (i + 1) + ".\"SRC_table\"");
        where.add("H" + i + ".\"DST_key\" = H" + (i + 1) + ".\"SRC_key\"");
      }
      lengths.add("SELECT H1.\"SRC_table\" AS SRC_TABLE, H1.\"SRC_key\" AS SRC_KEY, " + last
          + ".\"DST_table\" AS DST_TABLE, " + last + ".\"DST_key\" AS DST_KEY, " + k + " AS HOPS"
          + getAggregates(aggregations, hops) + "\nFROM "
          + hops.stream().map(h -> "(" + hop + ") " + h).collect(Collectors.joining(", "))
          + "\nWHERE " + String.join(" AND ", where));
    }
    String paths = lengths.isEmpty() ? getEmptyPaths(aggregations) : String.join("\nUNION ALL\n", lengths);
    if (path.getPathFindingGoal() == QueryPath.PathFindingGoal.REACHES) {
      return new PathTable("SELECT DISTINCT SRC_TABLE, SRC_KEY, DST_TABLE, DST_KEY\nFROM (" + paths + ")", path);
    }
    return new PathTable("SELECT SRC_TABLE, SRC_KEY, DST_TABLE, DST_KEY" + getColumns(aggregations)
        + "\nFROM (SELECT PATHS.*, ROW_NUMBER() OVER (PARTITION BY SRC_TABLE, SRC_KEY, DST_TABLE, DST_KEY"
        + " ORDER BY HOPS) AS RN\nFROM (" + paths + ") PATHS)\nWHERE RN = 1", path);
  }

  /**
   * The one-hop query, or null when no edge table fits the path's labels.
   */
  private static String translateHop(QueryPath path, List<Aggregation> aggregations,
      MetadataConnector metadataConnector, QueryContext ctx) {
    QueryEdge edge = (QueryEdge) path.getConnections().get(0);
    List<ExpAsVar> columns =
        new ArrayList<>(Arrays.asList(new PathVertex(edge.getSrc(), "SRC"), new PathVertex(edge.getDst(), "DST")));
    for (int i = 0; i < aggregations.size(); i++) {
      QueryExpression operand = ((Aggregation.AbstractAggregation) aggregations.get(i)).getExp();
      if (!countsHops(aggregations.get(i))) {
        columns.add(new ExpAsVar(operand, "AGG_" + (i + 1), true));
      }
    }
    TableExpression hop = null;
    for (GraphPattern alternative : TableTranslator.getDirectedAlternatives(
        new LinkedHashSet<>(path.getVertices()), path.getConnections(), path.getConstraints())) {
      List<Map<QueryVariable, String>> instantiations = TableTranslator.generateAllPatternInstantiations(
          alternative, TableTranslator.generateVariableTableBinding(alternative, metadataConnector), metadataConnector);
      if (!instantiations.isEmpty()) {
        TableExpression block = QueryTranslator.generateTranslation(instantiations, alternative, columns,
            metadataConnector, new HashMap<>(), ctx);
        hop = hop == null ? block : new Union(hop, block);
      }
    }
    return hop == null ? null : hop.prettyPrint();
  }

  /**
   * Every pair of a source and a destination vertex between which shortest_path_function finds a
   * path; COUNT is the only aggregation it gives.
   */
  private static String translateUnbounded(QueryPath path, List<Aggregation> aggregations, String hop,
      String srcTable, String dstTable, MetadataConnector metadataConnector) {
    QueryVertex src = new QueryVertex("SRC", true);
    QueryVertex dst = new QueryVertex("DST", true);
    String srcKey = getKey(src, srcTable, metadataConnector);
    String dstKey = getKey(dst, dstTable, metadataConnector);
    String edges = hop == null ? getEmptyPaths(new ArrayList<>())
        : "SELECT \"SRC_table\" AS SRC_TABLE, \"SRC_key\" AS SRC_KEY, \"DST_table\" AS DST_TABLE, \"DST_key\" AS DST_KEY"
            + "\nFROM (" + hop + ")";
    String columns = IntStream.range(0, aggregations.size()).mapToObj(i -> {
      if (aggregations.get(i).getExpType() != QueryExpression.ExpressionType.AGGR_COUNT
          || ((Aggregation.AbstractAggregation) aggregations.get(i)).isDistinct()) {
        throw new UnsupportedOperationException("Only COUNT is supported over a path without upper bound: "
            + aggregations.get(i));
      }
      return ", HOPS AS AGG_" + (i + 1);
    }).collect(Collectors.joining());
    String srcLiteral = DbmsUtils.escapeAndEnquoteLiteral(srcTable, false);
    String dstLiteral = DbmsUtils.escapeAndEnquoteLiteral(dstTable, false);
    return "SELECT SRC_TABLE, SRC_KEY, DST_TABLE, DST_KEY" + columns
        + "\nFROM (SELECT " + srcLiteral + " AS SRC_TABLE, " + srcKey + " AS SRC_KEY, " + dstLiteral
        + " AS DST_TABLE, " + dstKey + " AS DST_KEY, shortest_path_function(" + srcLiteral + ", " + srcKey
        + ", " + dstLiteral + ", " + dstKey + ", " + DbmsUtils.escapeAndEnquoteLiteral(edges, false) + ", "
        + path.getMinHops() + ") AS HOPS\nFROM "
        + new TableReference(metadataConnector.getSchemaQualifiedVertexTableName(srcTable), src).prettyPrint() + ", "
        + new TableReference(metadataConnector.getSchemaQualifiedVertexTableName(dstTable), dst).prettyPrint()
        + ")\nWHERE HOPS IS NOT NULL";
  }

  /**
   * The key of a vertex as a path carries it: one column, or the columns joined with ','.
   */
  private static String getKey(QueryVertex vertex, String table, MetadataConnector metadataConnector) {
    return metadataConnector.getVertexTableKey(table).stream()
        .map(column -> ExpressionTranslator.escapeKeyColumnForPath(vertex, column, table, metadataConnector).toString())
        .collect(Collectors.joining(" || ',' || "));
  }

  private static String getEmptyPaths(List<Aggregation> aggregations) {
    return "SELECT NULL AS SRC_TABLE, NULL AS SRC_KEY, NULL AS DST_TABLE, NULL AS DST_KEY, 0 AS HOPS"
        + IntStream.range(0, aggregations.size()).mapToObj(i -> ", NULL AS AGG_" + (i + 1)).collect(Collectors.joining())
        + "\nFROM SYS.DUAL\nWHERE 1 <> 1";
  }

  private static String getColumns(List<Aggregation> aggregations) {
    return IntStream.range(0, aggregations.size()).mapToObj(i -> ", AGG_" + (i + 1)).collect(Collectors.joining());
  }

  /**
   * COUNT(*) and COUNT of an element count the hops; they need no value from the hops.
   */
  private static boolean countsHops(Aggregation aggregation) {
    QueryExpression.ExpressionType operand = ((Aggregation.AbstractAggregation) aggregation).getExp().getExpType();
    return aggregation.getExpType() == QueryExpression.ExpressionType.AGGR_COUNT
        && (operand == QueryExpression.ExpressionType.STAR || operand == QueryExpression.ExpressionType.VARREF);
  }

  /**
   * The aggregations over a path of the given hops (the one-hop query's aliases), as columns.
   */
  private static String getAggregates(List<Aggregation> aggregations, List<String> hops) {
    StringBuilder columns = new StringBuilder();
    for (int i = 0; i < aggregations.size(); i++) {
      Aggregation.AbstractAggregation aggregation = (Aggregation.AbstractAggregation) aggregations.get(i);
      String column = "AGG_" + (i + 1);
      List<String> values = hops.stream().map(hop -> hop + "." + column).collect(Collectors.toList());
      // LEAST and GREATEST give NULL for one NULL hop, so each hop's NULL takes another hop's value.
      String extremes = values.stream().map(value -> "COALESCE(" + value + ", " + String.join(", ", values) + ")")
          .collect(Collectors.joining(", ", "(", ")"));
      String count = countsHops(aggregation) ? String.valueOf(values.size()) : values.isEmpty() ? "0" : "(" + values.stream()
          .map(value -> "CASE WHEN " + value + " IS NULL THEN 0 ELSE 1 END").collect(Collectors.joining(" + ")) + ")";
      String sum = values.isEmpty() ? "NULL" : values.size() == 1 ? values.get(0) : "CASE WHEN " + values.stream().map(value -> value + " IS NULL")
          .collect(Collectors.joining(" AND ")) + " THEN NULL ELSE " + values.stream().map(value -> "NVL(" + value + ", 0)")
          .collect(Collectors.joining(" + ")) + " END";
      String value;
      if (aggregation.isDistinct()) {
        throw new UnsupportedOperationException("DISTINCT is not supported in an aggregation over a path: " + aggregation);
      }
      switch (aggregation.getExpType()) {
      case AGGR_COUNT:
        value = count;
        break;
      case AGGR_SUM:
        value = sum;
        break;
      case AGGR_AVG:
        value = values.isEmpty() ? "NULL" : "(" + sum + ") / NULLIF(" + count + ", 0)";
        break;
      case AGGR_MIN:
        value = values.isEmpty() ? "NULL" : values.size() == 1 ? values.get(0) : "LEAST" + extremes;
        break;
      case AGGR_MAX:
        value = values.isEmpty() ? "NULL" : values.size() == 1 ? values.get(0) : "GREATEST" + extremes;
        break;
      case AGGR_LISTAGG:
        String separator = Objects.requireNonNullElse(((Aggregation.AggrListagg) aggregation).getSeparator(), "");
        String listed = DbmsUtils.escapeAndEnquoteLiteral(separator, false);
        // Each value that is not NULL follows a separator, as text; the first separator is cut off.
        value = values.isEmpty() ? "NULL" : "SUBSTR(" + values.stream()
            .map(v -> "NVL2(" + v + ", " + listed + " || " + v + ", NULL)").collect(Collectors.joining(" || "))
            + ", " + (separator.length() + 1) + ")";
        break;
      default:
        throw new UnsupportedOperationException("Aggregation not supported over a path: " + aggregation);
      }
      columns.append(", ").append(value).append(" AS ").append(column);
    }
    return columns.toString();
  }
}
