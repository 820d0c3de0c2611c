package com.mellalio.webapps.servletinfo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mellalio.webapps.WebAppServer;

import org.junit.Test;

/*******************************************************************************
 * <p>
 * The servlet info page, and the debug page that any servlet answers.
 * </p>
 ******************************************************************************
 */
public class ServletInfoTest
{
	/***************************************************************************
	 * <p>
	 * /servletinfo names its servlet and the request's parameters.
	 * </p>
	 ***************************************************************************
	 */
	@Test
	public void infoPageNamesServletAndParameters() throws Exception
	{
		String strPage = WebAppServer.getText(
			WebAppServer.newBrowser(),
			"/servletinfo?x=1");
		// The page names the servlet's class.
		assertTrue(strPage, strPage.contains(ServletInfoServlet.class.getName()));
		assertTrue(strPage, strPage.contains("x=1"));
		assertTrue(strPage, strPage.contains("Method=GET"));
	}
	
	/***************************************************************************
	 * <p>
	 * A servlet asked with debug answers the info page instead of its own.
	 * </p>
	 ***************************************************************************
	 */
	@Test
	public void debugParameterShowsInfoPageInstead() throws Exception
	{
		String strPage = WebAppServer.getText(
			WebAppServer.newBrowser(),
			"/connectionmeter?debug");
		// The info page names the servlet that was actually asked, not ServletInfoServlet.
		assertTrue(strPage, strPage.contains(
			"com.mellalio.webapps.connectionmeter.ConnectionMeterServlet"));
		// The meter's own output does not appear, so debug replaces the page rather than adding to
		// it.
		assertFalse(strPage, strPage.contains("Connection Pool"));
	}
}
