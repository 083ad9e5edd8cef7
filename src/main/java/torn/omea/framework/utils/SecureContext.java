/*
 * Permission filter over a VirtualContext: each read is checked with canRead against the pool of
 * the object id or query, each write in a transaction with canWrite, and commit notices are
 * forwarded only if they touch a readable pool. Both checks deny everything here, so a subclass
 * must override them to grant access. A refusal is reported in the form each call uses for errors:
 * a thrown OmeaException for get, an unchecked exception for getCached, queryError on the monitor
 * for asynchronous calls, and an ErrorQueryResult for select.
 */
package torn.omea.framework.utils;

import java.util.Collection;
import java.util.Iterator;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryMonitor;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.transaction.IsolatedContext;
import torn.omea.framework.transaction.TransactionNotice;

/**
 * Secure context limits context functionality and access to there
 * methods by canRead and canWrite functions.
 */
public class SecureContext extends VirtualContext
{
	public SecureContext(OmeaContext master) {
		super(master);
	}

	/**
	 * Default denies every pool; all checks below, including those inside transactions, go through
	 * these two methods, so overriding them is enough.
	 */
	protected boolean canRead(OmeaPool pool) {
		return false;
	}
	
	protected boolean canWrite(OmeaPool pool) {
		return false;
	}
	
	// base implementation
	
	public OmeaObject get(OmeaObjectId id) throws OmeaException
	{
		if (!canRead(id.getPool()))
			throw new OmeaException("No permission to read " + id);
		
		return super.get(id);
	}
	
	public OmeaObject get(OmeaObjectId id, boolean errorIfNone) throws OmeaException
	{
		if (!canRead(id.getPool()))
			throw new OmeaException("No permission to read " + id);
		
		return super.get(id, errorIfNone);
	}
	
	public OmeaObject getCached(OmeaObjectId id)
	{
		// RuntimeException rather than OmeaException, since this getCached signature declares no
		// OmeaException.
		if (!canRead(id.getPool()))
			throw new RuntimeException("No permission to read " + id);
		
		return super.getCached(id);
	}
	
	public OmeaObject getCached(OmeaObjectId id, boolean errorIfNone) throws OmeaObjectUnavailableException
	{
		if (!canRead(id.getPool()))
			throw new RuntimeException("No permission to read " + id);
		
		return super.getCached(id, errorIfNone);
	}
	
	public void getLater(OmeaObjectId id, QueryMonitor monitor)
	{
		// The refusal is delivered through the monitor and the master is never asked, so the
		// monitor gets queryError and no objects.
		if (!canRead(id.getPool()))
			monitor.queryError(new OmeaException("No permission to read " + id));
		else super.getLater(id, monitor);
	}
	
	public QueryResult select(Query query)
	{
		// The denial is not thrown here; it surfaces when the caller first calls hasNext or next
		// on the result.
		if (!canRead(query.getPool()))
			return new ErrorQueryResult(new OmeaException("No permission to read " + query));
		
		return super.select(query);
	}
	
	public QueryResult select(Query query, int maxAllowed)
	{
		if (!canRead(query.getPool()))
			return new ErrorQueryResult(new OmeaException("No permission to read " + query));
		
		return super.select(query, maxAllowed);
	}
	
	public void selectLater(Query query, QueryMonitor monitor)
	{
		if (!canRead(query.getPool()))
			monitor.queryError(new OmeaException("No permission to read " + query));
		else super.selectLater(query, monitor);
	}
	
	public IsolatedContext createTransaction() throws OmeaException
	{
		// Local class, so its checks call the enclosing instance's canRead and canWrite and
		// subclass overrides apply to the transaction as well.
		class SecureIsolatedContext extends DedicatedIsolatedContext
		{
			public SecureIsolatedContext(IsolatedContext master) {
				super(master);
			}
			
			public OmeaObject get(OmeaObjectId id) throws OmeaException
			{
				if (!canRead(id.getPool()))
					throw new OmeaException("No permission to read " + id);
				
				return super.get(id);
			}
			
			public OmeaObject get(OmeaObjectId id, boolean errorIfNone)
			throws OmeaException
			{
				if (!canRead(id.getPool()))
					throw new OmeaException("No permission to read " + id);
				
				return super.get(id, errorIfNone);
			}
			
			public QueryResult select(Query query)
			{
				if (!canRead(query.getPool()))
					return new ErrorQueryResult(new OmeaException("No permission to read " + query));
				
				return super.select(query);
			}
			
			public OmeaObject buildTransitoryObject(Query init)
			throws OmeaException
			{
				if (!canWrite(init.getPool()))
					throw new OmeaException("No permission to write " + init);
				
				return super.buildTransitoryObject(init);
			}
			
			public void updateObjects(Collection objects)
	    	throws OmeaException
			{
				// Every object is checked before any is forwarded, so a single unwritable pool
				// rejects the whole batch without passing part of it on.
				for(Iterator iterator = objects.iterator(); iterator.hasNext();)
				{
					OmeaObject object = (OmeaObject) iterator.next();
					
					if (!canWrite(object.getPool()))
						throw new OmeaException("No permission to write " + object.getPool());
				}
				
				super.updateObjects(objects);
			}
		}
		
		IsolatedContext master = super.createTransaction();
		return new SecureIsolatedContext(master);
	}
	
// transaction notification
	
	/**
	 * Tells whether the notice concerns at least one readable object.
	 * @param notice the transaction notice
	 * @return true if the notice should be passed on
	 */
	protected boolean shouldDispatchNotification(TransactionNotice notice)
	{
		// Returns true at the first readable id, checking changed, then created, then deleted; a
		// notice whose three sets are all empty yields false. Elements are cast to OmeaObjectId.
		for(Iterator iterator = notice.getChangedObjects().iterator(); iterator.hasNext();)
			if (canRead(((OmeaObjectId) iterator.next()).getPool()))
				return true;
		
		for(Iterator iterator = notice.getCreatedObjects().iterator(); iterator.hasNext();)
			if (canRead(((OmeaObjectId) iterator.next()).getPool()))
				return true;

		for(Iterator iterator = notice.getDeletedObjects().iterator(); iterator.hasNext();)
			if (canRead(((OmeaObjectId) iterator.next()).getPool()))
				return true;
		
		return false;
	}
	
	public void transactionCommited(TransactionNotice notice)
	{
		// notices about unreadable objects only are dropped
		if (shouldDispatchNotification(notice))
			super.transactionCommited(notice);
	}
}
