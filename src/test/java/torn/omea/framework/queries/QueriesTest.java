/*
 * Checks query evaluation on a MemoryServerContext filled once in a static block with two groups
 * and three people, and on an ObjectCacheContext in front of it. Tests select by pattern, date,
 * reference path, existence and negation, check which objects a cached or direct fit reads, decide
 * when a combined query is always true or always false, and compare printed forms. The shared
 * data: DEV's parent is STAFF; Ann is in DEV and was born 10 March 2020 at 15:00; bob is in DEV
 * with parent Ann; Carl has no group and has parent Ann.
 */
package torn.omea.framework.queries;

import static org.junit.jupiter.api.Assertions.*;
import static torn.omea.framework.functions.OmeaFunctions.*;

import java.util.*;

import org.junit.jupiter.api.Test;

import torn.omea.MemoryServerContext;
import torn.omea.TestSchema;
import torn.omea.framework.cache.ObjectCacheContext;
import torn.omea.framework.core.*;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.utils.QueryUtils;

class QueriesTest {
  static final TestSchema S = TestSchema.SCHEMA;
  static final MemoryServerContext SERVER = new MemoryServerContext(S);
  static final OmeaObjectId STAFF = S.group.getObjectId("staff"), DEV = S.group.getObjectId("dev");
  static final OmeaObjectId ANN = S.person.getObjectId(1), BOB = S.person.getObjectId(2), CARL = S.person.getObjectId(3);

  static Date day(int year, int month, int day, int hour) {
    // The month is given 1-based here and converted for GregorianCalendar, whose months start at
    // 0.
    return new GregorianCalendar(year, month - 1, day, hour, 0).getTime();
  }

  static {
    try {
      SERVER.put(STAFF, "title", "Staff");
      SERVER.put(DEV, "title", "Developers", "parent", STAFF);
      SERVER.put(ANN, "name", "Ann", "born", day(2020, 3, 10, 15), "group", DEV);
      SERVER.put(BOB, "name", "bob", "group", DEV, "parent", ANN);
      SERVER.put(CARL, "name", "Carl", "parent", ANN);
    } catch (Exception e) {
      // A failing setup aborts class loading, so no test runs on partial data.
      throw new ExceptionInInitializerError(e);
    }
  }

  static Set<OmeaObjectId> select(OmeaContext ctx, Query query) throws Exception {
    Set<OmeaObjectId> ids = new HashSet<>();
    // Collects ids only, into a set, so the order the context returns does not matter.
    for (QueryResult result = ctx.select(query); result.hasNext();) ids.add(result.next().getId());
    return ids;
  }

  @Test
  void queriesSelectTheFittingObjects() throws Exception {
    Query named = new IsLike(attribute(S.person, "name"), "%a%", false);
    // Case-insensitive "%a%" takes Ann and Carl; bob has no a. Adding group.parent = STAFF keeps
    // only Ann, whose DEV group has STAFF as parent.
    assertEquals(Set.of(ANN, CARL), select(SERVER, named));
    assertEquals(Set.of(ANN), select(SERVER, Queries.and(named, Queries.refAccess(path(S.person, "group.parent"), STAFF))));
    // bob and Carl both have Ann as parent.
    assertEquals(Set.of(BOB, CARL), select(SERVER, new IsEqual(pathToAttribute(S.person, "parent.name"), fixed("Ann"))));
  }

  @Test
  void cachedFitsNeedTheCacheAndTraceTheObjectsRead() throws Exception {
    ObjectCacheContext cache = new ObjectCacheContext(SERVER);
    Query query = new IsEqual(pathToAttribute(S.person, "group.parent.title"), fixed("Staff"));
    List<OmeaObjectId> read = new ArrayList<>();
    // An empty cache cannot answer, with or without a read tracer.
    assertThrows(OmeaObjectUnavailableException.class, () -> query.fitsCached(cache, ANN));
    assertThrows(OmeaObjectUnavailableException.class, () -> query.fitsCached(cache, ANN, read::add));
    // Selecting every person and every group fills the cache, after which the fit is decided from
    // the cache alone.
    select(cache, new FixedQuery(S.person, true));
    select(cache, new FixedQuery(S.group, true));
    assertTrue(query.fitsCached(cache, ANN));
    assertTrue(query.fitsCached(cache, ANN, read::add));
    // The tracer sees each object read along group.parent.title, in path order: Ann, then DEV,
    // then STAFF.
    assertEquals(List.of(ANN, DEV, STAFF), read);
    read.clear();
    // Carl has no group, so the direct fit reads only Carl before failing.
    assertFalse(query.fits(SERVER, CARL, read::add));
    assertEquals(List.of(CARL), read);
  }

  static boolean like(String text, String template, boolean caseSensitive) throws Exception {
    // Tests a fixed text, so the object passed to fits plays no part.
    return new IsLike(fixed(text), template, caseSensitive).fits(SERVER, ANN);
  }

  @Test
  void likePatterns() throws Exception {
    // % matches any run of characters, including none, and _ exactly one; "A_" fails because Anna
    // has four letters, and "a%" because the match is case-sensitive.
    for (String template : new String[] {"Anna", "A%", "%n_", "_nn_", "%", "%nn%", "A%n%a"})
      assertTrue(like("Anna", template, true), template);
    for (String template : new String[] {"A_", "Ann", "%x%", "A%b", "a%"})
      assertFalse(like("Anna", template, true), template);
    // % must be able to give characters back: in "abcbd" it takes "abc", then b and _ take "bd".
    assertTrue(like("abcbd", "%b_", true));
    assertTrue(like("", "%", true));
    assertTrue(like("ANNA", "an%", false));
    assertFalse(like("ANNA", "an%", true));
  }

