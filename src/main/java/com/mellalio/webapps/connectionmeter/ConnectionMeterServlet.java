package com.mellalio.webapps.connectionmeter;

import com.mellalio.javalib.net.http.HttpUtil;
import com.mellalio.javalib.net.http.ServletDebugger;
import com.mellalio.javalib.sql.ConnectionPool;
import com.mellalio.javalib.sql.ConnectionPoolFinder;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*******************************************************************************
 * <p>
 * A servlet that will display a connection meter if it can find a connection
 * pool.
 * </p>
 */
public class ConnectionMeterServlet extends HttpServlet
{
	/**
	 * Used when the interval parameter yields a negative value, and when the session holds no
	 * interval yet.
	 */
	public final static int intDEFAULT_INTERVAL = 5; // seconds
	public final static String strINTERVAL_PARAM_NAME = "interval";
	static
	{
		// A plain assignment to this blank final is allowed before its textual declaration, but
		// reading it here would not compile. The name is the class name plus ".interval", and the
		// monitor servlet uses it too, so both servlets share one interval per session.
		strINTERVAL_ATTRIBUTE_NAME =
			ConnectionMeterServlet.class.getName() + "." + strINTERVAL_PARAM_NAME;
	}
	public final static String strINTERVAL_ATTRIBUTE_NAME;
	public final static String strNO_CONTROLS_PARAM_NAME = "noControls";
	private final static String strSHOW_METER_PARAM_NAME = "showMeter";
	/**
	 * This URL is relative and already has a query, so anything added to it must start with "&",
	 * as the speed links and the monitor's meter URL do.
	 */
	public final static String strSERVLET_URL = "connectionmeter?"
		+ strSHOW_METER_PARAM_NAME;
	
	/**
	 * The pool is looked up again on every request and kept in this shared field. The two-argument
	 * writeConnectionMeter reads it, so that method is valid only after a lookup that found a
	 * pool.
	 */
	private ConnectionPool m_pool = null;
	
	private static final long serialVersionUID = 1L;

	/***********************************************************************
	 * <p>
	 * Serve up a connection meter display.
	 * </p>
	 * 
	 * @param request
	 *        the environment in which this servlet is being called.
	 * 
	 * @param response
	 *        the stream to which the servlet writes its data.
	 ***********************************************************************
	 */
	public synchronized void service(HttpServletRequest request, HttpServletResponse response)
	throws IOException
	{
		if (ServletDebugger.intercept(this, request, response))
		{
			// Debugging requested.
			return;
		}
		
		response.setContentType("text/xml");
		HttpUtil.setResponseNoCache(response);
		PrintWriter pw = response.getWriter();
		// The interval goes into the session only when the parameter is sent, so later refreshes
		// without it keep the last chosen speed.
		if (HttpUtil.getParamPresent(request, strINTERVAL_PARAM_NAME))
		{
			int intInterval = HttpUtil.getParam_int(
				request,
				strINTERVAL_PARAM_NAME,
				-1);
			if (intInterval < 0)
			{
				intInterval = intDEFAULT_INTERVAL;
			}
			HttpUtil.setSessionAttribute(
				request,
				strINTERVAL_ATTRIBUTE_NAME,
				new Integer(intInterval));
		}
		
		m_pool = new ConnectionPoolFinder(
			ConnectionPoolFinder.poolFIND_SINGLETON_ONLY) 
			.find();
		if (m_pool == null)
		{
			// A request with no parameters, or with showMeter, gets an HTML meter showing zero
			// counts. Any other request gets the XML error element.
			if (request.getParameterMap().isEmpty()
			|| HttpUtil.getParamPresent(request, strSHOW_METER_PARAM_NAME))
			{
				response.setContentType("text/html");
				pw.println("Warning: No singleton connection pool found.<p/>");
				int intConnectionCount = 0;
				int intAvailableConnectionCount = 0;
				writeConnectionMeter(
					request,
					response,
					intConnectionCount,
					intAvailableConnectionCount);
			}
			else
			{
				pw.println("<error>No singleton connection pool found.</error>");
			}
		}
		else
		{
			// m_pool is non-null here, which the two-argument overload requires.
			writeConnectionMeter(request, response);
		}
		pw.flush();
	}
	
	/**************************************************************************
	 * <p>
	 * Return a string of XML to indicate the current connection pool counts.
	 * E.g.:
	 * </p>
	 * <pre>
	 *   <total>10</total>
	 *   <available>2</available>
	 *   <used>8</used>
	 * </pre>
	 *
	 * @return a string of XML to indicate the current connection pool counts.
	 **************************************************************************
	 */
	private String getConnectionCountsAsXML(int intTotal, int intAvailable)
	{
		int intUsed = intTotal - intAvailable;
		String strTotal = Integer.toString(intTotal);
		String strAvailable = Integer.toString(intAvailable);
		String strUsed = Integer.toString(intUsed);
		String strXML =
			  "  <total>" + strTotal + "</total>"
			+ "  <available>" + strAvailable + "</available>"
			+ "  <used>" + strUsed + "</used>";
		return strXML;
	}
	
