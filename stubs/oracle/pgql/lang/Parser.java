// Stand-in for the PGQL parser: a hand-written recursive-descent parser, written from this project's callers.
package oracle.pgql.lang;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import oracle.pgql.lang.ddl.propertygraph.CreatePropertyGraph;
import oracle.pgql.lang.ddl.propertygraph.DropPropertyGraph;
import oracle.pgql.lang.ddl.propertygraph.EdgeTable;
import oracle.pgql.lang.ddl.propertygraph.Label;
import oracle.pgql.lang.ddl.propertygraph.Property;
import oracle.pgql.lang.ddl.propertygraph.VertexTable;
import oracle.pgql.lang.ir.Direction;
import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.GraphPattern;
import oracle.pgql.lang.ir.GraphQuery;
import oracle.pgql.lang.ir.GroupBy;
import oracle.pgql.lang.ir.OrderBy;
import oracle.pgql.lang.ir.OrderByElem;
import oracle.pgql.lang.ir.Projection;
import oracle.pgql.lang.ir.QueryEdge;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryExpression.Aggregation;
import oracle.pgql.lang.ir.QueryExpression.ArithmeticExpression;
import oracle.pgql.lang.ir.QueryExpression.Constant;
import oracle.pgql.lang.ir.QueryExpression.ExpressionType;
import oracle.pgql.lang.ir.QueryExpression.LogicalExpression;
import oracle.pgql.lang.ir.QueryExpression.RelationalExpression;
import oracle.pgql.lang.ir.QueryPath;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.ir.QueryVariable.VariableType;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgql.lang.ir.SchemaQualifiedName;
import oracle.pgql.lang.ir.SelectQuery;
import oracle.pgql.lang.ir.Statement;
import oracle.pgql.lang.ir.modify.DeleteClause;
import oracle.pgql.lang.ir.modify.EdgeInsertion;
import oracle.pgql.lang.ir.modify.InsertClause;
import oracle.pgql.lang.ir.modify.Insertion;
import oracle.pgql.lang.ir.modify.Modification;
import oracle.pgql.lang.ir.modify.ModifyQuery;
import oracle.pgql.lang.ir.modify.SetPropertyExpression;
import oracle.pgql.lang.ir.modify.Update;
import oracle.pgql.lang.ir.modify.UpdateClause;
import oracle.pgql.lang.ir.modify.VertexInsertion;
import oracle.pgql.lang.metadata.AbstractMetadataProvider;
import oracle.pgql.lang.metadata.EdgeLabel;
import oracle.pgql.lang.metadata.GraphSchema;
import oracle.pgql.lang.metadata.VertexLabel;

/**
 * Parses one statement into the IR. Keywords are case-insensitive and not reserved; unquoted
 * identifiers are upper-cased. The SELECT list and the modify clauses refer to MATCH variables that
 * come later in the text, so they are parsed after the FROM clause (the parser jumps back).
 */
class Parser {

  private enum T {
    IDENT, QIDENT, STRING, INT, DECIMAL, BIND, SYMBOL, EOF
  }

  private static final class Token {
    final T type;
    final String text;
    final int line;
    final int col;
    final int bindIndex;

    Token(T type, String text, int line, int col, int bindIndex) {
      this.type = type;
      this.text = text;
      this.line = line;
      this.col = col;
      this.bindIndex = bindIndex;
    }
  }

  /** Which names an identifier may refer to. */
  private enum Clause {
    PATTERN, GROUP_BY, SELECT, HAVING, ORDER_BY
  }

  /** The variables of one query level; lookups fall through to the enclosing query. */
  private static final class Scope {
    final Scope parent;
    final Map<String, QueryVariable> variables = new LinkedHashMap<>();
    final List<QueryVariable> selectable = new ArrayList<>();
    final Map<String, ExpAsVar> groupAliases = new HashMap<>();
    final Map<String, ExpAsVar> selectAliases = new HashMap<>();
    SchemaQualifiedName graphName;

    Scope(Scope parent) {
      this.parent = parent;
    }
  }

  private static final class LabelUse {
    final Token token;
    final String label;
    final boolean vertex;

    LabelUse(Token token, String label, boolean vertex) {
      this.token = token;
      this.label = label;
      this.vertex = vertex;
    }
  }

  private static final Set<String> AGGREGATES = Set.of("COUNT", "SUM", "MIN", "MAX", "AVG", "LISTAGG", "ARRAY_AGG");
  private static final Set<String> LOWER_CASE_FUNCTIONS = Set.of("id", "label", "labels", "has_label");

  private final List<Token> tokens;
  private final AbstractMetadataProvider metadataProvider;
  private final Set<String> identifiers = new HashSet<>();
  private final Map<String, Integer> anonymousCounters = new HashMap<>();
  private final List<LabelUse> labelUses = new ArrayList<>();
  private int pos;
  private Scope scope;
  private Clause clause = Clause.PATTERN;

  Parser(String text, AbstractMetadataProvider metadataProvider) throws PgqlException {
    this.tokens = lex(text == null ? "" : text);
    this.metadataProvider = metadataProvider;
    for (Token t : tokens) {
      if (t.type == T.IDENT || t.type == T.QIDENT) {
        identifiers.add(name(t));
      }
    }
  }

  // ================================================================ lexer

