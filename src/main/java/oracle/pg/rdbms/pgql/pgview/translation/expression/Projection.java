/*
 * Renders a SELECT statement from the clause parts given to the constructor. An empty select list
 * becomes SELECT 1. The FROM items are printed and comma-joined, and the whole list is
 * parenthesised when any item is itself a nested query. Optional clauses are appended on new lines
 * only when present, and each clause has its own emptiness test.
 */
package oracle.pg.rdbms.pgql.pgview.translation.expression;

import java.util.List;
import java.util.stream.Collectors;

import oracle.pg.rdbms.pgql.PgqlUtils;
import oracle.pg.rdbms.pgql.pgview.util.Pair;

public class Projection extends TableExpression {

    private final boolean isDistinct;
    private final String withClause;
    private final List<Pair<String, String>> selectElements;
    private final List<TableExpression> tables;
    private final String whereExpression;
    private final List<String> groupByElements;
    private final String havingExpression;
    private final List<String> orderByElements;
    private final String offset;
    private final String limit;

    /**
     * Decided once in the constructor from tables, since the list is not replaced afterwards.
     */
    private final boolean isWrapperQuery;

    public Projection(boolean isDistinct, String withClause, List<Pair<String, String>> selectElements, List<TableExpression> tables,
                      String whereExpression, List<String> groupByElements, String havingExpression, List<String> orderByElements,
                      String offset, String limit) {
        this.isDistinct = isDistinct;
        this.withClause = withClause;
        this.selectElements = selectElements;
        this.tables = tables;
        this.whereExpression = whereExpression;
        this.groupByElements = groupByElements;
        this.havingExpression = havingExpression;
        this.orderByElements = orderByElements;
        this.offset = offset;
        this.limit = limit;

        // For example, tables holding a Union yields FROM (…); tables holding only plain table
        // expressions stays unwrapped.
        this.isWrapperQuery = tables.stream().anyMatch(x -> x instanceof Projection || x instanceof Union ||
                x instanceof EmptyProjection);
    }


    @Override
    public String prettyPrint() {

        String distinctString = isDistinct ? "DISTINCT " : "";

        String selectString;
        if (selectElements.isEmpty()) {
            selectString = "1";
        }
        else {
            selectString = selectElements.stream().map(this::getSelectForm).collect(Collectors.joining(", "));
        }
        String fromString = tables.stream().map(TableExpression::prettyPrint).collect(Collectors.joining(", "));
        String whereString = getWhereString();
        String groupByString = getGroupByString();
        // An absent HAVING is signalled by null, unlike WHERE, OFFSET and LIMIT, which use the
        // empty string.
        String havingString = havingExpression == null ? "" : "\nHAVING " + havingExpression;
        String orderByString = getOrderByString();
        // OFFSET and LIMIT are omitted only when they equal the empty string exactly.
        String offsetString = "".equals(offset) ? "" : "\nOFFSET " + offset + " ROWS";
        String limitString = "".equals(limit) ? "" : "\nFETCH NEXT " + limit + " ROWS ONLY";
        if (isWrapperQuery) {
            // The parentheses go around the entire joined list, not around each item.
            fromString = "(" + fromString + ")";
        }
        // withClause is prepended with no separator, so it must be empty or end with its own
        // trailing whitespace.
        return withClause
                + "SELECT " + distinctString + selectString + "\n" +
               "FROM " + fromString + whereString + groupByString + havingString + orderByString + offsetString + limitString;
    }

    ///
    /// Transform a Pair (text, alias) into how it should appear in the select clause of the query
    ///
    private String getSelectForm(Pair<String, String> selectable) {
        // A null alias marks the text as something printed raw, such as an asterisk.
        if (selectable.second == null) { // an asterisk
            return selectable.first;
        } else {
            String alias = PgqlUtils.escapeAndEnquoteIdentifier(selectable.second);
            // With only an alias, the alias itself is the selected expression; otherwise, e.g.
            // (COUNT(*), total) renders COUNT(*) AS followed by the quoted total.
            if (selectable.first == null) { // default (projection of a label or property)
                return alias;
            } else {
                return selectable.first + " AS " + alias; // function of $start_id, $end_id, id(), start_node(), ...
            }
        }
    }

    private String getWhereString() {

        // An empty expression returns no clause; whereExpression must be non-null, since isEmpty
        // is called on it.
        if (whereExpression.isEmpty()) {
            return whereExpression;
        }
        else {
            return "\nWHERE " + whereExpression;
        }

    }

    private String getGroupByString() {
        String groupByString = "";
        // Group and order items are joined verbatim, so each must already be valid SQL text.
        if (groupByElements.size() > 0) {
            groupByString = "\nGROUP BY " + groupByElements.stream().collect(Collectors.joining(", "));
        }
        return groupByString;
    }

    private String getOrderByString() {
        String orderByString = "";
        if (orderByElements.size() > 0) {
            orderByString = "\nORDER BY " + orderByElements.stream().collect(Collectors.joining(", "));
        }
        return orderByString;
    }

}
