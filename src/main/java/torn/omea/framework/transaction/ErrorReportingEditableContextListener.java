/*
 * Editable-context listener that ignores every event except errors and remembers the most recent
 * exception, so a caller can check it after an operation such as commit, which reports failures
 * only through listeners.
 */
package torn.omea.framework.transaction;

import torn.omea.framework.core.EditableContext;
import torn.omea.framework.core.EditableContextListener;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.errors.OmeaException;

public class ErrorReportingEditableContextListener implements EditableContextListener
{
	/**
	 * Null until the first error; each later error overwrites it and nothing here resets it.
	 */
	private OmeaException lastError = null;
	
	public OmeaException getLastError()
	{
		return lastError;
	}
	
	public ErrorReportingEditableContextListener()
	{}
	
	public void stateChanged(EditableContext context)
	{}
	
	public void changesCanceled(EditableContext context)
	{}
	
	public void changesCommited(EditableContext context)
	{}
	
	public void errorOccured(EditableContext context, OmeaException ex)
	{
		this.lastError = ex;
	}
	
	public void objectChanged(EditableContext context, OmeaObjectId id)
	{}
}
