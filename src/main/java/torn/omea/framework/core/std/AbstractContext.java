/*
 * Base context that owns the ContextListener list and sends open, close and commit events, while
 * subclasses supply lookup, query and transaction methods. Each fire method copies the list to an
 * array while holding the list's lock, then calls the listeners after releasing it. So a listener
 * may add or remove listeners during an event without a ConcurrentModificationException, and
 * changes made during an event take effect from the next event on. Listeners run on the thread
 * that called the fire method.
 */
package torn.omea.framework.core.std;

import java.util.ArrayList;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.transaction.TransactionNotice;

public abstract class AbstractContext implements OmeaContext {
    /**
     * Guarded by its own monitor. add does not check for duplicates, so a listener added twice is
     * called twice per event, and remove drops only one occurrence.
     */
    private final ArrayList contextListeners = new ArrayList();

    @Override
    public void addContextListener(ContextListener listener) {
        synchronized (contextListeners) {
            contextListeners.add(listener);
        }
    }

    @Override
    public void removeContextListener(ContextListener listener) {
        synchronized (contextListeners) {
            contextListeners.remove(listener);
        }
    }

    protected void fireTransactionCommited(TransactionNotice notice) {
        ContextListener[] list;
        synchronized (contextListeners) {
            list = (ContextListener[]) contextListeners.toArray(new ContextListener[contextListeners.size()]);
        }
        for (int i = 0; i < list.length; i++) list[i].transactionCommited(notice);
    }

    protected void fireContextOpened() {
        ContextListener[] list;
        synchronized (contextListeners) {
            list = (ContextListener[]) contextListeners.toArray(new ContextListener[contextListeners.size()]);
        }
        for (int i = 0; i < list.length; i++) list[i].contextOpened();
    }

    protected void fireContextClosed() {
        ContextListener[] list;
        synchronized (contextListeners) {
            list = (ContextListener[]) contextListeners.toArray(new ContextListener[contextListeners.size()]);
        }
        for (int i = 0; i < list.length; i++) list[i].contextClosed();
    }
}
