/*
 * Forwards query callbacks from any thread to the wrapped monitor on the Swing event dispatch
 * thread, so a GUI monitor can update components directly.
 */
package torn.omea.gui;

import javax.swing.SwingUtilities;

import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.QueryMonitor;
import torn.omea.framework.errors.OmeaException;

public class EventDispatcherQueryMonitor implements QueryMonitor {

  private final QueryMonitor gui;

//------------------------------------------------------------------------------

  public EventDispatcherQueryMonitor(QueryMonitor gui) {
    this.gui = gui;
  }

//------------------------------------------------------------------------------

  public void performObject(final OmeaObject object) {
    // invokeLater returns at once and runs queued tasks in order, so callbacks reach the wrapped
    // monitor in the order they were posted, after this method has returned.
    SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          gui.performObject(object);
        }
      });
  }

  public void queryCompleted() {
    SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          gui.queryCompleted();
        }
      });
  }

  public void queryError(final OmeaException exception) {
    SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          gui.queryError(exception);
        }
      });
  }
}
