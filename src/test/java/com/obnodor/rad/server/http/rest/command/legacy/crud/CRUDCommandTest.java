package com.obnodor.rad.server.http.rest.command.legacy.crud;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.math.BigDecimal;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import javax.swing.SwingUtilities;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.restlet.ext.servlet.ServerServlet;

import com.fasterxml.jackson.databind.JsonNode;
import com.obnodor.apps.projx.ProjXUtil;
import com.obnodor.apps.projx.screens.DataSourceWorkScreen;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.server.GenericBean;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.rad.server.http.rest.ApplicationAdapter;
import com.obnodor.rad.server.http.rest.RESTAdapterTest;
import com.obnodor.rad.server.http.rest.RestLoginTest;
import com.obnodor.rad.server.security.DefaultAccessController;
import com.obnodor.rad.server.security.IAccessController;
import com.obnodor.rad.ui.swing.impl.SwingFactory;

import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.genui.UIFactoryManager;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.remote.AbstractConnection;
import jvx.rad.server.ISession;

/**
 * Tests the legacy CRUD commands of the JSON UI API on a ProjX application: a client changes the
 * rows of an open screen by the screen's component id.
 */
public class CRUDCommandTest
{
	/** the application name. */
	private static final String APP = "crudtest";
	
	/**
	 * The offline sync of a screen's form updates and deletes rows of the screen's data book, and
	 * so does the delete of the form.
	 * 
	 * @param pHome the configuration directory
	 * @throws Exception if the test fails
	 */
	@Test
	public void testScreenForm(@TempDir Path pHome) throws Exception
	{
		File fiApp = new File(pHome.toFile(), "apps/" + APP);
		fiApp.mkdirs();
		
		Files.write(new File(fiApp, "config.xml").toPath(), 
				    ("<application>\n"
				     + "  <securitymanager><class>" + TestSecurityManager.class.getName() + "</class></securitymanager>\n"
				     + "  <lifecycle><mastersession>" + GenericBean.class.getName() + "</mastersession></lifecycle>\n"
				     + "  <mobile><main>com.obnodor.apps.projx.ProjX</main><config>/com/obnodor/rad/server/http/rest/command/legacy/crud/application.xml</config></mobile>\n"
				     + "</application>\n").getBytes(StandardCharsets.UTF_8));
		
		// the screen loads ProjXUtil, whose shared cell editors take the factory of the thread that loads it first: in a
		// test JVM with a display the desktop tests' Swing factory, as in the desktop program
		if (!GraphicsEnvironment.isHeadless())
		{
			SwingUtilities.invokeAndWait(() -> UIFactoryManager.getFactoryInstance(SwingFactory.class));
			Class.forName(ProjXUtil.class.getName());
		}
		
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
			
			JsonNode startup = RestLoginTest.post(client, base, "startup", "{\"applicationName\": \"" + APP + "\", \"deviceMode\": \"desktop\", \"layoutMode\": \"generic\"}");
			
			String clientId = RestLoginTest.find(startup, "applicationMetaData").path("clientId").asText();
			
			JsonNode login = RestLoginTest.post(client, base, "v2/login", "{\"clientId\": \"" + clientId + "\", \"username\": \"bob\", \"password\": \"secret\"}");
			
			String sItem = RestLoginTest.find(login, "menu").path("items").get(0).path("action").path("componentId").asText();
			
			JsonNode open = RestLoginTest.post(client, base, "openOfflineScreen", "{\"clientId\": \"" + clientId + "\", \"action\": {\"componentId\": \"" + sItem + "\"}}");
			
			String sScreen = RestLoginTest.find(open, "screen.generic").path("componentId").asText();
			String sRequest = "{\"clientId\": \"" + clientId + "\", \"componentId\": \"" + sScreen + "\", \"screenComponentId\": \"" 
					          + OrdersWorkScreen.class.getName() + ":" + sScreen + "\", ";
			String sFetch = "{\"clientId\": \"" + clientId + "\", \"dataProvider\": \"ProjX/" + sScreen + "/orders\"}";
			
			RestLoginTest.post(client, base, "deleteOfflineSync", sRequest + "\"oldCells\": [{\"columnName\": \"ID\", \"value\": 1}]}");
			RestLoginTest.post(client, base, "updateOfflineSync", sRequest + "\"oldCells\": [{\"columnName\": \"ID\", \"value\": 2}], \"newCells\": [{\"columnName\": \"NAME\", \"value\": \"changed\"}]}");
			
			assertEquals("[[2,\"changed\",null]]", RestLoginTest.find(RestLoginTest.post(client, base, "dal/fetch", sFetch), "dal.fetch").path("records").toString());
			
			RestLoginTest.post(client, base, "delete", sRequest + "\"oldCells\": [{\"columnName\": \"ID\", \"value\": 2}]}");
			
			assertEquals("[]", RestLoginTest.find(RestLoginTest.post(client, base, "dal/fetch", sFetch), "dal.fetch").path("records").toString());
			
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
	
	/**
	 * A screen with a form of orders, kept in memory.
	 */
	public static class OrdersWorkScreen extends DataSourceWorkScreen
	{
		/**
		 * Creates the screen with two orders.
		 * 
		 * @param pApplication the application
		 * @param pConnection the connection of the screen
		 * @param pParameter the parameters
		 * @throws Exception if it can't be created
		 */
		public OrdersWorkScreen(IWorkScreenApplication pApplication, AbstractConnection pConnection, Map<String, Object> pParameter) throws Exception
		{
			super(pApplication, pConnection, pParameter);
			
			MemDataBook book = new MemDataBook();
			book.setName("orders");
			book.getRowDefinition().addColumnDefinition(new ColumnDefinition("ID", new BigDecimalDataType()));
			book.getRowDefinition().addColumnDefinition(new ColumnDefinition("NAME"));
			book.getRowDefinition().setPrimaryKeyColumnNames(new String[] {"ID"});
			book.setDataSource(getDataSource());
			book.open();
			
			book.insert(false);
			book.setValues(new String[] {"ID", "NAME"}, new Object[] {BigDecimal.ONE, "first"});
			book.insert(false);
			book.setValues(new String[] {"ID", "NAME"}, new Object[] {BigDecimal.valueOf(2), "second"});
			book.saveAllRows();
			
			add(new UIEditor(book, "NAME"));
		}
	}
	
	/**
	 * The life-cycle object of {@link OrdersWorkScreen}.
	 */
	public static class Orders extends GenericBean
	{
	}
	
	/**
	 * The security manager of the test application: every user with password secret, with the
	 * orders screen in the menu.
	 */
	public static class TestSecurityManager extends RESTAdapterTest.TestSecurityManager
	{
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void validateAuthentication(ISession pSession) throws Exception
		{
			super.validateAuthentication(pSession);
			
			pSession.setProperty("workscreens", new String[][] {{"Sales/Orders", OrdersWorkScreen.class.getName()}});
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public IAccessController getAccessController(ISession pSession) throws Exception
		{
			DefaultAccessController controller = new DefaultAccessController();
			controller.addAccess(Orders.class.getName());
			
			return controller;
		}
	}
	
}	// CRUDCommandTest
