// Stand-in for the PGQL parser's IR visitor, written from this project's callers.
package oracle.pgql.lang.util;

import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.GraphPattern;
import oracle.pgql.lang.ir.GraphQuery;
import oracle.pgql.lang.ir.GroupBy;
import oracle.pgql.lang.ir.OrderBy;
import oracle.pgql.lang.ir.OrderByElem;
import oracle.pgql.lang.ir.Projection;
import oracle.pgql.lang.ir.QueryEdge;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpression.*;
import oracle.pgql.lang.ir.QueryPath;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgql.lang.ir.SelectQuery;
import oracle.pgql.lang.ir.modify.DeleteClause;
import oracle.pgql.lang.ir.modify.EdgeInsertion;
import oracle.pgql.lang.ir.modify.InsertClause;
import oracle.pgql.lang.ir.modify.ModifyQuery;
import oracle.pgql.lang.ir.modify.SetPropertyExpression;
import oracle.pgql.lang.ir.modify.Update;
import oracle.pgql.lang.ir.modify.UpdateClause;
import oracle.pgql.lang.ir.modify.VertexInsertion;

/**
 * Visits every node and its children, depth first, in the order of the text: each visit method
 * calls accept on the node's children. Overriding a visit without calling super stops the descent
 * below that node. Subqueries (EXISTS, scalar) are descended into; a VarRef is a leaf (the
 * expression of a referenced ExpAsVar is not visited again).
 */
public abstract class AbstractQueryExpressionVisitor {

  private void visitAll(Iterable<? extends QueryExpression> exps) {
    for (QueryExpression exp : exps) {
      exp.accept(this);
    }
  }

  private void visitIfPresent(QueryExpression exp) {
    if (exp != null) {
      exp.accept(this);
    }
  }

  public void visit(Constant.ConstInteger constInteger) {
  }

  public void visit(Constant.ConstDecimal constDecimal) {
  }

  public void visit(Constant.ConstString constString) {
  }

  public void visit(Constant.ConstBoolean constBoolean) {
  }

  public void visit(Constant.ConstDate constDate) {
  }

  public void visit(Constant.ConstTime constTime) {
  }

  public void visit(Constant.ConstTimeWithTimezone constTimeWithTimezone) {
  }

  public void visit(Constant.ConstTimestamp constTimestamp) {
  }

  public void visit(Constant.ConstTimestampWithTimezone constTimestampWithTimezone) {
  }

  public void visit(BindVariable bindVariable) {
  }

  public void visit(VarRef varRef) {
  }

  public void visit(PropertyAccess propertyAccess) {
  }

  public void visit(Star star) {
  }

  public void visit(InPredicate.InValueList inValueList) {
  }

  public void visit(ArithmeticExpression.Add add) {
    add.getExp1().accept(this);
    add.getExp2().accept(this);
  }

  public void visit(ArithmeticExpression.Sub sub) {
    sub.getExp1().accept(this);
    sub.getExp2().accept(this);
  }

  public void visit(ArithmeticExpression.Mul mul) {
    mul.getExp1().accept(this);
    mul.getExp2().accept(this);
  }

  public void visit(ArithmeticExpression.Div div) {
    div.getExp1().accept(this);
    div.getExp2().accept(this);
  }

  public void visit(ArithmeticExpression.Mod mod) {
    mod.getExp1().accept(this);
    mod.getExp2().accept(this);
  }

  public void visit(LogicalExpression.And and) {
    and.getExp1().accept(this);
    and.getExp2().accept(this);
  }

  public void visit(LogicalExpression.Or or) {
    or.getExp1().accept(this);
    or.getExp2().accept(this);
  }

  public void visit(RelationalExpression.Equal equal) {
    equal.getExp1().accept(this);
    equal.getExp2().accept(this);
  }

  public void visit(RelationalExpression.NotEqual notEqual) {
    notEqual.getExp1().accept(this);
    notEqual.getExp2().accept(this);
  }

  public void visit(RelationalExpression.Greater greater) {
    greater.getExp1().accept(this);
    greater.getExp2().accept(this);
  }

  public void visit(RelationalExpression.GreaterEqual greaterEqual) {
    greaterEqual.getExp1().accept(this);
    greaterEqual.getExp2().accept(this);
  }

  public void visit(RelationalExpression.Less less) {
    less.getExp1().accept(this);
    less.getExp2().accept(this);
  }

  public void visit(RelationalExpression.LessEqual lessEqual) {
    lessEqual.getExp1().accept(this);
    lessEqual.getExp2().accept(this);
  }

  public void visit(ConcatExpression concatExpression) {
    concatExpression.getExp1().accept(this);
    concatExpression.getExp2().accept(this);
  }

  public void visit(ArithmeticExpression.UMin uMin) {
    uMin.getExp().accept(this);
  }

  public void visit(LogicalExpression.Not not) {
    not.getExp().accept(this);
  }

  public void visit(IsNull isNull) {
    isNull.getExp().accept(this);
  }

  public void visit(Function.Cast cast) {
    cast.getExp().accept(this);
  }

  public void visit(ExtractExpression extractExpression) {
    extractExpression.getExp().accept(this);
  }

  public void visit(Aggregation.AggrCount aggrCount) {
    aggrCount.getExp().accept(this);
  }

