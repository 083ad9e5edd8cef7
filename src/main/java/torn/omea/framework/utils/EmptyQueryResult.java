package torn.omea.framework.utils;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaException;

/**
 *	The class is an result of query that gets empty objects sets
 */
public class EmptyQueryResult implements QueryResult
{
	public EmptyQueryResult() {
	}
	
	public boolean hasNext() throws OmeaException {
		return false;
	}
	
	/**
	 * hasNext is always false, so calling next is a misuse and always throws.
	 */
	public OmeaObject next() throws OmeaException {
		throw new OmeaException("There is no more objects");
	}
}
