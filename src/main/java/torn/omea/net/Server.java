package torn.omea.net;

/**
 * Sending end for service broadcasts; the handler chooses the receiving connections.
 */
public interface Server{
	/** Send message of the service to every listening connection the handler accepts. */
	void dispatchMessage(String service, Object message, BroadcastHandler broadcastHandler);
}
