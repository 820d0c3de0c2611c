package com.mellalio.javalib.sql;

import java.lang.reflect.Proxy;
import java.sql.Connection;

/*******************************************************************************
 * <p>
 * A connection pool for testing whose connections reach no database: each is
 * a stand-in Connection that does nothing.
 * </p>
 ******************************************************************************
 */
public class DummyConnectionPool extends ConnectionPool
{
	/***************************************************************************
	 * <p>
	 * Create a dummy pool. strName names it; a dummy pool does not use it.
	 * </p>
	 ***************************************************************************
	 */
	public DummyConnectionPool(String strName)
	{
	}
	
	/***************************************************************************
	 * <p>
	 * Return a stand-in connection: each of its methods does nothing and
	 * returns false, 0 or null.
	 * </p>
	 ***************************************************************************
	 */
	protected Connection openConnection(
		String strURL,
		String strUsername,
		String strPassword)
	{
		// The handler returns false for boolean, 0 for int and null for every other return type.
		// close therefore does nothing, and closeAll never sees an error. equals, hashCode and
		// toString also go through the handler, giving false, 0 and null.
		return (Connection)Proxy.newProxyInstance(
			Connection.class.getClassLoader(),
			new Class<?>[] { Connection.class },
			(objProxy, method, arrArgs) ->
				(method.getReturnType() == boolean.class) ? (Object)Boolean.FALSE
				: (method.getReturnType() == int.class) ? (Object)0
				: null);
	}
}
