package torn.omea.framework.functions;

import torn.omea.framework.core.OmeaPool;

/**
 * Function whose result is an object id of the result pool.
 */
public interface OmeaIdFunction extends OmeaFunctionModel {
  OmeaPool getResultPool();
}
