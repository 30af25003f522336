/*
 * Turns a parsed PGQL select query into one SQL string that runs the graph match inside
 * GRAPH_TABLE and does projection, grouping, having, ordering and paging in the outer query.
 * translateQuery splits the pattern constraints into label tests and filters, builds MATCH
 * patterns with getPathForVertex and getVertexLabel, and sends every expression through the
 * recursive translateExpression. Expressions of the outer clauses are translated with isColumn
 * set, so each property they read is added to a list and later exposed through COLUMNS under an
 * alias. Filters inside GRAPH_TABLE read properties directly. Scalar and EXISTS subqueries call
 * translateQuery again and get their own GRAPH_TABLE.
 */
package oracle.pg.rdbms.pgql.pgnative;

import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.pg.rdbms.pgql.PgqlToSqlException;
import oracle.pgql.lang.ir.Direction;
import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.GraphQuery;
import oracle.pgql.lang.ir.GroupBy;
import oracle.pgql.lang.ir.OrderByElem;
import oracle.pgql.lang.ir.PgqlUtils;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpression.ExpressionType;
import oracle.pgql.lang.ir.QueryPath;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.ir.QueryVariable.VariableType;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgql.lang.ir.SelectQuery;
import oracle.pgql.lang.ir.VertexPairConnection;

/**
 * This class takes the Graph IR objects and outputs the SQL Query in
 * PG_Native version <br/>
 * The ir tree is traversed in top to bottom approach, i.e. the Graph Query is
 * traversed and the appropriate SQL clauses are formulated.
 */
public class PgNativeQueryTranslator {

    /** Java Date time format */
    private static final String JAVA_DATETIME_FMT = "yyyy-MM-dd'T'HH:mm:ss.SSS";

    /** Java Date time format with timezone */
    private static final String JAVA_DATETIME_TZ_FMT = "yyyy-MM-dd'T'HH:mm:ss.SSSxxx";

    /** SQL datetime with offset format */
    private static final String DATETIME_TZ_FMT = "'SYYYY-MM-DD\"T\"HH24:MI:SS.FFTZH:TZM'";

