/*
 * Holds a set of object ids that callers replace as a whole, and drops any id that a committed
 * transaction reports as deleted. The constructor registers the model with its context, so commit
 * notices reach transactionCommited. That method moves the removal onto the Swing event thread and
 * fires one removal event for each id the set actually held. createObjects returns the model's own
 * set rather than a copy, so changes made here show through it.
 */
package torn.omea.gui.models;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.SwingUtilities;

import torn.omea.framework.core.ContextListener;
import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.models.OmeaObjectSetModel;
import torn.omea.framework.transaction.TransactionNotice;

/**
 * Set of objects given by their ids; objects deleted in the context leave it.
 */
public class StaticOmeaSetModel extends OmeaObjectSetModel implements ContextListener {

    private final HashSet<OmeaObjectId> objects = new HashSet<OmeaObjectId>();

    public StaticOmeaSetModel(OmeaContext listenContext, OmeaPool pool) {
        super(listenContext, pool);
        listenContext.addContextListener(this);
    }

    protected Set<OmeaObjectId> createObjects() {
        return objects;
    }

    public void setContent(Collection ids) {
        objects.clear();
        // Duplicate ids collapse into one entry, and listeners get a single content-changed event
        // instead of one event per id.
        objects.addAll(ids);
        fireContentChanged();
    }

    public void setEmptyContent() {
        objects.clear();
        fireContentChanged();
    }

    public void startLazyLoading() {
    }

    public void transactionCommited(final TransactionNotice notice) {
        // The commit notice may arrive on another thread, so removal and events are deferred to
        // the Swing event thread.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                for (Iterator i = notice.getDeletedObjects().iterator(); i.hasNext();) {
                    OmeaObjectId id = (OmeaObjectId) i.next();
                    // remove returns true only for ids still held, so deleted ids that were never
                    // here or are already gone fire nothing.
                    if (objects.remove(id)) fireObjectRemoved(id);
                }
            }
        });
    }

    public void contextOpened() {
    }

    public void contextClosed() {
    }
}
