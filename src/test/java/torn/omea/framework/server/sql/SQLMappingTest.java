/*
 * Checks SQLDatabase's translation of queries against an in-memory H2 database in Oracle mode.
 * writeObjects creates two tables, maps the Box and Item slots to their columns, and commits
 * objects through a MemoryServerContext whose transactions also send each updated object to
 * sqlOperation, so memory and H2 end with the same data after updates and a deletion. Each query
 * then runs both ways: selected executes the generated SQL, rebuilds objects from the rows and
 * compares every slot with memory and the row count with a count query, while fitting selects in
 * memory. Further tests cover a table filter, null handling, concurrent building and an
 * unsupported query.
 */
package torn.omea.framework.server.sql;

import static org.junit.jupiter.api.Assertions.*;
import static torn.omea.framework.functions.OmeaFunctions.*;

import java.lang.reflect.Proxy;
import java.sql.*;
import java.util.*;
import java.util.Date;
import java.util.concurrent.*;

import org.junit.jupiter.api.*;

import torn.omea.MemoryServerContext;
import torn.omea.framework.core.*;
import torn.omea.framework.core.std.SimplePool;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.functions.Attribute;
import torn.omea.framework.meta.StandardContextMetaData;
import torn.omea.framework.queries.*;
import torn.omea.framework.transaction.*;
import torn.omea.framework.utils.State;

/** Queries translated by SQLDatabase run on H2 and select what fits selects in memory. */
class SQLMappingTest {
  static class Grade extends State { Grade() { super("high", "H"); } }
  /**
   * Box has String keys, a title and a parent reference; Item has Integer keys, one attribute of
   * each tested type, a reference to Box and its own parent reference.
   */
  static class Schema extends StandardContextMetaData {
    final SimplePool box = createSimplePool("Box", String.class), item = createSimplePool("Item", Integer.class);
    Schema() {
      super("sql-mapping-test");
      box.addAttribute("title", String.class);
      box.addParentReference();
      for (Object[] a : new Object[][] {{"name", String.class}, {"label", String.class}, {"size", Integer.class},
          {"on", Boolean.class}, {"born", Date.class}, {"seen", Timestamp.class}, {"grade", Grade.class}})
        item.addAttribute((String) a[0], (Class) a[1]);
      item.addReference("box", box);
      item.addParentReference();
    }
  }

  static final Schema S = new Schema();
  static final SimplePool B = S.box, I = S.item;
  static Connection con;
  static final SQLDatabase db = new SQLDatabase() { // the caller's dialect
    protected SQLTypeHandler handler_timestamp() { return SQLTypeHandlers.oracleTimestampHandler; }
    protected SQLTypeHandler handler_date() { return SQLTypeHandlers.questionDateHandler; }
    protected SQLTypeHandler handler_largeText() { return SQLTypeHandlers.clobHandler; }
    protected SQLTypeHandler handler_largeBytes() { return SQLTypeHandlers.questionBytesHandler; }
    public String toUpper(String column) { return "upper(" + column + ')'; }
  };
  /**
   * Runs each batch at once as its own prepared statement, bound with the values queued since the
   * previous batch, which are then cleared.
   */
  static final SQLTarget target = new SQLTarget() { // the caller's JDBC target
    final List<Object> questions = new ArrayList<>();
    public void addQuestionValueToNextBatch(Object value) { questions.add(value); }
    public void addBatch(String sql) {
      try (PreparedStatement st = prepare(sql, questions.toArray())) {
        st.executeUpdate();
      } catch (SQLException e) { throw new RuntimeException(sql, e); }
      questions.clear();
    }
  };
  // the objects in memory; each transaction's objects also go to sqlOperation
  static final MemoryServerContext mem = new MemoryServerContext(S) {
    public IsolatedContext createTransaction() throws OmeaException {
      IsolatedContext t = super.createTransaction();
      return (IsolatedContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {IsolatedContext.class}, (p, m, a) -> {
        // Every object handed to updateObjects is written to H2 before the in-memory transaction
        // applies it.
        if (m.getName().equals("updateObjects")) for (Object o : (Collection) a[0]) db.sqlOperation((OmeaObject) o, target);
        return m.invoke(t, a);
      });
    }
  };

