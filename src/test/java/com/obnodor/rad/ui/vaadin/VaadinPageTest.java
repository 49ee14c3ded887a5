package com.obnodor.rad.ui.vaadin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Toolkit;
import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.catalina.Container;
import org.apache.catalina.Context;
import org.apache.catalina.Session;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.server.DirectServerConnection;
import com.obnodor.rad.server.GenericBean;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.rad.server.security.AbstractSecurityManager;
import com.obnodor.rad.ui.vaadin.impl.VaadinFactory;
import com.obnodor.rad.ui.vaadin.impl.VaadinUI;
import com.obnodor.rad.ui.vaadin.server.VaadinServlet;
import com.obnodor.visionx.GatePassed;

import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.application.genui.RemoteWorkScreen;
import jvx.rad.genui.control.UITable;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.remote.AbstractConnection;

/**
 * Tests the web UI of an application in a browser: the servlet serves the Vaadin client (the
 * compiled widget set and the theme), {@link VaadinFactory} builds ProjX's login from Vaadin components,
 * which headless Chromium renders, and after a login through that page the home screen shows its table
 * with two rows. The browser is driven over its DevTools protocol. The server is the VisionX application
 * after its licence gate, with a user in a small SQLite database. Skipped without <code>chromium</code>.
 */
public class VaadinPageTest
{
	/** the browser. */
	private static final File CHROMIUM = new File("/usr/bin/chromium");
	
