package torn.omea.framework.core;

/**
 * Identity of one object in a pool.
 */
public interface OmeaObjectId
{
	OmeaPool getPool();
}