  static PreparedStatement prepare(String sql, Object[] questions) throws SQLException {
    PreparedStatement st = con.prepareStatement(sql);
    // JDBC parameters are 1-based; a null array binds nothing.
    for (int i = 0; questions != null && i < questions.length; i++) st.setObject(i + 1, questions[i]);
    return st;
  }

  static List<Object[]> rows(SQLQueryBuilder b, String sql) throws SQLException {
    Class[] cs = b.requestedColumnsClasses();
    List<Object[]> rows = new ArrayList<>();
    try (PreparedStatement st = prepare(sql, b.getQuestions()); ResultSet rs = st.executeQuery()) {
      while (rs.next()) {
        Object[] row = new Object[rs.getMetaData().getColumnCount()];
        // When the builder names a class for each column, the value is converted to it; when it
        // names no classes, the raw JDBC value is kept.
        for (int i = 0; i < row.length; i++) row[i] = cs.length == 0 ? rs.getObject(i + 1) : rs.getObject(i + 1, cs[i]);
        rows.add(row);
      }
    }
    return rows;
  }

  /**
   * Deprecated Date constructor: year 124 is 2024 and month 0 is January, so day(10) is midnight
   * on 10 January 2024, and ts gives the same instant.
   */
  static Date day(int d) { return new Date(124, 0, d); }
  static Timestamp ts(int d) { return new Timestamp(day(d).getTime()); }
  static OmeaObjectId id(int key) { return I.getObjectId(key); }

  static void set(OmeaObject o, Object... values) throws OmeaException {
    // Takes name, value pairs; a reference slot needs setReference with an id, any other slot
    // setAttribute.
    for (int i = 0; i < values.length; i += 2)
      if (o.getPool().isReference((String) values[i])) o.setReference((String) values[i], (OmeaObjectId) values[i + 1]);
      else o.setAttribute((String) values[i], values[i + 1]);
  }

  @BeforeAll
  static void writeObjects() throws Exception {
    // A named in-memory database, kept alive for all the class's tests while con stays open.
    con = DriverManager.getConnection("jdbc:h2:mem:sqlmapping;MODE=Oracle");
    con.createStatement().execute("create table boxes (id varchar(9) primary key, title varchar(20), parent_id varchar(9))");
    con.createStatement().execute("create table items (id int primary key, nm varchar(20), lbl varchar(20), sz int,"
      + " act char(1), born date, seen timestamp, box_id varchar(9), parent_id int, grd varchar(9))");
    SQLTable boxes = new SQLTable(B, "boxes", "id"), items = new SQLTable(I, "items", "id");
    boxes.addAttribute("title", "title");
    boxes.addReference("parent", "parent_id");
    // Pairs of slot name and column name; born and seen keep their names.
    String[] columns = {"name", "nm", "label", "lbl", "size", "sz", "on", "act", "born", "born", "seen", "seen", "grade", "grd"};
    for (int i = 0; i < columns.length; i += 2) items.addAttribute(columns[i], columns[i + 1]);
    items.addReference("box", "box_id");
    items.addReference("parent", "parent_id");
    db.addTable(boxes);
    db.addTable(items);

    TransactionContext tx = new TransactionContext(mem);
    // Pairs of box key and title; the apostrophe in O'Green checks the quoting of the "%'%"
    // pattern later on.
    String[] titles = {"A", "Red", "B", "blue", "C", "O'Green"};
    for (int i = 0; i < titles.length; i += 2) {
      OmeaObject o = tx.newTransitoryObject(Queries.is(B.getObjectId(titles[i])));
      o.makePermanent();
      set(o, "title", titles[i + 1]);
    }
    // born and seen are January 2024 day numbers passed through day and ts; box is a box key and
    // parent an item key.
    Object[][] data = { // key, name, label, size, on, born, seen, box, parent
      {1, "Anna", "Anna", 30, true, 10, 12, "A", null},
      {2, "bob", "Bob", 20, false, 20, 15, "B", 1},
      {3, "Cleo", "x", null, true, null, 5, "A", 2},
      {4, "dan", "Dan", 40, false, 8, 8, "A", 3},
      {5, "Eve", "eve", 50, true, 30, 40, "A", 1}};
    for (Object[] d : data) {
      OmeaObject o = tx.newTransitoryObject(Queries.is(id((Integer) d[0])));
      o.makePermanent();
      set(o, "name", d[1], "label", d[2], "size", d[3], "on", d[4], "born", d[5] == null ? null : day((Integer) d[5]),
        "seen", ts((Integer) d[6]), "box", B.getObjectId(d[7]), "parent", d[8] == null ? null : id((Integer) d[8]));
    }
    // The first commit inserts; the second updates items 2 and 3 and box B and deletes item 5, so
    // the SQL side must also follow updates, references set to null and a deletion.
    tx.commit();
    set(tx.getEditable(id(2)), "name", "Bobby", "size", 25, "parent", null, "grade", new Grade());
    set(tx.getEditable(B.getObjectId("B")), "parent", B.getObjectId("A"));
    set(tx.getEditable(id(3)), "box", B.getObjectId("B"), "born", day(3), "on", false);
    tx.getEditable(id(5)).makeTransitory();
    tx.commit();
  }

