package com.mellalio.webapps;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/*******************************************************************************
 * <p>
 * For the tests: starts the web application once, from src/main/webapp and its
 * web.xml, in an embedded Jetty on a free port, and calls it over HTTP as a
 * browser would. Keeps what the application writes to its servlet context log.
 * </p>
 ******************************************************************************
 */
public class WebAppServer
{
	/***************************************************************************
	 * <p>
	 * Each line written to the servlet context log.
	 * </p>
	 ***************************************************************************
	 */
	public static final StringBuffer sbCONTEXT_LOG = new StringBuffer();
	
	private static Server m_server = null;
	
	/***************************************************************************
	 * <p>
	 * Return the URL of a path in the application, starting it if need be.
	 * </p>
	 ***************************************************************************
	 */
	public static synchronized String getURL(String strPath) throws Exception
	{
		if (m_server == null)
		{
			// When basedir is unset, the path resolves against the working directory.
			WebAppContext context = new WebAppContext(
				new File(System.getProperty("basedir"), "src/main/webapp").getPath(),
				"/");
			// Set before start so startup messages are captured too.
			context.setLogger((org.slf4j.Logger)Proxy.newProxyInstance(
				WebAppServer.class.getClassLoader(),
				new Class<?>[] { org.slf4j.Logger.class },
				(objProxy, method, arrArgs) ->
				{
					// Only single-argument info calls are kept; other levels and formatted calls
					// with arguments are dropped. The name test comes first because arrArgs is
					// null for methods without parameters.
					if (method.getName().equals("info") && arrArgs.length == 1)
					{
						sbCONTEXT_LOG.append(arrArgs[0]).append('\n');
					}
					// Answering TRUE to every boolean query such as isInfoEnabled makes the
					// context believe every level is on, so it goes on to call info; null suits
					// the void methods.
					return (method.getReturnType() == boolean.class) ? Boolean.TRUE : null;
				}));
			// Port 0 lets the system choose a free port; the real port is read from the connector
			// after start.
			m_server = new Server(0);
			m_server.setHandler(context);
			m_server.start();
		}
		return "http://localhost:"
			+ ((ServerConnector)m_server.getConnectors()[0]).getLocalPort() + strPath;
	}
	
	/***************************************************************************
	 * <p>
	 * Return a new browser: a client with its own cookies, so its own session.
	 * </p>
	 ***************************************************************************
	 */
	public static HttpClient newBrowser()
	{
		return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	}
	
	/***************************************************************************
	 * <p>
	 * GET a path of the application and return the response.
	 * </p>
	 ***************************************************************************
	 */
	public static HttpResponse<byte[]> get(HttpClient client, String strPath)
	throws Exception
	{
		return client.send(
			HttpRequest.newBuilder(URI.create(getURL(strPath))).build(),
			HttpResponse.BodyHandlers.ofByteArray());
	}
	
	/***************************************************************************
	 * <p>
	 * GET a path of the application and return the body as text.
	 * </p>
	 ***************************************************************************
	 */
	public static String getText(HttpClient client, String strPath)
	throws Exception
	{
		// Decoded as UTF-8 whatever charset the response declares.
		return new String(get(client, strPath).body(), StandardCharsets.UTF_8);
	}
}