	/***********************************************************************
	 * <p>
	 * Write the current connection pool usage. (E.g. "10=2+8")
	 * If the parameter "format=xml" is present, XML is output. Otherwise,
	 * a nicer HTML page is output.
	 * </p>
	 * 
	 * @param request
	 *        The servlet request information.
	 * 
	 * @param response
	 *        the stream to which the servlet writes its data.
	 * 
	 * @throws IOException  if a problem occurs.
	 ***********************************************************************
	 */
	private void writeConnectionMeter(
		HttpServletRequest request,
		HttpServletResponse response,
		int intTotal,
		int intAvailable)
	throws IOException
	{
		PrintWriter pw = response.getWriter();
		// Only format=xml, in any letter case, selects XML. A missing or different value gives the
		// HTML page.
		String strFormat = HttpUtil.getParam(request, "format");
		if (strFormat != null
		&& strFormat.equalsIgnoreCase("xml"))
		{
			response.setContentType("text/xml");
			pw.println("<report>");
			pw.println(getConnectionCountsAsXML(intTotal, intAvailable));
			pw.println("</report>");
		}
		else
		{
			int intUsed = intTotal - intAvailable;
			String strTotal = Integer.toString(intTotal);
			String strAvailable = Integer.toString(intAvailable);
			String strUsed = Integer.toString(intUsed);
			
			// Handle a human readable format.
			response.setContentType("text/html");
			pw.println("<html>");
			pw.println(" <head>");
			// If the session holds no interval, the default of 5 seconds is used. A stored 0
			// leaves out the refresh tag, which is how the Stop link works.
			int intInterval = HttpUtil.getSessionAttribute_int(
				request,
				strINTERVAL_ATTRIBUTE_NAME,
				intDEFAULT_INTERVAL);
			if (intInterval > 0)
			{
				pw.println("  <meta http-equiv='refresh' content='"
					+ intInterval + "'>");
			}
			pw.println("  <title>");
			// With 10 total and 2 available, the title reads "10=2+8 connections".
			pw.println("   " + strTotal + "=" + strAvailable
				+ "+" + strUsed + " connections");
			pw.println("  </title>");
			pw.println(" </head>");
			pw.println(" <body background='images/background.gif'>");
			pw.println(" <font size='4'>");
			pw.println("  <b>Connection Pool</b>");
			pw.println("  <blockquote>");
			pw.println("   <table border='1'>");
			pw.println("    <thead>");
			pw.println("     <tr>");
			pw.println("      <th>Total Connections</th>");
			pw.println("      <th>Available Connections</th>");
			pw.println("      <th>Used Connections</th>");
			pw.println("     </tr>");
			pw.println("    </thead>");
			pw.println("    <tbody>");
			pw.println("     <tr>");
			pw.println("      <td>" + strTotal + "</td>");
			pw.println("      <td>" + strAvailable + "</td>");
			pw.println("      <td>" + strUsed + "</td>");
			pw.println("     </tr>");
			pw.println("    </tbody>");
			pw.println("   </table>");
			pw.println("  </blockquote>");
			// The monitor loads this page with noControls, because its own speed links target the
			// frame that holds this page.
			if (request.getParameter(strNO_CONTROLS_PARAM_NAME) == null)
			{
				pw.println("  <p />");
				pw.println("  <b>Operations:</b>");
				pw.println("  <br />");
				pw.println("  <blockquote>");
				pw.println("   Display update speed: ");
				pw.println("   <a href='" + strSERVLET_URL + "&interval=0'>Stop"
					+ "</a>");
				pw.println("   <a href='" + strSERVLET_URL + "&interval=5'>Slow"
					+ "</a>");
				pw.println("   <a href='" + strSERVLET_URL + "&interval=1'>Fast"
					+ "</a>");
				pw.println("   <p />");
				pw.println("  </blockquote>");
			}
			pw.println(" </font>");
			pw.println(" </body>");
			pw.println("</html>");
		}
	}
	
	/***************************************************************************
	 * <p>
	 * Write the connection meter using the current counts of the connection
	 * pool.
	 * </p>
	 * 
	 * @param request
	 *        The servlet request information.
	 * 
	 * @param response
	 *        the stream to which the servlet writes its data.
	 * 
	 * @throws IOException  if a problem occurs.
	 **************************************************************************
	 */
	public void writeConnectionMeter(
		HttpServletRequest request,
		HttpServletResponse response)
	throws IOException
	{
		// m_pool must be non-null. service calls this only after the lookup found a pool.
		writeConnectionMeter(
			request,
			response,
			m_pool.getConnectionCount(),
			m_pool.getAvailableConnectionCount());
	}
	
}
