/*
 * Drives the connection meter and monitor through the shared embedded application, as a browser
 * would, and checks their HTML pages and XML reports. Before each test the static singleton pool
 * is cleared and a fresh browser is taken, so no pool and no session carry over from an earlier
 * test. Monitor operations such as createDummyPool and consumeConnection change the pool, and
 * getCount reads the resulting numbers back out of the XML by element name. Log checks read only
 * what was appended after a recorded offset, because the server and its context log last for the
 * whole run.
 */
package com.mellalio.webapps.connectionmeter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.mellalio.javalib.sql.ConnectionPool;
import com.mellalio.javalib.sql.ConnectionPoolFinder;
import com.mellalio.javalib.sql.DummyConnectionPool;
import com.mellalio.webapps.WebAppServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.http.HttpClient;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;

/*******************************************************************************
 * <p>
 * The connection meter and monitor, each test starting with no pool.
 * </p>
 ******************************************************************************
 */
public class ConnectionMeterTest
{
	/**
	 * Replaced before every test; its cookies are the session, which is where the meter keeps its
	 * refresh interval.
	 */
	private HttpClient m_client;
	
	/***************************************************************************
	 * <p>
	 * Drop the singleton pool, and let the monitor find that there is none.
	 * </p>
	 ***************************************************************************
	 */
	@Before
	public void dropPool() throws Exception
	{
		// The singleton is static and shared with the application running in the same JVM, so
		// clearing it resets the pool for both; the monitor request that follows lets the monitor,
		// in the new session, find that there is none.
		ConnectionPool.setSingleton(null);
		m_client = WebAppServer.newBrowser();
		get("/connectionmonitor");
	}
	
	private String get(String strPath) throws Exception
	{
		return WebAppServer.getText(m_client, strPath);
	}
	
	/**
	 * Takes the first strCount element after the first strPart opening tag; the lazy .*? with
	 * DOTALL crosses line breaks but stops at the earliest match. For
	 * <old><total>2</total>...</old><new><total>0</total>, part new and count total give 0. The
	 * names go into the pattern unescaped, so they must be plain tag names.
	 */
	private static int getCount(String strReport, String strPart, String strCount)
	{
		Matcher matcher = Pattern.compile(
			"<" + strPart + ">.*?<" + strCount + ">(\\d+)</" + strCount + ">",
			Pattern.DOTALL).matcher(strReport);
		// On no match the failure message is the whole report.
		assertTrue(strReport, matcher.find());
		return Integer.parseInt(matcher.group(1));
	}
	
	/***************************************************************************
	 * <p>
	 * With no pool the meter warns and shows 0=0+0; asked otherwise, it
	 * answers an error.
	 * </p>
	 ***************************************************************************
	 */
	@Test
	public void meterWithNoPool() throws Exception
	{
		String strPage = get("/connectionmeter");
		assertTrue(strPage, strPage.contains("Warning: No singleton connection pool found."));
		assertTrue(strPage, strPage.contains("0=0+0 connections"));
		assertEquals(
			"<error>No singleton connection pool found.</error>",
			get("/connectionmeter?format=xml").trim());
	}
	
	/***************************************************************************
	 * <p>
	 * The monitor page holds the meter frame and a link for each operation.
	 * </p>
	 ***************************************************************************
	 */
	@Test
	public void monitorPage() throws Exception
	{
		String strPage = get("/connectionmonitor");
		assertTrue(strPage, strPage.contains("src='connectionmeter?showMeter&noControls'"));
		for (String strOperation : new String[] {
			"closeAvailable", "closeAll", "logCounts", "createDummyPool", "consumeConnection" })
		{
			assertTrue(strPage, strPage.contains("href='connectionmonitor?" + strOperation + "'"));
		}
	}
	
	/***************************************************************************
	 * <p>
	 * A dummy pool is created once, and never over a pool that the monitor
	 * has not yet seen.
	 * </p>
	 ***************************************************************************
	 */
	@Test
	public void createDummyPool() throws Exception
	{
		ConnectionPool pool = new DummyConnectionPool("");
		ConnectionPool.setSingleton(pool);
		assertEquals(
			"<report>ConnectionPool already exists.</report>",
			get("/connectionmonitor?createDummyPool").trim());
		// The pool the test set is still the one found, so the refused request replaced nothing.
		assertSame(pool, new ConnectionPoolFinder(
			ConnectionPoolFinder.poolFIND_SINGLETON_ONLY).find());
		ConnectionPool.setSingleton(null);
		assertEquals(
			"<report>DummyConnectionPool created.</report>",
			get("/connectionmonitor?createDummyPool").trim());
		// This request finds the pool made by the one before it.
		assertEquals(
			"<report>ConnectionPool already exists.</report>",
			get("/connectionmonitor?createDummyPool").trim());
	}
	
