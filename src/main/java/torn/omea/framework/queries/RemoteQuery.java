/*
 * A query that matches an object by following a reference path from it and testing the object it
 * reaches against another query in the target pool. Each fits variant first resolves the path,
 * through the cache or a full fetch. It then hands the reached id to the remote query's variant of
 * the same kind and passes the tracer to both steps. The constructor checks that the path ends in
 * the pool the remote query works on.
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

public class RemoteQuery implements Query, Serializable {
    static final long serialVersionUID = 7489663659063059329L;

    /**
     * Leads from objects of this query's pool to objects of the remote query's pool.
     */
    private final Reference path;

    public Reference getPath() {
        return path;
    }

    private final Query remote;

    public Query getRemote() {
        return remote;
    }

    public RemoteQuery(Reference path, Query remote) {
        this.path = path;
        this.remote = remote;
        // If the pools differed, the remote query would be asked about ids from a pool it does not
        // describe.
        assert path.getResultPool().equals(remote.getPool());
    }

    public OmeaPool getPool() {
        return path.getPool();
    }

    public boolean fitsCached(OmeaContext context, OmeaObjectId object) throws OmeaObjectUnavailableException {
        // A null path result is cast and passed on unchanged, so the remote query alone decides
        // how a missing target is judged.
        return remote.fitsCached(context, (OmeaObjectId)path.getCachedResult(context, object));
    }

    public boolean fits(OmeaContext context, OmeaObjectId object) throws OmeaException {
        return remote.fits(context, (OmeaObjectId)path.getResult(context, object));
    }

    public boolean fitsCached(OmeaContext context, OmeaObjectId object, AccessionTracer tracer) throws OmeaObjectUnavailableException {
        return remote.fitsCached(context, (OmeaObjectId)path.getCachedResult(context, object, tracer), tracer);
    }

    public boolean fits(OmeaContext context, OmeaObjectId object, AccessionTracer tracer) throws OmeaException {
        return remote.fits(context, (OmeaObjectId)path.getResult(context, object, tracer), tracer);
    }

    public String toString() {
        return QueryUtils.generateToString(this);
    }
}
