package torn.omea.framework.transaction;

import java.util.Collection;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.Query;
import torn.omea.framework.core.QueryResult;
import torn.omea.framework.errors.OmeaException;

/**
 *	Isolated transactional context throw which access to omea repository
 *	is organized
 */
public interface IsolatedContext
{
	/**
	 * Gets system wide identificator of this context,
	 * unique all active contex
	 * 
	 * @return identificator of context
	 */
	public Object getTransactionId();
	
	// crud
	
	/**
	 * Selects zero or more objects by selection
	 * 
	 * @param query objects selection
	 * @return iterator over objects
	 */
	public QueryResult select(Query query);

	/**
	 * Gets the object from repository
	 * 
	 * @param id is a source of the object
	 * @return object
	 * @throws OmeaException on error
	 */
	public OmeaObject get(OmeaObjectId id)
	throws OmeaException;
	
	/**
	 * Gets the object from the master.
	 * 
	 * @param id is the identificator of the object
	 * @param errorIfNone defined will be exeption generated if object not exists
	 * @return the object instance or null if object not found and errorIfNone == false
	 * @throws OmeaException if object not found and errorIfNone == true
	 */
	public OmeaObject get(OmeaObjectId id, boolean errorIfNone) throws OmeaException;
	
	/**
	 * Updates objects attributes in a master.
	 * 
	 * @param objects a set of objects which attributes updated
	 * @exception OmeaException in a case of error
	 */
	public void updateObjects(Collection objects) throws OmeaException;

	/**
	 * Creates new Omea objects in repository by set of values and
	 * return it to the user
	 * 
	 * @param init objects field values selection, all selected objects will be
	 * 		created with this combination of values
	 * @return return new object instance
	 * 
	 * @throws OmeaException on error
	 */
	public OmeaObject buildTransitoryObject(Query init)
	throws OmeaException;
	
	// transactional behaviour
	
	/**
	 * Performs transaction commit. After transaction is commited, this context
	 * is closed and all changes are stored in repository. Method returns interface
	 * for transaction notice delivery confirmation, in case if you have event-driven
	 * synchronization
	 * 
	 * @return transaction notice delivery confirmation interface, never null
	 * @throws OmeaException on error
	 */
	public TransactionNoticeDeliverConfirmation commitAndClose()
	throws OmeaException;
	
	/**
	 * Rollback transaction. All data modified in this context will be
	 * reverted into true database state
	 * 
	 * @throws OmeaException on error
	 */
	public void rollbackAndClose()
	throws OmeaException;
}
