/*
 * A query that matches an object when following its reference path from that object yields null.
 * Each fits variant resolves the path and compares the outcome to null. The cached variants use
 * only the path's cached lookup and may fail with OmeaObjectUnavailableException instead of
 * fetching. The tracer variants hand the tracer on to the path.
 */
package torn.omea.framework.queries;

import java.io.Serializable;

import torn.omea.framework.core.OmeaContext;
import torn.omea.framework.core.OmeaObjectId;
import torn.omea.framework.core.OmeaPool;
import torn.omea.framework.core.Query;
import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.functions.AccessionTracer;
import torn.omea.framework.functions.Reference;
import torn.omea.utils.QueryUtils;

public class NullReference implements Query, Serializable {
    private final Reference path;

    public Reference getPath() {
        return path;
    }

    public NullReference(Reference path) {
        this.path = path;
    }

    /**
     * The query applies to objects of the pool where the path starts, not the pool it points into.
     */
    public OmeaPool getPool() {
        return path.getPool();
    }

    /**
     * An object that is not loaded surfaces as OmeaObjectUnavailableException, not as a match or a
     * non-match.
     */
    public boolean fitsCached(OmeaContext context, OmeaObjectId object) throws OmeaObjectUnavailableException {
        return path.getCachedResult(context, object) == null;
    }

    public boolean fits(OmeaContext context, OmeaObjectId object) throws OmeaException {
        return path.getResult(context, object) == null;
    }

    public boolean fitsCached(OmeaContext context, OmeaObjectId object, AccessionTracer tracer) throws OmeaObjectUnavailableException {
        return path.getCachedResult(context, object, tracer) == null;
    }

    public boolean fits(OmeaContext context, OmeaObjectId object, AccessionTracer tracer) throws OmeaException {
        return path.getResult(context, object, tracer) == null;
    }

    public String toString() {
        return QueryUtils.generateToString(this);
    }
}
