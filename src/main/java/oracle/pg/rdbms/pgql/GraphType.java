package oracle.pg.rdbms.pgql;

/**
 * Storage model of a graph.
 */
public enum GraphType
{
	/**
	 * Graphs that are stored in PG Schemas.
	 */
	PG_SCHEMA,

	/**
	 * Graphs that are stored in PG Views.
	 */
	PG_VIEWS,
	
	PG_NATIVE
}
