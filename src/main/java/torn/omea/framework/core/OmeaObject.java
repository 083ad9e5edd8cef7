/*
 * Declares a stored object: its id and owning pool, flags for whether it exists now and whether it
 * existed before, named attribute and reference slots, and creation of an editable copy tied to an
 * EditableContext.
 */
package torn.omea.framework.core;

import torn.omea.framework.errors.OmeaException;

public interface OmeaObject
{
	OmeaObjectId getId();

	OmeaPool getPool();
	
	boolean isPermanent();
	
	boolean wasPermanent();
	
	void makePermanent() throws OmeaException;
	
	void makeTransitory() throws OmeaException;

	Object getAttribute(String name);
	
	void setAttribute(String name, Object attribute) throws OmeaException;

	OmeaObjectId getReference(String name);

	void setReference(String name, OmeaObjectId object) throws OmeaException;
	
	OmeaObject getEditableCopy(EditableContext context) throws OmeaException;
}
