/*
 * Editing layer over a master context that hands out editable copies of objects, collects the ones
 * reported as changed, and writes them through an isolated transaction obtained from the master.
 * Reads look first at the copies in all, then at the open transaction if there is one, else at the
 * master. Changed copies wait in unsynchronized until safepoint or commit passes them to
 * updateObjects; commit then commits and closes the transaction, while rollback discards it
 * together with all copies. The transaction is created lazily on the first flush or transitory
 * object, and editable listeners are told of state changes, commits, cancellations, errors and
 * object changes.
 */
package torn.omea.framework.transaction;

import java.util.ArrayList;
import java.util.HashMap;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.EditableContext;
import torn.omea.framework.core.EditableContextListener;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryMonitor;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.core.std.AbstractContext;
import torn.omea.framework.errors.OmeaErrors;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.meta.ContextMetaData;

public class TransactionContext extends AbstractContext implements EditableContext, ContextListener
{
	private final OmeaContext master;
	
	// state of transaction
	private HashMap all = null;		// editable copies handed out by this context
	
	private HashMap unsynchronized = null;	// changed objects not yet sent to the transaction
	
	/**
	 * Null until a safepoint, commit or newTransitoryObject needs one; cleared again after a
	 * successful commit or rollback.
	 */
	private IsolatedContext transaction = null;
	
	public boolean isOpen() {
		return master.isOpen();
	}
	
	/**
	 * Registers itself on the master so commit notices and open/close events are relayed; dispose
	 * must be called to unregister.
	 */
	public TransactionContext(OmeaContext master) {
		this.master = master;
		master.addContextListener(this);
	}
	
	public void dispose() {
		master.removeContextListener(this);
	}
	
	public synchronized void rollback()
	{
		assert editable && !commiting;
		
		// If closing the transaction fails, the error goes to listeners and the copies, pending
		// changes and transaction are all kept, so the context stays dirty and rollback may be
		// retried.
		if (transaction != null)
		{
			try {
				transaction.rollbackAndClose();
			} catch (OmeaException e)
			{
				fireErrorOccured(e);
				return;
			}
			transaction = null;
		}
		
		// Clearing both maps drops every editable copy handed out; copies still held by callers
		// are no longer consulted by this context.
		all = null;
		unsynchronized = null;
		
		fireChangesCanceled();
		fireStateChanged();
	}
	
	public synchronized void commit()
	{
		assert editable && !commiting;
		
		// With nothing to send and no transaction open, commit returns without firing any event.
		if (unsynchronized == null && transaction == null) return;
		
		// Flagged and announced before any remote work, so listeners see isCommiting true and
		// contextOpened or contextClosed can report a lost connection during the commit.
		commiting = true;
		fireStateChanged();
		
		try
		{
			if (unsynchronized != null)
			{
				if (transaction == null)
					transaction = createTransaction();
				
				// The values are copied into a list so the transaction gets a snapshot; pending
				// changes are cleared only after updateObjects succeeds.
				transaction.updateObjects(new ArrayList(unsynchronized.values()));
				
				unsynchronized = null;
			}
			
			assert transaction != null;
			
			// Waits for notice delivery confirmation; if this throws, transaction stays set, so a
			// later commit goes straight to commitAndClose without re-sending the objects already
			// flushed.
			transaction.commitAndClose().confirmNoticeDelivered();
		} catch (OmeaException e)
		{
			commiting = false;
			fireStateChanged();
			
			fireErrorOccured(e);
			return;
		}
		
		// Only a fully successful commit discards the transaction and the copies; stateChanged
		// fires before changesCommited so listeners already see a clean context when notified.
		transaction = null;
		
		all = null;
		
		commiting = false;
		fireStateChanged();
		
		fireChangesCommited();
	}
	
