/*
 * Turns a PGQL modify query (INSERT, UPDATE and DELETE clauses with an optional graph pattern)
 * into SQL statements, each paired with its bind values, over the relational tables behind a
 * property graph view. When a pattern exists, translateModify emits a statement that creates the
 * table ORA$PTT_MATCH_QUERY, an INSERT ... SELECT that fills it with the pattern's matches, and a
 * final DROP; each modify clause then yields its own list of statements that read values from that
 * table. A single CreatePtt object is shared by the insert, update and delete translators, which
 * add columns to it while the clauses are visited, so it must be printed only after that visit.
 * generateSelectElements derives the named select elements for a modify query from the same
 * clauses. A running statement index ties each printed statement to its bind-value list.
 */
package oracle.pg.rdbms.pgql.pgview.translation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.stream.Collectors;

import oracle.pg.rdbms.pgql.BindValueInfo;
import oracle.pg.rdbms.pgql.DbmsUtils;
import oracle.pg.rdbms.pgql.PgqlToSqlException;
import oracle.pg.rdbms.pgql.PgqlUtils;
import oracle.pg.rdbms.pgql.QueryContext;
import oracle.pg.rdbms.pgql.pgview.PgViewModifyTrans;
import oracle.pg.rdbms.pgql.pgview.metadata.MetadataConnector;
import oracle.pg.rdbms.pgql.pgview.translation.expression.CreatePtt;
import oracle.pg.rdbms.pgql.pgview.translation.expression.ElementDeletion;
import oracle.pg.rdbms.pgql.pgview.translation.expression.ElementInsertion;
import oracle.pg.rdbms.pgql.pgview.translation.expression.ElementUpdate;
import oracle.pg.rdbms.pgql.pgview.translation.expression.InsertionBlock;
import oracle.pg.rdbms.pgql.pgview.translation.expression.TableExpression;
import oracle.pg.rdbms.pgql.pgview.translation.expression.TableReference;
import oracle.pg.rdbms.pgql.pgview.util.Pair;
import oracle.pg.rdbms.pgql.pgview.util.TriFunction;
import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.QueryEdge;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgql.lang.ir.SchemaQualifiedName;
import oracle.pgql.lang.ir.modify.AbstractInsertion;
import oracle.pgql.lang.ir.modify.DeleteClause;
import oracle.pgql.lang.ir.modify.EdgeInsertion;
import oracle.pgql.lang.ir.modify.InsertClause;
import oracle.pgql.lang.ir.modify.Insertion;
import oracle.pgql.lang.ir.modify.InsertionType;
import oracle.pgql.lang.ir.modify.ModifyQuery;
import oracle.pgql.lang.ir.modify.SetPropertyExpression;
import oracle.pgql.lang.ir.modify.Update;
import oracle.pgql.lang.ir.modify.UpdateClause;
import oracle.pgql.lang.ir.modify.VertexInsertion;
import oracle.pgql.lang.util.AbstractQueryExpressionVisitor;

/**
 * Generates the SQL statements for a modify query
 */
public class ModifyTranslator
{

  /**
   * Prefix of the select-element names generateSelectElements gives to pattern vertices that an
   * inserted edge connects; the full name is prefix + vertex name + "_" + number of key columns,
   * e.g. _ora_comp_key_v_2 for a vertex v whose table has a two-column key.
   */
  static final String COMPOSITE_KEY = "_ora_comp_key_";
  /**
   * Name of the function call wrapped around such a vertex reference in those select elements.
   */
  static final String COMPOSITE_KEY_FUNCTION = "_ora_comp_key_f_";

