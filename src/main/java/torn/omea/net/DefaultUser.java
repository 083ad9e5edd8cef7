/*
 * Identifies a user only by a non-empty login, which drives equality, hash code and toString. The
 * class is serializable, so a user can be written to object streams.
 */
package torn.omea.net;

import java.io.Serializable;

/** Simple class representing user.
 */
public class DefaultUser implements User, Serializable{
	static final long serialVersionUID = 5065696660859648269L;
	private final String login;

	public String getLogin(){
		return login;
	}
	public DefaultUser(String login){
		// A null or empty login throws NullPointerException.
		if(login==null || login.length()==0)
			throw new NullPointerException(login);
		this.login = login;
	}
	public boolean equals(Object obj){
		return obj instanceof DefaultUser && login.equals(((DefaultUser)obj).login);
	}
	public int hashCode(){
		return login.hashCode();
	}
	public String toString(){
		return login;
	}
}
