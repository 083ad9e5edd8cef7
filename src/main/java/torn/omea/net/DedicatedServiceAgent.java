/*
 * Wraps another ServiceAgent and passes each listener change and each call on to it unchanged,
 * keeping no state beyond that reference.
 */
package torn.omea.net;

import torn.omea.framework.errors.OmeaException;

public class DedicatedServiceAgent implements ServiceAgent{
	private final ServiceAgent master;
	
	public DedicatedServiceAgent(ServiceAgent master){
		this.master = master;
	}
	public void removeNotificationListener(User user){
		master.removeNotificationListener(user);
	}
	public void addNotificationListener(User user){
		master.addNotificationListener(user);
	}
	public void handleCall(Object request, Call call) throws OmeaException{
		master.handleCall(request, call);
	}
}