  /**
   * Generates and returns the modify translation. The translation for a modify query consists of:
   * optional statements to create and fill a temporary table with the matches of the graph pattern
   * (if there is a graph pattern) and to drop it afterwards, and for each modify clause a list of
   * statements on the underlying relational data.
   *
   * @return the modify translation
   */
  public static PgViewModifyTrans translateModify(ModifyQuery modifyQuery, MetadataConnector metadataConnector, BindValueInfo bvInfo, QueryContext ctx)
  {
    // Shared by every clause translation below; columns are added during the visit and the object
    // is printed only afterwards, at the create step.
    CreatePtt createPtt = new CreatePtt();
    // The binding is made before translateMatch, which turns any-directed edges of the pattern one
    // way.
    TableTranslator.VariableTableBinding variableTableBinding = TableTranslator.generateVariableTableBinding(modifyQuery.getGraphPattern(), metadataConnector);
    // Null when the query has no graph pattern, and that null later decides whether the create,
    // fill and drop statements exist and whether insertions read from the match table.
    List<TableExpression> matchTranslation = translateMatch(modifyQuery, metadataConnector, createPtt, ctx);
    // Lets edge insertions tell endpoints bound by the pattern, whose keys come from the match
    // table, from vertices inserted in the same query.
    Set<QueryVertex> patternVertices = getPatternVertices(modifyQuery);


    // One list of statements per modify clause, kept in the order the visitor meets the clauses.
    List<List<? extends TableExpression>> modifyTranslations = new ArrayList<>();
    modifyQuery.accept(new AbstractQueryExpressionVisitor() {
      @Override
      public void visit(UpdateClause updateClause)
      {
        modifyTranslations.add(translateUpdate(updateClause, variableTableBinding, metadataConnector, createPtt));
      }

      @Override
      public void visit(InsertClause insertClause)
      {
        // The flag makes inserted values come from match-table columns instead of from the literal
        // or bind-variable expressions.
        modifyTranslations.add(translateInsert(insertClause, metadataConnector, patternVertices, matchTranslation != null, createPtt));
      }

      @Override
      public void visit(DeleteClause deleteClause)
      {
        modifyTranslations.add(translateDelete(deleteClause, variableTableBinding, metadataConnector, createPtt));
      }
    });
    // Counts statements across the whole translation so that processBindVariables and getSqlBvList
    // use the same index for one statement; with a pattern, create is 0, fill is 1 and
    // modifications start at 2, otherwise they start at 0.
    int stmtIdx = 0;


    // Generate translation of match queries
    List<Pair<String, List<Object>>> patternTranslation = null;
    Pair<String, List<Object>> dropTranslation = null;
    if (matchTranslation != null) {
      // create PTT
      patternTranslation = new ArrayList<>();
      // Printed only after the visitor above has run, so the columns the clauses registered appear
      // in the CREATE statement.
      String create = bvInfo.processBindVariables(matchTranslation.get(0).prettyPrint(), stmtIdx);
      List<Object> bindValues = bvInfo.getSqlBvList(stmtIdx++);
      patternTranslation.add(new Pair<>(create, bindValues));

      // fill PTT
      String select = bvInfo.processBindVariables(matchTranslation.get(1).prettyPrint(), stmtIdx);
      String hint = "/*+ */ ";
      if (DbmsUtils.hasWithClause(select)) { // prepend '/*+ WITH_PLSQL*/' to a non-trivial WITH clause
        hint = "/*+ WITH_PLSQL */ ";
      }
      String insert = "INSERT " + hint + "INTO " + "ORA$PTT_MATCH_QUERY" + " " + select;
      bindValues = bvInfo.getSqlBvList(stmtIdx++);
      patternTranslation.add(new Pair<>(insert, bindValues));

      // generate drop
      String drop = "DROP TABLE ORA$PTT_MATCH_QUERY";
      dropTranslation = new Pair<>(drop, null); // no need to escape or bind hence null
    }

    // Built parallel to modifyTranslations: one inner list of (SQL, bind values) pairs per clause.
    List<List<Pair<String, List<Object>>>> modifications = new ArrayList<>();
    for (List<? extends TableExpression> modifyTranslation: modifyTranslations) {
      List<Pair<String, List<Object>>> modification = new ArrayList<>();
      modifications.add(modification);
      for (TableExpression translation: modifyTranslation) {
        String sql = bvInfo.processBindVariables(translation.prettyPrint(), stmtIdx);
        List<Object> bindValues = bvInfo.getSqlBvList(stmtIdx++);
        modification.add(new Pair<>(sql, bindValues));

      }

    }

    // patternTranslation and dropTranslation stay null when the query has no graph pattern.
    return new PgViewModifyTrans(patternTranslation, modifications, dropTranslation);
  }

