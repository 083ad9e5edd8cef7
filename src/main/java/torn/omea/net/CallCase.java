package torn.omea.net;

import torn.omea.framework.errors.OmeaException;

/** One request/response exchange with a service. */
public interface CallCase{
	Object call() throws OmeaException;
	/**
	 * Same exchange, with the given timeout for the answer.
	 */
	Object call(TimePeriod timeout) throws OmeaException;
}
