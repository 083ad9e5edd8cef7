package torn.omea.net;

import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaIOException;

/**
 * Protocol tags are compared with equals, not ==, because a String read back from a stream is a
 * different instance.
 */
public class CallParts{
	public static final Object SWITCH_TO_LISTENING	= "SWITCH TO LISTENING";
	public static final Object SERVICE_CHANGE		= "SERVICE CHANGE";
	public static final Object CONFIRMATION			= "CONFIRMATION";
	public static final Object KEEP_ALIVE			= "KEEP_ALIVE";
	
	/**
	 * Read next object from call and asserts that it equals CONFIRMATION
	 * @param call call to listen to.
	 * @throws OmeaIOException if another object was read.
	 */
	public static void listenForConfirmation(final Call call) throws OmeaIOException{
		final Object obj = call.listenTo();
		if(!CONFIRMATION.equals(obj))
			throw new OmeaIOException("Unexpected tag: "+obj);
	}
	
	/**
	 * Read next object from call and asserts that it equals CONFIRMATION
	 * or is exception which will be thrown.
	 * @param call call to listen to.
	 * @throws OmeaException when exception was read.
	 * @throws OmeaIOException if another object was read.
	 */
	public static void listenForConfirmationOrError(final Call call) throws OmeaException{
		final Object obj = call.listenTo();
		// An OmeaException sent by the remote end is rethrown as is, before the tag is checked.
		if(obj instanceof OmeaException)
			throw (OmeaException)obj;
		if(!CONFIRMATION.equals(obj)) //neither CONFIRMATION
			throw new OmeaIOException("Unexpected tag: "+obj); 
	}
	
	/**
	 * Listen for result from service.
	 * @param call call to listen to.
	 * @return result read from service.
	 * @throws OmeaException when a throwable was read.
	 */
	public static Object listenForResultOrError(final Call call) throws OmeaException{
		final Object result = call.listenTo();
		// Any Throwable is wrapped, so an OmeaException from the service arrives one level deep,
		// unlike in listenForConfirmationOrError.
		if(result instanceof Throwable)
			throw new OmeaException((Throwable)result);
		return result;
	}
}
