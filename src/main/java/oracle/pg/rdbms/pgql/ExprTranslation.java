/*
 * Holds translated SQL string fragments together with an integer type family. Both are set once in
 * the constructor and read through package-private getters.
 */
package oracle.pg.rdbms.pgql;

public class ExprTranslation {

    private final String[] sql;

    private final int typeFam;

    ExprTranslation(String[] sql, int typeFam) {
        this.sql = sql;
        this.typeFam = typeFam;
    }

    String[] getSQL() {
        return sql;
    }

    int getTypeFam() {
        return typeFam;
    }

}
