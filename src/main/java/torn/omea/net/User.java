package torn.omea.net;

import java.io.Serializable;

/** Authorized user of a connection. */
public interface User extends Serializable{
	/**
	 * Being Serializable, implementations must keep all their fields serializable too.
	 */
	String getLogin();
}
