/*
 * Tests AdvancedSelector through a JList-based subclass whose selection depends on a selectable
 * set. The test covers a selection that waits for its objects to join the set, single versus
 * multiple selection, the dropping of objects deleted by a commit, a veto through a replaced
 * selector pane, and replacement of an editor pane. The set and the commit share one cache over an
 * in-memory server, so changes to the set and commits both reach the selector.
 */
package torn.omea.gui.selectors;

import static org.junit.jupiter.api.Assertions.*;
import static torn.omea.TestSchema.SCHEMA;

import java.awt.Component;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import torn.omea.MemoryServerContext;
import torn.omea.framework.cache.ObjectCacheContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.models.OmeaModels;
import torn.omea.framework.transaction.TransactionContext;
import torn.omea.gui.ComponentFactory;
import torn.omea.gui.editors.Editor;
import torn.omea.gui.models.ObjectSetModel;
import torn.omea.gui.models.StaticOmeaSetModel;
import torn.util.VetoException;

@Timeout(20)
class SelectorTest {

  /** The caller's part: a selector over a list. */
  static class ListSelector extends AdvancedSelector {
    ListSelector(ObjectSetModel selectable) {
      // The JList is the control, the JPanel is the pane, and the set gives the objects that may
      // be selected.
      super(new JList(), new JPanel(), selectable);
    }

    /**
     * Sets the JList to single selection mode.
     */
    protected void initializeDataModel() {
      ((JList) control).setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }
  }

  @Test
  void selectionFollowsTheSelectableSet() throws Exception {
    MemoryServerContext server = new MemoryServerContext(SCHEMA);
    ObjectCacheContext cache = new ObjectCacheContext(server);
    OmeaObjectId p1 = SCHEMA.person.getObjectId(1), p2 = SCHEMA.person.getObjectId(2);
    server.put(p1);
    StaticOmeaSetModel set = OmeaModels.createStaticSet(cache, "Person", Arrays.asList(p2));
    ListSelector selector = new ListSelector(set);
    selector.setAutoSelectionEnabled(true);
    selector.setSelectedItems(Arrays.asList(p1));
    // p1 is not in the selectable set yet, so nothing is selected.
    assertNull(selector.getSelectedItem());
    set.setContent(Arrays.asList(p1, p2));
    // Once p1 joins the set it becomes the selected item.
    assertEquals(p1, selector.getSelectedItem());

    selector.setSelectedItems(Arrays.asList(p1, p2));
    // With multiple selection off, asking for two objects leaves one selected.
    assertEquals(1, selector.getSelectedItemCount());
    selector.setMultipleSelectionEnabled(true);
    selector.setSelectedItems(Arrays.asList(p1, p2));
    assertEquals(2, selector.getSelectedItemCount());

    BlockingQueue<Object> changes = new LinkedBlockingQueue<>();
    selector.addObjectSelectionListener((last, next) -> changes.add(Arrays.asList(last, next)));
    TransactionContext transaction = new TransactionContext(cache);
    transaction.getEditable(p1).makeTransitory();
    transaction.commit();
    // Deleting p1 by a commit drops it from the selection, reported as old p1 and new null, while
    // p2 stays selected.
    assertEquals(Arrays.asList(p1, null), changes.poll(5, TimeUnit.SECONDS));
    assertEquals(Collections.singleton(p2), new HashSet(selector.getSelectedItems()));
    set.setContent(Arrays.asList(p1, p2));
    assertEquals(p1, selector.getSelectedItem());

    Selector replaced = ComponentFactory.replaceSelectorPane(selector, new JPanel());
    replaced.addVetoableObjectSelectionListener((last, next) -> { throw new VetoException(); });
    replaced.setSelectedItem(p2);
    // The veto on the replaced selector blocks the change, so the original keeps p1 as its item,
    // and p2, selected before, is still selected.
    assertEquals(Arrays.asList(p1, true), Arrays.asList(selector.getSelectedItem(), selector.isSelected(p2)));
    Object[] edited = {null};
    // The wrapper forwards startEditing to the given editor and gives the selector's pane as its
    // own pane.
    Editor editor = ComponentFactory.replaceEditorPane(new Editor() {
      public void startEditing(Object object) { edited[0] = object; }
      public void stopEditing() { }
      public void cancelEditing() { }
      public Component getPane() { return null; }
    }, replaced.getPane());
    editor.startEditing(p2);
    assertEquals(Arrays.asList(p2, replaced.getPane()), Arrays.asList(edited[0], editor.getPane()));
  }
}
