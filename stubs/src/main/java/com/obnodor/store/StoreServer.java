package com.obnodor.store;

import java.nio.file.Files;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;

import com.obnodor.rad.server.http.ServletServer;

/**
 * Stand-in for the vendor's marketplace store server (see {@link Store}): an embedded Tomcat on
 * <code>localhost</code> that serves the framework's {@link ServletServer} at <code>/services/Server</code>,
 * for the store application <code>store</code> of its own <code>Configuration.basedir</code> (in the
 * repository <code>stubs/store</code>, with <code>apps/store/config.xml</code> and the solutions' folders).
 * It runs apart from VisionX and its installation zone, whose <code>/application/store/url</code> names it:
 * <pre>
 * java -DConfiguration.basedir=stubs/store -cp ... com.obnodor.store.StoreServer &lt;port&gt;
 * </pre>
 */
public final class StoreServer
{
	/**
	 * Invisible constructor, because <code>StoreServer</code> is a utility class.
	 */
	private StoreServer()
	{
	}
	
	/**
	 * Starts the store's server and serves until the process ends.
	 * 
	 * @param pArgs the HTTP port
	 * @throws Exception if the server can't be started
	 */
	public static void main(String[] pArgs) throws Exception
	{
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(Files.createTempDirectory("store").toString());
		
		Connector connector = tomcat.getConnector();
		connector.setPort(Integer.parseInt(pArgs[0]));
		connector.setProperty("address", "localhost");
		
		Context context = tomcat.addContext("", null);
		Tomcat.addServlet(context, "ServletServer", new ServletServer());
		context.addServletMappingDecoded("/services/Server", "ServletServer");
		
		tomcat.start();
		
		System.out.println("Store at http://localhost:" + connector.getLocalPort() + "/");
		
		tomcat.getServer().await();
	}
	
}	// StoreServer
