/*
 * Relays context events from a wrapped context to a separate listener list. The constructor
 * subscribes this object to the underlying context through the superclass. The overridden add and
 * remove methods keep callers' listeners here instead of passing them down.
 */
package torn.omea.framework.utils;

import java.util.Iterator;
import java.util.LinkedList;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.transaction.TransactionNotice;

public class VirtualContext extends DedicatedContext
  implements ContextListener   {

  private final LinkedList listeners = new LinkedList();

//------------------------------------------------------------------------------

  public VirtualContext(OmeaContext context) {
    super(context);
    // Calls the superclass method directly, because the override below would put this object into
    // its own list instead of registering it with the context.
    super.addContextListener(this);
  }

//------------------------------------------------------------------------------

  public synchronized void addContextListener(ContextListener listener) {
    listeners.add(listener);
  }

  public synchronized void removeContextListener(ContextListener listener) {
    listeners.remove(listener);
  }

//------------------------------------------------------------------------------

  public synchronized void transactionCommited(TransactionNotice notice) {
    // Iterates a copy, so a listener may add or remove listeners during dispatch without
    // disturbing the loop.
    Iterator i = ((LinkedList)listeners.clone()).iterator();
    while (i.hasNext()) {
      ((ContextListener)i.next()).transactionCommited(notice);
    }
  }

  public synchronized void contextOpened() {
    Iterator i = ((LinkedList)listeners.clone()).iterator();
    while (i.hasNext()) {
      ((ContextListener)i.next()).contextOpened();
    }
  }

  public synchronized void contextClosed() {
    Iterator i = ((LinkedList)listeners.clone()).iterator();
    while (i.hasNext()) {
      ((ContextListener)i.next()).contextClosed();
    }
  }

}
