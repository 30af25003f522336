WITH FUNCTION shortest_path_function(src_table VARCHAR2, src_key VARCHAR2, dst_table VARCHAR2,
    dst_key VARCHAR2, edges VARCHAR2, min_hops NUMBER) RETURN NUMBER IS
  -- Breadth-first search from the source vertex over the rows of the query edges (columns
  -- SRC_TABLE, SRC_KEY, DST_TABLE, DST_KEY). Returns the hop count of a shortest walk of at least
  -- min_hops hops that ends in the destination vertex, or NULL when there is none. Vertices reached
  -- at min_hops hops or more are expanded once, so the search ends.
  TYPE vertex_t IS RECORD (tab VARCHAR2(4000), k VARCHAR2(4000));
  TYPE vertex_set_t IS TABLE OF vertex_t INDEX BY VARCHAR2(8000);
  frontier vertex_set_t;
  next_frontier vertex_set_t;
  seen vertex_set_t;
  v vertex_t;
  id VARCHAR2(8000);
  target VARCHAR2(8000) := dst_table || '(' || dst_key || ')';
  hops NUMBER := 0;
  cur SYS_REFCURSOR;
BEGIN
  v.tab := src_table;
  v.k := src_key;
  frontier(src_table || '(' || src_key || ')') := v;
  WHILE frontier.COUNT > 0 LOOP
    IF hops >= min_hops THEN
      IF frontier.EXISTS(target) THEN
        RETURN hops;
      END IF;
      id := frontier.FIRST;
      WHILE id IS NOT NULL LOOP
        seen(id) := frontier(id);
        id := frontier.NEXT(id);
      END LOOP;
    END IF;
    next_frontier.DELETE;
    id := frontier.FIRST;
    WHILE id IS NOT NULL LOOP
      OPEN cur FOR 'SELECT DST_TABLE, DST_KEY FROM (' || edges || ') WHERE SRC_TABLE = :1 AND SRC_KEY = :2'
        USING frontier(id).tab, frontier(id).k;
      LOOP
        FETCH cur INTO v;
        EXIT WHEN cur%NOTFOUND;
        IF NOT seen.EXISTS(v.tab || '(' || v.k || ')') THEN
          next_frontier(v.tab || '(' || v.k || ')') := v;
        END IF;
      END LOOP;
      CLOSE cur;
      id := frontier.NEXT(id);
    END LOOP;
    frontier := next_frontier;
    hops := hops + 1;
  END LOOP;
  RETURN NULL;
END shortest_path_function;
