/*
 * Tests list and tree models built over a SimpleSetModel of all groups, read through a
 * TransactionContext. The tests check the exact insert and remove events as objects load, as
 * uncommitted edits are made and after commits. Models are built and inspected on the event thread
 * through edt, and await polls a condition there until it holds. Rec listeners write to the shared
 * log, and events(name) selects one listener's entries. A tree puts each group under the group its
 * parent function gives, or under ROOT while that parent is not in the set.
 */
package torn.omea.gui.models;

import static org.junit.jupiter.api.Assertions.*;
import static torn.omea.gui.models.SetModelsTest.await;
import static torn.omea.gui.models.SetModelsTest.edt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import torn.omea.MemoryServerContext;
import torn.omea.TestSchema;
import torn.omea.framework.cache.ObjectCacheContext;
import torn.omea.framework.core.OmeaObject;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.models.OmeaModels;
import torn.omea.framework.queries.FixedQuery;
import torn.omea.framework.queries.Queries;
import torn.omea.framework.transaction.TransactionContext;
import torn.omea.gui.functions.Functions;
import torn.omea.gui.functions.OmeaToObjectFunctionConverter;
import torn.omea.gui.functions.UIFunction;
import torn.omea.gui.models.lists.Lists;
import torn.omea.gui.models.lists.ObjectListListener;
import torn.omea.gui.models.lists.ObjectListModel;

@Timeout(30)
class ListsAndTreesTest {
  static final TestSchema S = TestSchema.SCHEMA;
  static final Object R = ObjectTreeModel.ROOT;
  /**
   * Puts null first and orders other values by their compareTo.
   */
  static final Comparator<Object> NATURAL = Comparator.nullsFirst((x, y) -> ((Comparable) x).compareTo(y));
  final MemoryServerContext server = new MemoryServerContext(S);
  final ObjectCacheContext cache = new ObjectCacheContext(server);
  final List<String> log = new ArrayList<>(); // written on the event thread only

  static OmeaObjectId g(String key) {
    return S.group.getObjectId(key);
  }

  static String k(Object o) {
    // Turns a group id such as "Group(b)" into "b"; other objects keep their toString, and null
    // gives "null".
    return o instanceof OmeaObjectId ? ((OmeaObjectId) o).toString().replaceAll("Group\\((.*)\\)", "$1") : "" + o;
  }

  /** Records list events as "name+index key" and tree events as "name:parent+index key". */
  class Rec implements ObjectListListener<Object>, ObjectTreeListener {
    final String name;

    Rec(String name) {
      this.name = name;
    }

    public void contentChanged(ObjectListModel source) {}
    public void objectInserted(ObjectListModel source, int i, Object o) { log.add(name + "+" + i + " " + k(o)); }
    public void objectRemoved(ObjectListModel source, int i, Object o) { log.add(name + "-" + i + " " + k(o)); }
    public void contentChanged() {}
    public void objectInserted(Object parent, int i, Object o) { log.add(name + ":" + k(parent) + "+" + i + " " + k(o)); }
    public void objectRemoved(Object parent, int i, Object o) { log.add(name + ":" + k(parent) + "-" + i + " " + k(o)); }
  }

  List<String> events(String name) {
    List<String> l = new ArrayList<>();
    // The listener names l, f and t differ in their first letter, so the prefix selects one
    // listener, and the name is cut from each entry.
    for (String e : log) if (e.startsWith(name)) l.add(e.substring(name.length()));
    return l;
  }

  List<String> children(ObjectTreeModel tree, Object parent) {
    List<String> l = new ArrayList<>();
    for (int i = 0; i < tree.getChildCount(parent); i++) l.add(k(tree.getChild(parent, i)));
    return l;
  }

