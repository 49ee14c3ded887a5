package com.obnodor.rad.server.http.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.restlet.ext.servlet.ServerServlet;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obnodor.apps.server.object.MaintenanceTest;
import com.obnodor.rad.server.GenericBean;
import com.obnodor.rad.server.config.Configuration;

/**
 * Tests the login of the JSON UI API: a client starts a ProjX application with
 * <code>api/startup</code> and logs in with <code>api/v2/login</code>, which fills and presses the
 * application's login; a wrong password is refused with the login shown again.
 */
public class RestLoginTest
{
	/** the application name. */
	private static final String APP = "i17rest";
	
	/** the JSON mapper. */
	private static final ObjectMapper MAPPER = new ObjectMapper();
	
	/**
	 * Posts a command.
	 * 
	 * @param pClient the HTTP client
	 * @param pBase the base URL of the API
	 * @param pCommand the command
	 * @param pJson the request
	 * @return the responses
	 * @throws Exception if the request fails
	 */
	public static JsonNode post(HttpClient pClient, String pBase, String pCommand, String pJson) throws Exception
	{
		HttpResponse<String> response = pClient.send(HttpRequest.newBuilder(URI.create(pBase + pCommand))
				                                                .header("Content-Type", "application/json")
				                                                .POST(HttpRequest.BodyPublishers.ofString(pJson)).build(), 
				                                     HttpResponse.BodyHandlers.ofString());
		
		assertEquals(200, response.statusCode(), response.body());
		
		return MAPPER.readTree(response.body());
	}
	
	/**
	 * Finds a response by its name.
	 * 
	 * @param pResponses the responses
	 * @param pName the response name
	 * @return the response or <code>null</code>
	 */
	public static JsonNode find(JsonNode pResponses, String pName)
	{
		for (JsonNode node : pResponses)
		{
			if (pName.equals(node.path("name").asText()))
			{
				return node;
			}
		}
		
		return null;
	}
	
	/**
	 * Logs in with a wrong and then with the right password.
	 * 
	 * @param pHome the configuration directory
	 * @throws Exception if the test fails
	 */
	@Test
	public void testLogin(@TempDir Path pHome) throws Exception
	{
		File fiApp = new File(pHome.toFile(), "apps/" + APP);
		fiApp.mkdirs();
		
		Files.write(new File(fiApp, "config.xml").toPath(), 
				    ("<application>\n"
				     + "  <securitymanager><class>" + MaintenanceTest.TestSecurityManager.class.getName() + "</class></securitymanager>\n"
				     + "  <lifecycle><mastersession>" + GenericBean.class.getName() + "</mastersession></lifecycle>\n"
				     + "  <mobile><main>com.obnodor.apps.projx.ProjX</main><config>/com/obnodor/rad/server/http/rest/application.xml</config></mobile>\n"
				     + "</application>\n").getBytes(StandardCharsets.UTF_8));
		
		String previousBaseDir = System.getProperty("Configuration.basedir");
		
		System.setProperty("Configuration.basedir", pHome.toString());
		Configuration.cleanup();
		
		// Tomcat sets system properties (catalina.base ...), restored at the end
		Properties properties = (Properties)System.getProperties().clone();
		
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(pHome.resolve("tomcat").toString());
		tomcat.setPort(0);
		tomcat.getConnector();
		
		Context context = tomcat.addContext("", pHome.toString());
		
		Wrapper servlet = Tomcat.addServlet(context, "rest", new ServerServlet());
		servlet.addInitParameter("org.restlet.application", ApplicationAdapter.class.getName());
		context.addServletMappingDecoded("/services/mobile/*", "rest");
		
		tomcat.start();
		
		try
		{
			String base = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/services/mobile/api/";
			
			HttpClient client = HttpClient.newBuilder().cookieHandler(new java.net.CookieManager()).build();
			
			JsonNode startup = post(client, base, "startup", "{\"applicationName\": \"" + APP + "\", \"deviceMode\": \"desktop\"}");
			
			String clientId = find(startup, "applicationMetaData").path("clientId").asText();
			
			assertFalse(clientId.isEmpty(), startup.toString());
			
			JsonNode wrong = post(client, base, "v2/login", "{\"clientId\": \"" + clientId + "\", \"username\": \"bob\", \"password\": \"wrong\"}");
			
			assertNull(find(wrong, "userData"), wrong.toString());
			assertEquals("wrong", find(wrong, "login").path("loginData").path("password").path("text").asText(), wrong.toString());
			
			JsonNode right = post(client, base, "v2/login", "{\"clientId\": \"" + clientId + "\", \"username\": \"bob\", \"password\": \"secret\"}");
			
			assertEquals("bob", find(right, "userData").path("userName").asText(), right.toString());
			
			// the client ends its application, which handles no error of a later test
			client.send(HttpRequest.newBuilder(URI.create(base + "exit")).header("Content-Type", "application/json")
					           .POST(HttpRequest.BodyPublishers.ofString("{\"clientId\": \"" + clientId + "\"}")).build(), HttpResponse.BodyHandlers.discarding());
		}
		finally
		{
			tomcat.stop();
			tomcat.destroy();
			
			System.setProperties(properties);
			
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
	}
	
}	// RestLoginTest
