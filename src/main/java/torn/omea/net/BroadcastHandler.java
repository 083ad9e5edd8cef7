package torn.omea.net;

/**
 * Filters broadcast recipients: authorized connections are judged per user, all others together as
 * anonymous.
 */
public interface BroadcastHandler{
	// Whether to send broadcast to given user.
	boolean	sendToUser(User user);
	// Whether to send broadcast to not authorized clients.
	// NOTE System clients' connections are authorized too so not-authorized really means: network clients.
	boolean	sendToAnonymous();
}
