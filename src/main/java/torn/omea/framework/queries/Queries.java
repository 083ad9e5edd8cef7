package torn.omea.framework.queries;

import java.util.Collection;

import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.functions.Reference;

/**
 * Factory of common queries.
 */
public class Queries {

    public static Query is(OmeaObjectId id) {
        return new ObjectIdentity(id);
    }

    public static Query and(Query a, Query b) {
        return new Conjunction(a, b);
    }

    public static Query oneOf(Collection ids) {
        return new ObjectIdentities(ids);
    }

    public static Query none(OmeaPool pool) {
        return new FixedQuery(pool, false);
    }

    /** Objects of the pool of the path whose path leads to the target. */
    public static Query refAccess(Reference path, OmeaObjectId target) {
        return new RemoteQuery(path, new ObjectIdentity(target));
    }
}
