package torn.omea.net;

/** Receives the broadcasts of one service. */
public interface NotificationConsumer{
	void consumeNotification(Object message);
	void subscriptionStarted();
	/**
	 * The name is spelled subscriptionStoped; implementations must use that exact spelling.
	 */
	void subscriptionStoped();
}
