/*
 * Routes each call to a ServiceAgent chosen by the caller's group, creating one agent per group on
 * first use. getUserGroup and createServiceForUserGroup come from the subclass. Listener
 * registration and removal go to every agent created so far, under a read-write lock guarding the
 * map.
 */
package torn.omea.net;

import java.util.HashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import torn.omea.framework.errors.OmeaException;

public abstract class ServiceMultiplexer implements ServiceAgent {
  /**
   * Guarded by accessLock.
   */
  private final HashMap<Object,ServiceAgent> services = new HashMap();
  private final ReadWriteLock accessLock = new ReentrantReadWriteLock();

  private ServiceAgent getServiceForUser( User caller ) {
    Object group = getUserGroup(caller);
    ServiceAgent agent;

    accessLock.readLock().lock();
    agent = services.get( group );
    accessLock.readLock().unlock();

    // The map is checked again under the write lock because another thread may have created the
    // agent since the read lock was released.
    if( agent == null ) {
      accessLock.writeLock().lock();
      agent = services.get( group );
      if( agent == null ) {
        // Creation runs while holding the write lock, so no other thread can look up an agent
        // meanwhile.
        agent = createServiceForUserGroup( group );
        services.put( group, agent );
      }
      accessLock.writeLock().unlock();
    }
    
    return agent;
  }

  protected abstract Object getUserGroup( User caller );

  protected abstract ServiceAgent createServiceForUserGroup( Object group );

  public void removeNotificationListener (User user) {
    accessLock.readLock().lock();
    // Only agents that already exist are told; an agent created later never sees earlier add or
    // remove calls.
    for( ServiceAgent agent : services.values() ) {
      agent.removeNotificationListener( user );
    }
    accessLock.readLock().unlock();
  }

  public void addNotificationListener (User user) {
    accessLock.readLock().lock();
    for( ServiceAgent agent : services.values() ) {
      agent.addNotificationListener( user );
    }
    accessLock.readLock().unlock();
  }

  public void handleCall( Object operation, Call call )
    throws OmeaException
    {
      // The group comes from the connection's authorized user, which may be null for anonymous
      // callers; HashMap accepts a null group key.
      ServiceAgent agent = getServiceForUser( call.getAuthorizedUser() );
      agent.handleCall( operation, call );
    }
}
