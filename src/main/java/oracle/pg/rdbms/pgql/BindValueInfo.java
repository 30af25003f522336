package oracle.pg.rdbms.pgql;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.pgql.lang.ir.QueryExpression;

/**
 * Maps the bind variables of a PGQL statement onto the bind markers of its SQL statements. The
 * translation writes each PGQL bind variable in its encoded form; processBindVariables turns the
 * encodings of one SQL statement into markers and keeps their values in marker order.
 */
public class BindValueInfo
{
  private static final Pattern BV_ENCODING = Pattern.compile("\\?/\\*PGQL_BV_(\\d+)\\*/");

  private final List<Object> bindValues;
  private final Map<Integer, List<Object>> sqlBvLists = new HashMap<>();

  /**
   * @param bindValues the values of the PGQL bind variables, in the order of the statement's text
   */
  public BindValueInfo(List<Object> bindValues)
  {
    this.bindValues = bindValues;
  }

  public static String getBvEncoding(QueryExpression.BindVariable bindVariable)
  {
    return "?/*PGQL_BV_" + bindVariable.getParameterIndex() + "*/";
  }

  public String processBindVariables(String sql, int stmtIdx)
  {
    List<Object> sqlBvList = new ArrayList<>();
    Matcher matcher = BV_ENCODING.matcher(sql);
    StringBuffer processed = new StringBuffer();
    while (matcher.find())
    {
      int bvIdx = Integer.parseInt(matcher.group(1));
      if (bvIdx >= bindValues.size())
      {
        throw new PgqlToSqlException("No value for bind variable " + (bvIdx + 1));
      }
      sqlBvList.add(bindValues.get(bvIdx));
      matcher.appendReplacement(processed, "?");
    }
    matcher.appendTail(processed);
    sqlBvLists.put(stmtIdx, sqlBvList);
    return processed.toString();
  }

  public List<Object> getSqlBvList(int stmtIdx)
  {
    return sqlBvLists.get(stmtIdx);
  }
}
