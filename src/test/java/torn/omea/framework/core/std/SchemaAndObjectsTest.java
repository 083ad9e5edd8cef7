/*
 * Tests the standard pools of the shared schema and the objects they build: how ids compare,
 * print, parse and survive serialization, how signed masters and editable copies of a transaction
 * context accept or refuse changes, and how bean objects map slots to their getters and setters. A
 * list pool of notes is added to the schema once, when the class loads.
 */
package torn.omea.framework.core.std;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.text.ParseException;
import java.util.*;

import org.junit.jupiter.api.Test;

import torn.omea.MemoryServerContext;
import torn.omea.TestSchema;
import torn.omea.framework.core.*;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.transaction.ErrorReportingEditableContextListener;
import torn.omea.framework.transaction.TransactionContext;
import torn.omea.utils.QueryUtils;

class SchemaAndObjectsTest {
  static final TestSchema S = TestSchema.SCHEMA;
  /**
   * Notes are keyed by an owning person and an Integer number.
   */
  static final ListPool NOTE = S.createListPool("Note", S.person, Integer.class);

  static OmeaObjectId p(int key) { return S.person.getObjectId(key); }
  static OmeaObjectId g(String key) { return S.group.getObjectId(key); }
  static OmeaObjectId m(int person, String group) { return S.membership.getObjectId(p(person), g(group)); }

