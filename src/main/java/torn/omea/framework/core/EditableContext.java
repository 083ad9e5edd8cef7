package torn.omea.framework.core;

import torn.omea.framework.errors.OmeaException;

/**
 * Context handing out editable copies of objects; the copies report their
 * changes back through <code>notifyObjectChanged</code>.
 */
public interface EditableContext extends OmeaContext
{
	OmeaObject getEditable(OmeaObjectId id) throws OmeaException;

	void notifyObjectChanged(OmeaObject object);

	void addEditableContextListener(EditableContextListener listener);
}
