package com.mellalio.javalib.sql;

/*******************************************************************************
 * <p>
 * Finds a connection pool.
 * </p>
 ******************************************************************************
 */
public class ConnectionPoolFinder
{
	/***************************************************************************
	 * <p>
	 * Look only for the singleton pool.
	 * </p>
	 ***************************************************************************
	 */
	public static final int poolFIND_SINGLETON_ONLY = 1;
	
	/***************************************************************************
	 * <p>
	 * Create a finder; intFindMode says where it looks, and the singleton is
	 * the only place there is.
	 * </p>
	 ***************************************************************************
	 */
	public ConnectionPoolFinder(int intFindMode)
	{
	}
	
	/***************************************************************************
	 * <p>
	 * Return the singleton pool, or null if none was set.
	 * </p>
	 ***************************************************************************
	 */
	public ConnectionPool find()
	{
		// Returns whatever pool setSingleton last set, so it can change between calls.
		return ConnectionPool.getSingleton();
	}
}