  /**
   * Returns null without a graph pattern, otherwise exactly two entries: the shared CreatePtt at
   * index 0 and the translated match query at index 1, which translateModify reads by those
   * positions.
   */
  private static List<TableExpression> translateMatch(ModifyQuery modifyQuery, MetadataConnector metadataConnector, CreatePtt createPtt, QueryContext ctx)
  {
    List<TableExpression> matchTranslation = null;
    if (modifyQuery.getGraphPattern() != null) {
      matchTranslation = new ArrayList<>();
      matchTranslation.add(createPtt);
      matchTranslation.add(QueryTranslator.translateQuery(modifyQuery, metadataConnector, ctx));
    }
    return matchTranslation;
  }

  /**
   * Every insertion of one INSERT clause goes into a single InsertionBlock, so the clause always
   * yields a one-element list.
   */
  private static List<InsertionBlock> translateInsert(InsertClause insertClause, MetadataConnector metadataConnector, Set<QueryVertex> patternVertices, boolean withMatchClause, CreatePtt createPtt)
  {
    InsertionBlock insertionBlock = new InsertionBlock(withMatchClause);
    for (Insertion insertion: insertClause.getInsertions()) {
      translateInsertion((AbstractInsertion) insertion, metadataConnector, patternVertices, insertionBlock, createPtt);
    }
    return Collections.singletonList(insertionBlock);
  }

  /**
   * Chooses the vertex or edge metadata lookups through method references, so the rest of the
   * method is shared; resolves the single label to exactly one table, fills an ElementInsertion
   * with one value per property and, for edges, the source and destination key columns, then adds
   * it to the block.
   */
  private static void translateInsertion(AbstractInsertion insertion, MetadataConnector metadataConnector, Set<QueryVertex> patternVertices, InsertionBlock insertionBlock, CreatePtt createPtt)
  {
    QueryVariable element;
    String elementType;

    Function<String, Set<String>> getTables;
    Function<String, SchemaQualifiedName> getTableName;
    Function<String, List<String>> getKey;

    switch (insertion.getInsertionType()) {
    case VERTEX_INSERTION:
      // Only vertex insertions need a property; an edge insertion with none still gets its
      // endpoint key columns below.
      if (insertion.getProperties().size() == 0) {
        throw new PgqlToSqlException("Vertex insertion should have at least one property");
      }
      VertexInsertion vertexInsertion = (VertexInsertion) insertion;
      element = vertexInsertion.getVertex();
      elementType = "VERTEX";
      getTables = metadataConnector::getVertexTablesForLabel;
      getTableName = metadataConnector::getSchemaQualifiedVertexTableName;
      getKey = metadataConnector::getVertexTableKey;
      break;
    case EDGE_INSERTION:
      EdgeInsertion edgeInsertion = (EdgeInsertion) insertion;
      element = edgeInsertion.getEdge();
      elementType = "EDGE";
      getTables = metadataConnector::getEdgeTablesForLabel;
      getTableName = metadataConnector::getSchemaQualifiedEdgeTableName;
      getKey = metadataConnector::getEdgeTableKey;
      break;
    default:
      throw new UnsupportedOperationException("Insertion type not supported:" + insertion.getInsertionType());
    }

    String variableName = element.getName();
    // An element with zero labels is rejected here as well as one with several.
    if (insertion.getLabels().size() != 1) {
      throw new PgqlToSqlException("Only one label is supported. " + elementType + " " + variableName + " has " + insertion.getLabels().size() + " labels");
    }
    String label = ((QueryExpression.Constant.ConstString) insertion.getLabels().get(0)).getValue();
    Set<String> tables = getTables.apply(label);
    // A label with no table, or one mapping to several tables, is rejected because the target
    // table of the insert would be undefined.
    if (tables.size() == 0) {
      throw new PgqlToSqlException("Cannot insert " + elementType + " " + variableName + ". Label " + label + " does not exist");
    }
    if (tables.size() > 1) {
      throw new PgqlToSqlException("Cannot insert " + elementType + " " + variableName + ". Label " + label + " maps to several tables");
    }
    String table = tables.iterator().next();

    // The table reference is built without an alias, so only the schema-qualified name is printed.
    String tableName = new TableReference(getTableName.apply(table), null).prettyPrint();
    ElementInsertion elementInsertion = new ElementInsertion(variableName, tableName, getKey.apply(table));

    for (SetPropertyExpression property: insertion.getProperties()) {
      QueryExpression.PropertyAccess propertyAccess = property.getPropertyAccess();
      QueryVariable variable = ExpressionTranslator.getQueryVariable(propertyAccess.getVariable());
      String propertyName = propertyAccess.getPropertyName();

      String column;
      String type;
      // Column and type are looked up in the table chosen for the inserted element, using the
      // property name of the access.
      if (variable.getVariableType() == QueryVariable.VariableType.VERTEX) {
        column = metadataConnector.getColumnNameForVertexTable(table, propertyAccess.getPropertyName());
        type = metadataConnector.getColumnTypeForVertexProperty(table, propertyName);
      } else if (variable.getVariableType() == QueryVariable.VariableType.EDGE) {
        column = metadataConnector.getColumnNameForEdgeTable(table, propertyAccess.getPropertyName());
        type = metadataConnector.getColumnTypeForEdgeProperty(table, propertyName);
      } else {
        throw new UnsupportedOperationException("Unsupported variable type:" + variable.getVariableType());
      }
      column = PgqlUtils.escapeAndEnquoteIdentifier(column);
      String value;
      // With a match table the value is the column named after the quoted property access, e.g.
      // "v.age", which is registered with the block and added to the temporary table with the
      // property's column type.
      if (insertionBlock.hasMatchTable) {
        value = PgqlUtils.escapeAndEnquoteIdentifier(propertyAccess.toString());
        insertionBlock.addVariable(value, elementInsertion.getTableName(), column, true);
        createPtt.addColumn(value, type);
      } else {
        // Without a match table a bind variable is replaced by its encoding for later processing,
        // and any other expression is written into the SQL as its text.
        if (property.getValueExpression().getExpType() == QueryExpression.ExpressionType.BIND_VARIABLE) {
          value = BindValueInfo.getBvEncoding((QueryExpression.BindVariable) property.getValueExpression());
        } else {
          value = property.valueExpression.toString();
        }
      }
      elementInsertion.addValue(value, column);
    }

    // Edges also need their source and destination key columns; the vertex for each side is found
    // through the edge's src and dst.
    if (insertion.getInsertionType() == InsertionType.EDGE_INSERTION) {
      QueryEdge edge = (QueryEdge) element;
      insertSrcOrDstKey(metadataConnector.getEdgeTableSrcKey(table), patternVertices, edge.getSrc(), metadataConnector.getSrcTable(table), insertionBlock, elementInsertion, createPtt, metadataConnector);
      insertSrcOrDstKey(metadataConnector.getEdgeTableDstKey(table), patternVertices, edge.getDst(), metadataConnector.getDstTable(table), insertionBlock, elementInsertion, createPtt, metadataConnector);
    }
    insertionBlock.addInsert(elementInsertion);
  }

