/*
 * Serializable holder for a committed transaction's id and its created, changed and deleted sets;
 * the fields are final, but the sets are stored and returned as the very instances passed in, so
 * later changes to them show through.
 */
package torn.omea.framework.transaction;

import java.io.Serializable;
import java.util.Set;

public class DefaultTransactionNotice implements TransactionNotice, Serializable
{
	static final long serialVersionUID = -1089924377127865706L;
	
	private final Object id;
	
	private final Set changed;
	
	private final Set deleted;
	
	private final Set created;
	
	public DefaultTransactionNotice(Object id, Set created, Set changed, Set deleted)
	{
		this.created = created;
		this.changed = changed;
		this.deleted = deleted;
		this.id = id;
	}
	
	public Object getTransactionId() {
		return id;
	}
	
	public Set getDeletedObjects() {
		return deleted;
	}
	
	public Set getCreatedObjects() {
		return created;
	}
	
	public Set getChangedObjects() {
		return changed;
	}
}