  /**
   * Writes the object with Java serialization and reads it back from the bytes.
   */
  static Object travel(Object o) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    new ObjectOutputStream(bytes).writeObject(o);
    return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
  }

  static List<Object> sorted(Comparator c, Object... ids) {
    List<Object> list = new ArrayList<>(Arrays.asList(ids));
    list.sort(c);
    return list;
  }

  @Test
  void idsOfASchemaSortPrintAndParse() throws Exception {
    // Keys compare as numbers: 2 comes before 10, unlike text order.
    assertEquals(List.of(p(2), p(10)), sorted(S.person.getDefaultComparator(), p(10), p(2)));
    assertEquals("Membership(Person(1):Group(a))", m(1, "a").toString());
    // Pair text is the left key, a colon, then the right key.
    assertEquals(m(1, "a"), QueryUtils.parseId(S.membership, "1:a"));
    assertEquals("Person(12)", QueryUtils.parseId(S.person, "12").toString());
    assertEquals(NOTE.getObjectId(p(1), 3), NOTE.getObjectId(p(1), 3));
    assertNotEquals(NOTE.getObjectId(p(1), 3), NOTE.getObjectId(p(2), 3));
  }

  @Test
  void comparatorsOrderByTheFirstPartThenTheOther() {
    // Default order is by person, then group; the right comparator sorts by group first, so (2, a)
    // comes before (1, b).
    assertEquals(List.of(m(1, "a"), m(1, "b"), m(2, "a")), sorted(S.membership.getDefaultComparator(), m(2, "a"), m(1, "b"), m(1, "a")));
    assertEquals(List.of(m(1, "a"), m(2, "a"), m(1, "b")), sorted(S.membership.getSortByRightComparator(), m(2, "a"), m(1, "b"), m(1, "a")));
    Object a = NOTE.getObjectId(p(1), 2), b = NOTE.getObjectId(p(1), 5), c = NOTE.getObjectId(p(2), 1);
    // Notes sort by owner, then number: (1, 2), (1, 5), (2, 1).
    assertEquals(List.of(a, b, c), sorted(NOTE.getDefaultComparator(), c, b, a));
  }

  @Test
  void badPairTextIsRefused() {
    // A missing side, an empty side and a left key that is not a number are all refused.
    for (String text : new String[] {"1", ":a", "1:", "x:a"})
      assertThrows(ParseException.class, () -> QueryUtils.parseId(S.membership, text), text);
  }

  @Test
  void serializedMetadataPoolsAndIdsResolveToTheRegisteredOnes() throws Exception {
    // The schema resolves to the registered instance, and pools and ids rebuilt from the bytes
    // still build equal ids and keep their slot kinds.
    assertSame(S, travel(S));
    PairPool.Id id = (PairPool.Id) travel(m(1, "a"));
    assertEquals(m(1, "a"), id);
    assertSame(S, id.getLeft().getPool().getMetaData());
    assertEquals(m(3, "b"), id.getPairPool().getObjectId(p(3), g("b")));
    SimplePool person = (SimplePool) travel(S.person);
    assertEquals(S.person, person);
    assertEquals(p(4), person.getObjectId(4));
    assertTrue(person.isReference("group") && person.isSlotReadonly("code"));
    ListPool.ListObjectId note = (ListPool.ListObjectId) travel(NOTE.getObjectId(p(1), 3));
    assertEquals(NOTE.getObjectId(p(1), 3), note);
    assertEquals(NOTE.getObjectId(p(2), 1), note.getListPool().getObjectId(p(2), 1));
  }

  @Test
  void editableCopiesReadWriteAndReportTheirChanges() throws Exception {
    MemoryServerContext server = new MemoryServerContext(S);
    server.put(p(1), "name", "Ann", "group", g("a"));
    TransactionContext ctx = new TransactionContext(server);
    List<OmeaObjectId> changed = new ArrayList<>();
    ctx.addEditableContextListener(new ErrorReportingEditableContextListener() {
      public void objectChanged(EditableContext sender, OmeaObjectId id) { changed.add(id); }
    });
    OmeaObject copy = ctx.getEditable(p(1));
    assertEquals("Ann", copy.getAttribute("name"));
    assertEquals(g("a"), copy.getReference("group"));
    // An unset Boolean attribute reads as FALSE.
    assertEquals(Boolean.FALSE, copy.getAttribute("active"));
    copy.setAttribute("age", 30);
    copy.setReference("group", g("b"));
    assertEquals(30, copy.getAttribute("age"));
    assertEquals(g("b"), copy.getReference("group"));
    // Each set call reports one change, so two changes give p1 twice.
    assertEquals(List.of(p(1), p(1)), changed);
    // The server's master keeps the old reference.
    assertEquals(g("a"), server.get(p(1)).getReference("group"));
  }

  @Test
  void readOnlyVersionsAndSlotsAreRefused() throws Exception {
    TransactionContext ctx = new TransactionContext(new MemoryServerContext(S));
    OmeaObject master = S.person.getFactory().createObject(p(1), true);
    // An unsigned master cannot give an editable copy.
    assertThrows(OmeaException.class, () -> ctx.getEditable(master));
    // Before signing, even the read-only code slot can be set.
    master.setAttribute("code", "X");
    S.person.getFactory().signObject(master);
    assertThrows(OmeaException.class, () -> master.setAttribute("name", "Ann"));
    assertThrows(OmeaException.class, () -> master.setReference("group", g("a")));
    // The copy keeps code but refuses to change it, since the slot is read only.
    OmeaObject copy = ctx.getEditable(master);
    assertEquals("X", copy.getAttribute("code"));
    assertThrows(OmeaException.class, () -> copy.setAttribute("code", "Y"));
    OmeaObject pair = S.membership.getFactory().createObject(m(1, "a"), true);
    // A pair's member reference comes from its id, and team cannot be set.
    assertEquals(p(1), pair.getReference("member"));
    assertThrows(OmeaException.class, () -> pair.setReference("team", g("b")));
  }

  @Test
  void objectsAreMadeTransitoryAndPermanentOnce() throws Exception {
    TransactionContext ctx = new TransactionContext(new MemoryServerContext(S));
    OmeaObject master = S.group.getFactory().createObject(g("a"), true);
    S.group.getFactory().signObject(master);
    // A signed master refuses both changes of state.
    assertThrows(OmeaException.class, master::makeTransitory);
    assertThrows(OmeaException.class, master::makePermanent);
    OmeaObject copy = ctx.getEditable(master);
    // The copy starts permanent, so only makeTransitory is allowed; after it, wasPermanent still
    // reports the earlier state.
    assertThrows(OmeaException.class, copy::makePermanent);
    copy.makeTransitory();
    assertFalse(copy.isPermanent());
    assertTrue(copy.wasPermanent());
    // Each state change is allowed only from the other state.
    assertThrows(OmeaException.class, copy::makeTransitory);
    copy.makePermanent();
    assertTrue(copy.isPermanent());
  }

  /**
   * Slots name bean properties: name maps to getName and setName, group to getGroup and setGroup.
   */
  public static class Person extends BeanObject {
    private String name;
    private OmeaObjectId group;

    public Person(OmeaObjectId id) { super(id, true); }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public OmeaObjectId getGroup() { return group; }
    public void setGroup(OmeaObjectId group) { this.group = group; }
  }

  @Test
  void beanObjectsUseTheirGettersAndSetters() throws Exception {
    Person bean = new Person(p(1));
    bean.setAttribute("name", "Ann");
    bean.setReference("group", g("a"));
    assertEquals("Ann", bean.getName());
    assertEquals(g("a"), bean.getGroup());
    bean.setName("Bob");
    assertEquals("Bob", bean.getAttribute("name"));
    assertEquals(g("a"), bean.getReference("group"));
    // After lock, setting a slot is refused.
    bean.lock();
    assertThrows(OmeaException.class, () -> bean.setAttribute("name", "Carl"));
  }
}