  /**
   * Fills the edge's foreign-key columns for one endpoint. In each pair, first is the edge column
   * and second is the vertex key column. A pattern vertex v with a two-column key reads
   * match-table columns "v_0" and "v_1", typed like the vertex key columns. A vertex not in the
   * pattern is referenced by vertex name + "_" + vertex key column, e.g. "v_ID".
   */
  private static void insertSrcOrDstKey(List<Pair<String, String>> keyColumns, Set<QueryVertex> patternVertices, QueryVertex vertex, String table, InsertionBlock insertionBlock, ElementInsertion elementInsertion, CreatePtt createPtt, MetadataConnector metadataConnector)
  {
    for (int i = 0; i < keyColumns.size(); i++) {
      Pair<String, String> keyColumn = keyColumns.get(i);
      String column = PgqlUtils.escapeAndEnquoteIdentifier(keyColumn.first);
      String value;
      if (patternVertices.contains(vertex)) {
        value = new QueryExpression.VarRef(vertex).toString() + "_" + i;
        value = PgqlUtils.escapeAndEnquoteIdentifier(value);
        String type = metadataConnector.getTypeForVertexKeyColumn(table, keyColumn.second);
        createPtt.addColumn(value, type);
        insertionBlock.addVariable(value, elementInsertion.getTableName(), column, true);
      } else {
        value = PgqlUtils.escapeAndEnquoteIdentifier(vertex.getName() + "_" +  keyColumn.second);
      }
      elementInsertion.addValue(value, column);
    }
  }

