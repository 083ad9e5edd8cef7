package torn.omea.framework.meta;

import java.util.Collection;

import torn.omea.framework.core.OmeaPool;

/**
 * Schema of a context: its pools by id.
 */
public interface ContextMetaData {

  Collection getPoolIds();

  OmeaPool getPool(String poolId);
}
