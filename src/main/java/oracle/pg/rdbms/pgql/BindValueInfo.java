package oracle.pg.rdbms.pgql;

import java.util.List;

import oracle.pgql.lang.ir.QueryExpression;

/**
 * Maps the bind variables of a PGQL statement onto the bind markers of its SQL statements.
 */
public class BindValueInfo
{
  public static String getBvEncoding(QueryExpression.BindVariable bindVariable)
  {
    throw new UnsupportedOperationException("not yet");
  }

  public String processBindVariables(String sql, int stmtIdx)
  {
    throw new UnsupportedOperationException("not yet");
  }

  public List<Object> getSqlBvList(int stmtIdx)
  {
    throw new UnsupportedOperationException("not yet");
  }
}