  @AfterAll
  static void close() throws SQLException {
    con.close();
  }

  static Set<OmeaObjectId> selected(Query q) throws Exception {
    SQLQueryBuilder read = db.getSQLQueryBuilderForRead(q);
    String sql = read.queryCompletedWithOrder();
    Set<OmeaObjectId> ids = new HashSet<>();
    for (Object[] row : rows(read, sql)) {
      // Every slot read back from the row must equal the same slot in memory, so a wrong column
      // mapping or type conversion fails here.
      OmeaObject o = db.readObjectFromRow(q.getPool(), row), expected = mem.get(o.getId());
      for (Object slot : q.getPool().getSlotCollection())
        assertEquals(q.getPool().isReference((String) slot) ? expected.getReference((String) slot) : expected.getAttribute((String) slot),
          q.getPool().isReference((String) slot) ? o.getReference((String) slot) : o.getAttribute((String) slot), sql);
      // A second row for the same id would mean the SQL returns duplicates.
      assertTrue(ids.add(o.getId()), sql);
    }
    SQLQueryBuilder count = db.getSQLQueryBuilderForCount(q);
    // The count query must agree with the number of distinct objects read.
    assertEquals(ids.size(), ((Number) rows(count, count.queryCompleted()).get(0)[0]).intValue(), sql);
    return ids;
  }

  static Set<OmeaObjectId> fitting(Query q) throws OmeaException {
    Set<OmeaObjectId> ids = new HashSet<>();
    for (QueryResult r = mem.select(q); r.hasNext();) ids.add(r.next().getId());
    return ids;
  }

