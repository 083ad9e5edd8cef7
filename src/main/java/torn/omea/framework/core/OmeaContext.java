/*
 * Declares the main entry point to an object store: its metadata and open state, transaction
 * creation, lookup by id from cache or store, query selection with an optional result cap, and
 * listener registration. getLater and selectLater take a QueryMonitor instead of returning a
 * value. The errorIfNone overloads let the caller choose between a null result and an exception
 * when an id is not found.
 */
package torn.omea.framework.core;

import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.meta.ContextMetaData;
import torn.omea.framework.transaction.IsolatedContext;

public interface OmeaContext
{
	ContextMetaData getMetaData();

	boolean isOpen();

	IsolatedContext createTransaction() throws OmeaException;

	OmeaObject getCached(OmeaObjectId id);

	OmeaObject getCached(OmeaObjectId id, boolean errorIfNone) throws OmeaObjectUnavailableException;

	OmeaObject get(OmeaObjectId id) throws OmeaException;

	OmeaObject get(OmeaObjectId id, boolean errorIfNone) throws OmeaException;

	void getLater(OmeaObjectId id, QueryMonitor monitor);

	QueryResult select(Query query);

	QueryResult select(Query query, int maxAllowed);

	void selectLater(Query query, QueryMonitor monitor);
	
	void addContextListener(ContextListener listener);

	void removeContextListener(ContextListener listener);
}