    /**
     * Translates the Graph IR Query to PG_Native SQL Query
     * 
     * @return PG_Native SQL query
     */
    public static String translateQuery(GraphQuery gq) {
        // Only a SelectQuery can be translated; any other GraphQuery kind fails at this cast with
        // a ClassCastException.
        SelectQuery select = (SelectQuery) gq;
        Set<VertexPairConnection> vertexPairConnections = select.getGraphPattern().getConnections();
        Set<QueryVertex> queryVertices = select.getGraphPattern().getVertices();

        // separate has_label expressions from other expressions
        Set<QueryExpression> labelExpressions = new HashSet<QueryExpression>();
        // A LinkedHashSet keeps the filters in the order the IR gives them. Label tests go to a
        // plain HashSet because they are only looked up by variable name.
        Set<QueryExpression> whereElements = new LinkedHashSet<>();

        select.getGraphPattern().getConstraints().stream().forEach(e -> {
            if (e.getExpType() == ExpressionType.FUNCTION_CALL) {
                QueryExpression.FunctionCall fc = (QueryExpression.FunctionCall) e;
                // Only a top-level has_label call without a package name becomes a label test in
                // MATCH. One nested in AND or OR, or qualified by a package, stays a filter and is
                // later written as an ordinary function call.
                if (fc.getPackageName() == null && fc.getFunctionName().equalsIgnoreCase("has_label")) {
                    labelExpressions.add(e);
                    return;
                }
            }
            whereElements.add(e);
        });

        ArrayList<String> paths = new ArrayList<>();
        Set<QueryVertex> matchedVertices = new HashSet<>();
        String path = "";
        // Each connection becomes source, edge and destination in one pattern. For example, a
        // connection from a to b over edge e with no labels gives (a)-[e]->(b), or (a)-[e]-(b)
        // when the direction is ANY. Any direction other than ANY is written as an arrow from the
        // source to the destination.
        for (VertexPairConnection vpc : vertexPairConnections) {
            if (vpc instanceof QueryPath) {
                // Variable-length paths have no translation here, so the whole query is rejected
                // rather than translated in part.
                throw new UnsupportedOperationException("Variable length paths are not supported in PG_Native");
            }
            path = "";
            QueryVertex src = vpc.getSrc();
            QueryVertex dst = vpc.getDst();
            path += getPathForVertex(src, labelExpressions, true);
            path += "-";
            path += getPathForVertex(vpc, labelExpressions, false);
            path += (vpc.getDirection() == Direction.ANY ? "-" : "->");
            path += getPathForVertex(dst, labelExpressions, true);
            paths.add(path);
            // Recording both endpoints lets the next loop tell which vertices still need a pattern
            // of their own.
            matchedVertices.add(src);
            matchedVertices.add(dst);
        }

        //In case there are vertices which aren't part of any path, they needs to be added to the match clause
        for (QueryVertex v : queryVertices) {
            if (!matchedVertices.contains(v)) {
                // Such a vertex becomes a single-vertex pattern such as (c) in the comma-separated
                // MATCH list.
                paths.add(getPathForVertex(v, labelExpressions, true));
            }
        }

        //Translate select clause
        List<ExpAsVar> projectionElements = select.getProjection().getElements();
        // This HashSet merges the property columns gathered from SELECT, GROUP BY, HAVING and
        // ORDER BY, so a property used in several clauses is exposed only once. The order of
        // columns in COLUMNS follows the set, not the query.
        Set<String> columnsElement = new HashSet<>();
        ArrayList<String> selectElements = new ArrayList<>();
        ArrayList<String> selectColumn = new ArrayList<>();
        for (ExpAsVar expAsVar : projectionElements) {
            // tryToDereference replaces a reference to an alias with the aliased expression.
            // isColumn makes each property access get recorded in selectColumn and written as its
            // COLUMNS alias. For example, AVG(a.age) becomes AVG over that alias, with a.age
            // listed in COLUMNS and averaged outside GRAPH_TABLE.
            selectElements.add(translateExpression(tryToDereference(expAsVar.getExp()), selectColumn, true) + " AS "
                    + PgqlUtils.printIdentifier(expAsVar.getName()));
        }

        columnsElement.addAll(selectColumn);

        //Translate where clause
        ArrayList<String> whereElementsVisited = new ArrayList<>();
        for (QueryExpression qe : whereElements) {
            // Filters run inside GRAPH_TABLE, where the pattern variables are in scope, so
            // isColumn is false and properties are written as variable.property. With isColumn
            // false, the null column list is never touched.
            whereElementsVisited.add(translateExpression(qe, null, false));
        }

        //Translate group by clause
        GroupBy gp = select.getGroupBy();
        // A query without GROUP BY gets an empty list here and so no GROUP BY clause.
        List<ExpAsVar> gpElements = gp == null ? new ArrayList<>() : gp.getElements();
        ArrayList<String> gpColumn = new ArrayList<>();
        ArrayList<String> groupByElements = new ArrayList<>();
        for (ExpAsVar expAsVar : gpElements) {
            // Group keys take the same alias path as SELECT. So SELECT a.name GROUP BY a.name
            // produces identical COLUMNS entries, which the set merges into one alias that both
            // clauses use.
            groupByElements.add(translateExpression(tryToDereference(expAsVar.getExp()), gpColumn, true));
        }

        columnsElement.addAll(gpColumn);

        //Translate having clause
        QueryExpression having = select.getHaving();
        ArrayList<String> havingcol = new ArrayList<>();
        // HAVING is translated with isColumn set, so an aggregate over a property, such as
        // COUNT(a.x), refers to a COLUMNS alias outside GRAPH_TABLE.
        String sqlHaving = having == null ? null : translateExpression(having, havingcol, true);

        columnsElement.addAll(havingcol);

        //Translate order by clause
        List<OrderByElem> orderByElems = select.getOrderBy().getElements();
        ArrayList<String> orderByElements = new ArrayList<>();
        ArrayList<String> orderByColumn = new ArrayList<>();
        // Each key is dereferenced first, so ordering by a SELECT alias sorts by that alias's
        // expression. The direction is written out for every key.
        for (OrderByElem orderByElem : orderByElems) {
            orderByElements.add(translateExpression(tryToDereference(orderByElem.getExp()), orderByColumn, true)
                    + (orderByElem.isAscending() ? " ASC" : " DESC"));
        }

        columnsElement.addAll(orderByColumn);

        //Generate PG Native query
        String sqlQuery = "SELECT " + (select.getProjection().isDistinct() ? "DISTINCT " : "")
                + String.join(", ", selectElements);

        // The graph name goes through printIdentifier, like the labels and the column aliases.
        sqlQuery += " FROM GRAPH_TABLE( " + PgqlUtils.printIdentifier(select.getGraphName().getName());

        // Connection patterns come first, in the set's order, followed by the standalone vertices.
        sqlQuery += " MATCH " + String.join(", ", paths);

        // The constraints are joined with "and" inside GRAPH_TABLE, in the order of the query, so
        // that bind variables keep their positions.
        if (whereElementsVisited.size() > 0)
            sqlQuery += " WHERE " + String.join(" and ", whereElementsVisited);

        // The outer SELECT, GROUP BY, HAVING and ORDER BY can only see what COLUMNS exposes, so
        // each property they use must have been collected above. The two closing parentheses end
        // COLUMNS and then GRAPH_TABLE. COLUMNS may not be empty, so a query that uses no
        // property, such as a COUNT(*), gets a constant column.
        sqlQuery += " COLUMNS( " + (columnsElement.isEmpty() ? "1 AS ONE" : String.join(", ", columnsElement)) + "))";

        // The outer clauses refer only to the COLUMNS aliases gathered above, which is why they
        // come after GRAPH_TABLE closes.
        if (groupByElements.size() > 0)
            sqlQuery += " GROUP BY " + String.join(", ", groupByElements);

        if (sqlHaving != null)
            sqlQuery += " HAVING " + sqlHaving;

        if (orderByElements.size() > 0)
            sqlQuery += " ORDER BY " + String.join(", ", orderByElements);

        // OFFSET is appended before FETCH FIRST, the order SQL requires. This is also the order in
        // which their bind markers appear in the text.
        if (select.getOffset() != null)
            sqlQuery += getLimitOffset(select.getOffset(), false);

        if (select.getLimit() != null)
            sqlQuery += getLimitOffset(select.getLimit(), true);

        return sqlQuery;
    }

