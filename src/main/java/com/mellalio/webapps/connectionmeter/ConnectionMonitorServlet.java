package com.mellalio.webapps.connectionmeter;

import com.mellalio.javalib.log.Logger;
import com.mellalio.javalib.log.ServletContextLoggerTarget;
import com.mellalio.javalib.net.http.HttpUtil;
import com.mellalio.javalib.net.http.ServletDebugger;
import com.mellalio.javalib.sql.ConnectionPool;
import com.mellalio.javalib.sql.ConnectionPoolFinder;
import com.mellalio.javalib.sql.DummyConnectionPool;
import com.mellalio.javalib.util.ObjUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*******************************************************************************
 * <p>
 * A servlet that manages a connection pool.
 * </p>
 ******************************************************************************
 */
public class ConnectionMonitorServlet extends HttpServlet
{

	/**
	 * This field is reassigned by each request and by createDummyPool. Because service is
	 * synchronized, only one request uses it at a time.
	 */
	private ConnectionPool m_pool = null;
	
	/**
	 * This URL is relative and has no query, so the operation links append "?" and a parameter
	 * name.
	 */
	private static final String m_strSERVLET_URL
		= "connectionmonitor";
	
	/***************************************************************************
	 * <p>
	 * The name of the CGI parameter that will trigger the closing of all
	 * available connections from the pool.
	 * </p>
	 ***************************************************************************
	 */
	private static final String m_strCLOSE_AVAILABLE_PARAM_NAME
		= "closeAvailable";
	
	/***************************************************************************
	 * <p>
	 * The name of the CGI parameter that will trigger the closing of all
	 * connections in the pool. This is a drastic measure.
	 * </p>
	 ***************************************************************************
	 */
	private static final String m_strCLOSE_ALL_PARAM_NAME
		= "closeAll";
	
	/***************************************************************************
	 * <p>
	 * The name of the CGI parameter that will trigger the logging of the
	 * connection pool counts.
	 * </p>
	 ***************************************************************************
	 */
	private static final String m_strLOG_COUNTS_PARAM_NAME
		= "logCounts";
	
	/***************************************************************************
	 * <p>
	 * The name of the CGI parameter that will trigger the creation of a
	 * dummy connectin pool for testing conveniece.
	 * </p>
	 ***************************************************************************
	 */
	private static final String m_strCREATE_DUMMY_POOL_PARAM_NAME
		= "createDummyPool";
	
	/***************************************************************************
	 * <p>
	 * The name of the CGI parameter that will trigger the creation of a
	 * database connection consumption for testing conveniece.
	 * </p>
	 ***************************************************************************
	 */
	private static final String m_strCONSUME_CONNECTION_PARAM_NAME
		= "consumeConnection";
	
	/***************************************************************************
	 * <p>
	 * The name of the HTML frame to show the connection meter.
	 * </p>
	 ***************************************************************************
	 */
	private static final String m_strMETER_FRAME_NAME
		= "meter";
	
	/***************************************************************************
	 * <p>
	 * The name of the HTML frame to show the operation results.
	 * </p>
	 ***************************************************************************
	 */
	private static final String m_strRESULTS_FRAME_NAME
		= "results";
	
	/***************************************************************************
	 * <p>
	 * The URL of the connection meter, shown without its controls.
	 * </p>
	 ***************************************************************************
	 */
	private static final String m_strMETER_URL
		= ConnectionMeterServlet.strSERVLET_URL
			+ "&" + ConnectionMeterServlet.strNO_CONTROLS_PARAM_NAME;
	
