package torn.omea.framework.functions;

import torn.omea.framework.core.OmeaObjectId;

/**
 * Records the objects read while a value is computed.
 */
public interface AccessionTracer {
  void objectAccessed(OmeaObjectId id);
}