    /**
     * Translates Limit and Offset clauses to PG_Native
     * 
     * @return LIMIT or OFFSET clauses in PG Native syntax
     */
    public static String getLimitOffset(QueryExpression qe, boolean isLimit) {
        // Only an integer constant or a bind variable is accepted. For example, a limit of 10
        // gives FETCH FIRST 10 ROWS ONLY, an offset of 5 gives OFFSET 5 ROWS, and a bind variable
        // gives a ? in the same place.
        switch (qe.getExpType()) {
        case INTEGER:
            return (isLimit
                    ? (" FETCH FIRST " + ((QueryExpression.Constant.ConstInteger) qe).getValue() + " ROWS ONLY")
                    : (" OFFSET " + ((QueryExpression.Constant.ConstInteger) qe).getValue() + " ROWS"));

        case BIND_VARIABLE:
            return (isLimit ? " FETCH FIRST ? ROWS ONLY" : " OFFSET ? ROWS");
        default:
            throw new UnsupportedOperationException(qe.getExpType() + " is not supported in "
                    + (isLimit ? "LIMIT" : "OFFSET") + " clause");
        }

    }

    /**
     * matches and returns the label corresponding to a vertex in the list of label expressions
     * @return vertex label corresponding to the variable specified
     */
    public static String getVertexLabel(String var, Set<QueryExpression> queryExpressions) throws PgqlToSqlException {

        // Each entry is treated as a has_label call whose first argument is a variable reference
        // and whose second is a string constant. The split in translateQuery checks only the
        // function name, so any other argument shape fails at these casts.
        Iterator<QueryExpression> it = queryExpressions.iterator();
        while (it.hasNext()) {

            QueryExpression qe = it.next();
            QueryExpression.FunctionCall fc = (QueryExpression.FunctionCall) qe;
            // Names match case-insensitively and the first match wins. Because the set is a
            // HashSet, which label is used is not fixed when one variable has two label tests. No
            // match returns null, which means no IS part.
            if (var.equalsIgnoreCase(
                    ((QueryExpression.VarRef) (fc.getArgs().get(0))).getVariable().getName())) {
                return ((QueryExpression.Constant.ConstString) fc.getArgs().get(1)).getValue();
            }

        }
        return null;

    }