  private static List<Token> lex(String s) throws PgqlException {
    List<Token> out = new ArrayList<>();
    int n = s.length();
    int i = 0;
    int line = 1;
    int lineStart = 0;
    int binds = 0;
    while (true) {
      while (i < n && Character.isWhitespace(s.charAt(i))) {
        if (s.charAt(i) == '\n') {
          line++;
          lineStart = i + 1;
        }
        i++;
      }
      int col = i - lineStart + 1;
      if (i >= n) {
        out.add(new Token(T.EOF, "", line, col, -1));
        return out;
      }
      char c = s.charAt(i);
      if (Character.isLetter(c) || c == '_') {
        int j = i + 1;
        while (j < n && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '$')) {
          j++;
        }
        out.add(new Token(T.IDENT, s.substring(i, j), line, col, -1));
        i = j;
      } else if (Character.isDigit(c)) {
        int j = i;
        boolean decimal = false;
        while (j < n && Character.isDigit(s.charAt(j))) {
          j++;
        }
        if (j + 1 < n && s.charAt(j) == '.' && Character.isDigit(s.charAt(j + 1))) {
          decimal = true;
          j++;
          while (j < n && Character.isDigit(s.charAt(j))) {
            j++;
          }
        }
        if (j < n && (s.charAt(j) == 'e' || s.charAt(j) == 'E')) {
          int k = j + 1;
          if (k < n && (s.charAt(k) == '+' || s.charAt(k) == '-')) {
            k++;
          }
          if (k < n && Character.isDigit(s.charAt(k))) {
            decimal = true;
            j = k;
            while (j < n && Character.isDigit(s.charAt(j))) {
              j++;
            }
          }
        }
        out.add(new Token(decimal ? T.DECIMAL : T.INT, s.substring(i, j), line, col, -1));
        i = j;
      } else if (c == '\'' || c == '"') {
        StringBuilder sb = new StringBuilder();
        int j = i + 1;
        while (true) {
          if (j >= n) {
            throw new PgqlException("Syntax error at line " + line + ", column " + col + ": unterminated "
                + (c == '\'' ? "string literal" : "quoted identifier"));
          }
          char ch = s.charAt(j);
          if (ch == c) {
            if (j + 1 < n && s.charAt(j + 1) == c) {
              sb.append(c);
              j += 2;
              continue;
            }
            j++;
            break;
          }
          sb.append(ch);
          j++;
        }
        // line numbers of later tokens count the newlines inside the literal
        for (int k = i; k < j; k++) {
          if (s.charAt(k) == '\n') {
            line++;
            lineStart = k + 1;
          }
        }
        out.add(new Token(c == '\'' ? T.STRING : T.QIDENT, sb.toString(), line, col, -1));
        i = j;
      } else if (c == '?') {
        // a quantifier in -/:L?/-> (after a label), -[e]->? or ->? ; otherwise a bind variable
        int j = i + 1;
        while (j < n && Character.isWhitespace(s.charAt(j))) {
          j++;
        }
        int size = out.size();
        boolean quantifier = (j < n && s.charAt(j) == '/' && size >= 1
            && (out.get(size - 1).type == T.IDENT || out.get(size - 1).type == T.QIDENT))
            || (size >= 2 && isSymbol(out.get(size - 1), ">") && isSymbol(out.get(size - 2), "-"))
            || (size >= 2 && isSymbol(out.get(size - 1), "-") && isSymbol(out.get(size - 2), "]"));
        out.add(quantifier ? new Token(T.SYMBOL, "?", line, col, -1) : new Token(T.BIND, "?", line, col, binds++));
        i++;
      } else {
        String two = i + 1 < n ? s.substring(i, i + 2) : "";
        if (two.equals("<=") || two.equals(">=") || two.equals("<>") || two.equals("!=") || two.equals("||")) {
          out.add(new Token(T.SYMBOL, two, line, col, -1));
          i += 2;
        } else if ("()[]{},.:|-<>/*+=;%".indexOf(c) >= 0) {
          out.add(new Token(T.SYMBOL, String.valueOf(c), line, col, -1));
          i++;
        } else {
          throw new PgqlException("Syntax error at line " + line + ", column " + col + ": unexpected character '" + c + "'");
        }
      }
    }
  }

  private static boolean isSymbol(Token t, String symbol) {
    return t.type == T.SYMBOL && t.text.equals(symbol);
  }

  /** The name of an identifier token: unquoted upper-cased, quoted as is. */
  private static String name(Token t) {
    return t.type == T.IDENT ? t.text.toUpperCase(Locale.ROOT) : t.text;
  }

  // ================================================================ token helpers

  private Token peek() {
    return tokens.get(pos);
  }

  private Token peek(int ahead) {
    return tokens.get(Math.min(pos + ahead, tokens.size() - 1));
  }

  private Token next() {
    Token t = tokens.get(pos);
    if (t.type != T.EOF) {
      pos++;
    }
    return t;
  }

  private boolean isSym(String symbol) {
    return isSymbol(peek(), symbol);
  }

  private static boolean isKw(Token t, String keyword) {
    return t.type == T.IDENT && t.text.equalsIgnoreCase(keyword);
  }

  private boolean isKw(String keyword) {
    return isKw(peek(), keyword);
  }

  private boolean isIdent() {
    return peek().type == T.IDENT || peek().type == T.QIDENT;
  }

  private boolean acceptSym(String symbol) {
    if (isSym(symbol)) {
      next();
      return true;
    }
    return false;
  }

  private boolean acceptKw(String keyword) {
    if (isKw(keyword)) {
      next();
      return true;
    }
    return false;
  }

  private void expectSym(String symbol) throws PgqlException {
    if (!acceptSym(symbol)) {
      throw expected("'" + symbol + "'");
    }
  }

  private void expectKw(String keyword) throws PgqlException {
    if (!acceptKw(keyword)) {
      throw expected(keyword);
    }
  }

  private String identifier() throws PgqlException {
    if (!isIdent()) {
      throw expected("an identifier");
    }
    return name(next());
  }

  private long integer() throws PgqlException {
    if (peek().type != T.INT) {
      throw expected("an integer");
    }
    try {
      return Long.parseLong(next().text);
    } catch (NumberFormatException e) {
      throw errorAt(tokens.get(pos - 1), "integer out of range");
    }
  }

  private PgqlException expected(String what) {
    Token t = peek();
    String found = t.type == T.EOF ? "end of statement"
        : t.type == T.STRING ? "'" + t.text.replace("'", "''") + "'"
        : t.type == T.QIDENT ? "\"" + t.text + "\"" : "'" + t.text + "'";
    return new PgqlException("Syntax error at line " + t.line + ", column " + t.col + ": expected " + what
        + " but found " + found);
  }

  private static PgqlException errorAt(Token t, String message) {
    return new PgqlException("Error at line " + t.line + ", column " + t.col + ": " + message);
  }

  /** Moves to the keyword at nesting depth 0 (not after a dot); with required false stops at ; or the end. */
  private boolean skipTo(String keyword, boolean required) throws PgqlException {
    int depth = 0;
    for (int i = pos; i < tokens.size(); i++) {
      Token t = tokens.get(i);
      if (t.type == T.EOF || (depth == 0 && isSymbol(t, ";"))) {
        pos = i;
        if (required) {
          throw expected(keyword);
        }
        return false;
      }
      if (t.type == T.SYMBOL && "([{".contains(t.text)) {
        depth++;
      } else if (t.type == T.SYMBOL && ")]}".contains(t.text)) {
        if (--depth < 0) {
          pos = i;
          if (required) {
            throw expected(keyword);
          }
          return false;
        }
      } else if (depth == 0 && isKw(t, keyword) && (i == 0 || !isSymbol(tokens.get(i - 1), "."))) {
        pos = i;
        return true;
      }
    }
    return false;
  }

  private String anonymousName(String kind) {
    while (true) {
      int count = anonymousCounters.merge(kind, 1, Integer::sum);
      String candidate = "ANONYMOUS_" + kind + "_" + count;
      if (!identifiers.contains(candidate)) {
        return candidate;
      }
    }
  }

  // ================================================================ statements

  Statement parseStatement() throws PgqlException {
    Statement statement;
    if (isKw("CREATE")) {
      statement = parseCreatePropertyGraph();
    } else if (isKw("DROP")) {
      next();
      expectKw("PROPERTY");
      expectKw("GRAPH");
      statement = new DropPropertyGraph(parseQualifiedName());
    } else if (isKw("SELECT")) {
      statement = parseSelect(null);
    } else if (isKw("INSERT") || isKw("UPDATE") || isKw("DELETE")) {
      statement = parseModify();
    } else {
      throw expected("SELECT, INSERT, UPDATE, DELETE, CREATE or DROP");
    }
    acceptSym(";");
    if (peek().type != T.EOF) {
      throw expected("end of statement");
    }
    if (statement instanceof GraphQuery) {
      checkLabels(((GraphQuery) statement).getGraphName());
    }
    return statement;
  }

  private SchemaQualifiedName parseQualifiedName() throws PgqlException {
    String first = identifier();
    if (acceptSym(".")) {
      return new SchemaQualifiedName(first, identifier());
    }
    return new SchemaQualifiedName(null, first);
  }

  private void checkLabels(SchemaQualifiedName graphName) throws PgqlException {
    if (metadataProvider == null || labelUses.isEmpty()) {
      return;
    }
    Optional<GraphSchema> schema = graphName == null ? metadataProvider.getGraphSchema()
        : metadataProvider.getGraphSchema(graphName);
    if (schema == null || !schema.isPresent()) {
      return;
    }
    Set<String> vertexLabels = schema.get().getVertexLabels().stream().map(VertexLabel::getLabel)
        .collect(Collectors.toSet());
    Set<String> edgeLabels = schema.get().getEdgeLabels().stream().map(EdgeLabel::getLabel)
        .collect(Collectors.toSet());
    for (LabelUse use : labelUses) {
      if (!(use.vertex ? vertexLabels : edgeLabels).contains(use.label)) {
        throw errorAt(use.token, (use.vertex ? "vertex" : "edge") + " label " + use.label + " does not exist in graph "
            + (graphName == null ? "" : graphName));
      }
    }
  }

  // ================================================================ SELECT

  private SelectQuery parseSelect(Scope parent) throws PgqlException {
    expectKw("SELECT");
    Scope savedScope = scope;
    Clause savedClause = clause;
    scope = new Scope(parent);
    boolean distinct = acceptKw("DISTINCT");
    int selectStart = pos;
    skipTo("FROM", true);
    int fromPos = pos;
    GraphPattern pattern = parseFrom();
    parseWhere(pattern);
    GroupBy groupBy = parseGroupBy();
    int tail = pos;

    pos = selectStart;
    clause = Clause.SELECT;
    List<ExpAsVar> items = new ArrayList<>();
    if (acceptSym("*")) {
      for (QueryVariable variable : scope.selectable) {
        items.add(new ExpAsVar(new QueryExpression.VarRef(variable), variable.getName(), true));
      }
    } else {
      do {
        items.add(parseItem(scope.selectAliases));
      } while (acceptSym(","));
    }
    if (pos != fromPos) {
      throw expected("',' or FROM");
    }
    pos = tail;

    QueryExpression having = null;
    if (acceptKw("HAVING")) {
      clause = Clause.HAVING;
      having = parseExpression();
    }
    OrderBy orderBy = parseOrderBy();
    QueryExpression[] limitOffset = parseLimitOffset();
    SelectQuery query = new SelectQuery(scope.graphName, new Projection(distinct, items), pattern, groupBy, having,
        orderBy, limitOffset[0], limitOffset[1]);
    scope = savedScope;
    clause = savedClause;
    return query;
  }

  /** exp [AS alias]; without AS the item is anonymous and named after the expression. */
  private ExpAsVar parseItem(Map<String, ExpAsVar> aliases) throws PgqlException {
    QueryExpression exp = parseExpression();
    if (acceptKw("AS")) {
      ExpAsVar item = new ExpAsVar(exp, identifier(), false);
      aliases.put(item.getName(), item);
      return item;
    }
    String name;
    if (exp instanceof QueryExpression.PropertyAccess) {
      name = ((QueryExpression.PropertyAccess) exp).getPropertyName();
    } else if (exp instanceof QueryExpression.VarRef) {
      name = ((QueryExpression.VarRef) exp).getVariable().getName();
    } else {
      name = exp.toString();
    }
    return new ExpAsVar(exp, name, true);
  }

  private GraphPattern parseFrom() throws PgqlException {
    expectKw("FROM");
    clause = Clause.PATTERN;
    GraphPattern pattern = new GraphPattern(new LinkedHashSet<>(), new LinkedHashSet<>(), new LinkedHashSet<>());
    expectKw("MATCH");
    while (true) {
      parsePathPattern(pattern);
      if (isKw("ON")) {
        Token t = next();
        SchemaQualifiedName graphName = parseQualifiedName();
        if (scope.graphName != null && !scope.graphName.equals(graphName)) {
          throw errorAt(t, "all MATCH clauses must be ON the same graph");
        }
        scope.graphName = graphName;
      }
      if (!acceptSym(",")) {
        break;
      }
      acceptKw("MATCH");
    }
    for (Scope s = scope.parent; scope.graphName == null && s != null; s = s.parent) {
      scope.graphName = s.graphName;
    }
    return pattern;
  }

  private void parseWhere(GraphPattern pattern) throws PgqlException {
    if (acceptKw("WHERE")) {
      clause = Clause.PATTERN;
      addConjuncts(pattern.getConstraints(), parseExpression());
    }
  }

  private static void addConjuncts(Set<QueryExpression> constraints, QueryExpression exp) {
    if (exp instanceof LogicalExpression.And) {
      addConjuncts(constraints, ((LogicalExpression.And) exp).getExp1());
      addConjuncts(constraints, ((LogicalExpression.And) exp).getExp2());
    } else {
      constraints.add(exp);
    }
  }

  private GroupBy parseGroupBy() throws PgqlException {
    if (!isKw("GROUP")) {
      return null;
    }
    next();
    expectKw("BY");
    clause = Clause.GROUP_BY;
    List<ExpAsVar> items = new ArrayList<>();
    do {
      items.add(parseItem(scope.groupAliases));
    } while (acceptSym(","));
    return new GroupBy(items);
  }

  private OrderBy parseOrderBy() throws PgqlException {
    List<OrderByElem> elements = new ArrayList<>();
    if (isKw("ORDER")) {
      next();
      expectKw("BY");
      clause = Clause.ORDER_BY;
      do {
        QueryExpression exp = parseExpression();
        boolean ascending = true;
        if (acceptKw("DESC")) {
          ascending = false;
        } else {
          acceptKw("ASC");
        }
        elements.add(new OrderByElem(exp, ascending));
      } while (acceptSym(","));
    }
    return new OrderBy(elements);
  }

  /** LIMIT and OFFSET in either order: {limit, offset}, each null, a ConstInteger or a BindVariable. */
  private QueryExpression[] parseLimitOffset() throws PgqlException {
    QueryExpression[] result = new QueryExpression[2];
    for (int i = 0; i < 2; i++) {
      int index = isKw("LIMIT") ? 0 : isKw("OFFSET") ? 1 : -1;
      if (index < 0 || result[index] != null) {
        break;
      }
      next();
      if (peek().type == T.BIND) {
        result[index] = new QueryExpression.BindVariable(next().bindIndex);
      } else if (peek().type == T.INT) {
        result[index] = new Constant.ConstInteger(integer());
      } else {
        throw expected("an integer or ?");
      }
    }
    return result;
  }

  // ================================================================ patterns

  private void parsePathPattern(GraphPattern pattern) throws PgqlException {
    Token goalToken = peek();
    QueryPath.PathFindingGoal goal = null;
    // Only ANY and ANY SHORTEST are recognised as path-finding goals in this stub; the PGQL
    // language also has goals such as ALL SHORTEST and TOP k SHORTEST, which this stub does not
    // accept and reports as a syntax error where a vertex '(' is expected.
    if (isKw("ANY") && !isSymbol(peek(1), ".")) {
      next();
      goal = acceptKw("SHORTEST") ? QueryPath.PathFindingGoal.SHORTEST : QueryPath.PathFindingGoal.ANY;
    }
    QueryVertex left = parseVertex(pattern);
    int hops = 0;
    while (isSym("-") || isSym("<")) {
      hops++;
      left = parseConnection(pattern, left, goal);
    }
    if (goal != null && hops != 1) {
      throw errorAt(goalToken, "ANY and ANY SHORTEST take one edge pattern between two vertices");
    }
  }

  private QueryVertex parseVertex(GraphPattern pattern) throws PgqlException {
    expectSym("(");
    QueryVertex vertex;
    if (isIdent()) {
      Token t = peek();
      vertex = vertexNamed(identifier(), t);
    } else {
      vertex = new QueryVertex(anonymousName("VERTEX"), true);
    }
    if (isSym(":")) {
      pattern.getConstraints().add(parseLabelExpression(vertex, true));
    }
    expectSym(")");
    pattern.getVertices().add(vertex);
    return vertex;
  }

  /** The vertex of that name in this query or an enclosing one, or a new one. */
  private QueryVertex vertexNamed(String name, Token t) throws PgqlException {
    QueryVariable existing = lookupVariable(name);
    if (existing == null) {
      QueryVertex vertex = new QueryVertex(name, false);
      scope.variables.put(name, vertex);
      scope.selectable.add(vertex);
      return vertex;
    }
    if (!(existing instanceof QueryVertex)) {
      throw errorAt(t, "variable " + name + " is not a vertex");
    }
    if (!scope.variables.containsKey(name)) {
      scope.variables.put(name, existing);
      scope.selectable.add(existing);
    }
    return (QueryVertex) existing;
  }

  private QueryVariable lookupVariable(String name) {
    for (Scope s = scope; s != null; s = s.parent) {
      QueryVariable variable = s.variables.get(name);
      if (variable != null) {
        return variable;
      }
    }
    return null;
  }

  private void declare(String name, QueryVariable variable, Token t, boolean selectable) throws PgqlException {
    if (lookupVariable(name) != null) {
      throw errorAt(t, "duplicate variable " + name);
    }
    scope.variables.put(name, variable);
    if (selectable) {
      scope.selectable.add(variable);
    }
  }

  /** :A|B on the variable: has_label(v, 'A') OR has_label(v, 'B'). */
  private QueryExpression parseLabelExpression(QueryVariable variable, boolean vertex) throws PgqlException {
    expectSym(":");
    QueryExpression result = null;
    do {
      Token t = peek();
      String label = identifier();
      labelUses.add(new LabelUse(t, label, vertex));
      QueryExpression hasLabel = new QueryExpression.FunctionCall("has_label", new ArrayList<>(
          Arrays.asList(new QueryExpression.VarRef(variable), new Constant.ConstString(label))));
      result = result == null ? hasLabel : new LogicalExpression.Or(result, hasLabel);
    } while (acceptSym("|"));
    return result;
  }

  /** One edge or path after the left vertex, then the right vertex; returns the right vertex. */
  private QueryVertex parseConnection(GraphPattern pattern, QueryVertex left, QueryPath.PathFindingGoal goal)
      throws PgqlException {
    Token start = peek();
    boolean incoming = acceptSym("<");
    expectSym("-");
    boolean reachability = false;
    String name = null;
    Token nameToken = null;
    Token labelToken = null;
    int labelStart = -1;
    long[] quantifier = null;
    if (acceptSym("[")) {
      if (isIdent()) {
        nameToken = peek();
        name = identifier();
      }
      if (isSym(":")) {
        labelToken = peek();
        labelStart = pos;
        skipLabels();
      }
      expectSym("]");
      expectSym("-");
    } else if (acceptSym("/")) {
      reachability = true;
      if (isSym(":")) {
        labelToken = peek();
        labelStart = pos;
        skipLabels();
      }
      quantifier = parseQuantifier();
      if (quantifier == null) {
        quantifier = new long[] { 1, 1 };
      }
      expectSym("/");
      expectSym("-");
    }
    boolean outgoing = !incoming && acceptSym(">");
    if (incoming && isSym(">")) {
      throw expected("'('");
    }
    Direction direction = incoming ? Direction.INCOMING : outgoing ? Direction.OUTGOING : Direction.ANY;
    if (!reachability) {
      quantifier = parseQuantifier();
    }
    QueryVertex right = parseVertex(pattern);
    QueryVertex src = incoming ? right : left;
    QueryVertex dst = incoming ? left : right;

    if (reachability && goal != null) {
      throw errorAt(start, "ANY and ANY SHORTEST take an edge pattern -[e]->, not -/ /->");
    }
    if (reachability || goal != null) {
      if (quantifier == null) {
        quantifier = new long[] { 1, 1 };
      }
      QueryVertex hopSource = new QueryVertex(anonymousName("VERTEX"), true);
      QueryVertex hopDestination = new QueryVertex(anonymousName("VERTEX"), true);
      QueryEdge hop = new QueryEdge(hopSource, hopDestination, name != null ? name : anonymousName("EDGE"),
          name == null, direction);
      Set<QueryExpression> constraints = new LinkedHashSet<>();
      if (labelToken != null) {
        constraints.add(labelsAt(labelStart, hop));
      }
      if (name != null) {
        declare(name, hop, nameToken, false);
      }
      pattern.getConnections().add(new QueryPath(src, dst, anonymousName("PATH"), true, direction,
          new ArrayList<>(Arrays.asList(hopSource, hopDestination)), new ArrayList<>(Arrays.asList(hop)),
          constraints, quantifier[0], quantifier[1],
          reachability ? QueryPath.PathFindingGoal.REACHES : goal));
    } else {
      if (quantifier != null) {
        throw errorAt(start, "a quantified edge pattern needs ANY or ANY SHORTEST before the path pattern");
      }
      QueryEdge edge = new QueryEdge(src, dst, name != null ? name : anonymousName("EDGE"), name == null, direction);
      if (name != null) {
        declare(name, edge, nameToken, true);
      }
      pattern.getConnections().add(edge);
      if (labelToken != null) {
        pattern.getConstraints().add(labelsAt(labelStart, edge));
      }
    }
    return right;
  }

  /** Skips ":A|B" (it is parsed once the variable it constrains exists). */
  private void skipLabels() throws PgqlException {
    expectSym(":");
    do {
      identifier();
    } while (acceptSym("|"));
  }

  private QueryExpression labelsAt(int labelStart, QueryVariable variable) throws PgqlException {
    int saved = pos;
    pos = labelStart;
    QueryExpression labels = parseLabelExpression(variable, false);
    pos = saved;
    return labels;
  }

  /** *, +, ?, {n}, {n,m}, {n,}, {,m} as {min, max} (max -1: unbounded), or null. */
  private long[] parseQuantifier() throws PgqlException {
    Token t = peek();
    long[] result;
    if (acceptSym("*")) {
      result = new long[] { 0, -1 };
    } else if (acceptSym("+")) {
      result = new long[] { 1, -1 };
    } else if (acceptSym("?")) {
      result = new long[] { 0, 1 };
    } else if (acceptSym("{")) {
      if (acceptSym(",")) {
        result = new long[] { 0, integer() };
      } else {
        long min = integer();
        if (acceptSym(",")) {
          result = new long[] { min, isSym("}") ? -1 : integer() };
        } else {
          result = new long[] { min, min };
        }
      }
      expectSym("}");
      if (result[1] >= 0 && result[1] < result[0]) {
        throw errorAt(t, "the upper bound of the quantifier is below its lower bound");
      }
    } else {
      result = null;
    }
    return result;
  }

  // ================================================================ modify

  private ModifyQuery parseModify() throws PgqlException {
    scope = new Scope(null);
    int start = pos;
    boolean hasFrom = skipTo("FROM", false);
    int modificationsEnd = pos;
    GraphPattern pattern = null;
    GroupBy groupBy = null;
    if (hasFrom) {
      pattern = parseFrom();
      parseWhere(pattern);
      groupBy = parseGroupBy();
    }
    int tail = pos;

    pos = start;
    clause = Clause.PATTERN;
    List<Modification> modifications = new ArrayList<>();
    SchemaQualifiedName intoGraph = null;
    while (true) {
      if (acceptKw("INSERT")) {
        InsertClause insertClause = parseInsert();
        if (insertClause.getGraphName() != null) {
          intoGraph = insertClause.getGraphName();
        }
        modifications.add(insertClause);
      } else if (acceptKw("UPDATE")) {
        List<Update> updates = new ArrayList<>();
        do {
          QueryExpression.VarRef element = elementReference();
          expectKw("SET");
          updates.add(new Update(element, parseSetProperties()));
        } while (acceptSym(","));
        modifications.add(new UpdateClause(updates));
      } else if (acceptKw("DELETE")) {
        List<QueryExpression.VarRef> deletions = new ArrayList<>();
        do {
          deletions.add(elementReference());
        } while (acceptSym(","));
        modifications.add(new DeleteClause(deletions));
      } else {
        break;
      }
    }
    if (pos != modificationsEnd) {
      throw expected(hasFrom ? "INSERT, UPDATE, DELETE or FROM" : "INSERT, UPDATE, DELETE or end of statement");
    }
    pos = tail;

    QueryExpression having = null;
    if (acceptKw("HAVING")) {
      clause = Clause.HAVING;
      having = parseExpression();
    }
    OrderBy orderBy = parseOrderBy();
    QueryExpression[] limitOffset = parseLimitOffset();
    if (scope.graphName != null && intoGraph != null && !scope.graphName.equals(intoGraph)) {
      throw new PgqlException("INSERT INTO " + intoGraph + " and ON " + scope.graphName + " name different graphs");
    }
    return new ModifyQuery(scope.graphName != null ? scope.graphName : intoGraph, modifications, pattern, groupBy,
        having, orderBy, limitOffset[0], limitOffset[1]);
  }

  private InsertClause parseInsert() throws PgqlException {
    SchemaQualifiedName graphName = acceptKw("INTO") ? parseQualifiedName() : null;
    List<Insertion> insertions = new ArrayList<>();
    do {
      if (acceptKw("VERTEX")) {
        Token t = peek();
        String name = null;
        if (isIdent() && !((isKw("LABELS") || isKw("PROPERTIES")) && isSymbol(peek(1), "("))) {
          name = identifier();
        }
        QueryVertex vertex = new QueryVertex(name != null ? name : anonymousName("VERTEX"), name == null);
        if (name != null) {
          declare(name, vertex, t, true);
        }
        List<QueryExpression> labels = parseInsertionLabels(true);
        insertions.add(new VertexInsertion(vertex, labels, parseInsertionProperties()));
      } else if (acceptKw("EDGE")) {
        Token t = peek();
        String name = null;
        if (isIdent() && !isKw("BETWEEN")) {
          name = identifier();
        }
        expectKw("BETWEEN");
        QueryVertex src = vertexReference();
        expectKw("AND");
        QueryVertex dst = vertexReference();
        QueryEdge edge = new QueryEdge(src, dst, name != null ? name : anonymousName("EDGE"), name == null,
            Direction.OUTGOING);
        if (name != null) {
          declare(name, edge, t, true);
        }
        List<QueryExpression> labels = parseInsertionLabels(false);
        insertions.add(new EdgeInsertion(edge, labels, parseInsertionProperties()));
      } else {
        throw expected("VERTEX or EDGE");
      }
    } while (acceptSym(","));
    return new InsertClause(graphName, insertions);
  }

  private List<QueryExpression> parseInsertionLabels(boolean vertex) throws PgqlException {
    List<QueryExpression> labels = new ArrayList<>();
    if (acceptKw("LABELS")) {
      expectSym("(");
      do {
        Token t = peek();
        String label = identifier();
        labelUses.add(new LabelUse(t, label, vertex));
        labels.add(new Constant.ConstString(label));
      } while (acceptSym(","));
      expectSym(")");
    }
    return labels;
  }

  private List<SetPropertyExpression> parseInsertionProperties() throws PgqlException {
    return acceptKw("PROPERTIES") ? parseSetProperties() : new ArrayList<>();
  }

  /** ( v.p = exp, ... ) */
  private List<SetPropertyExpression> parseSetProperties() throws PgqlException {
    List<SetPropertyExpression> properties = new ArrayList<>();
    expectSym("(");
    do {
      Token t = peek();
      QueryVariable variable = resolve(identifier(), t);
      expectSym(".");
      String property = identifier();
      expectSym("=");
      properties.add(new SetPropertyExpression(new QueryExpression.PropertyAccess(variable, property),
          parseExpression()));
    } while (acceptSym(","));
    expectSym(")");
    return properties;
  }

  private QueryVertex vertexReference() throws PgqlException {
    Token t = peek();
    QueryVariable variable = resolve(identifier(), t);
    if (!(variable instanceof QueryVertex)) {
      throw errorAt(t, "variable " + variable.getName() + " is not a vertex");
    }
    return (QueryVertex) variable;
  }

  private QueryExpression.VarRef elementReference() throws PgqlException {
    Token t = peek();
    QueryVariable variable = resolve(identifier(), t);
    if (variable.getVariableType() != VariableType.VERTEX && variable.getVariableType() != VariableType.EDGE) {
      throw errorAt(t, "variable " + variable.getName() + " is not a vertex or edge");
    }
    return new QueryExpression.VarRef(variable);
  }

  // ================================================================ DDL

  private CreatePropertyGraph parseCreatePropertyGraph() throws PgqlException {
    expectKw("CREATE");
    expectKw("PROPERTY");
    expectKw("GRAPH");
    SchemaQualifiedName graphName = parseQualifiedName();
    Map<String, VertexTable> vertexTables = new LinkedHashMap<>();
    Set<String> aliases = new HashSet<>();
    expectKw("VERTEX");
    expectKw("TABLES");
    expectSym("(");
    do {
      Token t = peek();
      SchemaQualifiedName table = parseQualifiedName();
      String alias = tableAlias(table, t, aliases);
      List<String> key = acceptKw("KEY") ? parseColumnList() : null;
      vertexTables.put(alias, new VertexTable(table, alias, key, parseLabelClauses(alias)));
    } while (acceptSym(","));
    expectSym(")");
    List<EdgeTable> edgeTables = new ArrayList<>();
    if (acceptKw("EDGE")) {
      expectKw("TABLES");
      expectSym("(");
      do {
        Token t = peek();
        SchemaQualifiedName table = parseQualifiedName();
        String alias = tableAlias(table, t, aliases);
        List<String> key = acceptKw("KEY") ? parseColumnList() : null;
        expectKw("SOURCE");
        List<String> sourceKey = null;
        if (acceptKw("KEY")) {
          sourceKey = parseColumnList();
          expectKw("REFERENCES");
        }
        VertexTable source = referencedTable(vertexTables);
        expectKw("DESTINATION");
        List<String> destinationKey = null;
        if (acceptKw("KEY")) {
          destinationKey = parseColumnList();
          expectKw("REFERENCES");
        }
        VertexTable destination = referencedTable(vertexTables);
        edgeTables.add(new EdgeTable(table, alias, key, parseLabelClauses(alias), source, sourceKey, destination,
            destinationKey));
      } while (acceptSym(","));
      expectSym(")");
    }
    List<String> options = new ArrayList<>();
    if (acceptKw("OPTIONS")) {
      expectSym("(");
      do {
        options.add(identifier());
      } while (acceptSym(","));
      expectSym(")");
    }
    return new CreatePropertyGraph(graphName, new ArrayList<>(vertexTables.values()), edgeTables, options);
  }

  private String tableAlias(SchemaQualifiedName table, Token t, Set<String> aliases) throws PgqlException {
    String alias = acceptKw("AS") ? identifier() : table.getName();
    if (!aliases.add(alias)) {
      throw errorAt(t, "duplicate table alias " + alias);
    }
    return alias;
  }

  private VertexTable referencedTable(Map<String, VertexTable> vertexTables) throws PgqlException {
    Token t = peek();
    String alias = identifier();
    VertexTable table = vertexTables.get(alias);
    if (table == null) {
      throw errorAt(t, "no vertex table has the alias " + alias);
    }
    return table;
  }

  private List<String> parseColumnList() throws PgqlException {
    List<String> columns = new ArrayList<>();
    expectSym("(");
    do {
      columns.add(identifier());
    } while (acceptSym(","));
    expectSym(")");
    return columns;
  }

  /** LABEL l [properties] ... ; without LABEL one label named as the alias. */
  private List<Label> parseLabelClauses(String alias) throws PgqlException {
    List<Label> labels = new ArrayList<>();
    if (isKw("LABEL")) {
      while (acceptKw("LABEL")) {
        String label = identifier();
        labels.add(parseLabelProperties(label));
      }
    } else {
      labels.add(parseLabelProperties(alias));
    }
    return labels;
  }

  private Label parseLabelProperties(String label) throws PgqlException {
    if (acceptKw("NO")) {
      expectKw("PROPERTIES");
      return new Label(label, false, new ArrayList<>(), new ArrayList<>());
    }
    if (acceptKw("PROPERTIES")) {
      if (acceptKw("ARE") || isKw("ALL")) {
        expectKw("ALL");
        expectKw("COLUMNS");
        return new Label(label, true, acceptKw("EXCEPT") ? parseColumnList() : new ArrayList<>(), null);
      }
      List<Property> properties = new ArrayList<>();
      expectSym("(");
      do {
        String column = identifier();
        properties.add(new Property(column, acceptKw("AS") ? identifier() : column));
      } while (acceptSym(","));
      expectSym(")");
      return new Label(label, false, new ArrayList<>(), properties);
    }
    return new Label(label, true, new ArrayList<>(), null);
  }

  // ================================================================ expressions

  private QueryExpression parseExpression() throws PgqlException {
    QueryExpression exp = parseAnd();
    while (acceptKw("OR")) {
      exp = new LogicalExpression.Or(exp, parseAnd());
    }
    return exp;
  }

  private QueryExpression parseAnd() throws PgqlException {
    QueryExpression exp = parseNot();
    while (acceptKw("AND")) {
      exp = new LogicalExpression.And(exp, parseNot());
    }
    return exp;
  }

  private QueryExpression parseNot() throws PgqlException {
    if (acceptKw("NOT")) {
      return new LogicalExpression.Not(parseNot());
    }
    return parseComparison();
  }

  private QueryExpression parseComparison() throws PgqlException {
    QueryExpression left = parseConcat();
    Token t = peek();
    if (t.type == T.SYMBOL) {
      switch (t.text) {
        case "=":
          next();
          return new RelationalExpression.Equal(left, parseConcat());
        case "<>":
        case "!=":
          next();
          return new RelationalExpression.NotEqual(left, parseConcat());
        case "<":
          next();
          return new RelationalExpression.Less(left, parseConcat());
        case "<=":
          next();
          return new RelationalExpression.LessEqual(left, parseConcat());
        case ">":
          next();
          return new RelationalExpression.Greater(left, parseConcat());
        case ">=":
          next();
          return new RelationalExpression.GreaterEqual(left, parseConcat());
        default:
          return left;
      }
    }
    if (acceptKw("IS")) {
      boolean not = acceptKw("NOT");
      expectKw("NULL");
      QueryExpression isNull = new QueryExpression.IsNull(left);
      return not ? new LogicalExpression.Not(isNull) : isNull;
    }
    boolean not = isKw("NOT") && isKw(peek(1), "IN");
    if (not) {
      next();
    }
    if (acceptKw("IN")) {
      QueryExpression in = new QueryExpression.InPredicate(left, parseInValueList());
      return not ? new LogicalExpression.Not(in) : in;
    }
    return left;
  }

  private QueryExpression parseInValueList() throws PgqlException {
    if (peek().type == T.BIND) {
      return new QueryExpression.BindVariable(next().bindIndex);
    }
    Token start = peek();
    expectSym("(");
    List<Constant<?>> values = new ArrayList<>();
    do {
      QueryExpression value = parseUnary();
      if (value instanceof ArithmeticExpression.UMin
          && ((ArithmeticExpression.UMin) value).getExp() instanceof Constant.ConstInteger) {
        value = new Constant.ConstInteger(-((Constant.ConstInteger) ((ArithmeticExpression.UMin) value).getExp()).getValue());
      } else if (value instanceof ArithmeticExpression.UMin
          && ((ArithmeticExpression.UMin) value).getExp() instanceof Constant.ConstDecimal) {
        value = new Constant.ConstDecimal(-((Constant.ConstDecimal) ((ArithmeticExpression.UMin) value).getExp()).getValue());
      }
      if (!(value instanceof Constant)) {
        throw errorAt(start, "an IN list takes literals only");
      }
      values.add((Constant<?>) value);
    } while (acceptSym(","));
    expectSym(")");
    Set<ExpressionType> types = values.stream().map(QueryExpression::getExpType).collect(Collectors.toSet());
    ExpressionType type;
    if (types.size() == 1) {
      type = types.iterator().next();
    } else if (types.equals(Set.of(ExpressionType.INTEGER, ExpressionType.DECIMAL))) {
      type = ExpressionType.DECIMAL;
      values.replaceAll(v -> new Constant.ConstDecimal(((Number) v.getValue()).doubleValue()));
    } else {
      throw errorAt(start, "the values of an IN list must have one type");
    }
    if (!Set.of(ExpressionType.INTEGER, ExpressionType.DECIMAL, ExpressionType.STRING, ExpressionType.DATE,
        ExpressionType.TIMESTAMP).contains(type)) {
      throw errorAt(start, "IN lists of " + type + " are not supported");
    }
    return new QueryExpression.InPredicate.InValueList(type, values);
  }

  private QueryExpression parseConcat() throws PgqlException {
    QueryExpression exp = parseAdditive();
    while (acceptSym("||")) {
      exp = new QueryExpression.ConcatExpression(exp, parseAdditive());
    }
    return exp;
  }

  private QueryExpression parseAdditive() throws PgqlException {
    QueryExpression exp = parseMultiplicative();
    while (true) {
      if (acceptSym("+")) {
        exp = new ArithmeticExpression.Add(exp, parseMultiplicative());
      } else if (acceptSym("-")) {
        exp = new ArithmeticExpression.Sub(exp, parseMultiplicative());
      } else {
        return exp;
      }
    }
  }

  private QueryExpression parseMultiplicative() throws PgqlException {
    QueryExpression exp = parseUnary();
    while (true) {
      if (acceptSym("*")) {
        exp = new ArithmeticExpression.Mul(exp, parseUnary());
      } else if (acceptSym("/")) {
        exp = new ArithmeticExpression.Div(exp, parseUnary());
      } else if (acceptSym("%")) {
        exp = new ArithmeticExpression.Mod(exp, parseUnary());
      } else {
        return exp;
      }
    }
  }

  private QueryExpression parseUnary() throws PgqlException {
    if (acceptSym("-")) {
      return new ArithmeticExpression.UMin(parseUnary());
    }
    if (acceptSym("+")) {
      return parseUnary();
    }
    return parsePrimary();
  }

  private QueryExpression parsePrimary() throws PgqlException {
    Token t = peek();
    switch (t.type) {
      case INT:
        next();
        try {
          return new Constant.ConstInteger(Long.parseLong(t.text));
        } catch (NumberFormatException e) {
          return new Constant.ConstDecimal(Double.parseDouble(t.text));
        }
      case DECIMAL:
        next();
        return new Constant.ConstDecimal(Double.parseDouble(t.text));
      case STRING:
        next();
        return new Constant.ConstString(t.text);
      case BIND:
        next();
        return new QueryExpression.BindVariable(t.bindIndex);
      case SYMBOL:
        if (acceptSym("(")) {
          QueryExpression exp = isKw("SELECT") ? new QueryExpression.ScalarSubquery(parseSelect(scope))
              : parseExpression();
          expectSym(")");
          return exp;
        }
        throw expected("an expression");
      case IDENT:
        QueryExpression keywordExpression = parseKeywordExpression(t);
        if (keywordExpression != null) {
          return keywordExpression;
        }
        return parseNameExpression();
      case QIDENT:
        return parseNameExpression();
      default:
        throw expected("an expression");
    }
  }

  /** Literals and special forms that start with a keyword, or null. */
  private QueryExpression parseKeywordExpression(Token t) throws PgqlException {
    String word = t.text.toUpperCase(Locale.ROOT);
    Token following = peek(1);
    if ((word.equals("TRUE") || word.equals("FALSE")) && !isSymbol(following, ".") && !isSymbol(following, "(")) {
      next();
      return new Constant.ConstBoolean(word.equals("TRUE"));
    }
    if ((word.equals("DATE") || word.equals("TIME") || word.equals("TIMESTAMP")) && following.type == T.STRING) {
      next();
      next();
      return dateTimeLiteral(word, following);
    }
    if (word.equals("CASE") && !isSymbol(following, ".") && !isSymbol(following, "(")) {
      next();
      return parseCase();
    }
    if (!isSymbol(following, "(")) {
      return null;
    }
    if (AGGREGATES.contains(word)) {
      next();
      next();
      boolean distinct = acceptKw("DISTINCT");
      QueryExpression exp = word.equals("COUNT") && acceptSym("*") ? new QueryExpression.Star() : parseExpression();
      QueryExpression result;
      switch (word) {
        case "COUNT":
          result = new Aggregation.AggrCount(distinct, exp);
          break;
        case "SUM":
          result = new Aggregation.AggrSum(distinct, exp);
          break;
        case "MIN":
          result = new Aggregation.AggrMin(distinct, exp);
          break;
        case "MAX":
          result = new Aggregation.AggrMax(distinct, exp);
          break;
        case "AVG":
          result = new Aggregation.AggrAvg(distinct, exp);
          break;
        case "ARRAY_AGG":
          result = new Aggregation.AggrArrayAgg(distinct, exp);
          break;
        default:
          String separator = null;
          if (acceptSym(",")) {
            if (peek().type != T.STRING) {
              throw expected("a string");
            }
            separator = next().text;
          }
          result = new Aggregation.AggrListagg(distinct, exp, separator);
      }
      expectSym(")");
      return result;
    }
    switch (word) {
      case "CAST": {
        next();
        next();
        QueryExpression exp = parseExpression();
        expectKw("AS");
        List<String> words = new ArrayList<>();
        do {
          if (peek().type != T.IDENT) {
            throw expected("a type name");
          }
          words.add(next().text.toUpperCase(Locale.ROOT));
        } while (peek().type == T.IDENT);
        String type = String.join(" ", words);
        if (acceptSym("(")) {
          type += "(" + integer() + (acceptSym(",") ? "," + integer() : "") + ")";
          expectSym(")");
        }
        expectSym(")");
        return new QueryExpression.Function.Cast(exp, type);
      }
      case "EXISTS": {
        next();
        next();
        SelectQuery query = parseSelect(scope);
        expectSym(")");
        return new QueryExpression.Function.Exists(query);
      }
      case "EXTRACT": {
        next();
        next();
        Token fieldToken = peek();
        QueryExpression.ExtractExpression.ExtractField field;
        try {
          field = QueryExpression.ExtractExpression.ExtractField.valueOf(identifier());
        } catch (IllegalArgumentException e) {
          throw errorAt(fieldToken, "EXTRACT takes YEAR, MONTH, DAY, HOUR, MINUTE, SECOND, TIMEZONE_HOUR or TIMEZONE_MINUTE");
        }
        expectKw("FROM");
        QueryExpression exp = parseExpression();
        expectSym(")");
        return new QueryExpression.ExtractExpression(field, exp);
      }
      case "SUBSTRING": {
        next();
        next();
        QueryExpression exp = parseExpression();
        QueryExpression startPosition;
        QueryExpression length = null;
        if (acceptKw("FROM")) {
          startPosition = parseExpression();
          if (acceptKw("FOR")) {
            length = parseExpression();
          }
        } else {
          expectSym(",");
          startPosition = parseExpression();
          if (acceptSym(",")) {
            length = parseExpression();
          }
        }
        expectSym(")");
        return new QueryExpression.SubstringExpression(exp, startPosition, length);
      }
      default:
        return null;
    }
  }

  private QueryExpression dateTimeLiteral(String kind, Token literal) throws PgqlException {
    String text = literal.text.trim();
    try {
      switch (kind) {
        case "DATE":
          return new Constant.ConstDate(LocalDate.parse(text));
        case "TIME":
          if (text.matches(".*[+\\-Z].*")) {
            return new Constant.ConstTimeWithTimezone(OffsetTime.parse(text.replace(" ", "")));
          }
          return new Constant.ConstTime(LocalTime.parse(text));
        default:
          String iso = text.replaceFirst("^(\\d{4}-\\d{2}-\\d{2})[ T]+", "$1T").replaceAll("\\s+", "");
          if (iso.matches(".*T.*[+\\-Z].*")) {
            return new Constant.ConstTimestampWithTimezone(OffsetDateTime.parse(iso));
          }
          return new Constant.ConstTimestamp(LocalDateTime.parse(iso));
      }
    } catch (DateTimeParseException e) {
      throw errorAt(literal, "invalid " + kind + " literal '" + literal.text + "'");
    }
  }

  /** CASE WHEN c THEN r ... [ELSE e] END (nested IfElse) or CASE x WHEN v THEN r ... END (SimpleCase). */
  private QueryExpression parseCase() throws PgqlException {
    QueryExpression operand = isKw("WHEN") ? null : parseExpression();
    List<QueryExpression.SimpleCase.WhenThenExpression> whenThens = new ArrayList<>();
    do {
      expectKw("WHEN");
      QueryExpression when = parseExpression();
      expectKw("THEN");
      whenThens.add(new QueryExpression.SimpleCase.WhenThenExpression(when, parseExpression()));
    } while (isKw("WHEN"));
    QueryExpression elseExp = acceptKw("ELSE") ? parseExpression() : null;
    expectKw("END");
    if (operand != null) {
      return new QueryExpression.SimpleCase(operand, whenThens, elseExp);
    }
    QueryExpression result = elseExp;
    for (int i = whenThens.size() - 1; i >= 0; i--) {
      result = new QueryExpression.IfElse(whenThens.get(i).getWhen(), whenThens.get(i).getThen(), result);
    }
    return result;
  }

  /** var, var.prop, f(args) or pkg.f(args). */
  private QueryExpression parseNameExpression() throws PgqlException {
    Token t = next();
    if (isSym(".") && (peek(1).type == T.IDENT || peek(1).type == T.QIDENT) && isSymbol(peek(2), "(")) {
      next();
      Token function = next();
      return new QueryExpression.FunctionCall(t.text, function.text, parseArguments());
    }
    if (isSym("(")) {
      String functionName = t.text;
      if (t.type == T.IDENT && LOWER_CASE_FUNCTIONS.contains(functionName.toLowerCase(Locale.ROOT))) {
        functionName = functionName.toLowerCase(Locale.ROOT);
      }
      return new QueryExpression.FunctionCall(functionName, parseArguments());
    }
    QueryVariable variable = resolve(name(t), t);
    if (acceptSym(".")) {
      if (variable.getVariableType() != VariableType.VERTEX && variable.getVariableType() != VariableType.EDGE) {
        throw errorAt(t, "variable " + variable.getName() + " is not a vertex or edge");
      }
      return new QueryExpression.PropertyAccess(variable, identifier());
    }
    return new QueryExpression.VarRef(variable);
  }

  private List<QueryExpression> parseArguments() throws PgqlException {
    List<QueryExpression> args = new ArrayList<>();
    expectSym("(");
    if (!acceptSym(")")) {
      do {
        args.add(parseExpression());
      } while (acceptSym(","));
      expectSym(")");
    }
    return args;
  }

  /**
   * A name by clause: ORDER BY sees SELECT aliases, then GROUP BY aliases; SELECT and HAVING see
   * GROUP BY aliases; all then see the MATCH variables of this query and the enclosing ones.
   */
  private QueryVariable resolve(String name, Token t) throws PgqlException {
    if (clause == Clause.ORDER_BY && scope.selectAliases.containsKey(name)) {
      return scope.selectAliases.get(name);
    }
    if ((clause == Clause.ORDER_BY || clause == Clause.SELECT || clause == Clause.HAVING)
        && scope.groupAliases.containsKey(name)) {
      return scope.groupAliases.get(name);
    }
    QueryVariable variable = lookupVariable(name);
    if (variable == null) {
      throw errorAt(t, "unresolved variable " + name);
    }
    return variable;
  }
}
