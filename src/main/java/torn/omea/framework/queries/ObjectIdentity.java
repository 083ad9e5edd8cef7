/*
 * A query that matches only the one object whose id equals a stored id. The test is a plain equals
 * on ids, so the cached and uncached variants behave alike and need no loaded data. The context
 * and tracer are ignored, and the query's pool is the pool of that id.
 */
package torn.omea.framework.queries;

import java.io.Serializable;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.functions.AccessionTracer;
import torn.omea.utils.QueryUtils;

public class ObjectIdentity implements Query, Serializable {
    static final long serialVersionUID = -3056664246149563241L;

    private final OmeaObjectId id;

    /**
     * Returns the identity of an object which can be fits by this query
     */
    public OmeaObjectId getId() {
        return id;
    }

    public ObjectIdentity(OmeaObjectId object) {
        id = object;
    }

    public OmeaPool getPool() {
        return id.getPool();
    }

    public boolean fits(OmeaContext context, OmeaObjectId object) {
        // Compares with the stored id's equals, so the candidate object itself is never fetched.
        return id.equals(object);
    }

    public boolean fitsCached(OmeaContext context, OmeaObjectId object) {
        return id.equals(object);
    }

    public boolean fits(OmeaContext context, OmeaObjectId object, AccessionTracer tracer) {
        return id.equals(object);
    }

    public boolean fitsCached(OmeaContext context, OmeaObjectId object, AccessionTracer tracer) {
        return id.equals(object);
    }

    public String toString() {
        return QueryUtils.generateToString(this);
    }
}