  /**
   * When there is no variable-table binding, no update statements are produced. Otherwise vertices
   * and edges share translateUpdateElement with different metadata lookups, and other variable
   * types are rejected.
   */
  private static List<ElementUpdate> translateUpdate(UpdateClause updateClause, TableTranslator.VariableTableBinding variableTableBinding, MetadataConnector metadataConnector, CreatePtt createPtt)
  {
    List<ElementUpdate> updates = new ArrayList<>();
    if (variableTableBinding == null) {
      return updates;
    }
    for (Update update: updateClause.getUpdates()) {
      QueryVariable element = ExpressionTranslator.getQueryVariable(update.getElement());
      switch (element.getVariableType()) {
      case VERTEX:
        updates.addAll(translateUpdateElement(update, element, metadataConnector, createPtt, variableTableBinding.vertexTableMap, MetadataConnector::getSchemaQualifiedVertexTableName, MetadataConnector::getVertexTableKey, MetadataConnector::getColumnNameForVertexTable, MetadataConnector::getColumnTypeForVertexProperty));
        break;
      case EDGE:
        updates.addAll(translateUpdateElement(update, element, metadataConnector, createPtt, variableTableBinding.edgeTableMap, MetadataConnector::getSchemaQualifiedEdgeTableName, MetadataConnector::getEdgeTableKey, MetadataConnector::getColumnNameForEdgeTable, MetadataConnector::getColumnTypeForEdgeProperty));
        break;
      default:
        throw new IllegalArgumentException("Cannot update variable " + element.getName() + " of type " + element.getVariableType());
      }
    }
    return updates;
  }

  /**
   * Produces one ElementUpdate per table the updated variable is bound to, since a variable can
   * map to several tables. A variable absent from the map yields an empty list.
   */
  private static List<ElementUpdate> translateUpdateElement(Update update, QueryVariable element, MetadataConnector metadataConnector, CreatePtt createPtt, Map<? extends QueryVariable, Set<String>> tableMap, BiFunction<MetadataConnector, String, SchemaQualifiedName> getTableName, BiFunction<MetadataConnector, String, List<String>> getKey, TriFunction<MetadataConnector, String, String, String> getColumn, TriFunction<MetadataConnector, String, String, String> getType)
  {
    List<ElementUpdate> updates = new ArrayList<>();
    if (tableMap.containsKey(element)) {
      String alias = update.getElement().toString();
      String quotedAlias = PgqlUtils.escapeAndEnquoteIdentifier(alias);
      QueryVariable var = update.getElement().getVariable();
      for (String tab: tableMap.get(element)) {
        List<String> key = getKey.apply(metadataConnector, tab);
        String variable;
        if (!var.isAnonymous() && var.getVariableType() == QueryVariable.VariableType.EXP_AS_VAR) {
          // A named expression variable is referenced through its expression
          variable = ((ExpAsVar) var).getExp().toString();
        } else {
          // Otherwise, the alias is used
          variable = alias;
        }
        // The ElementUpdate gets the table, the variable's expression text or alias, and the
        // quoted alias naming its match-table column.
        ElementUpdate elementUpdate = new ElementUpdate(getTableName.apply(metadataConnector, tab), variable, quotedAlias);
        // The row to update is identified by the same composite-key expression format used for
        // deletions.
        elementUpdate.setKeyVariable(buildCompositeKey(tab, key));
        for (SetPropertyExpression property: update.getSetPropertyExpressions()) {
          QueryExpression.PropertyAccess propertyAccess = property.getPropertyAccess();
          String column = getColumn.apply(metadataConnector, tab, propertyAccess.getPropertyName());
          // Checked per candidate table, so a property missing from any one of the tables the
          // variable maps to stops the whole translation.
          if (column == null) {
            throw new IllegalArgumentException("Element " + update.getElement() + " cannot be updated. Property " + property.getPropertyAccess() + " does not exist for table " + tab);
          }
          String type = getType.apply(metadataConnector, tab, propertyAccess.getPropertyName());
          // The new value is read from a match-table column named after the quoted property
          // access, e.g. "v.name", typed like the target column.
          createPtt.addColumn(PgqlUtils.escapeAndEnquoteIdentifier(propertyAccess.toString()), type);
          String value = PgqlUtils.escapeAndEnquoteIdentifier(property.getPropertyAccess().toString());
          elementUpdate.addSetVariable(PgqlUtils.escapeAndEnquoteIdentifier(column), value);
        }
        // The alias column holds the matched element's identity as text, against which the
        // composite key is compared.
        createPtt.addColumn(quotedAlias, "VARCHAR2(4000)");
        updates.add(elementUpdate);
      }
    }
    return updates;
  }

