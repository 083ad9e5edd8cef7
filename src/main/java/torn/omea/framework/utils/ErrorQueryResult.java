/*
 * Query result that fails on first use: hasNext and next both throw the same stored exception, on
 * every call.
 */
package torn.omea.framework.utils;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaException;

public class ErrorQueryResult implements QueryResult
{
	private final OmeaException ex;
	
	public ErrorQueryResult(OmeaException ex) {
		this.ex = ex;
	}
	
	public boolean hasNext() throws OmeaException {
		throw ex;
	}
	
	public OmeaObject next() throws OmeaException {
		throw ex;
	}
}
