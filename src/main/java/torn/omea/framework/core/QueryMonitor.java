package torn.omea.framework.core;

import torn.omea.framework.errors.OmeaException;

/**
 * Receives the results of an asynchronous query: each object, then
 * either completion or an error.
 */
public interface QueryMonitor
{
	void performObject(OmeaObject object);

	void queryCompleted();

	void queryError(OmeaException error);
}
