package com.mellalio.javalib.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/*******************************************************************************
 * <p>
 * A pool of database connections, available or used, with one singleton pool
 * for the whole JVM.
 * </p>
 ******************************************************************************
 */
public class ConnectionPool
{
	/**
	 * Shared by the whole JVM and guarded by the class lock through the static synchronized
	 * methods.
	 */
	private static ConnectionPool m_poolSingleton = null;
	
	private final List<Connection> m_listAvailable = new ArrayList<Connection>();
	private final List<Connection> m_listUsed = new ArrayList<Connection>();
	
	/***************************************************************************
	 * <p>
	 * The URL, username and password of a database.
	 * </p>
	 ***************************************************************************
	 */
	public static class SimpleDBConfig
	{
		/**
		 * Read directly by ConnectionPool, since a nested class's private fields are visible to
		 * its outer class.
		 */
		private final String m_strURL;
		private final String m_strUsername;
		private final String m_strPassword;
		
		/***********************************************************************
		 * <p>
		 * Create the config of a database.
		 * </p>
		 ***********************************************************************
		 */
		public SimpleDBConfig(
			String strURL,
			String strUsername,
			String strPassword)
		{
			m_strURL = strURL;
			m_strUsername = strUsername;
			m_strPassword = strPassword;
		}
	}
	
	/***************************************************************************
	 * <p>
	 * Set the singleton pool, or clear it with null.
	 * </p>
	 ***************************************************************************
	 */
	public static synchronized void setSingleton(ConnectionPool pool)
	{
		m_poolSingleton = pool;
	}
	
	/**
	 * Package-private, so code outside the package reaches it through ConnectionPoolFinder.
	 */
	static synchronized ConnectionPool getSingleton()
	{
		return m_poolSingleton;
	}
	
	/***************************************************************************
	 * <p>
	 * Open a new connection to the database of config and count it as used.
	 * </p>
	 ***************************************************************************
	 */
	public synchronized Connection getConnection(SimpleDBConfig config)
	throws SQLException
	{
		// A new connection is always opened here, and m_listAvailable is not consulted. If opening
		// throws, nothing is added to m_listUsed.
		Connection conn = openConnection(
			config.m_strURL,
			config.m_strUsername,
			config.m_strPassword);
		m_listUsed.add(conn);
		return conn;
	}
	
	/***************************************************************************
	 * <p>
	 * Open a new connection with DriverManager.
	 * </p>
	 ***************************************************************************
	 */
	protected Connection openConnection(
		String strURL,
		String strUsername,
		String strPassword)
	throws SQLException
	{
		return DriverManager.getConnection(strURL, strUsername, strPassword);
	}
	
	/***************************************************************************
	 * <p>
	 * Return the count of all connections, available plus used.
	 * </p>
	 ***************************************************************************
	 */
	public synchronized int getConnectionCount()
	{
		return m_listAvailable.size() + m_listUsed.size();
	}
	
	/***************************************************************************
	 * <p>
	 * Return the count of available connections.
	 * </p>
	 ***************************************************************************
	 */
	public synchronized int getAvailableConnectionCount()
	{
		return m_listAvailable.size();
	}
	
	/***************************************************************************
	 * <p>
	 * Close and drop the available connections.
	 * </p>
	 ***************************************************************************
	 */
	public synchronized void clearAvailable()
	{
		closeAll(m_listAvailable);
	}
	
	/***************************************************************************
	 * <p>
	 * Close and drop all connections, available or used.
	 * </p>
	 ***************************************************************************
	 */
	public synchronized void clear()
	{
		closeAll(m_listAvailable);
		// Used connections are closed too, even if callers still hold them.
		closeAll(m_listUsed);
	}
	
	private static void closeAll(List<Connection> listConnections)
	{
		for (Connection conn : listConnections)
		{
			try
			{
				// One failing close does not stop the rest from being closed.
				conn.close();
			}
			catch (SQLException ex)
			{
				// The connection is dropped all the same.
			}
		}
		// The list is emptied whether or not each close succeeded, so the counts drop to zero.
		listConnections.clear();
	}
}
