/*
 * Sets up a temporary configuration for the application resttest in the same way as the other
 * server tests, and restores it afterwards. send starts a fresh RESTAdapter for each request and
 * hands it an in-memory POST request, so no network is used. The path names the application, the
 * life-cycle class, the word action and the method name. The JSON body is the array of arguments.
 * TestSecurityManager accepts any user with the password secret and allows only OrdersScreen.
 */
package com.obnodor.rad.server.http.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.ChallengeResponse;
import org.restlet.data.ChallengeScheme;
import org.restlet.data.MediaType;
import org.restlet.data.Method;
import org.restlet.data.Reference;
import org.restlet.data.Status;

import com.obnodor.rad.server.GenericBean;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.rad.server.security.AbstractSecurityManager;
import com.obnodor.rad.server.security.DefaultAccessController;
import com.obnodor.rad.server.security.IAccessController;

import jvx.rad.server.ISession;

/**
 * Tests the REST API of {@link RESTAdapter}: an action of a life-cycle object is called by URL with
 * basic authentication and JSON parameters, in a session opened for the request.
 */
public class RESTAdapterTest
{
	/** the application name. */
	private static final String APP = "resttest";
	
	/** the previous configuration directory. */
	private static String previousBaseDir;
	
	/**
	 * Creates the configuration of the test application.
	 * 
	 * @throws Exception if it can not be written
	 */
	@BeforeAll
	public static void setUpConfig() throws Exception
	{
		// The directory is used only here, so it is not kept in a field.
		Path baseDir = Files.createTempDirectory("rad");
		
		File fiApp = new File(baseDir.toFile(), "apps/" + APP);
		fiApp.mkdirs();
		
		String sConfig = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				         + "<application>\n"
				         + "  <securitymanager><class>" + TestSecurityManager.class.getName() + "</class></securitymanager>\n"
				         + "  <lifecycle><mastersession>" + TestSession.class.getName() + "</mastersession></lifecycle>\n"
				         + "</application>\n";
		
		Files.write(new File(fiApp, "config.xml").toPath(), sConfig.getBytes(StandardCharsets.UTF_8));
		
		previousBaseDir = System.getProperty("Configuration.basedir");
		
		System.setProperty("Configuration.basedir", baseDir.toString());
		
		Configuration.cleanup();
	}
	
	/**
	 * Restores the configuration directory.
	 */
	@AfterAll
	public static void tearDownConfig()
	{
		if (previousBaseDir == null)
		{
			System.clearProperty("Configuration.basedir");
		}
		else
		{
			System.setProperty("Configuration.basedir", previousBaseDir);
		}
		
		Configuration.cleanup();
	}
	
	/**
	 * Sends a request to the REST application.
	 * 
	 * @param pPath the path below the application root
	 * @param pUser the user or <code>null</code> without authentication
	 * @param pJson the JSON body
	 * @return the response
	 * @throws Exception if the application can't be started
	 */
	private static Response send(String pPath, String pUser, String pJson) throws Exception
	{
		RESTAdapter adapter = new RESTAdapter();
		adapter.setContext(new Context());
		adapter.start();
		
		// The base reference is the application root, so the adapter reads pPath relative to
		// /services/rest.
		Request request = new Request(Method.POST, new Reference(new Reference("http://localhost/services/rest"), "http://localhost/services/rest" + pPath));
		request.setEntity(pJson, MediaType.APPLICATION_JSON);
		
		if (pUser != null)
		{
			// The password is always secret, so any non-null user passes validateAuthentication.
			request.setChallengeResponse(new ChallengeResponse(ChallengeScheme.HTTP_BASIC, pUser, "secret"));
		}
		
		return adapter.handle(request);
	}
	
	/**
	 * An action of a screen's life-cycle object, named without package, returns its result as JSON;
	 * without login the request is refused; a screen the user may not open is forbidden.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testActionCall() throws Exception
	{
		// %24 is the URL encoding of the dollar sign, so the path names the nested class
		// RESTAdapterTest$OrdersScreen without its package. ["Anna", 3] becomes greet("Anna", 3),
		// and the result comes back as a quoted JSON string.
		Response response = send("/" + APP + "/RESTAdapterTest%24OrdersScreen/action/greet", "anna", "[\"Anna\", 3]");
		
		assertEquals(Status.SUCCESS_OK, response.getStatus());
		assertEquals("\"Hello Anna, 3 orders\"", response.getEntity().getText());
		
		response = send("/" + APP + "/RESTAdapterTest%24OrdersScreen/action/greet", null, "[\"Anna\", 3]");
		
		// Without a challenge response the request gets 401.
		assertEquals(Status.CLIENT_ERROR_UNAUTHORIZED, response.getStatus());
		
		response = send("/" + APP + "/RESTAdapterTest%24TestSession/action/greet", "anna", "[\"Anna\", 3]");
		
		// The user is authenticated, but TestSession is not on the controller's list, so the
		// request gets 403.
		assertEquals(Status.CLIENT_ERROR_FORBIDDEN, response.getStatus());
	}
	
	/**
	 * The life-cycle object of the master session.
	 */
	public static class TestSession extends GenericBean
	{
	}
	
	/**
	 * The life-cycle object of a screen.
	 */
	public static class OrdersScreen extends TestSession
	{
		/**
		 * Greets a user.
		 * 
		 * @param pName the name
		 * @param pCount the number of orders
		 * @return the greeting
		 */
		public String greet(String pName, Integer pCount)
		{
			// The JSON number 3 arrives as an Integer argument.
			return "Hello " + pName + ", " + pCount + " orders";
		}
	}
	
	/**
	 * The security manager of the test application: every user with password secret, allowed to
	 * use {@link OrdersScreen}.
	 */
	public static class TestSecurityManager extends AbstractSecurityManager
	{
		/**
		 * {@inheritDoc}
		 */
		public void validateAuthentication(ISession pSession) throws Exception
		{
			// Only the password is checked; any user name is accepted.
			if (!"secret".equals(pSession.getPassword()))
			{
				throw new SecurityException("Invalid user or password!");
			}
		}
		
		/**
		 * {@inheritDoc}
		 */
		public void changePassword(ISession pSession) throws Exception
		{
			throw new SecurityException("Not allowed!");
		}
		
		/**
		 * {@inheritDoc}
		 */
		public IAccessController getAccessController(ISession pSession) throws Exception
		{
			DefaultAccessController controller = new DefaultAccessController();
			// A new controller is built per call, and OrdersScreen is its only allowed class.
			controller.addAccess(OrdersScreen.class.getName());
			
			return controller;
		}
	}
	
}	// RESTAdapterTest