  @Test
  void translatedQueriesSelectWhatFits() throws Exception {
    Attribute name = attribute(I, "name"), size = attribute(I, "size"), on = attribute(I, "on"),
      born = attribute(I, "born"), seen = attribute(I, "seen");
    List<OmeaObjectId> many = new ArrayList<>();
    // Keys 3 to 69, of which only 3 and 4 still exist after item 5's deletion.
    for (int k = 3; k < 70; k++) many.add(id(k));
    // Each query's expected set comes from memory, so the list needs no hand-written answers; it
    // mixes patterns, dates, comparisons of two slots, paths through box and parent, existence and
    // null references.
    Query[] queries = {
      new FixedQuery(I, true), new FixedQuery(I, false), new FixedQuery(B, true),
      Queries.is(id(2)), Queries.oneOf(List.of(id(1), id(3), id(5))), Queries.oneOf(many),
      new IsLike(name, "%A%", true), new IsLike(name, "%A%", false), new Negative(new IsLike(name, "_n%", false)),
      new IsLike(attribute(B, "title"), "%'%", true),
      new Conjunction(new IsEqual(on, fixed(true)), new IsLike(name, "%a%", false)),
      new Alternative(new IsEqual(size, fixed(40)), Queries.is(id(3))),
      new IsEqual(name, attribute(I, "label")), new IsEqual(born, fixed(day(3))),
      new BeforeDate(born, fixed(day(10)), true), new BeforeDate(born, fixed(day(10)), false), new BeforeDate(born, seen, false),
      new AfterDate(seen, fixed(ts(12)), false), new AfterDate(seen, fixed(ts(12)), true), new AfterDate(born, seen, true),
      new IsEqual(pathToAttribute(I, "box.title"), fixed("Red")),
      new IdentityBranching(path(I, "box"), path(I, "parent.box")),
      new RemoteQuery(path(I, "box"), new IsLike(attribute(B, "title"), "%L%", false)),
      new RemoteQuery(path(I, "parent.box"), Queries.is(B.getObjectId("B"))),
      new ExistsQuery(new IsEqual(on, fixed(true)), path(I, "box")),
      new ExistsQuery(new IsLike(name, "%a%", false), path(I, "parent.parent")),
      new NullReference(path(I, "parent")), new NullReference(path(I, "box.parent")),
      new AfterDate(pathToAttribute(I, "parent.born"), born, false)};
    for (Query q : queries) assertEquals(fitting(q), selected(q), q.toString());
  }

  @Test
  void filterNarrowsEveryQuery() throws Exception {
    // db is static, so the filter is removed in finally. Negating item 1 leaves items 2, 3 and 4;
    // of these only item 4 passes the filter, through its size of 40.
    db.getTable(I).setFilter("act = 'Y' or sz = 40");
    try {
      assertEquals(Set.of(id(4)), selected(new Negative(Queries.is(id(1)))));
    } finally {
      db.getTable(I).setFilter(null);
    }
  }

  @Test
  void nullDatesAreBoundAsNullAndANullNumberReadsAsNull() throws Exception {
    SQLQueryBuilder b = db.getSQLQueryBuilderForRead(new IsEqual(attribute(I, "born"), fixed((Object) null)));
    // A null timestamp is bound as a null parameter rather than written into the SQL text; the
    // builder's questions end as two nulls.
    SQLTypeHandlers.questionTimestampHandler.formatValue(null, b);
    assertArrayEquals(new Object[] {null, null}, b.getQuestions());
    // A null SQL value resolves to null, not to a number.
    assertNull(SQLTypeHandlers.bigIntegerHandler.resolveSQL(null));
  }

  @Test
  void datesAreFormattedRightOnManyThreads() throws Exception {
    List<Callable<Boolean>> builders = new ArrayList<>();
    // Days 1, 10, 19 and 28 give four queries, each with its SQL built once on this thread as the
    // expected text.
    for (int d = 1; d <= 28; d += 9) {
      Query q = new AfterDate(attribute(I, "seen"), fixed(ts(d)), false);
      String expected = db.getSQLQueryBuilderForRead(q).queryCompleted();
      builders.add(() -> {
        for (int i = 0; i < 5000; i++) if (!expected.equals(db.getSQLQueryBuilderForRead(q).queryCompleted())) return false;
        return true;
      });
    }
    // One thread per query, so all four build at the same time; a thread returns false as soon as
    // one of its 5000 rebuilds differs from the expected text.
    ExecutorService threads = Executors.newFixedThreadPool(builders.size());
    try {
      for (Future<Boolean> built : threads.invokeAll(builders)) assertTrue(built.get());
    } finally {
      threads.shutdown();
    }
  }

  @Test
  void unsupportedQueryIsRefused() {
    // IsNull has no SQL translation, and the message names its class.
    OmeaException e = assertThrows(OmeaException.class, () -> db.getSQLQueryBuilderForRead(new IsNull(attribute(I, "size"))));
    assertEquals("Unsupported query: " + IsNull.class.getName(), e.getMessage());
  }
}
