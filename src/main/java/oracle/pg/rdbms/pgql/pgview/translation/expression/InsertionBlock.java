/*
 * Assembles one PL/SQL anonymous block that runs every added ElementInsertion and assigns the
 * number of inserted elements to the single bind parameter. addInsert records an insertion and
 * lets it register its key variables, which are declared once each. With a match table, the
 * inserts run once per row of a cursor over ORA$PTT_MATCH_QUERY; otherwise they run once. All
 * insertions and variables must be added before prettyPrint, which reads the lists as they are.
 */
package oracle.pg.rdbms.pgql.pgview.translation.expression;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.pg.rdbms.pgql.DbmsUtils;

public class InsertionBlock extends TableExpression {

    public boolean hasMatchTable;

    /**
     * Tracks names already declared, so repeated registration of a variable does not produce a
     * duplicate DECLARE line.
     */
    private final Set<String> declaredVariables;
    /**
     * Holds the match variables in registration order; the cursor SELECT list and both fetch
     * targets are built from it, so their positions match.
     */
    private final List<String> selectVariables;
    private final List<String> declareVariables;
    private final List<ElementInsertion> insertions;

    public InsertionBlock(boolean hasMatchTable) {
        this.hasMatchTable = hasMatchTable;

        this.declaredVariables = new HashSet<>();
        this.declareVariables = new ArrayList<>();
        this.selectVariables = new ArrayList<>();
        this.insertions = new ArrayList<>();
    }

    /**
     * Repeated calls with the same name still add to the select list when isMatchVariable is true,
     * but never add a second declaration.
     */
    public void addVariable(String variableName, String tableName, String column, boolean isMatchVariable) {
        if (isMatchVariable) {
            selectVariables.add(variableName);
        }
        if (!declaredVariables.contains(variableName)) {
            declareVariables.add("  " + variableName + "  " + tableName + "." + column + "%type;\n");
            declaredVariables.add(variableName);
        }
    }

    /**
     * Declarations follow the order in which insertions and variables are registered.
     */
    public void addInsert(ElementInsertion insert) {
        insertions.add(insert);
        insert.addVariablesToBlock(this);
    }

    @Override
    public String prettyPrint() {
        String inserts = insertions.stream().map(ElementInsertion::prettyPrint)
                                            .collect(Collectors.joining());
        String declares = String.join("", declareVariables);

        if (hasMatchTable) {
            String selectProperties = String.join(", ", selectVariables);
            // The first fetch happens before the loop and the next at the end of each pass,
            // because curs%FOUND reports the last fetch; with zero matched rows no insert runs and
            // cnt stays 0.
            return "DECLARE\n" +
                "  curs  SYS_REFCURSOR;\n" +
                "  cnt   NUMBER := 0;\n" +
                declares +
                "BEGIN\n" +
                "  open curs for\n" +
                "    " + DbmsUtils.escapeAndEnquoteLiteral("SELECT " + selectProperties +
                    "\n     FROM " + "ORA$PTT_MATCH_QUERY", false) + ";\n" +
                "  fetch curs into " + selectProperties + ";\n" +
                "  while curs%FOUND loop\n" +
                inserts +
                "    fetch curs into " + selectProperties + ";\n" +
                "  end loop;\n" +
                "  close curs;\n" +
                "  ? := cnt;\n" +
                "END;\n";
        } else {
            return "DECLARE\n" +
                    "  cnt   NUMBER := 0;\n" +
                    declares +
                    "BEGIN\n" +
                    inserts +
                    "  ? := cnt;\n" +
                    "END;\n";
        }
    }
}