	/***************************************************************************
	 * <p>
	 * Consuming a connection adds one to the total, with no database.
	 * </p>
	 ***************************************************************************
	 */
	@Test
	public void consumeConnection() throws Exception
	{
		get("/connectionmonitor?createDummyPool");
		String strReport = get("/connectionmonitor?consumeConnection");
		// The report gives the totals before (old) and after (new) the operation: 0, then 1.
		assertEquals(0, getCount(strReport, "old", "total"));
		assertEquals(1, getCount(strReport, "new", "total"));
	}
	
	/***************************************************************************
	 * <p>
	 * Closing the available connections keeps the used ones; closing all
	 * leaves none.
	 * </p>
	 ***************************************************************************
	 */
	@Test
	public void closeAvailableThenAll() throws Exception
	{
		get("/connectionmonitor?createDummyPool");
		get("/connectionmonitor?consumeConnection");
		get("/connectionmonitor?consumeConnection");
		String strReport = get("/connectionmonitor?closeAvailable");
		// Both consumed connections are in use, so closing the available ones leaves the total at
		// 2 and nothing available.
		assertEquals(2, getCount(strReport, "old", "total"));
		assertEquals(2, getCount(strReport, "new", "total"));
		assertEquals(0, getCount(strReport, "new", "available"));
		strReport = get("/connectionmonitor?closeAll");
		assertEquals(2, getCount(strReport, "old", "total"));
		// closeAll takes the total from 2 to 0.
		assertEquals(0, getCount(strReport, "new", "total"));
	}
	
	/***************************************************************************
	 * <p>
	 * The counts are logged to standard output and the servlet context log.
	 * </p>
	 ***************************************************************************
	 */
	@Test
	public void logCounts() throws Exception
	{
		get("/connectionmonitor?createDummyPool");
		get("/connectionmonitor?consumeConnection");
		// Only log text written after this offset belongs to this request.
		int intLogStart = WebAppServer.sbCONTEXT_LOG.length();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintStream psOut = System.out;
		String strReport;
		// The application writes to the same System.out in this JVM, so the swap captures its
		// output; autoflush makes each println reach baos at once.
		System.setOut(new PrintStream(baos, true));
		try
		{
			strReport = get("/connectionmonitor?logCounts");
		}
		finally
		{
			// Restored in finally so a failing request does not leave later tests printing into
			// baos.
			System.setOut(psOut);
		}
		assertEquals("<report>Counts logged to the log file.</report>", strReport.trim());
		// (?s) lets .* cover any earlier output; the counts line must be the last thing printed,
		// followed only by whitespace.
		assertTrue(baos.toString(), baos.toString().matches(
			"(?s).* ConnMon v1\\.0 anonymous@\\S+ 1 Connection Pool Counts = 0/1\\s*"));
		assertTrue(WebAppServer.sbCONTEXT_LOG.substring(intLogStart)
			.contains("Connection Pool Counts = 0/1"));
	}
	
	/***************************************************************************
	 * <p>
	 * The meter of a pool, as HTML or XML, its refresh interval kept in the
	 * session, and its controls.
	 * </p>
	 ***************************************************************************
	 */
	@Test
	public void meterWithPool() throws Exception
	{
		get("/connectionmonitor?createDummyPool");
		get("/connectionmonitor?consumeConnection");
		String strPage = get("/connectionmeter?showMeter");
		// 1=0+1 is total=available+used after one consumed connection, as the XML counts below
		// confirm.
		assertTrue(strPage, strPage.contains("1=0+1 connections"));
		// With no interval asked for yet, the refresh meta tag uses 5.
		assertTrue(strPage, strPage.contains("content='5'"));
		assertTrue(strPage, strPage.contains(">Stop</a>"));
		String strReport = get("/connectionmeter?showMeter&format=xml");
		assertTrue(strReport, strReport.startsWith("<report>"));
		assertEquals(1, getCount(strReport, "report", "total"));
		assertEquals(0, getCount(strReport, "report", "available"));
		assertEquals(1, getCount(strReport, "report", "used"));
		
		assertTrue(get("/connectionmeter?showMeter&interval=2").contains("content='2'"));
		// No interval given, yet 2 comes back: the value was kept in the session.
		assertTrue(get("/connectionmeter?showMeter").contains("content='2'"));
		// A non-numeric interval gives 5 again, not the 2 kept before.
		assertTrue(get("/connectionmeter?showMeter&interval=abc").contains("content='5'"));
		// Interval 0 leaves out the refresh tag altogether.
		assertFalse(get("/connectionmeter?showMeter&interval=0").contains("http-equiv='refresh'"));
		assertFalse(get("/connectionmeter?showMeter&noControls").contains(">Stop</a>"));
	}
}