  @Test
  void listsAndTreesFollowTheSet() throws Exception {
    // The server holds c, a, d, b in that order; c's parent is b, and d and b have a as parent, so
    // the load order decides the events checked below.
    server.put(g("c"), "title", "C", "parent", g("b"));
    server.put(g("a"), "title", "A");
    server.put(g("d"), "title", "D", "parent", g("a"));
    server.put(g("b"), "title", "B", "parent", g("a"));
    ObjectListModel<?>[] lists = new ObjectListModel<?>[1];
    ObjectTreeModel[] trees = new ObjectTreeModel[2];
    TransactionContext tx = new TransactionContext(cache); // an editor's context: its edits show at once
    edt(() -> {
      SimpleSetModel set = new SimpleSetModel(tx, new FixedQuery(S.group, true));
      OmeaToObjectFunctionConverter f = Functions.converter(set, tx);
      ObjectListModel<OmeaObjectId> list = Lists.set(set, f.attribute("title"), NATURAL);
      // The "none" row comes before the sorted groups, so every index in the flat tree is one
      // higher than in the list.
      lists[0] = Lists.compound(Lists.singleton("none"), list);
      trees[0] = new FlatTreeModel(lists[0]);
      trees[1] = new SetBasedTreeModel(set, f.reference("parent"), f.key(), NATURAL);
      list.addObjectListListener(new Rec("l"));
      trees[0].addObjectTreeListener(new Rec("f"));
      trees[1].addObjectTreeListener(new Rec("t"));
    });
    await(() -> trees[1].getObjectTransferState() == ObjectTransferState.READY && children(trees[0], R).size() == 5);
    edt(() -> {
      // Sorted by title: c goes to 0, A before C puts a at 0, D after A and C gives 2, and B
      // between A and C gives 1.
      assertEquals(List.of("+0 c", "+0 a", "+2 d", "+1 b"), events("l"));
      assertEquals(List.of(":ROOT+1 c", ":ROOT+1 a", ":ROOT+3 d", ":ROOT+2 b"), events("f"));
      assertEquals(List.of("none", "a", "b", "c", "d"), children(trees[0], R));
      assertEquals(R, trees[0].getParent(g("b")));
      assertEquals(2, trees[0].getChildIndex(R, g("b")));
      // c starts at the root because its parent b has not arrived yet, a goes before it by key, d
      // and b go under a, and once b is there c moves from ROOT index 1 to under b.
      assertEquals(List.of(":ROOT+0 c", ":ROOT+0 a", ":a+0 d", ":a+0 b", ":ROOT-1 c", ":b+0 c"), events("t"));
      log.clear();
    });

    // The models read through tx, so these edits show before any commit.
    OmeaObject c = tx.getEditable(g("c"));
    c.setReference("parent", g("d"));
    c.setAttribute("title", "0");
    // Title "0" sorts before "A", so c is at list index 1, just after "none".
    await(() -> g("d").equals(trees[1].getParent(g("c"))) && lists[0].getIndex(g("c")) == 1);
    edt(() -> {
      assertEquals(List.of(":b-0 c", ":d+0 c"), events("t"));
      log.clear();
    });
    tx.commit(); // the notice empties the cache: values are fetched again
    // The list's removal of c shows that it reacted to the commit; the loop then waits until the
    // tree is ready and c is back at index 1.
    await(() -> log.contains("l-0 c") && trees[1].getObjectTransferState() == ObjectTransferState.READY && lists[0].getIndex(g("c")) == 1);
    edt(() -> {
      assertEquals(List.of("none", "c", "a", "b", "d"), children(trees[0], R));
      // Depth-first from ROOT: a, then its children b and d by key, then c under d.
      assertEquals(List.of("ROOT", "a", "b", "d", "c"), keys(OmeaModels.getAllDescendants(trees[1], R)));
      // The tree is ready, so the action runs at once inside this call, as the next assertion
      // checks.
      OmeaModels.invokeWhenReady(trees[1], () -> log.add("ready"), null);
      assertEquals("ready", log.get(log.size() - 1));
      log.clear();
    });
    tx.getEditable(g("d")).makeTransitory();
    tx.commit(); // c stays in the set, its parent leaves it: c goes to the root, as when the tree is built
    await(() -> trees[1].getChildCount(g("a")) == 1);
    // b is a's child 0, so d leaves a at index 1, and c joins the root after a.
    edt(() -> assertEquals(List.of(":a-1 d", ":ROOT+1 c"), events("t")));
    // The root presentation gives the text it was given as the title of ROOT.
    assertEquals("All", OmeaModels.createRootPresentation("All").getContent(R, "title"));
  }

  /** A tree of the groups under the parents that the caller's function gives, siblings sorted by title or by key. */
  ObjectTreeModel groupTree(TransactionContext tx, Map<Object, Object> parents, boolean byTitle) throws Exception {
    ObjectTreeModel[] tree = new ObjectTreeModel[1];
    edt(() -> {
      SimpleSetModel set = new SimpleSetModel(tx, new FixedQuery(S.group, true));
      OmeaToObjectFunctionConverter f = Functions.converter(set, tx);
      // The parent comes from the caller's map and this function sends no change events, so the
      // tree only learns of a new parent from the set's own events.
      UIFunction<Object, Object> parent = new UIFunction<>(Spaces.anything, Spaces.anything) {
        public Object getResult(Object group) {
          return parents.get(group);
        }
      };
      tree[0] = new SetBasedTreeModel(set, parent, byTitle ? f.attribute("title") : f.key(), NATURAL);
    });
    await(() -> tree[0].getObjectTransferState() == ObjectTransferState.READY);
    return tree[0];
  }

  @Test
  void aShownObjectTakesEachWaitingChildAndGrandchildFromTheRoot() throws Exception {
    // a, c and y have no data; c and y name x as parent, which is not in the set, so all three
    // start at the root.
    for (String key : new String[] {"a", "c", "y"}) server.put(g(key));
    Map<Object, Object> parents = new HashMap<>(Map.of(g("c"), g("x"), g("y"), g("x")));
    TransactionContext tx = new TransactionContext(cache);
    ObjectTreeModel tree = groupTree(tx, parents, false);
    await(() -> tree.getChildCount(R) == 3);
    edt(() -> parents.put(g("a"), g("y"))); // the caller's function tells no change
    // Creating x lets c and y move under it, and a moves under y through the map entry added after
    // the tree was built, leaving x alone at the root.
    tx.newTransitoryObject(Queries.is(g("x"))).makePermanent();
    tx.commit();
    await(() -> tree.getChildCount(R) == 1);
    edt(() -> assertEquals(List.of("ROOT", "x", "c", "y", "a"), keys(OmeaModels.getAllDescendants(tree, R))));
  }

  @Test
  void siblingsWithEqualValuesAndHashCodesAreBothShown() throws Exception {
    server.put(g("Aa"), "title", "T"); // "Aa" and "BB" have one hash code
    server.put(g("BB"), "title", "T");
    ObjectTreeModel tree = groupTree(new TransactionContext(cache), Map.of(), true);
    // Both titles are "T" and the keys share a hash code, yet the tree still has two children.
    await(() -> tree.getChildCount(R) == 2);
  }

  static List<String> keys(Collection<?> objects) {
    List<String> l = new ArrayList<>();
    for (Object o : objects) l.add(k(o));
    return l;
  }
}
