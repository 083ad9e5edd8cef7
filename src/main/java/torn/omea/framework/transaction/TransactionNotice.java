package torn.omea.framework.transaction;

import java.util.Set;

/**
 *  Notice about a committed transaction
 */
public interface TransactionNotice
{
	/**
	 * Gets id of the transaction made changes in omea
	 * @return id of transaction, it correspondes with returning
	 * 			result of <code>IsolatedContext.getTransactionId()</code>
	 */
	public Object getTransactionId();
	
	/**
	 * Subset of objects that was previously
	 * do not exists in a database
	 * 
	 * @return objects created
	 */
	public Set getCreatedObjects();

	/**
	 * Subset of objects that was modified.
	 * 
	 * @return changed objects subset
	 */
	public Set getChangedObjects();
	
	/**
	 * Subset of objects that was deleted from a database
	 * 
	 * @return deleted objects
	 */
	public Set getDeletedObjects();
}
