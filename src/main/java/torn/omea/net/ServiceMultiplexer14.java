/*
 * Routes each incoming call to a service agent chosen by the caller's user group, creating that
 * group's agent the first time the group is seen. The subclass supplies both the group for a user
 * and the agent for a group. The services map is the shared state, and every access to it holds
 * the map's own monitor. Listener add and remove calls go to every agent already in the map.
 */
package torn.omea.net;

import java.util.HashMap;
import java.util.Iterator;

import torn.omea.framework.errors.OmeaException;

public abstract class ServiceMultiplexer14 implements ServiceAgent {

	private final HashMap services = new HashMap();

	/**
	 * Lookup and creation happen under one lock, so two first calls for the same group end up
	 * sharing a single agent. createServiceForUserGroup runs while that lock is held. The group is
	 * a HashMap key, so its equals and hashCode decide which users share an agent.
	 */
	private ServiceAgent getServiceForUser(User caller) {
		Object group = getUserGroup(caller);

		synchronized (services) {
			ServiceAgent service = (ServiceAgent) services.get(group);
			if (service == null) {
				service = (ServiceAgent) services.get(group);
				if (service == null) {
					services.put(group, service = createServiceForUserGroup(group));
				}
			}
			return service;
		}
	}

	protected abstract Object getUserGroup(User user);

	protected abstract ServiceAgent createServiceForUserGroup(Object group);

	public void removeNotificationListener(User user) {
		synchronized (services) {
			Iterator i = services.values().iterator();
			while (i.hasNext()) {
				((ServiceAgent)i.next()).removeNotificationListener(user);
			}
		}
	}

	public void addNotificationListener(User user) {
		synchronized (services) {
			Iterator i = services.values().iterator();
			while (i.hasNext()) {
				((ServiceAgent)i.next()).addNotificationListener(user);
			}
		}
	}

	public void handleCall(Object request, Call call) throws OmeaException {
		getServiceForUser(call.getAuthorizedUser()).handleCall(request, call);
	}
}