	/**
	 * Safepoint updates objects in Omea but does't change state of context
	 * as does commit that closes transaction and rollback that partially
	 * destroy transaction. This function plays role in workflows as waypoint
	 * in journal when you can rollback transaction up to specified position not -
	 * up to begin.
	 * 
	 * @see TransactionContext.commit()
	 * @see TransactionContext.rollback()
	 */
	public synchronized void safepoint() {
		assert editable && !commiting;
		
		// Flushes pending changes into the transaction but keeps it open and keeps every copy, so
		// the context stays dirty; on failure the pending changes are kept and only an error event
		// is fired.
		if (unsynchronized == null) return;
		
		try
		{
			if (transaction == null)
				transaction = createTransaction();
			
			transaction.updateObjects(new ArrayList(unsynchronized.values()));
			
			unsynchronized = null;
		} catch (OmeaException e)
		{
			fireErrorOccured(e);
		}
	}
	
	public ContextMetaData getMetaData() {
		return master.getMetaData();
	}
	
	public IsolatedContext createTransaction()
	throws OmeaException
	{
		return master.createTransaction();
	}
	
	public synchronized OmeaObject getCached(OmeaObjectId id)
	{
		// Editable copies shadow the master cache so callers in this context see their own
		// uncommitted edits.
		if (all != null)
		{
			OmeaObject object = (OmeaObject) all.get(id);
			
			if (object != null) return object;
		}
		
		return master.getCached(id);
	}
	
	public synchronized OmeaObject getCached(OmeaObjectId id, boolean errorIfNone)
	throws OmeaObjectUnavailableException
	{
		if (all != null)
		{
			OmeaObject object = (OmeaObject) all.get(id);
			
			if (object != null) return object;
		}
		
		return master.getCached(id, errorIfNone);
	}
	
	public synchronized OmeaObject get(OmeaObjectId id) throws OmeaException
	{
		if (all != null)
		{
			OmeaObject object = (OmeaObject) all.get(id);
			
			if (object != null) return object;
		}
		
		// With an open transaction the read goes through it, so objects flushed by safepoint or
		// created there are seen in their transactional state.
		return transaction == null ?
			master.get(id) : transaction.get(id);
	}
	
	public synchronized OmeaObject get(OmeaObjectId id, boolean errorIfNone) throws OmeaException {
		if (all != null)
		{
			OmeaObject object = (OmeaObject) all.get(id);
			
			if (object != null) return object;
		}
		
		return transaction == null ?
				master.get(id, errorIfNone) : transaction.get(id, errorIfNone);
	}
	
	public synchronized void getLater(OmeaObjectId id, QueryMonitor monitor)
	{
		if (all != null)
		{
			OmeaObject object = (OmeaObject) all.get(id);
			
			// A copy is delivered synchronously on the caller's thread, performObject then
			// queryCompleted, before getLater returns.
			if (object != null)
			{
				monitor.performObject(object);
				monitor.queryCompleted();
				return;
			}
		}
		
		master.getLater(id, monitor);
	}
	
	public QueryResult select(Query query)
	{
		// Queries are not answered from editable copies; only the open transaction or the master
		// is consulted.
		return transaction == null ?
			master.select(query) : transaction.select(query);
	}
	
	public QueryResult select(Query query, int maxAllowed) {
		return master.select(query, maxAllowed);
	}
	
	
	public void selectLater(Query query, QueryMonitor monitor) {
		master.selectLater(query, monitor);
	}
	
	/**
	 * Relays commit notices from the master to this context's own listeners.
	 */
	public void transactionCommited(TransactionNotice notice)
	{
		fireTransactionCommited(notice);
	}
	
	public void contextOpened() {
		synchronized(this)
		{
			// A master open or close event during a commit is reported to editable listeners as a
			// lost connection before being relayed; the relay itself runs outside the lock.
			if (commiting) fireErrorOccured(OmeaErrors.contextNotConnected());
		}
		
		fireContextOpened();
	}
	
	public void contextClosed() {
		synchronized(this) {
			if (commiting) fireErrorOccured(OmeaErrors.contextNotConnected());
		}
		
		fireContextClosed();
	}

// editable
	private boolean editable = true;
	
	public synchronized void notifyObjectChanged(OmeaObject object)
	{
		assert editable && !commiting;
		
		OmeaObjectId id = object.getId();
		
		// Precondition: the object is the copy this context handed out for its id, so only objects
		// from getEditable or newTransitoryObject may report changes.
		assert all != null && all.get(id) == object;
		
		if (unsynchronized == null) unsynchronized = new HashMap();
		
		// Keyed by id, so repeated changes to one object leave a single entry and updateObjects
		// receives each object once.
		unsynchronized.put(id, object);
		
		fireObjectChanged(id);
	}
	
