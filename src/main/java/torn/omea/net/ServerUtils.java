/*
 * Helpers for service agents: a wrapper that admits calls only from users of a given class, and a
 * per-thread record of the authorized user.
 */
package torn.omea.net;

import torn.omea.framework.errors.OmeaException;

/**
 * <p>Helper functions</p>
 **/
public class ServerUtils {
  /**
   * Set by the connection thread after authorization; getUser returns null on threads where it was
   * never set.
   */
  private static final ThreadLocal users = new ThreadLocal();

  public static ServiceAgent checkUserClass( final Class clazz, ServiceAgent serviceAgent ) {
    assert User.class.isAssignableFrom( clazz );

    return new DedicatedServiceAgent( serviceAgent ) {
      public void handleCall( Object operation, Call call ) throws OmeaException {
        // A null authorized user fails isInstance, so anonymous callers are refused as well.
        if( clazz.isInstance( call.getAuthorizedUser() ) ) {
          super.handleCall( operation, call );
        }
        else {
          // A refusal is sent as the call's reply, not thrown, so the connection stays open.
          call.say( new OmeaException( "You have no rights to request that" ));
        }
      }
    };

  }

  public static void setUser( User user ) {
    users.set( user );
  }

  public static User getUser() {
    return (User)users.get();
  }

}