  /**
   * When there is no variable-table binding, no delete statements are produced. Each deleted
   * variable first gets a text column in the match table named after its quoted reference.
   */
  private static List<ElementDeletion> translateDelete(DeleteClause deleteClause, TableTranslator.VariableTableBinding variableTableBinding, MetadataConnector metadataConnector, CreatePtt createPtt)
  {
    List<ElementDeletion> deletes = new ArrayList<>();
    if (variableTableBinding == null) {
      return deletes;
    }
    for (QueryExpression.VarRef deletion: deleteClause.getDeletions()) {
      String alias = PgqlUtils.escapeAndEnquoteIdentifier(deletion.toString());
      createPtt.addColumn(alias, "VARCHAR2(4000)");
      QueryVariable element = ExpressionTranslator.getQueryVariable(deletion);
      switch (element.getVariableType()) {
      case VERTEX:
        deletes.addAll(translateDeleteElement(element, metadataConnector, alias, variableTableBinding.vertexTableMap, MetadataConnector::getSchemaQualifiedVertexTableName, MetadataConnector::getVertexTableKey));
        break;
      case EDGE:
        deletes.addAll(translateDeleteElement(element, metadataConnector, alias, variableTableBinding.edgeTableMap, MetadataConnector::getSchemaQualifiedEdgeTableName, MetadataConnector::getEdgeTableKey));
        break;
      default:
        throw new IllegalArgumentException("Cannot delete variable " + element.getName() + " of type " + element.getVariableType());
      }
    }
    return deletes;
  }

  /**
   * For each bound table, a vertex gets its adjacent edges' deletions listed before its own, so
   * the edges pointing at it are removed first. Incoming edge tables are matched on their
   * destination key and outgoing ones on their source key.
   */
  private static List<ElementDeletion> translateDeleteElement(QueryVariable element, MetadataConnector metadataConnector, String alias, Map<? extends QueryVariable, Set<String>> tableMap, BiFunction<MetadataConnector, String, SchemaQualifiedName> getTableName, BiFunction<MetadataConnector, String, List<String>> getKey)
  {
    List<ElementDeletion> deletes = new ArrayList<>();
    if (tableMap.containsKey(element)) {
      for (String tab: tableMap.get(element)) {
        List<String> key = getKey.apply(metadataConnector, tab);
        if (element.getVariableType() == QueryVariable.VariableType.VERTEX) {
          deletes.addAll(deleteAdjacentEdges(tab, alias, metadataConnector, MetadataConnector::getInputTables, MetadataConnector::getEdgeTableDstKey));
          deletes.addAll(deleteAdjacentEdges(tab, alias, metadataConnector, MetadataConnector::getOutputTables, MetadataConnector::getEdgeTableSrcKey));
        }
        String compositeKey = buildCompositeKey(tab, key);
        deletes.add(new ElementDeletion(getTableName.apply(metadataConnector, tab), compositeKey, alias));
      }
    }
    return deletes;
  }

  /**
   * Builds one deletion per edge table connected to the vertex table. The composite key combines
   * the vertex table name with the edge's key columns, so it takes the same form as the vertex's
   * own key and matches the same alias column. E.g. for table PERSONS with edge column P_ID it
   * yields 'PERSONS' || '(' || "P_ID" || ')'.
   */
  private static List<ElementDeletion> deleteAdjacentEdges(String table, String alias, MetadataConnector metadataConnector, BiFunction<MetadataConnector, String, Set<String>> getTables, BiFunction<MetadataConnector, String, List<Pair<String, String>>> getKey)
  {
    List<ElementDeletion> deletions = new ArrayList<>();
    Set<String> tables = getTables.apply(metadataConnector, table);
    for (String tab: tables) {
      SchemaQualifiedName tableName = metadataConnector.getSchemaQualifiedEdgeTableName(tab);
      List<Pair<String, String>> key = getKey.apply(metadataConnector, tab);
      List<String> keyColumns = key.stream().map(pair -> pair.first).collect(Collectors.toList());
      String compositeKey = buildCompositeKey(table, keyColumns);
      deletions.add(new ElementDeletion(tableName, compositeKey, alias));
    }
    return deletions;
  }