	private static final long serialVersionUID = 1L;
	
	
	/***********************************************************************
	 * <p>
	 * Serve up the connection monitor page.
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
		
		// XML is the type for the short operation replies. writeConnectionMonitor sets text/html
		// for the full page.
		response.setContentType("text/xml");
		HttpUtil.setResponseNoCache(response);
		PrintWriter pw = response.getWriter();
		// This check comes before the pool lookup, so it works while no pool exists yet. It
		// returns before the flush at the end of service.
		if (HttpUtil.getParamPresent(request, m_strCREATE_DUMMY_POOL_PARAM_NAME))
		{
			createDummyPool(pw);
			return;
		}
		
		// This handling matches the meter servlet and stores the interval under the same session
		// attribute, so the meter frame picks up an interval sent to this servlet.
		if (HttpUtil.getParamPresent(request, ConnectionMeterServlet.strINTERVAL_PARAM_NAME))
		{
			int intInterval = HttpUtil.getParam_int(
				request,
				ConnectionMeterServlet.strINTERVAL_PARAM_NAME,
				-1);
			if (intInterval < 0)
			{
				intInterval = ConnectionMeterServlet.intDEFAULT_INTERVAL;
			}
			HttpUtil.setSessionAttribute(
				request,
				ConnectionMeterServlet.strINTERVAL_ATTRIBUTE_NAME,
				new Integer(intInterval));
		}
		
		m_pool = new ConnectionPoolFinder(
			ConnectionPoolFinder.poolFIND_SINGLETON_ONLY) 
			.find();
		// Without a pool, only a request with no parameters gets the monitor page, so the
		// dummy-pool link can still be reached from it. Any operation parameter gets the XML error
		// instead.
		if (m_pool == null)
		{
			if (request.getParameterMap().isEmpty())
			{
				writeConnectionMonitor(request, response);
			}
			else
			{
				pw.println("<error>No singleton connection pool found.</error>");
			}
		}
		else if (HttpUtil.getParamPresent(request, m_strLOG_COUNTS_PARAM_NAME))
		{
			// Only one operation runs per request, tested in this order: logCounts,
			// closeAvailable, closeAll, consumeConnection. If none matches, the page is shown.
			logCounts(request, null);
			pw.println("<report>Counts logged to the log file.</report>");
		}
		else if (HttpUtil.getParamPresent(request, m_strCLOSE_AVAILABLE_PARAM_NAME))
		{
			closeAvailable(request, pw);
		}
		else if (HttpUtil.getParamPresent(request, m_strCLOSE_ALL_PARAM_NAME))
		{
			closeAll(request, pw);
		}
		else if (HttpUtil.getParamPresent(request, m_strCONSUME_CONNECTION_PARAM_NAME))
		{
			consumeConnection(request, pw);
		}
		else
		{
			writeConnectionMonitor(request, response);
		}
		pw.flush();
	}
	
	/**************************************************************************
	 * <p>
	 * Return a string of XML to indicate the current connection pool counts.
	 * E.g.:
	 * </p>
	 * <pre>
	 *   <available>10</available>
	 *   <total>20</total>
	 * </pre>
	 *
	 * @return a string of XML to indicate the current connection pool counts.
	 **************************************************************************
	 */
	private String getConnectionCountsAsXML()
	{
		// This method lists available before total, unlike the meter servlet's total, available,
		// used.
		String strAvailable = Integer.toString(
			m_pool.getAvailableConnectionCount());
		String strTotal = Integer.toString(m_pool.getConnectionCount());
		String strXML =
			  "  <available>" + strAvailable + "</available>"
			+ "  <total>" + strTotal + "</total>"
			;
		return strXML;
	}
	
