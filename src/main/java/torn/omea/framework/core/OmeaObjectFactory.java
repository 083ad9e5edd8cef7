package torn.omea.framework.core;

/**
 * Creates the master objects of a pool and makes them read only.
 */
public interface OmeaObjectFactory
{
	OmeaObject createObject(OmeaObjectId id, boolean exists);

	void signObject(OmeaObject object);
}