  @Test
  void datesCompareByDay() throws Exception {
    var born = attribute(S.person, "born");
    Date sameDay = day(2020, 3, 10, 8), earlierYear = day(2019, 12, 31, 0), laterYear = day(2021, 1, 1, 0);
    // Ann was born at 15:00 on the same day as sameDay at 08:00; the later hour does not make her
    // birth "after" it, since only the day is compared, and the true flag also accepts the same
    // day.
    assertFalse(new AfterDate(born, fixed(sameDay), false).fits(SERVER, ANN));
    assertTrue(new AfterDate(born, fixed(sameDay), true).fits(SERVER, ANN));
    assertFalse(new BeforeDate(born, fixed(sameDay), false).fits(SERVER, ANN));
    assertTrue(new BeforeDate(born, fixed(sameDay), true).fits(SERVER, ANN));
    assertTrue(new AfterDate(born, fixed(earlierYear), false).fits(SERVER, ANN));
    assertFalse(new BeforeDate(born, fixed(earlierYear), false).fits(SERVER, ANN));
    assertTrue(new BeforeDate(born, fixed(laterYear), false).fits(SERVER, ANN));
    assertFalse(new AfterDate(born, fixed(laterYear), false).fits(SERVER, ANN));
    // bob has no birth date, so even the inclusive checks are false.
    assertFalse(new AfterDate(born, fixed(earlierYear), true).fits(SERVER, BOB));
    assertFalse(new BeforeDate(born, fixed(laterYear), true).fits(SERVER, BOB));
  }

  @Test
  void pathsThroughReferences() throws Exception {
    assertEquals(Set.of(CARL), select(SERVER, new NullReference(path(S.person, "group"))));
    // Case-insensitive "dev%" fits the Developers group, which Ann and bob reach through group.
    assertEquals(Set.of(ANN, BOB), select(SERVER, new RemoteQuery(path(S.person, "group"), new IsLike(attribute(S.group, "title"), "dev%", false))));
    // Fits when both paths reach the same object: bob's group and his parent Ann's group are both
    // DEV. Ann has no parent and Carl no group, so neither fits.
    assertEquals(Set.of(BOB), select(SERVER, new IdentityBranching(path(S.person, "group"), path(S.person, "parent.group"))));
    // Carl's name fits "C%" and his parent is Ann, so Ann is selected; bob also points at Ann but
    // does not fit the name query.
    assertEquals(Set.of(ANN), select(SERVER, new ExistsQuery(new IsLike(attribute(S.person, "name"), "C%", true), path(S.person, "parent"))));
    // Group keys are "staff" and "dev"; only staff fits "st%", so the negation leaves DEV.
    assertEquals(Set.of(DEV), select(SERVER, new Negative(new IsLike(key(S.group), "st%", true))));
  }

  @Test
  void alwaysTrueAndAlwaysFalseQueries() {
    Query yes = new FixedQuery(S.person, true), no = Queries.none(S.person), some = new IsNull(attribute(S.person, "name"));
    // An alternative with one always-true branch is always true, a conjunction with one
    // always-false part is always false, and negation swaps the two; IsNull on name is neither.
    assertTrue(QueryUtils.isAlwaysTrue(new Alternative(some, yes)));
    assertFalse(QueryUtils.isAlwaysTrue(Queries.and(some, yes)));
    assertTrue(QueryUtils.isAlwaysFalse(Queries.and(some, no)));
    assertFalse(QueryUtils.isAlwaysFalse(new Alternative(some, no)));
    assertTrue(QueryUtils.isAlwaysTrue(new Negative(Queries.and(yes, no))));
    assertTrue(QueryUtils.isAlwaysFalse(new Negative(new Alternative(no, yes))));
    assertFalse(QueryUtils.isAlwaysTrue(some) || QueryUtils.isAlwaysFalse(some));
  }

  @Test
  void queriesPrintThemselves() {
    // The expected texts pin down the printed form of each query kind, so a change to any toString
    // shows up here.
    assertEquals("Person[(name like 'A%'&!group.title!)]",
        Queries.and(new IsLike(attribute(S.person, "name"), "A%", false), new Negative(new IsNull(pathToAttribute(S.person, "group.title")))).toString());
    assertEquals("Person[group[dev]]", Queries.refAccess(path(S.person, "group"), DEV).toString());
    assertEquals("Person{1}", Queries.oneOf(List.of(ANN)).toString());
    assertEquals("EMPTY", Queries.none(S.person).toString());
    assertEquals("Person[(parent=group|born<1)]", new Alternative(new IdentityBranching(path(S.person, "parent"), path(S.person, "group")),
        new BeforeDate(attribute(S.person, "born"), fixed(1), false)).toString());
    assertEquals("Person[((age=key(Person)&name=null)&Person)]", Queries.and(Queries.and(new IsEqual(attribute(S.person, "age"), key(S.person)),
        new IsEqual(attribute(S.person, "name"), fixed((Object) null))), new IsNotNull(self(S.person))).toString());
  }
}