  /**
   * Builds an SQL text expression naming a row as table(k1,k2). For table T and key [A, B] it
   * yields 'T' || '(' || "A"|| ',' ||"B" || ')', with quoting done by the two escape helpers.
   */
  private static String buildCompositeKey(String elementTable, List<String> key)
  {
    return DbmsUtils.escapeAndEnquoteLiteral(elementTable, false) +
        " || '(' || " +
        key.stream().map(PgqlUtils::escapeAndEnquoteIdentifier).collect(Collectors.joining("|| ',' ||")) +
        " || ')'";
  }

  /**
   * Collects the named select elements for a modify query, removing duplicate names through
   * addedVars. They are: each SET value expression named after its property access, a
   * composite-key function call for each pattern vertex used by an inserted edge, and a plain
   * reference for each updated or deleted variable.
   */
  static List<ExpAsVar> generateSelectElements(ModifyQuery modifyQuery, MetadataConnector metadataConnector)
  {
    Set<String> addedVars = new HashSet<>();
    List<ExpAsVar> selectElements = new ArrayList<>();
    Set<QueryVertex> patternVertices = getPatternVertices(modifyQuery);
    TableTranslator.VariableTableBinding variableTableBinding = TableTranslator.generateVariableTableBinding(modifyQuery.getGraphPattern(), metadataConnector);
    modifyQuery.accept(new AbstractQueryExpressionVisitor() {
      @Override
      public void visit(SetPropertyExpression property)
      {
        String var = property.getPropertyAccess().toString();
        if (!addedVars.contains(var)) {
          selectElements.add(new ExpAsVar(property.getValueExpression(), var, true));
          addedVars.add(var);
        }
      }

      @Override
      public void visit(EdgeInsertion edgeInsertion)
      {
        // super.visit keeps the default traversal of the insertion, so its property expressions
        // are still visited before the endpoints are added.
        super.visit(edgeInsertion);
        addEdge(edgeInsertion.getEdge());
      }

      private void addEdge(QueryEdge queryEdge)
      {
        addVertex(queryEdge.getSrc());
        addVertex(queryEdge.getDst());
      }

      private void addVertex(QueryVertex queryVertex)
      {
        if (patternVertices.contains(queryVertex)) {
          // The key size is taken from the first table the vertex is bound to; the count is part
          // of the element name.
          int numKeyColumns = metadataConnector.getVertexTableKey(variableTableBinding.vertexTableMap.get(queryVertex).iterator().next()).size();
          String var = COMPOSITE_KEY + queryVertex.getName() + "_" + numKeyColumns;
          if (!addedVars.contains(var)) {
            selectElements.add(new ExpAsVar(
                new QueryExpression.FunctionCall(COMPOSITE_KEY_FUNCTION, Collections.singletonList(new QueryExpression.VarRef(queryVertex))),
                var,
                true));
            addedVars.add(var);
          }
        }
      }

      @Override
      public void visit(Update update)
      {
        super.visit(update);
        addVarRef(update.getElement());
      }

      @Override
      public void visit(DeleteClause deleteClause)
      {
        // Deleted variables are added directly as references; no further traversal of the clause
        // is done.
        deleteClause.getDeletions().forEach(this::addVarRef);
      }

      private void addVarRef(QueryExpression.VarRef varRef)
      {
        String var = varRef.toString();
        if (!addedVars.contains(var)) {
          selectElements.add(new ExpAsVar(varRef, var, false));
          addedVars.add(var);
        }
      }
    });
    return selectElements;
  }

  /**
   * Gathers the declared vertices of the pattern plus both endpoints of every connection, and
   * returns an empty set when there is no pattern.
   */
  private static Set<QueryVertex> getPatternVertices(ModifyQuery modifyQuery)
  {
    Set<QueryVertex> patternVertices = new HashSet<>();
    if (modifyQuery.getGraphPattern() != null) {
      patternVertices.addAll(modifyQuery.getGraphPattern().getVertices());
      modifyQuery.getGraphPattern().getConnections().forEach(connection -> {
        patternVertices.add(connection.getSrc());
        patternVertices.add(connection.getDst());
      });
    }
    return patternVertices;
  }

}