    /**
     * Returns the pattern of the vertex or edge in the PG_Native syntax
     * @return pattern for the vertex in PG native syntax
     */
    public static String getPathForVertex(QueryVariable v, Set<QueryExpression> qe, boolean isVertex) {

        // Vertices use parentheses and edges use square brackets. One method serves both because
        // only the brackets differ.
        String path = (isVertex ? "(" : "[");
        // An anonymous variable prints no name, but its name is still used to look up a label, so
        // a labelled anonymous element becomes a pattern holding only the IS part.
        if (!v.isAnonymous()) {
            path += v.getName();
        }
        String label = getVertexLabel(v.getName(), qe);
        if (label != null)
            path += " IS " + PgqlUtils.printIdentifier(label);
        path += (isVertex ? ")" : "]");
        return path;
    }

    /**
     * Only a reference to an expression alias can be replaced. A reference of any other variable
     * type has no value to place in COLUMNS and is rejected. Expressions that are not references
     * are returned unchanged.
     */
    private static QueryExpression tryToDereference(QueryExpression exp) {
        // Use expression directly in COLUMNS clause, e.g.: SELECT A.name GROUP BY A.name
        if (exp.getExpType() == ExpressionType.VARREF) {
            QueryExpression.VarRef varRef = (QueryExpression.VarRef) exp;
            if (varRef.getVariable().getVariableType() == VariableType.EXP_AS_VAR) {
                ExpAsVar expAsVar = (ExpAsVar) varRef.getVariable();
                return expAsVar.getExp();
            } else
                throw new UnsupportedOperationException(
                        varRef.getVariable().getVariableType() + " Cannot be projected in COLUMNS clause");
        }

        return exp;
    }

