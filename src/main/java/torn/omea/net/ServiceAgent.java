package torn.omea.net;

import torn.omea.framework.errors.OmeaException;

/** Server side of a service: answers the requests of a call. */
public interface ServiceAgent{
	void handleCall(Object request, Call call) throws OmeaException;
	/**
	 * Adds or removes a user among the listeners to this service's broadcasts.
	 */
	void addNotificationListener(User user);
	void removeNotificationListener(User user);
}