	public synchronized boolean isEditable() {
		return editable;
	}
	
	public synchronized boolean isDirty() {
		// True as soon as any copy has been handed out or a transaction exists, even if nothing
		// was actually changed.
		return all != null || transaction != null;
	}
	
	private boolean commiting = false;
	
	public synchronized boolean isCommiting() {
		return commiting;
	}
	
	public synchronized OmeaObject getEditable(OmeaObjectId id)
	throws OmeaException
	{
		assert editable && !commiting;
		
		// Creating the map makes isDirty turn true, hence the state event here.
		if (all == null)
		{
			all = new HashMap();
			fireStateChanged();
		}
		
		OmeaObject object = (OmeaObject) all.get(id);
		
		if (object != null) return object;
		
		// The copy is taken from get, so with an open transaction it starts from the transactional
		// state; repeated calls for one id return the same copy.
		object = get(id).getEditableCopy(this);
		
		all.put(id, object);
		
		return object;
	}
	
	public synchronized OmeaObject getEditable(OmeaObject object)
	throws OmeaException
	{
		assert editable && !commiting;
		
		if (all == null)
		{
			all = new HashMap();
			fireStateChanged();
		}
		
		// Precondition: no copy exists yet for this id; with assertions disabled an existing one
		// would be replaced in all.
		assert all.get(object.getId()) == null;
		
		object = object.getEditableCopy(this);
		
		all.put(object.getId(), object);
		
		return object;
	}
	
	public synchronized OmeaObject newTransitoryObject(Query query)
	throws OmeaException
	{
		assert editable && !commiting;
		
		// Captured before the transaction and map are created so stateChanged fires only on the
		// clean-to-dirty transition.
		boolean wasDirty = isDirty();
		
		if (transaction == null)
			transaction = createTransaction();
		
		if (all == null) all = new HashMap();
		
		if (!wasDirty) fireStateChanged();
		
		// Built inside the transaction, hence one is opened above; it is registered in all but not
		// in unsynchronized until notifyObjectChanged is called for it.
		OmeaObject creatable = transaction.buildTransitoryObject(query);
		creatable = creatable.getEditableCopy(this);
		
		all.put(creatable.getId(), creatable);
		
		return creatable;
	}
	
	private final ArrayList editableContextListeners = new ArrayList();
	
	public void addEditableContextListener(EditableContextListener l)
	{
		synchronized(editableContextListeners) {
			editableContextListeners.add(l);
		}
	}
	
	public void removeEditableContextListener(EditableContextListener l)
	{
		synchronized(editableContextListeners) {
			editableContextListeners.remove(l);
		}
	}
	
	/**
	 * Each fire method iterates under the list's lock, and every caller in this class holds this
	 * context's monitor, so listeners run with both locks taken.
	 */
	protected void fireStateChanged()
	{
		synchronized(editableContextListeners) {
			for(int i = 0, s = editableContextListeners.size(); i < s; i++)
				((EditableContextListener) editableContextListeners.get(i)).stateChanged(this);
		}
	}
	
    protected void fireChangesCanceled() {
        synchronized(editableContextListeners) {
        	for(int i = 0, s = editableContextListeners.size(); i < s; i++)
				((EditableContextListener) editableContextListeners.get(i)).changesCanceled(this);
        }
	}

    protected void fireChangesCommited() {
        synchronized(editableContextListeners) {
        	for(int i = 0, s = editableContextListeners.size(); i < s; i++)
				((EditableContextListener) editableContextListeners.get(i)).changesCommited(this);
        }
	}

    protected void fireErrorOccured(OmeaException reason) {
        synchronized(editableContextListeners) {
        	for(int i = 0, s = editableContextListeners.size(); i < s; i++)
				((EditableContextListener) editableContextListeners.get(i)).errorOccured(this, reason);
        }
	}

    protected void fireObjectChanged(OmeaObjectId id) {
        synchronized(editableContextListeners) {
        	for(int i = 0, s = editableContextListeners.size(); i < s; i++)
				((EditableContextListener) editableContextListeners.get(i)).objectChanged(this, id);
        }
	}
}