    /**
     * Translates the IR expression to PG_Native SQL expression
     * @return A String representing the PG Native SQL translation of the IR expression
     */
    public static String translateExpression(QueryExpression qe, List<String> columnElem, boolean isColumn) {
        // Recurses over the expression tree. columnElem and isColumn are passed unchanged to every
        // child, so property accesses at any depth are collected the same way.
        ExpressionType expType = qe.getExpType();
        switch (expType) {
        case INTEGER:
            return String.valueOf(((QueryExpression.Constant.ConstInteger) qe).getValue());
        case BIND_VARIABLE:
            return "?";
        case DECIMAL:
            return String.valueOf(((QueryExpression.Constant.ConstDecimal) qe).getValue());
        case DATE:
            // DATE, TIME and TIME WITH TIME ZONE constants become SQL typed literals built from
            // the value's toString, for example DATE '2020-01-15'.
            return "DATE '" + ((QueryExpression.Constant.ConstDate) qe).getValue().toString() + "'";
        case TIMESTAMP:
            java.time.LocalDateTime ts = ((QueryExpression.Constant.ConstTimestamp) qe).getValue();
            java.time.ZoneId tsz = java.time.ZoneId.systemDefault();
            java.time.OffsetDateTime tsodt = ts.atOffset(tsz.getRules().getOffset(ts));

            String tsdate = tsodt.format(DateTimeFormatter.ofPattern(JAVA_DATETIME_FMT));
            return new StringBuilder().append("TO_TIMESTAMP_TZ('").append(tsdate).append("', ")
                    .append(DATETIME_TZ_FMT).append(")").toString();
        case STRING:
            return PgqlUtils.printLiteral(((QueryExpression.Constant.ConstString) qe).getValue());
        case TIME:
            return "TIME '" + ((QueryExpression.Constant.ConstTime) qe).getValue().toString() + "'";
        case TIME_WITH_TIMEZONE:
            return "TIME '" + ((QueryExpression.Constant.ConstTimeWithTimezone) qe).getValue().toString()
                    + "'";

        case TIMESTAMP_WITH_TIMEZONE:
            java.time.OffsetDateTime tsodt1 = ((QueryExpression.Constant.ConstTimestampWithTimezone) qe).getValue();
            // The xxx pattern writes the offset with a colon, +00:00 included, to line up with the
            // TZH:TZM part of the SQL format.
            String tsdate1 = tsodt1.format(DateTimeFormatter.ofPattern(JAVA_DATETIME_TZ_FMT));
            return new StringBuilder().append("TO_TIMESTAMP_TZ('").append(tsdate1).append("', ")
                    .append(DATETIME_TZ_FMT).append(")").toString();
        case PROP_ACCESS:
            QueryExpression.PropertyAccess pa = (QueryExpression.PropertyAccess) qe;
            // In the outer clauses, the property is added as variable.property AS alias and then
            // replaced by that alias. A property used twice adds the same entry twice, and the set
            // in translateQuery merges the copies.
            if (isColumn) {
                columnElem.add(PgqlUtils.printIdentifier(pa.getVariable().getName()) + "."
                        + PgqlUtils.printIdentifier(pa.getPropertyName()) + " AS "
                        + PgqlUtils.printIdentifier(pa.toString()));
                return PgqlUtils.printIdentifier(pa.toString());
            } else
                return PgqlUtils.printIdentifier(pa.getVariable().getName()) + "."
                        + PgqlUtils.printIdentifier(pa.getPropertyName());
        case GREATER:
            QueryExpression.RelationalExpression.Greater gr = (QueryExpression.RelationalExpression.Greater) qe;
            // Every binary operator is wrapped in parentheses, so the tree's grouping survives
            // whatever SQL's precedence is. For example, Add(a, Mul(b, c)) gives (a + (b * c)).
            return "(" + translateExpression(gr.getExp1(), columnElem, isColumn) + " > "
                    + translateExpression(gr.getExp2(), columnElem, isColumn) + ")";
        case GREATER_EQUAL:
            QueryExpression.RelationalExpression.GreaterEqual gre = (QueryExpression.RelationalExpression.GreaterEqual) qe;
            return "(" + translateExpression(gre.getExp1(), columnElem, isColumn) + " >= "
                    + translateExpression(gre.getExp2(), columnElem, isColumn) + ")";
        case LESS:
            QueryExpression.RelationalExpression.Less le = (QueryExpression.RelationalExpression.Less) qe;
            return "(" + translateExpression(le.getExp1(), columnElem, isColumn) + " < "
                    + translateExpression(le.getExp2(), columnElem, isColumn) + ")";
        case LESS_EQUAL:
            QueryExpression.RelationalExpression.LessEqual lee = (QueryExpression.RelationalExpression.LessEqual) qe;
            return "(" + translateExpression(lee.getExp1(), columnElem, isColumn) + " <= "
                    + translateExpression(lee.getExp2(), columnElem, isColumn) + ")";
        case SUB:
            QueryExpression.ArithmeticExpression.Sub sub = (QueryExpression.ArithmeticExpression.Sub) qe;
            return "(" + translateExpression(sub.getExp1(), columnElem, isColumn) + " - "
                    + translateExpression(sub.getExp2(), columnElem, isColumn) + ")";
        case ADD:
            QueryExpression.ArithmeticExpression.Add add = (QueryExpression.ArithmeticExpression.Add) qe;
            return "(" + translateExpression(add.getExp1(), columnElem, isColumn) + " + "
                    + translateExpression(add.getExp2(), columnElem, isColumn) + ")";
        case MUL:
            QueryExpression.ArithmeticExpression.Mul mul = (QueryExpression.ArithmeticExpression.Mul) qe;
            return "(" + translateExpression(mul.getExp1(), columnElem, isColumn) + " * "
                    + translateExpression(mul.getExp2(), columnElem, isColumn) + ")";
        case DIV:
            QueryExpression.ArithmeticExpression.Div div = (QueryExpression.ArithmeticExpression.Div) qe;
            return "(" + translateExpression(div.getExp1(), columnElem, isColumn) + " / "
                    + translateExpression(div.getExp2(), columnElem, isColumn) + ")";
        case MOD:
            QueryExpression.ArithmeticExpression.Mod mod = (QueryExpression.ArithmeticExpression.Mod) qe;
            // Modulo is written as the MOD function rather than as an infix operator.
            return "(MOD(" + translateExpression(mod.getExp1(), columnElem, isColumn) + ", "
                    + translateExpression(mod.getExp2(), columnElem, isColumn) + "))";
        case UMIN:
            QueryExpression.ArithmeticExpression.UMin umin = (QueryExpression.ArithmeticExpression.UMin) qe;
            // The operand is parenthesized so that negation applies to the whole subexpression,
            // e.g. -((a + b)).
            return "-(" + translateExpression(umin.getExp(), columnElem, isColumn) + ")";
        case AND:
            QueryExpression.LogicalExpression.And and = (QueryExpression.LogicalExpression.And) qe;
            return "(" + translateExpression(and.getExp1(), columnElem, isColumn) + " AND "
                    + translateExpression(and.getExp2(), columnElem, isColumn) + ")";
        case OR:
            QueryExpression.LogicalExpression.Or or = (QueryExpression.LogicalExpression.Or) qe;
            return "(" + translateExpression(or.getExp1(), columnElem, isColumn) + " OR "
                    + translateExpression(or.getExp2(), columnElem, isColumn) + ")";
        case NOT:
            QueryExpression.LogicalExpression.Not not = (QueryExpression.LogicalExpression.Not) qe;
            return "NOT (" + translateExpression(not.getExp(), columnElem, isColumn) + ")";
        case EQUAL:
            QueryExpression.RelationalExpression.Equal eq = (QueryExpression.RelationalExpression.Equal) qe;
            return "(" + translateExpression(eq.getExp1(), columnElem, isColumn) + " = "
                    + translateExpression(eq.getExp2(), columnElem, isColumn) + ")";
        case NOT_EQUAL:
            QueryExpression.RelationalExpression.NotEqual neq = (QueryExpression.RelationalExpression.NotEqual) qe;
            return "(" + translateExpression(neq.getExp1(), columnElem, isColumn) + " <> "
                    + translateExpression(neq.getExp2(), columnElem, isColumn) + ")";
        case CONCAT:
            QueryExpression.ConcatExpression concat = (QueryExpression.ConcatExpression) qe;
            return "(" + translateExpression(concat.getExp1(), columnElem, isColumn) + " || "
                    + translateExpression(concat.getExp2(), columnElem, isColumn) + ")";
        case AGGR_COUNT:
            QueryExpression.Aggregation.AggrCount aggrCount = (QueryExpression.Aggregation.AggrCount) qe;
            // Aggregates keep their DISTINCT flag. When an aggregate's argument is a property in
            // an outer clause, it becomes a COLUMNS alias, so the aggregate is computed outside
            // GRAPH_TABLE.
            return "COUNT(" + (aggrCount.isDistinct() ? "DISTINCT " : "")
                    + translateExpression(aggrCount.getExp(), columnElem, isColumn) + ")";
        case AGGR_MIN:
            QueryExpression.Aggregation.AggrMin aggrMin = (QueryExpression.Aggregation.AggrMin) qe;
            return "MIN(" + (aggrMin.isDistinct() ? "DISTINCT " : "")
                    + translateExpression(aggrMin.getExp(), columnElem, isColumn) + ")";
        case AGGR_MAX:
            QueryExpression.Aggregation.AggrMax aggrMax = (QueryExpression.Aggregation.AggrMax) qe;
            return "MAX(" + (aggrMax.isDistinct() ? "DISTINCT " : "")
                    + translateExpression(aggrMax.getExp(), columnElem, isColumn) + ")";
        case AGGR_SUM:
            QueryExpression.Aggregation.AggrSum aggrSum = (QueryExpression.Aggregation.AggrSum) qe;
            return "SUM(" + (aggrSum.isDistinct() ? "DISTINCT " : "")
                    + translateExpression(aggrSum.getExp(), columnElem, isColumn) + ")";
        case AGGR_AVG:
            QueryExpression.Aggregation.AggrAvg aggrAvg = (QueryExpression.Aggregation.AggrAvg) qe;
            return "AVG(" + (aggrAvg.isDistinct() ? "DISTINCT " : "")
                    + translateExpression(aggrAvg.getExp(), columnElem, isColumn) + ")";
        case AGGR_LISTAGG:
            QueryExpression.Aggregation.AggrListagg aggrListagg = (QueryExpression.Aggregation.AggrListagg) qe;
            String rslt = "LISTAGG(" + (aggrListagg.isDistinct() ? "DISTINCT " : "")
                    + translateExpression(aggrListagg.getExp(), columnElem, isColumn);

            // The separator is optional; without one, only the expression is passed to LISTAGG.
            if (aggrListagg.getSeparator() != null) {
                rslt += ", " + PgqlUtils.printLiteral(aggrListagg.getSeparator());
            }
            rslt += ")";
            return rslt;
        case VARREF:
            QueryExpression.VarRef varRef = (QueryExpression.VarRef) qe;
            // A variable reference is replaced by the aliased expression, which is then translated
            // again. References to other kinds of variables throw in tryToDereference.
            return translateExpression(tryToDereference(varRef), columnElem, isColumn);

        case STAR:
            // Written unchanged, as in COUNT(*).
            return "*";
        case SCALAR_SUBQUERY:
            // A subquery is translated as a whole new query with its own GRAPH_TABLE and COLUMNS.
            // Its properties are not added to the enclosing columnElem.
            return ("( " + translateQuery((((QueryExpression.ScalarSubquery) qe).getQuery())) + " )");
        case CAST:
            QueryExpression.Function.Cast cast = (QueryExpression.Function.Cast) qe;
            // The IR type name is adjusted to SQL spelling, so TIMESTAMP WITH TIMEZONE becomes
            // TIMESTAMP WITH TIME ZONE. Names without TIMEZONE pass through unchanged.
            String normalizedType = cast.getTargetTypeName().replace("TIMEZONE", "TIME ZONE");
            return "CAST(" + translateExpression(cast.getExp(), columnElem, isColumn) + " AS "
                    + normalizedType + ")";
        case EXISTS:
            return ("EXISTS ( " + translateQuery((((QueryExpression.Function.Exists) qe).getQuery())) + " )");
        case FUNCTION_CALL:
            QueryExpression.FunctionCall functionCall = (QueryExpression.FunctionCall) qe;
            // Arguments are translated in order and joined with commas. A package name, when
            // present, prefixes the function name with a dot, giving pkg.f(x, y).
            String expressions = functionCall.getArgs().stream()
                    .map(e -> translateExpression(e, columnElem, isColumn))
                    .collect(Collectors.joining(", "));

            String packageNamePart = functionCall.getPackageName() == null ? ""
                    : functionCall.getPackageName() + ".";

            return packageNamePart + functionCall.getFunctionName() + "(" + expressions + ")";
        case EXTRACT_EXPRESSION:
            QueryExpression.ExtractExpression extractExpression = (QueryExpression.ExtractExpression) qe;
            // The field enum constant's name is written directly as the SQL keyword.
            return "EXTRACT(" + extractExpression.getField().name() + " FROM "
                    + translateExpression(extractExpression.getExp(), columnElem, isColumn) + ")";

        case IN_EXPRESSION:
            QueryExpression.InPredicate ip = (QueryExpression.InPredicate) qe;
            // The value list is translated through the IN_VALUE_LIST case, which supplies its own
            // parentheses.
            return translateExpression(ip.getExp(), columnElem, isColumn) + " IN "
                    + translateExpression(ip.getInValueList(), columnElem, isColumn);
        case IN_VALUE_LIST:
            QueryExpression.InPredicate.InValueList ivl = (QueryExpression.InPredicate.InValueList) qe;
            QueryExpression.ExpressionType arrayType = ivl.getArrayElementType();
            String str_ivl = "";
            // Each element type is read from its own array. Only the listed types produce values;
            // any other type leaves the empty string.
            switch (arrayType) {
            case INTEGER:
                str_ivl = Arrays.stream(ivl.getIntegerValues()).mapToObj(val -> String.valueOf(val))
                        .collect(Collectors.joining(", ", "( ", " )"));
                break;
            case DECIMAL:
                str_ivl = Arrays.stream(ivl.getDecimalValues()).mapToObj(val -> String.valueOf(val))
                        .collect(Collectors.joining(", ", "( ", " )"));
                break;
            case DATE:
                str_ivl = Arrays.stream(ivl.getDateValues()).map(ld -> {
                    // Each date becomes midnight UTC with an explicit offset. For example,
                    // 2020-01-15 gives TO_TIMESTAMP_TZ('2020-01-15T00:00:00.000+00:00', followed
                    // by the SQL format).
                    String datetimeStr = ld.atStartOfDay(java.time.ZoneOffset.UTC)
                            .format(DateTimeFormatter.ofPattern(JAVA_DATETIME_TZ_FMT));
                    return new StringBuilder().append("TO_TIMESTAMP_TZ('").append(datetimeStr)
                            .append("', ").append(DATETIME_TZ_FMT).append(")").toString();
                }).collect(Collectors.joining(", ", "( ", " )"));
                break;
            case TIMESTAMP:
                str_ivl = Arrays.stream(ivl.getTimestampValues()).map(ldt -> {
                    java.time.ZoneId zone = java.time.ZoneId.systemDefault();
                    java.time.OffsetDateTime odt = ldt.atOffset(zone.getRules().getOffset(ldt));
                    String datetimeStr = odt
                            .format(DateTimeFormatter.ofPattern(JAVA_DATETIME_FMT));
                    return new StringBuilder().append("TO_TIMESTAMP_TZ('").append(datetimeStr)
                            .append("', ").append(DATETIME_TZ_FMT).append(")").toString();
                }).collect(Collectors.joining(", ", "( ", " )"));
                break;
            case STRING:
                str_ivl = Arrays.stream(ivl.getStringValues()).map(str -> PgqlUtils.printLiteral(str))
                        .collect(Collectors.joining(", ", "( ", " )"));
                break;
            default:
            }
            return str_ivl;
        case IS_NULL:
            QueryExpression.IsNull isNull = (QueryExpression.IsNull) qe;
            // IS NULL follows the translated operand with no extra parentheses.
            return translateExpression(isNull.getExp(), columnElem, isColumn) + " IS NULL";
        case IF_ELSE:
            QueryExpression.IfElse ifElse = (QueryExpression.IfElse) qe;
            String elseClause = "";
            // IF_ELSE becomes a searched CASE. The ELSE branch is added only when a third
            // expression exists; without it, SQL yields NULL when the condition fails.
            if (ifElse.getExp3() != null) {
                elseClause += " ELSE " + translateExpression(ifElse.getExp3(), columnElem, isColumn);
            }
            return "CASE WHEN " + translateExpression(ifElse.getExp1(), columnElem, isColumn) + " THEN "
                    + translateExpression(ifElse.getExp2(), columnElem, isColumn) + elseClause + " END";
        case SIMPLE_CASE:
            QueryExpression.SimpleCase simpleCase = (QueryExpression.SimpleCase) qe;
            String result = "CASE "
                    + translateExpression(simpleCase.getCaseOperand(), columnElem, isColumn) + " "; // Case Operand
            // Each WHEN/THEN pair is translated in order and joined with spaces, giving for
            // example CASE x WHEN 1 THEN 'a' WHEN 2 THEN 'b' END.
            result += simpleCase.getWhenThenExps().stream()
                    .map(x -> "WHEN " + translateExpression(x.getWhen(), columnElem, isColumn)
                            + " THEN " + translateExpression(x.getThen(), columnElem, isColumn))
                    .collect(Collectors.joining(" "));

            if (simpleCase.getElseExp() != null) {
                result += " ELSE " + translateExpression(simpleCase.getElseExp(), columnElem, isColumn);
            }
            result += " END";
            return result;
        case SUBSTRING:
            QueryExpression.SubstringExpression substring = (QueryExpression.SubstringExpression) qe;
            // SUBSTRING maps to SUBSTR with the start position and, when given, the length as a
            // third argument.
            String res = "SUBSTR(" + translateExpression(substring.getExp(), columnElem, isColumn)
                    + ", " + translateExpression(substring.getStartPosition(), columnElem, isColumn);
            if (substring.getStringLength() != null) {
                res += ", " + translateExpression(substring.getStringLength(), columnElem, isColumn);
            }
            res += ")";
            return res;

        default:
            // Any expression type not handled above is rejected rather than emitted as partial
            // SQL.
            throw new IllegalArgumentException("Unsupported expression " + qe.getExpType());
        }
    }

}