	/**
	 * Logs in through the login page of a ProjX web UI, first with a wrong password, then with the right
	 * one, and reads the page in the browser after each step.
	 * 
	 * @param pHome a temporary directory
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testLoginAndScreen(@TempDir Path pHome) throws Throwable
	{
		Assumptions.assumeTrue(CHROMIUM.canExecute(), "no chromium");
		
		Path zone = GatePassed.installZone();
		
		// Tomcat sets system properties (catalina.base ...), restored at the end
		Properties properties = (Properties)System.getProperties().clone();
		
		Tomcat tomcat = new Tomcat();
		Process browser = null;
		
		try
		{
			GatePassed.license();
			
			String url = "jdbc:sqlite:" + zone.resolve("users.db");
			
			try (Connection con = DriverManager.getConnection(url); Statement stmt = con.createStatement())
			{
				stmt.execute("create table USERS (ID integer primary key, USERNAME varchar(100), PASSWORD varchar(100))");
				
				try (PreparedStatement insert = con.prepareStatement("insert into USERS (USERNAME, PASSWORD) values (?, ?)"))
				{
					insert.setString(1, "admin");
					insert.setString(2, AbstractSecurityManager.getEncryptedPassword(Configuration.getApplicationZone("visionx").getConfig(), "admin"));
					insert.executeUpdate();
				}
			}
			
			GatePassed.useDatabase(url, null, null);
			
			tomcat.setBaseDir(pHome.resolve("tomcat").toString());
			tomcat.setPort(0);
			tomcat.getConnector();
			
			// AWT's event queue keeps the context class loader of the thread that makes it for every dispatch thread:
			// made here, not by the page's request (its images), whose web application loader stops with the server
			Toolkit.getDefaultToolkit().getSystemEventQueue();
			
			Context context = tomcat.addContext("", pHome.toString());
			
			Wrapper servlet = Tomcat.addServlet(context, "vaadin", new VaadinServlet());
			servlet.addInitParameter("UI", VaadinUI.class.getName());
			servlet.addInitParameter(VaadinUI.PARAM_MAIN, ProjX.class.getName());
			servlet.addInitParameter(VaadinUI.PARAM_UIFACTORY, VaadinFactory.class.getName());
			servlet.addInitParameter("Application.title", "Orders");
			servlet.addInitParameter("Application.connectionClass", DirectServerConnection.class.getName());
			servlet.addInitParameter("Application.Login.application", "visionx");
			servlet.addInitParameter(ProjX.PARAM_HOMESCREEN, RowsWorkScreen.class.getName());
			context.addServletMappingDecoded("/*", "vaadin");
			
			tomcat.start();
			
			Path profile = pHome.resolve("chromium");
			
			browser = new ProcessBuilder(CHROMIUM.getPath(), "--headless", "--no-sandbox", "--disable-gpu", "--disable-background-networking",
					                     "--disable-component-update", "--disable-sync", "--no-first-run", "--user-data-dir=" + profile,
					                     "--remote-debugging-port=0", "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/?externalCss=http://example.invalid/theme.css")
					      .redirectErrorStream(true).redirectOutput(pHome.resolve("chromium.log").toFile()).start();
			
			try (DevTools page = DevTools.open(profile))
			{
				assertEquals("Orders", page.waitFor("document.getElementById('UserName') ? document.title : ''"));
				// the style sheet of another server, given in the link, is not loaded
				assertEquals("", page.evaluate("Array.from(document.querySelectorAll('link[data-uiextension]')).map(l => l.href).join()"));
				assertEquals("password", page.evaluate("document.getElementById('Password').type"));
				assertEquals("Login", page.evaluate("document.getElementById('OK').textContent"));
				
				page.login("admin", "wrong");
				
				assertEquals("Invalid password for 'admin'!", page.waitFor("Array.from(document.querySelectorAll('.v-label')).map(l => l.textContent).filter(t => t.indexOf('Invalid') >= 0).join('')"));
				assertEquals("0", page.evaluate("String(document.querySelectorAll('.v-grid-body .v-grid-row').length)"));
				
				page.login("admin", "admin");
				
				assertEquals("2", page.waitFor("String(document.querySelectorAll('.v-grid-body .v-grid-row').length || '')"));
				assertEquals("Alpha|Beta", page.evaluate("Array.from(document.querySelectorAll('.v-grid-body .v-grid-row')).map(r => r.textContent).join('|')"));
				assertEquals("", page.evaluate("document.getElementById('UserName') ? 'login' : ''"));
			}
		}
		finally
		{
			if (browser != null)
			{
				browser.destroy();
				browser.waitFor(10, TimeUnit.SECONDS);
			}
			
			// the page's sessions end as when they expire: their UIs destroy the applications
			for (Container child : tomcat.getHost().findChildren())
			{
				if (((Context)child).getManager() != null)
				{
					for (Session session : ((Context)child).getManager().findSessions())
					{
						session.expire();
					}
				}
			}
			
			tomcat.stop();
			tomcat.destroy();
			
			System.setProperties(properties);
			
			GatePassed.restore();
		}
	}
	
	//****************************************************************
	// Subclass definition
	//****************************************************************
	
	/**
	 * The home screen: a table over a data book with two rows.
	 */
	public static class RowsWorkScreen extends RemoteWorkScreen
	{
		/**
		 * Creates the screen.
		 * 
		 * @param pApplication the application
		 * @param pConnection the connection of the screen
		 * @param pParameter the parameters
		 * @throws Exception if it can't be created
		 */
		public RowsWorkScreen(IWorkScreenApplication pApplication, AbstractConnection pConnection, Map<String, Object> pParameter) throws Exception
		{
			super(pApplication, pConnection, pParameter);
			
			MemDataBook book = new MemDataBook();
			book.setName("rows");
			book.getRowDefinition().addColumnDefinition(new ColumnDefinition("NAME", new StringDataType()));
			book.open();
			
			for (String name : new String[] {"Alpha", "Beta"})
			{
				book.insert(false);
				book.setValue("NAME", name);
			}
			
			book.saveAllRows();
			
			setLayout(new UIBorderLayout());
			add(new UITable(book), UIBorderLayout.CENTER);
		}
	}
	
	/**
	 * The life-cycle object of {@link RowsWorkScreen}.
	 */
	public static class Rows extends GenericBean
	{
		// the screen's data lives in its client
	}
	
	/**
	 * A page in the browser, driven over the DevTools protocol.
	 */
	public static final class DevTools implements WebSocket.Listener, AutoCloseable
	{
		/** the answer of a call: its value. */
		private static final Pattern VALUE = Pattern.compile("\"value\":\"((?:[^\"\\\\]|\\\\.)*)\"");
		
		/** the answers by call id. */
		private final Map<Integer, CompletableFuture<String>> answers = new ConcurrentHashMap<Integer, CompletableFuture<String>>();
		
		/** the next call id. */
		private final AtomicInteger nextId = new AtomicInteger();
		
		/** the message being received. */
		private final StringBuilder message = new StringBuilder();
		
