package torn.omea.net;

import torn.omea.framework.errors.OmeaException;

/**
 * Every Call from newCall must go back through finishCall, even on failure, as CallCases does in
 * its finally blocks.
 */
public interface Client{
	/** Allocate Call to communicate with server. */
	Call	newCall(String serviceName) throws OmeaException;
	Call	newCall(String serviceName, TimePeriod timeout) throws OmeaException;
	/** Put back Call to the cache */
	void	finishCall(Call call);
	/*	If IOexception occured during communication for given call try to switch that
	 *  call (d.i. communication) to other end or simply restart it. */
	void	restartCall(Call call) throws OmeaException;

	/** Shutdown working connections to remote end. */
	void	shutdown();

	/** If client is operating (d.i. didn't call shutdown?) */
	boolean isOperating();

	boolean isSubscriptionEnabled();

	/** Add Messages receiver for given service. */
	void setReaderForService(String serviceName, NotificationConsumer receiver);
}
