/*
 * Answers every select form at once when QueryUtils.isAlwaysFalse reports the query as
 * unsatisfiable, and hands all other queries to the master through DedicatedContext.
 */
package torn.omea.framework.cache;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryMonitor;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.utils.DedicatedContext;
import torn.omea.framework.utils.EmptyQueryResult;
import torn.omea.utils.QueryUtils;

/**
 * Context that answers queries which are always false with an empty result,
 * without passing them to the master context.
 */
public class QueryOptimalizationContext extends DedicatedContext {

	public QueryOptimalizationContext(OmeaContext master) {
		super(master);
	}
	
	public QueryResult select(Query query) {
		if (QueryUtils.isAlwaysFalse(query))
			return new EmptyQueryResult();
		else
			return super.select(query);
	}
	
	public QueryResult select(Query query, int maxAllowed) {
		if (QueryUtils.isAlwaysFalse(query))
			return new EmptyQueryResult();
		else
			return super.select(query, maxAllowed);
	}		
	
	public void selectLater(Query query, QueryMonitor monitor) {
		if (QueryUtils.isAlwaysFalse(query))
			monitor.queryCompleted();
		else
			super.selectLater(query, monitor);		
	}
		
}