	/***************************************************************************
	 * <p>
	 * Write the connection monitor HTML page: a frame with the connection
	 * meter, links for the operations, and a frame for the operation results.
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
	private void writeConnectionMonitor(
		HttpServletRequest request,
		HttpServletResponse response)
	throws IOException
	{
		
		response.setContentType("text/html");
		PrintWriter pw = response.getWriter();
		pw.println("<html>");
		pw.println(" <head>");
		pw.println("  <title>");
		pw.println("   Connection Monitor");
		pw.println("  </title>");
		pw.println(" </head>");
		pw.println(" <body background='images/background.gif'>");
		pw.println(" <font size='4'>");
		// Show the total used connections and available connections.
		pw.println("  <iframe width='100%' height='120' scrolling='auto' name='"
			+ m_strMETER_FRAME_NAME + "' src='"
			+ m_strMETER_URL + "' frameborder='0' marginheight='0' marginwidth='0'>");
		pw.println("  </iframe>");

		pw.println("  <p />");
		pw.println("  <b>Operations</b>");
		pw.println("  <blockquote>");
		pw.println("   Display update speed: ");
		pw.println("   &nbsp;<a target='" + m_strMETER_FRAME_NAME
			+ "' href='" + m_strMETER_URL + "&interval=0'>");
		pw.println("    Stop");
		pw.println("   </a>");
		pw.println("   &nbsp;<a target='" + m_strMETER_FRAME_NAME
			+ "' href='" + m_strMETER_URL + "&interval=5'>");
		pw.println("    Slow");
		pw.println("   </a>");
		pw.println("   &nbsp;<a target='" + m_strMETER_FRAME_NAME
			+ "' href='" + m_strMETER_URL + "&interval=1'>");
		pw.println("    Fast");
		pw.println("   </a>");
		pw.println("   <hr />");
		// Operation links target the results frame, so their XML replies appear there while the
		// meter frame keeps refreshing.
		pw.println("   <a target='" + m_strRESULTS_FRAME_NAME
			+ "' href='" + m_strSERVLET_URL + "?"
			+ m_strCLOSE_AVAILABLE_PARAM_NAME + "'>");
		pw.println("    Close available connections (safe).");
		pw.println("   </a>");
		pw.println("   <br />");
		pw.println("   <a target='" + m_strRESULTS_FRAME_NAME
			+ "' href='" + m_strSERVLET_URL + "?"
			+ m_strCLOSE_ALL_PARAM_NAME + "'>");
		pw.println("    Close all connections (drastic).");
		pw.println("   </a>");
		pw.println("   <br />");
		pw.println("   <a target='" + m_strRESULTS_FRAME_NAME
			+ "' href='" + m_strSERVLET_URL + "?"
			+ m_strLOG_COUNTS_PARAM_NAME + "'>");
		pw.println("    Log counts to the log file.");
		pw.println("   </a>");
		pw.println("   <hr />");
		pw.println("   <a target='" + m_strRESULTS_FRAME_NAME
			+ "' href='" + m_strSERVLET_URL + "?"
			+ m_strCREATE_DUMMY_POOL_PARAM_NAME + "'>");
		pw.println("    Create a dummy connection pool (for testing).");
		pw.println("   </a>");
		pw.println("   <br />");
		pw.println("   <a target='" + m_strRESULTS_FRAME_NAME
			+ "' href='" + m_strSERVLET_URL + "?"
			+ m_strCONSUME_CONNECTION_PARAM_NAME + "'>");
		pw.println("    Consume a connection (for testing).");
		pw.println("   </a>");
		pw.println("  </blockquote>");
		pw.println("  <p />");
		pw.println("  <b>Operation Status</b>");
		pw.println("  <blockquote>");
		pw.println("   <iframe width='100%' height='400' name='"
			+ m_strRESULTS_FRAME_NAME
			+ "' scrolling='auto' frameborder='0' marginheight='0'"
			+ " marginwidth='0'>");
		pw.println("   </iframe>");
		pw.println("  </blockquote>");
		pw.println(" </font>");
		pw.println(" </body>");
		pw.println("</html>");
	}
	
	/***************************************************************************
	 * <p>
	 * Log the counts of the connection pool.
	 * </p>
	 * 
	 * @param request
	 *        The servlet request information.
	 * 
	 * @param strAction
	 *        A string indicating the operation being performed on the
	 *        connection pool. This will be logged. Pass null if nothing
	 *        is to be logged.
	 ***************************************************************************
	 */
	public void logCounts(HttpServletRequest request, String strAction)
	{
		// Each call builds a new logger with two targets, the servlet context and standard output.
		// Nothing is kept between calls.
		Logger logger = new Logger();
		logger.addTarget(new ServletContextLoggerTarget(getServletContext()));
		logger.addTarget(new Logger.WriterLoggerTarget(new PrintWriter(System.out)));
		logger.setLogLevel(1);
		logger.setAppName("ConnMon");
		logger.setAppVersion("v1.0");
		String strUsername = HttpUtil.getUsername(request);
		if (ObjUtil.equalsOrBothNull(strUsername, ""))
		{
			strUsername = "anonymous";
		}
		// The username is recorded as user@host, for example anonymous@ plus the remote host name.
		logger.setUsername(strUsername + "@" + request.getRemoteHost());
		if (strAction != null)
		{
			logger.log(1, strAction);
		}
		// Counts are written as available/total, for example 2/10.
		logger.log(
			1,
			  "Connection Pool Counts = "
			+ Integer.toString(m_pool.getAvailableConnectionCount())
			+ "/"
			+ Integer.toString(m_pool.getConnectionCount()));
	}
	
