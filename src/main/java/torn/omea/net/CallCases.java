package torn.omea.net;

import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaIOException;

/**
 * Factories of CallCase objects that each run one request pattern on a Call taken from the Client
 * and resend once after a failure.
 */
public class CallCases{
	/***************************************************************************
	 *********** CallCases ***************************************************
	 ***************************************************************************/
	
	/**
	 * Handle simple message, the service listen cycle:
	 * read message <br>
	 * send confirmation <br>
	 * 
	 * 
	 * @param client connection cache, where connections are stored.
	 * @param service service to handle the message, Cannot be null.
	 * @param message message, Cannot be null.
	 * 
	 */
	public static CallCase message(final Client client, final String service, final Object message){
		// Only an OmeaIOException restarts the call and resends the message, once; a second
		// failure propagates. The message may therefore reach the service twice.
		return new CallCase(){
			public Object call() throws OmeaException{
				final Call call = client.newCall(service);
				try{
					call.say(message);
					CallParts.listenForConfirmationOrError(call);
					return null;
				}catch(final OmeaIOException exc){
					client.restartCall(call);
					call.say(message);
					CallParts.listenForConfirmationOrError(call);
					return null;
				}
				finally{
					//always free the call from caller thread, even when writing the object failed!
					client.finishCall(call);
				}
			}

			// The timeout is applied after sending, so it bounds only the wait for confirmation.
			// It is set again after restart because the restarted call may not keep it.
			public Object call(final TimePeriod timeout) throws OmeaException{
				final Call call = client.newCall(service, timeout);
				try{
					call.say(message);
					call.setListenTimeout(timeout);
					CallParts.listenForConfirmationOrError(call);
					return null;
				}catch(final OmeaIOException exc){
					client.restartCall(call);
					call.say(message);
					call.setListenTimeout(timeout);
					CallParts.listenForConfirmationOrError(call);
					return null;
				}
				finally{
					//always free the call from caller thread, even when writing the object failed!
					client.finishCall(call);
				}
			}
		};
	}
	
	/**
	 * Handle simple query:
	 * 1. send query message
	 * 2. read result
	 * 3. if error occured then restart the call and send the query again.
	 * 
	 * @param client client used to call the call.
	 * @param service service used to process the message.
	 * @param query what to send.
	 * 
	 */
	public static CallCase query(final Client client, final String service, final Object query){
		// Any OmeaException, including one raised while reading the result, triggers one restart
		// and resend. A query must therefore be harmless to run twice.
		return new CallCase(){
			public Object call() throws OmeaException{
				final Call call = client.newCall(service);
				try{
					call.say(query);
					return call.listenTo();
				}catch(final OmeaException failReason){
					client.restartCall(call);
					call.say(query);
					return call.listenTo();
				}
				finally{
					//always free the call from caller thread, even when writing the object failed!
					client.finishCall(call);
				}
			}

			public Object call(final TimePeriod timeout) throws OmeaException{
				final Call call = client.newCall(service, timeout);
				try{
					// Here the timeout is set before sending, unlike message(), so it is in force
					// for both the write and the read.
					call.setListenTimeout(timeout);
					call.say(query);
					return call.listenTo();
				}catch(final OmeaException failReason){
					client.restartCall(call);
					call.setListenTimeout(timeout);
					call.say(query);
					return call.listenTo();
				}
				finally{
					//always free the call from caller thread, even when writing the object failed!
					client.finishCall(call);
				}
			}
		};
	}	
	
	/** Returns user who is currently authorized by the remote end. 
	 *  Can return null which means that no user have been authorized. */
	public static CallCase getAuthorizedUser(final Client client){
		return new CallCase(){
			public Object call() throws OmeaException{
				// The empty service name is used only to borrow a Call for reading authorization
				// state; nothing is sent.
				final Call call = client.newCall("");
				try{
					return call.getAuthorizedUser();
				}finally{
					client.finishCall(call);
				}
			}

			public Object call(final TimePeriod timeout) throws OmeaException{
				final Call call = client.newCall("", timeout);
				try{
					return call.getAuthorizedUser();
				}finally{
					client.finishCall(call);
				}
			}
		};
	}
	
	/** Returns BroadcastHandler which accepts or not anonymous and user's connections, according to given params*/
	public static final BroadcastHandler createGenericHandler(final boolean acceptAnonymous, final boolean acceptUsers){
		// The user argument is ignored: every authorized user gets the same answer.
		return new BroadcastHandler(){
			public boolean sendToAnonymous(){
				return acceptAnonymous;
			}
			public boolean sendToUser(User user){
				return acceptUsers;
			}
		};
	}
	
	/**
	 * Sends to anonymous connections and to every user.
	 */
	public static final BroadcastHandler ALL = CallCases.createGenericHandler(true, true);
}
