package torn.omea.net;

/**
 * Time limits for each kind of wait on a connection, one method per wait.
 */
public interface Timeouts{
	/** Reading an answer. */
	TimePeriod defaultTimeout();
	/** The authorization handshake. */
	TimePeriod authorizationTimeout();
	/** Waiting for a free call of the pool. */
	TimePeriod waitingForFreeCall();
	/** Listening after a keep-alive was sent. */
	TimePeriod listenNoMessageTimeout();
	/** Pause between reconnections of the listener. */
	TimePeriod listenRecallTime();
}
