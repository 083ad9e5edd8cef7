package torn.omea.framework.core;

import torn.omea.framework.errors.OmeaException;

/**
 * Lazy iterator over the objects a query selected.
 */
public interface QueryResult
{
	boolean hasNext() throws OmeaException;

	OmeaObject next() throws OmeaException;
}