	/***************************************************************************
	 * <p>
	 * Close all available connections from the connection pool if said pool
	 * exists.
	 * </p>
	 * 
	 * @param pw
	 *        The stream to which the results are to be written.
	 * 
	 * @throws IOException  if a problem occurs.
	 ***************************************************************************
	 */
	public void closeAvailable(HttpServletRequest request, PrintWriter pw)
	throws IOException
	{
		// Counts are logged and reported both before and after the change, so the old and new
		// elements can be compared. This needs a non-null m_pool, which service ensures.
		logCounts(request, "Before closeAvailable()");
		pw.println("<report>");
		pw.println(" <old>");
		pw.println(getConnectionCountsAsXML());
		pw.println(" </old>");
		m_pool.clearAvailable();
		pw.println(" <new>");
		pw.println(getConnectionCountsAsXML());
		pw.println(" </new>");
		pw.println("</report>");
		logCounts(request, "After closeAvailable()");
	}
	
	/***************************************************************************
	 * <p>
	 * Close all connections (available or used) from the connection pool if
	 * said pool exists. This is a drastic measure.
	 * </p>
	 * 
	 * @param pw
	 *        The stream to which the results are to be written.
	 * 
	 * @throws IOException  if a problem occurs.
	 ***************************************************************************
	 */
	public void closeAll(HttpServletRequest request, PrintWriter pw)
	throws IOException
	{
		// Same before-and-after pattern as closeAvailable, but clear acts on all connections,
		// including used ones.
		logCounts(request, "Before closeAll()");
		pw.println("<report>");
		pw.println(" <old>");
		pw.println(getConnectionCountsAsXML());
		pw.println(" </old>");
		m_pool.clear();
		pw.println(" <new>");
		pw.println(getConnectionCountsAsXML());
		pw.println(" </new>");
		pw.println("</report>");
		logCounts(request, "After closeAll()");
	}
	
	/***************************************************************************
	 * <p>
	 * Create a connection pool if one does not already exist.
	 * </p>
	 * 
	 * @param pw
	 *        The stream to which the results are to be written.
	 * 
	 * @throws IOException  if a problem occurs.
	 ***************************************************************************
	 */
	public void createDummyPool(PrintWriter pw)
	throws IOException
	{
		// This method runs before the lookup in service, so it does its own lookup.
		m_pool = new ConnectionPoolFinder(
			ConnectionPoolFinder.poolFIND_SINGLETON_ONLY) 
			.find();
		if (m_pool == null)
		{
			try
			{
				m_pool = new DummyConnectionPool("");
			}
			catch (java.lang.Exception ex)
			{
				// do nothing.
			}
			// Later requests look up the pool with poolFIND_SINGLETON_ONLY, so the new pool is
			// registered as the singleton here.
			ConnectionPool.setSingleton(m_pool);
			pw.println("<report>DummyConnectionPool created.</report>");
		}
		else
		{
			pw.println("<report>ConnectionPool already exists.</report>");
		}
	}
	
	/***************************************************************************
	 * <p>
	 * Consume a connection.
	 * </p>
	 * 
	 * @param pw
	 *        The stream to which the results are to be written.
	 * 
	 * @throws IOException  if a problem occurs.
	 ***************************************************************************
	 */
	public void consumeConnection(HttpServletRequest request, PrintWriter pw)
	throws IOException
	{
		// The before and after counts show the effect of taking one connection.
		logCounts(request, "Before consumeConnection()");
		pw.println("<report>");
		pw.println(" <old>");
		pw.println(getConnectionCountsAsXML());
		pw.println(" </old>");
		try
		{
			String strDBURL = "jdbc:mysql://localhost/exampledb";
			String strDBUsername = "DB_USERNAME";
			String strDBPassword = "DB_PASSWORD";
			// The returned connection is discarded and this method never hands it back. An
			// SQLException is ignored, and the report still shows both sets of counts.
			m_pool.getConnection(
				new ConnectionPool.SimpleDBConfig(
					strDBURL,
					strDBUsername,
					strDBPassword));
		}
		catch (SQLException ex)
		{
			// do nothing.
		}
		pw.println(" <new>");
		pw.println(getConnectionCountsAsXML());
		pw.println(" </new>");
		pw.println("</report>");
		logCounts(request, "After consumeConnection()");
	}
	
}
