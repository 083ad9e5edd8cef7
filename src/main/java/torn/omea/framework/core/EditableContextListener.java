/*
 * Callbacks an EditableContext sends to its observers: state changes, cancelled or committed
 * changes, errors and changes to single objects by id.
 */
package torn.omea.framework.core;

import torn.omea.framework.errors.OmeaException;

public interface EditableContextListener
{
	void stateChanged(EditableContext sender);

	void changesCanceled(EditableContext sender);

	void changesCommited(EditableContext sender);

	void errorOccured(EditableContext sender, OmeaException e);

	void objectChanged(EditableContext sender, OmeaObjectId id);
}