  public void visit(Aggregation.AggrMin aggrMin) {
    aggrMin.getExp().accept(this);
  }

  public void visit(Aggregation.AggrMax aggrMax) {
    aggrMax.getExp().accept(this);
  }

  public void visit(Aggregation.AggrSum aggrSum) {
    aggrSum.getExp().accept(this);
  }

  public void visit(Aggregation.AggrAvg aggrAvg) {
    aggrAvg.getExp().accept(this);
  }

  public void visit(Aggregation.AggrListagg aggrListagg) {
    aggrListagg.getExp().accept(this);
  }

  public void visit(Aggregation.AggrArrayAgg aggrArrayAgg) {
    aggrArrayAgg.getExp().accept(this);
  }

  public void visit(FunctionCall functionCall) {
    visitAll(functionCall.getArgs());
  }

  public void visit(Function.Exists exists) {
    exists.getQuery().accept(this);
  }

  public void visit(ScalarSubquery scalarSubquery) {
    scalarSubquery.getQuery().accept(this);
  }

  public void visit(InPredicate inPredicate) {
    inPredicate.getExp().accept(this);
    inPredicate.getInValueList().accept(this);
  }

  public void visit(IfElse ifElse) {
    ifElse.getExp1().accept(this);
    ifElse.getExp2().accept(this);
    visitIfPresent(ifElse.getExp3());
  }

  public void visit(SimpleCase simpleCase) {
    simpleCase.getCaseOperand().accept(this);
    for (SimpleCase.WhenThenExpression whenThen : simpleCase.getWhenThenExps()) {
      whenThen.getWhen().accept(this);
      whenThen.getThen().accept(this);
    }
    visitIfPresent(simpleCase.getElseExp());
  }

  public void visit(SubstringExpression substring) {
    substring.getExp().accept(this);
    substring.getStartPosition().accept(this);
    visitIfPresent(substring.getStringLength());
  }

  // ---------------------------------------------------------------- variables and queries

  public void visit(QueryVertex vertex) {
  }

  public void visit(QueryEdge edge) {
  }

  /** The path's inner vertices, connections and constraints. */
  public void visit(QueryPath path) {
    path.getVertices().forEach(v -> v.accept(this));
    path.getConnections().forEach(c -> c.accept(this));
    visitAll(path.getConstraints());
  }

  public void visit(ExpAsVar expAsVar) {
    expAsVar.getExp().accept(this);
  }

  public void visit(GraphPattern graphPattern) {
    graphPattern.getVertices().forEach(v -> v.accept(this));
    graphPattern.getConnections().forEach(c -> c.accept(this));
    visitAll(graphPattern.getConstraints());
  }

  public void visit(Projection projection) {
    projection.getElements().forEach(e -> e.accept(this));
  }

  public void visit(GroupBy groupBy) {
    groupBy.getElements().forEach(e -> e.accept(this));
  }

  public void visit(OrderBy orderBy) {
    orderBy.getElements().forEach(e -> e.accept(this));
  }

  public void visit(OrderByElem orderByElem) {
    orderByElem.getExp().accept(this);
  }

  /** Projection, pattern, GROUP BY, HAVING, ORDER BY, LIMIT, OFFSET. */
  public void visit(SelectQuery selectQuery) {
    selectQuery.getProjection().accept(this);
    visitQueryTail(selectQuery);
  }

  /** The modify clauses in text order, then pattern, GROUP BY, HAVING, ORDER BY, LIMIT, OFFSET. */
  public void visit(ModifyQuery modifyQuery) {
    modifyQuery.getModifications().forEach(m -> m.accept(this));
    visitQueryTail(modifyQuery);
  }

  private void visitQueryTail(GraphQuery query) {
    if (query.getGraphPattern() != null) {
      query.getGraphPattern().accept(this);
    }
    if (query.getGroupBy() != null) {
      query.getGroupBy().accept(this);
    }
    visitIfPresent(query.getHaving());
    query.getOrderBy().accept(this);
    visitIfPresent(query.getLimit());
    visitIfPresent(query.getOffset());
  }

  // ---------------------------------------------------------------- modify

  public void visit(InsertClause insertClause) {
    insertClause.getInsertions().forEach(i -> i.accept(this));
  }

  /** Labels, then properties. */
  public void visit(VertexInsertion vertexInsertion) {
    visitAll(vertexInsertion.getLabels());
    vertexInsertion.getProperties().forEach(p -> p.accept(this));
  }

  /** Labels, then properties. */
  public void visit(EdgeInsertion edgeInsertion) {
    visitAll(edgeInsertion.getLabels());
    edgeInsertion.getProperties().forEach(p -> p.accept(this));
  }

  public void visit(UpdateClause updateClause) {
    updateClause.getUpdates().forEach(u -> u.accept(this));
  }

  /** The element, then the SET expressions. */
  public void visit(Update update) {
    update.getElement().accept(this);
    update.getSetPropertyExpressions().forEach(p -> p.accept(this));
  }

  public void visit(DeleteClause deleteClause) {
    visitAll(deleteClause.getDeletions());
  }

  /** The property access, then the value. */
  public void visit(SetPropertyExpression setPropertyExpression) {
    setPropertyExpression.getPropertyAccess().accept(this);
    setPropertyExpression.getValueExpression().accept(this);
  }
}