		/** the socket. */
		private WebSocket socket;
		
		/**
		 * Connects to the page of the browser that uses a profile.
		 * 
		 * @param pProfile the profile directory
		 * @return the page
		 * @throws Exception if the browser does not answer
		 */
		public static DevTools open(Path pProfile) throws Exception
		{
			Path portFile = pProfile.resolve("DevToolsActivePort");
			
			// the browser creates the file before it writes the port into it
			for (int i = 0; i < 300 && (!Files.exists(portFile) || Files.readAllLines(portFile).isEmpty()); i++)
			{
				Thread.sleep(100);
			}
			
			String port = Files.readAllLines(portFile).get(0).trim();
			
			HttpClient client = HttpClient.newHttpClient();
			
			Matcher matcher = Pattern.compile("\"webSocketDebuggerUrl\":\\s*\"(ws://[^\"]*/page/[^\"]*)\"").matcher("");
			
			for (int i = 0; i < 100 && !matcher.find(); i++)
			{
				Thread.sleep(100);
				
				matcher = matcher.reset(client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/json/list")).build(), 
						                            HttpResponse.BodyHandlers.ofString()).body());
			}
			
			DevTools tools = new DevTools();
			tools.socket = client.newWebSocketBuilder().buildAsync(URI.create(matcher.group(1)), tools).get(30, TimeUnit.SECONDS);
			
			return tools;
		}
		
		/**
		 * Evaluates a script in the page.
		 * 
		 * @param pScript the script, with a string result
		 * @return the result
		 * @throws Exception if the page does not answer
		 */
		public String evaluate(String pScript) throws Exception
		{
			int id = nextId.incrementAndGet();
			
			CompletableFuture<String> answer = new CompletableFuture<String>();
			answers.put(Integer.valueOf(id), answer);
			
			String quoted = pScript.replace("\\", "\\\\").replace("\"", "\\\"");
			
			socket.sendText("{\"id\":" + id + ",\"method\":\"Runtime.evaluate\",\"params\":{\"expression\":\"" + quoted + "\",\"returnByValue\":true}}", true);
			
			Matcher matcher = VALUE.matcher(answer.get(30, TimeUnit.SECONDS));
			
			return matcher.find() ? matcher.group(1) : null;
		}
		
		/**
		 * Evaluates a script until its result is not empty.
		 * 
		 * @param pScript the script, with a string result
		 * @return the result
		 * @throws Exception if the result stays empty for 30 seconds
		 */
		public String waitFor(String pScript) throws Exception
		{
			for (int i = 0; i < 300; i++)
			{
				String result = evaluate(pScript);
				
				if (result != null && result.length() > 0)
				{
					return result;
				}
				
				Thread.sleep(100);
			}
			
			throw new AssertionError("No result in time: " + pScript + "\n" + evaluate("document.body.innerText"));
		}
		
		/**
		 * Types user name and password into the login and clicks its button.
		 * 
		 * @param pUserName the user name
		 * @param pPassword the password
		 * @throws Exception if the page does not answer
		 */
		public void login(String pUserName, String pPassword) throws Exception
		{
			for (List<String> field : List.of(List.of("UserName", pUserName), List.of("Password", pPassword)))
			{
				evaluate("(function() { var f = document.getElementById('" + field.get(0) + "'); f.focus(); f.value = '" + field.get(1) 
						 + "'; f.dispatchEvent(new Event('input', {bubbles: true})); f.dispatchEvent(new Event('change', {bubbles: true})); f.blur(); return ''; })()");
			}
			
			evaluate("(function() { document.getElementById('OK').click(); return ''; })()");
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public CompletionStage<?> onText(WebSocket pSocket, CharSequence pData, boolean pLast)
		{
			message.append(pData);
			
			if (pLast)
			{
				String text = message.toString();
				message.setLength(0);
				
				Matcher matcher = Pattern.compile("^\\{\"id\":(\\d+)").matcher(text);
				
				if (matcher.find())
				{
					CompletableFuture<String> answer = answers.remove(Integer.valueOf(matcher.group(1)));
					
					if (answer != null)
					{
						answer.complete(text);
					}
				}
			}
			
			pSocket.request(1);
			
			return null;
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void close()
		{
			socket.abort();
		}
	}
	
}	// VaadinPageTest
