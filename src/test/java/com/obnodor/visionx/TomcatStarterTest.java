/*
 * Starts the embedded server once in a child JVM for the whole class, then drives it from outside:
 * over HTTP with a cookie-keeping client, over a web socket, through remote connections, and
 * through commands that ServerConnector writes to the child's standard input. startServer writes
 * two applications into the zone and, when PGHOST is set, a user schema, so every later request
 * finds its files and users. The child's standard output and error are collected in out and err,
 * which acknowledged and the log-level checks read. The tests run in a fixed order because
 * testCommands ends with the exit command, which stops the shared server.
 */
package com.obnodor.visionx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.obnodor.rad.remote.http.HttpConnection;
import com.obnodor.rad.server.GenericBean;
import com.obnodor.rad.server.security.DBSecurityManager;
import com.obnodor.util.Execute;
import com.obnodor.util.log.ILogger.LogLevel;
import com.obnodor.visionx.server.ServerConnector;
import com.obnodor.visionx.server.compiler.jdt.CompiledClass;

import jvx.rad.remote.MasterConnection;
import jvx.rad.server.ISession;
import jvx.rad.server.SessionContext;

/**
 * Tests the embedded server as <code>DesktopLauncher</code>
 * starts it: {@link TomcatStarter} in a second JVM, on free loopback ports, with the installation's
 * <code>conf/web.xml</code>, two applications in the zone, and the commands of {@link ServerConnector}
 * through the standard input of the server.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class TomcatStarterTest
{
	/** the applications of the zone. */
	private static final String[] APPS = {"i15a", "i15b"};
	
	/** the database schema of the users. */
	private static final String SCHEMA = "i15_tomcat";
	
	/** the server process. */
	private static Execute server;
	
	/** the standard output of the server. */
	private static ByteArrayOutputStream out = new ByteArrayOutputStream();
	
	/** the error output of the server. */
	private static ByteArrayOutputStream err = new ByteArrayOutputStream();
	
	/** the base url of the server. */
	private static String url;
	
	/** the http client of the browser. */
	private static HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	
	/**
	 * Installs the zone with two applications and starts the server as <code>DesktopLauncher</code> does.
	 * 
	 * @throws Exception if the server can't be started
	 */
	@BeforeAll
	public static void startServer() throws Exception
	{
		// Every path below is resolved against this home directory; stopServer calls
		// GatePassed.restore once the server is gone.
		Path home = GatePassed.installZone();
		
		// The currentSchema parameter points the security manager at the test schema; when PGHOST
		// is unset, string concatenation puts the text null into the URL, and only the tests that
		// don't log in can pass.
		String sJdbc = "jdbc:postgresql://" + System.getenv("PGHOST") + ":" + System.getenv("PGPORT") + "/" + System.getenv("PGDATABASE") 
				       + "?currentSchema=" + SCHEMA;
		
		// Both applications get the same configuration apart from their names, so only the
		// application name in a request tells them apart.
		for (String sApp : APPS)
		{
			File dirApp = new File(home.toFile(), "apps/" + sApp);
			
			// The ampersand is escaped because the URL becomes element text of an XML file; Hello
			// is named as the master session class, so a login can call its whoAmI action.
			write(new File(dirApp, "config.xml"), 
				  "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<application>\n"
				  + "  <securitymanager>\n    <class>" + DBSecurityManager.class.getName() + "</class>\n"
				  + "    <database><url>" + sJdbc.replace("&", "&amp;") + "</url><username>" + System.getenv("PGUSER") + "</username>"
				  + "<password>" + System.getenv("PGPASSWORD") + "</password></database>\n  </securitymanager>\n"
				  + "  <lifecycle><mastersession>" + Hello.class.getName() + "</mastersession></lifecycle>\n"
				  + "  <info><appclassname>com.obnodor.apps.projx.ProjX</appclassname></info>\n</application>\n");
			// Each file written here is fetched later by testPreviewAndHelp under its own
			// application's name, so a response carrying the other application's name shows that
			// the wrong application was served.
			write(new File(dirApp, "WebContent/help/structure/01_Introduction/Welcome.html"), "<html><body>Welcome to " + sApp + "</body></html>");
			write(new File(dirApp, "WebContent/restapi.json"), "{\"app\":\"" + sApp + "\"}");
			write(new File(dirApp, "WebContent/WEB-INF/web.xml"), "<web-app><servlet><servlet-name>VaadinUI</servlet-name></servlet></web-app>");
			// The theme folder is named after the application; testPreviewAndHelp expects this
			// exact stylesheet back below /dynamicapp.
			write(new File(dirApp, "WebContent/VAADIN/themes/" + sApp + "/styles.css"), "." + sApp + " {}");
		}
		
		// Without PostgreSQL no schema is made, and testRemoteConnection is then skipped by its
		// assumption.
		if (System.getenv("PGHOST") != null)
		{
			// The schema parameter is removed here because this connection drops and creates the
			// schema, so the schema can't be required to exist yet.
			try (Connection con = DriverManager.getConnection(sJdbc.replace("?currentSchema=" + SCHEMA, ""), System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
				 Statement stmt = con.createStatement())
			{
				// Dropping with cascade first replaces a schema left by an aborted run, together
				// with its table and view.
				stmt.execute("drop schema if exists " + SCHEMA + " cascade");
				stmt.execute("create schema " + SCHEMA);
				// The single user, admin with the password secret, is the one connect logs in
				// with; the wrong-password case in testRemoteConnection depends on this row.
				stmt.execute("create table " + SCHEMA + ".users (username varchar(64) primary key, password varchar(64))");
				stmt.execute("insert into " + SCHEMA + ".users values ('admin', 'secret')");
				// The view has the username and lifecyclename columns but, because of where false,
				// never has a row.
				stmt.execute("create view " + SCHEMA + ".v_accessrules as select username, cast(null as varchar) as lifecyclename from " 
				             + SCHEMA + ".users where false");
			}
		}
		
		File alive = new File(home.toFile(), "visionx_alive");
		// createNewFile leaves an existing file as it is; the file's path is passed to the server
		// as its fourth argument.
		alive.createNewFile();
		
		int iPort = freePort();
		
		url = "http://localhost:" + iPort;
		
		server = new Execute();
		// The running JVM's java binary and class path are used so that the child can load
		// GatedTomcatStarter and the nested Hello class from the test classes.
		server.setProgram(System.getProperty("java.home") + "/bin/java");
		server.addParameter("-cp");
		server.addParameter(System.getProperty("java.class.path"));
		server.addParameter(GatedTomcatStarter.class.getName());
		// The arguments are positional: the web content of the visionx application, the home
		// directory twice, the file created above, the HTTP port that url points to, a second free
		// port, and false.
		server.addParameter(new File(home.toFile(), "apps/visionx/WebContent").getAbsolutePath());
		server.addParameter(home.toString());
		server.addParameter(home.toString());
		server.addParameter(alive.getAbsolutePath());
		server.addParameter("" + iPort);
		server.addParameter("" + freePort());
		server.addParameter("false");
		// Forwarding both streams into memory lets acknowledged count the OK lines and lets
		// testCommands search the log for application names.
		server.setOutputForwarder(out);
		server.setErrorForwarder(err);
		// The tests depend on this returning while the child keeps running, since the server is
		// polled below and is stopped only in stopServer or by the exit command.
		server.execute(false);
		
		// From here on, each ServerConnector send method writes its command to this process.
		ServerConnector.setExecute(server);
		
		// The server counts as started once its HTTP port accepts a connection; waitFor gives it
		// up to 60 seconds and otherwise fails with the collected output.
		waitFor(() ->
		{
			try (Socket socket = new Socket("localhost", iPort))
			{
				return true;
			}
			catch (IOException ioe)
			{
				return false;
			}
		});
	}
	
	/**
	 * Stops the server.
	 * 
	 * @throws Exception if dropping the test data fails
	 */
	@AfterAll
	public static void stopServer() throws Exception
	{
		// Cleared first, so no command goes to a process that is being destroyed.
		ServerConnector.setExecute(null);
		
		if (server != null)
		{
			// Destroying is needed when a test failed before testCommands sent its exit command;
			// otherwise the process has already ended.
			server.destroy();
		}
		
		GatePassed.restore();
		
		if (System.getenv("PGHOST") != null)
		{
			// The URL lacks the currentSchema parameter, so the connection does not depend on the
			// schema it drops.
			try (Connection con = DriverManager.getConnection("jdbc:postgresql://" + System.getenv("PGHOST") + ":" + System.getenv("PGPORT") + "/" 
			                                                  + System.getenv("PGDATABASE"), System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
				 Statement stmt = con.createStatement())
			{
				stmt.execute("drop schema if exists " + SCHEMA + " cascade");
			}
		}
	}
	
	/**
	 * A {@link MasterConnection} over a {@link HttpConnection} to <code>/services/Server</code> logs in to an
	 * application of the zone and calls its life-cycle object; a wrong password is refused with the security
	 * manager's message.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	@Order(1)
	public void testRemoteConnection() throws Throwable
	{
		// Both logins need the users table from startServer, which exists only when PGHOST was
		// set.
		Assumptions.assumeTrue(System.getenv("PGHOST") != null, "needs PostgreSQL");
		
		// Both applications share one schema and one user, so the whoAmI answer admin@i15a or
		// admin@i15b is what shows that the session was bound to the requested application.
		for (String sApp : APPS)
		{
			MasterConnection con = connect(sApp, "secret");
			
			assertEquals("admin@" + sApp, con.callAction("whoAmI"));
			
			con.close();
		}
		
		// With the wrong password the open in connect fails, so assertThrows gets the
		// SecurityException and no connection is left to close.
		SecurityException se = assertThrows(SecurityException.class, () -> connect("i15a", "wrong"));
		assertEquals("Invalid password for 'admin'!", se.getMessage());
	}
	
	/**
	 * The online help of two applications opens (the help UI at <code>/app/help/ui/&lt;app&gt;/</code> lists the
	 * application's help pages, <code>/app/help/content/</code> serves them), the desktop preview at
	 * <code>/app/java/&lt;app&gt;/</code> shows its start page and Java Web Start file, the web preview at
	 * <code>/app/web/ui/&lt;app&gt;/</code> starts and the browser loads its files below
	 * <code>/dynamicapp/&lt;app&gt;/</code> (the application's theme and web content, the Vaadin client), and the
	 * browser part of the UIs is served; the help and the previews of a name that is no application are refused.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	@Order(2)
	public void testPreviewAndHelp() throws Exception
	{
		for (String sApp : APPS)
		{
			// The first GET returns the bootstrap page; the cookie manager of browser keeps any
			// session cookie for the POST that follows.
			assertTrue(get("/app/help/ui/" + sApp + "/").contains("vaadinBootstrap.js"));
			
			// The POST carries the browser details that the Vaadin bootstrap script sends, so the
			// answer is the UI's first state, which must list the Introduction page from the help
			// folder written in startServer.
			HttpResponse<String> ui = browser.send(HttpRequest.newBuilder(URI.create(url + "/app/help/ui/" + sApp + "/?v-browserDetails=1&theme=valo"
			                                                                         + "&v-appId=help&v-sw=1280&v-sh=800&v-cw=1280&v-ch=800&v-curdate=0&v-tzo=0&v-dstd=0&v-rtzo=0&v-dston=false"
			                                                                         + "&v-vw=1280&v-vh=800&v-wn=help-0&v-loc=" + url + "/app/help/ui/" + sApp + "/"))
			                                                  .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
			assertEquals(200, ui.statusCode());
			assertTrue(ui.body().contains("Introduction"), ui.body());
			
			// The help content must be the same page that startServer wrote below WebContent/help.
			assertEquals("<html><body>Welcome to " + sApp + "</body></html>", get("/app/help/content/" + sApp + "/structure/01_Introduction/Welcome.html"));
			// The same restapi.json is expected here and below /dynamicapp/<app>/PUBLICAREA, since
			// both come from the application's WebContent.
			assertEquals("{\"app\":\"" + sApp + "\"}", get("/app/webcontent/" + sApp + "/restapi.json"));
			
			// The start page must carry the application's title and the absolute jnlpapplication
			// link built from url.
			String sJava = get("/app/java/" + sApp + "/");
			assertTrue(sJava.contains("<title>" + sApp + "</title>") && sJava.contains("\"" + url + "/app/java/" + sApp + "/?jnlpapplication\""), sJava);
			// The JNLP file must point both its codebase and the Application.Help.url property at
			// this server's url.
			String sJnlp = get("/app/java/" + sApp + "/?jnlpapplet");
			assertTrue(sJnlp.contains("codebase=\"" + url + "/app/codebase/all_0/" + sApp + "/\"") 
			           && sJnlp.contains("\"Application.Help.url=" + url + "/app/help/ui/" + sApp + "/\""), sJnlp);
			
			// The web preview page must load the bootstrap script from the application's own
			// /dynamicapp path, which the next lines then fetch.
			assertTrue(get("/app/web/ui/" + sApp + "/").contains("/dynamicapp/" + sApp + "/VAADIN/vaadinBootstrap.js"));
			assertTrue(get("/dynamicapp/" + sApp + "/VAADIN/vaadinBootstrap.js").contains("vaadin"));
			assertTrue(get("/dynamicapp/" + sApp + "/VAADIN/widgetsets/com.vaadin.DefaultWidgetSet/com.vaadin.DefaultWidgetSet.nocache.js").length() > 0);
			assertEquals("." + sApp + " {}", get("/dynamicapp/" + sApp + "/VAADIN/themes/" + sApp + "/styles.css"));
			assertEquals("{\"app\":\"" + sApp + "\"}", get("/dynamicapp/" + sApp + "/PUBLICAREA/restapi.json"));
		}
		
		// The widget set is also served at the root, outside any application path.
		assertTrue(get("/VAADIN/widgetsets/com.vaadin.DefaultWidgetSet/com.vaadin.DefaultWidgetSet.nocache.js").length() > 0);
		
		// None of these paths names an application; get would hide the status behind an empty
		// body, so the status is read directly and must be an error.
		for (String sPath : new String[] {"/app/help/content/i15none/", "/app/java/i15none/", "/dynamicapp/i15none/VAADIN/vaadinBootstrap.js"})
		{
			assertTrue(browser.send(HttpRequest.newBuilder(URI.create(url + sPath)).build(), HttpResponse.BodyHandlers.ofString()).statusCode() >= 400, sPath);
		}
	}
	
	/**
	 * Each command of {@link ServerConnector} is acknowledged by the server, and acted on: a new application and
	 * a deleted application manager reach the listeners of the <code>/visionxListener</code> web socket, a log
	 * level changes the logging of the server; an unknown command is acknowledged too, and the exit command ends
	 * the server.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	@Order(3)
	public void testCommands() throws Exception
	{
		// The listener thread of the web socket writes this list while waitFor reads it on the
		// test thread, so it must allow concurrent access.
		List<String> messages = new CopyOnWriteArrayList<String>();
		
		WebSocket socket = browser.newWebSocketBuilder().buildAsync(URI.create(url.replace("http:", "ws:") + "/visionxListener?clientId=i15"), 
		                                                            new WebSocket.Listener()
		{
			public CompletionStage<?> onText(WebSocket pSocket, CharSequence pData, boolean pLast)
			{
				messages.add(pData.toString());
				// The web socket delivers no further message until more are requested; returning
				// null lets the client treat the message as processed at once.
				pSocket.request(1);
				
				return null;
			}
		}).join();
		
		//the server echoes a text once the socket listens to the application events
		socket.sendText("i15", true);
		waitFor(() -> messages.contains("i15"));
		
		// Only the new-application and delete commands are awaited on the web socket; the three
		// between them are checked only by the acknowledgment count.
		ServerConnector.sendNewApplication("i15b");
		waitFor(() -> messages.stream().anyMatch(s -> s.contains("X:newApp") && s.contains("i15b")));
		
		ServerConnector.sendInitApplication("i15b");
		ServerConnector.sendBuiltEvent("i15b", new CompiledClass(new File("Hello.class").getAbsolutePath(), "Hello"), false);
		ServerConnector.sendBuiltEventIfNecessary("i15b", "Other");
		ServerConnector.sendDeleteAppManager("i15b");
		waitFor(() -> messages.stream().anyMatch(s -> s.contains("X:deleteApp") && s.contains("i15b")));
		
		// Five commands have been sent so far: new application, init, built, built-if-necessary
		// and delete app manager.
		acknowledged(5);
		
		get("/app/webcontent/i15logged/x");
		// A request for an unknown application makes the web content servlet log a message naming
		// it on standard error, which shows that logging at the starting level reaches err.
		waitFor(() -> err.toString().contains("Invalid application name: i15logged"));
		
		// Switching this servlet's logger off is the sixth acknowledged command; the request that
		// follows must then leave no trace in err.
		ServerConnector.sendLogLevel(Collections.singletonMap("com.obnodor.visionx.server.http.WebContentServlet", LogLevel.OFF));
		acknowledged(6);
		
		get("/app/webcontent/i15silent/x");
		
		ServerConnector.sendLogLevel(Collections.singletonMap("com.obnodor.visionx.server.http.WebContentServlet", LogLevel.INFO));
		acknowledged(7);
		
		get("/app/webcontent/i15loud/x");
		// err grows in the order the server writes, so once the i15loud message is there, the
		// earlier i15silent request has been handled, and its absence shows that the OFF level
		// took effect.
		waitFor(() -> err.toString().contains("Invalid application name: i15loud"));
		assertFalse(err.toString().contains("i15silent"));
		
		// These 23 commands are sent without waiting on each one; together with the 7 before them,
		// they must bring the acknowledgments to exactly 30.
		ServerConnector.sendReleaseSecurityManager();
		ServerConnector.sendReleaseSecurityManager("i15a");
		ServerConnector.sendRemoveSecurityManager("i15a");
		ServerConnector.sendCloseConnections("i15a");
		ServerConnector.sendReleaseAppManager("i15a");
		ServerConnector.sendDeleteApplication("i15none");
		ServerConnector.sendClearImageCache(null);
		ServerConnector.sendReleaseVisionXLibrary(new File("i15none.jar"));
		ServerConnector.sendSetMobilePreviewScreen("i15a", null);
		ServerConnector.sendMobileResourceChanged("i15a");
		ServerConnector.sendClearMetaData("i15a");
		ServerConnector.sendDeleteHelpSearchIndex("i15a");
		ServerConnector.sendClearMessagesProviderCache("i15a");
		ServerConnector.sendReloadVaadinUICss("i15a");
		ServerConnector.sendReloadVaadinUI("i15a");
		ServerConnector.sendReloadMobileUI("i15a");
		ServerConnector.sendReloadReactUICss("i15a");
		ServerConnector.sendReloadMobileMenu("i15a");
		ServerConnector.sendFloatingLicenseValid();
		ServerConnector.sendIgnoreLibs("i15a", Collections.singletonList("i15none.jar"));
		ServerConnector.sendIgnoreOption("i15a", "i15option", true);
		ServerConnector.sendLicenseChanged();
		ServerConnector.sendDestroyAppManager();
		acknowledged(30);
		
		// sendCommand is private, so it is reached by reflection to send a name the server doesn't
		// know; the null target suits a static method.
		Method send = ServerConnector.class.getDeclaredMethod("sendCommand", String.class, Hashtable.class, boolean.class);
		send.setAccessible(true);
		send.invoke(null, "I15UNKNOWN", null, Boolean.TRUE);
		// The unknown command must still be acknowledged, as the 31st OK line.
		acknowledged(31);
		
		// After all the release and reload commands, the help UI of i15a must still be served.
		assertTrue(get("/app/help/ui/i15a/").contains("vaadinBootstrap.js"));
		
		socket.abort();
		
		ServerConnector.sendExit();
		// The exit command must end the child process within the wait; the destroy in stopServer
		// then finds it already stopped.
		waitFor(() -> !server.isRunning());
	}
	
	/**
	 * Waits until the server has acknowledged a number of commands.
	 * 
	 * @param pCount the number of commands
	 * @throws Exception if the server does not acknowledge them
	 */
	private static void acknowledged(int pCount) throws Exception
	{
		// Counts OK followed by any line break; the limit of -1 keeps the trailing empty piece, so
		// "OK\nOK\n" splits into three pieces and counts as 2. The count must match pCount
		// exactly, so an extra acknowledgment also makes the wait fail.
		waitFor(() -> out.toString().split("OK\\R", -1).length - 1 == pCount);
	}
	
	/**
	 * Opens a connection of the user <code>admin</code> to an application over http.
	 * 
	 * @param pApplication the application
	 * @param pPassword the password
	 * @return the open connection
	 * @throws Throwable if the login fails
	 */
	private static MasterConnection connect(String pApplication, String pPassword) throws Throwable
	{
		// Each call builds a new connection to this server's service path; the application name
		// decides which application checks the login.
		MasterConnection con = new MasterConnection(new HttpConnection(url + "/services/Server"));
		con.setApplicationName(pApplication);
		con.setUserName("admin");
		con.setPassword(pPassword);
		con.setAliveInterval(-1);
		// The login happens in open, so a refused password shows up here as the exception that
		// testRemoteConnection expects.
		con.open();
		
		return con;
	}
	
	/**
	 * Gets a page of the server.
	 * 
	 * @param pPath the path
	 * @return the body, if the page was found
	 * @throws Exception if the page can't be read
	 */
	private static String get(String pPath) throws Exception
	{
		HttpResponse<String> response = browser.send(HttpRequest.newBuilder(URI.create(url + pPath)).build(), HttpResponse.BodyHandlers.ofString());
		
		// Any status other than 200 gives an empty string, so the callers' contains and equals
		// checks fail instead of throwing; tests that need the status send the request themselves.
		return response.statusCode() == HttpURLConnection.HTTP_OK ? response.body() : "";
	}
	
	/**
	 * Waits up to 60 seconds for a condition.
	 * 
	 * @param pCondition the condition
	 * @throws Exception if the condition is not met in time
	 */
	private static void waitFor(BooleanSupplier pCondition) throws Exception
	{
		// 600 rounds of 100 ms make up the 60 seconds, and the loop ends as soon as the condition
		// holds.
		for (int i = 0; i < 600 && !pCondition.getAsBoolean(); i++)
		{
			Thread.sleep(100);
		}
		
		// The condition is checked once more, so one that became true during the last sleep still
		// passes; on failure, the message shows the server's whole standard and error output.
		assertTrue(pCondition.getAsBoolean(), "condition not met; server output: " + out + err);
	}
	
	/**
	 * Gets a free port.
	 * 
	 * @return the port
	 * @throws IOException if no port is free
	 */
	private static int freePort() throws IOException
	{
		// Port 0 lets the system choose a free port; the socket closes on return, so the port is
		// free again for the server to bind.
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}
	
	/**
	 * Writes a file.
	 * 
	 * @param pFile the file
	 * @param pContent the content
	 * @throws IOException if writing fails
	 */
	private static void write(File pFile, String pContent) throws IOException
	{
		// Parent folders are created first because the application folders may not exist yet;
		// Files.write then overwrites an existing file.
		pFile.getParentFile().mkdirs();
		
		Files.write(pFile.toPath(), pContent.getBytes(StandardCharsets.UTF_8));
	}
	
	/**
	 * The life-cycle object of the test applications.
	 */
	public static class Hello extends GenericBean
	{
		/**
		 * Tells who calls.
		 * 
		 * @return user and application of the session
		 */
		public String whoAmI()
		{
			// The session of the call in progress gives the user and the application chosen at
			// login, so i15a and i15b answer differently.
			ISession session = SessionContext.getCurrentSession();
			
			return session.getUserName() + "@" + session.getApplicationName();
		}
	}
	
}	// TomcatStarterTest
