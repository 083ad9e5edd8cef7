package torn.omea.net;

import torn.omea.framework.errors.OmeaIOException;

/** One conversation with the remote end. */
public interface Call{
	/** Send one object. */
	void say(Object object) throws OmeaIOException;
	/** Wait for the next object; OmeaIOTimeoutException when the listen timeout passes. */
	Object listenTo() throws OmeaIOException;
	/** An empty period means no timeout. */
	void setListenTimeout(TimePeriod timeout) throws OmeaIOException;
	TimePeriod getListenTimeout() throws OmeaIOException;
	/** User authorized for this conversation, null when anonymous. */
	User getAuthorizedUser();
}
