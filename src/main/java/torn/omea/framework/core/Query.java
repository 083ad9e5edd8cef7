/*
 * Query contract: each query belongs to one pool and tests object ids within a context. The cached
 * variants throw only OmeaObjectUnavailableException, and the tracer variants also receive an
 * AccessionTracer.
 */
package torn.omea.framework.core;

import torn.omea.framework.errors.OmeaException;
import torn.omea.framework.errors.OmeaObjectUnavailableException;
import torn.omea.framework.functions.AccessionTracer;

/**
 * Predicate over the objects of a pool.
 */
public interface Query
{
	OmeaPool getPool();

	boolean fits(OmeaContext ctx, OmeaObjectId obj) throws OmeaException;

	boolean fitsCached(OmeaContext ctx, OmeaObjectId obj) throws OmeaObjectUnavailableException;

	boolean fits(OmeaContext ctx, OmeaObjectId obj, AccessionTracer tracer) throws OmeaException;

	boolean fitsCached(OmeaContext ctx, OmeaObjectId obj, AccessionTracer tracer) throws OmeaObjectUnavailableException;
}
