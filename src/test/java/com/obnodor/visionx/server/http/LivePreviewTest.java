package com.obnodor.visionx.server.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.obnodor.rad.ui.vaadin.VaadinPageTest.DevTools;
import com.obnodor.util.Execute;
import com.obnodor.visionx.GatePassed;
import com.obnodor.visionx.GatedTomcatStarter;
import com.obnodor.visionx.NewApplicationTest;
import com.obnodor.visionx.ProductFeature;
import com.obnodor.visionx.WebPackageTest;
import com.obnodor.visionx.server.AppManager;
import com.obnodor.visionx.server.ServerConnector;
import com.obnodor.visionx.server.compiler.jdt.CompiledClass;

/**
 * Tests the live part of the preview (live preview on desktop, browser or mobile device): the
 * <code>/listener</code> web socket of {@link PreviewWebSocket} in the embedded server, started as
 * <code>DesktopLauncher</code> starts it, gets the designer's pushes through {@link ServerConnector};
 * the web page of {@link VaadinPreviewUI} logs in to its application in headless Chromium.
 */
public class LivePreviewTest
{
	/** the server process. */
	private Execute server;
	
	/** the output of the server. */
	private ByteArrayOutputStream out = new ByteArrayOutputStream();
	
	/**
	 * Stops the server.
	 */
	@AfterEach
	public void tearDown()
	{
		ServerConnector.setExecute(null);
		
		if (server != null)
		{
			server.destroy();
		}
		
		GatePassed.restore();
	}
	
	/**
	 * A preview of each of two applications gets a reload of a screen the designer has built, and the
	 * screen the designer shows for the mobile preview; the other preview gets neither. A preview of a
	 * name that is no application is refused, and its closing asks for no application manager.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testLiveUpdates() throws Exception
	{
		Path home = GatePassed.installZone();
		GatePassed.license(ProductFeature.Development, ProductFeature.Mobile);
		
		String[] apps = {"j7a", "j7b"};
		
		for (String app : apps)
		{
			write(new File(home.toFile(), "apps/" + app + "/config.xml"), "<application><info><appclassname>com.obnodor.apps.projx.ProjX</appclassname></info></application>");
		}
		
		int port = startServer(home);
		
		HttpClient browser = HttpClient.newHttpClient();
		
		List<List<String>> messages = new CopyOnWriteArrayList<List<String>>();
		
		for (String app : apps)
		{
			List<String> received = new CopyOnWriteArrayList<String>();
			messages.add(received);
			
			WebSocket socket = browser.newWebSocketBuilder().buildAsync(URI.create("ws://localhost:" + port + "/listener?appName=" + app + "&clientId=debug"), 
			                                                            new WebSocket.Listener()
			{
				public CompletionStage<?> onText(WebSocket pSocket, CharSequence pData, boolean pLast)
				{
					received.add(pData.toString());
					pSocket.request(1);
					
					return null;
				}
			}).join();
			
			socket.sendText("hello " + app, true);
			waitFor(() -> received.contains("hello " + app));
		}
		
		for (int i = 0; i < apps.length; i++)
		{
			String screen = "com.example." + apps[i] + ".OrderWorkScreen";
			
			ServerConnector.sendInitApplication(apps[i]);
			ServerConnector.sendBuiltEvent(apps[i], new CompiledClass(new File(screen + ".class").getAbsolutePath(), screen), false);
			
			List<String> received = messages.get(i);
			waitFor(() -> received.contains("{\"command\":\"RELOAD\",\"arguments\":[\"" + screen + "\"]}"));
			
			GatePassed.session().getResourceAccess().setMobilePreviewScreen(apps[i], screen);
			waitFor(() -> received.contains("{\"command\":\"PREVIEW_SCREEN\",\"arguments\":[\"" + screen + "\"]}"));
			
			assertFalse(messages.get(1 - i).toString().contains(screen));
		}
		
		List<Integer> closed = new CopyOnWriteArrayList<Integer>();
		
		browser.newWebSocketBuilder().buildAsync(URI.create("ws://localhost:" + port + "/listener?appName=j7none&clientId=debug"), new WebSocket.Listener()
		{
			public CompletionStage<?> onClose(WebSocket pSocket, int pStatusCode, String pReason)
			{
				closed.add(Integer.valueOf(pStatusCode));
				
				return null;
			}
		}).join();
		
		waitFor(() -> !closed.isEmpty());
		assertNotEquals(WebSocket.NORMAL_CLOSURE, closed.get(0).intValue());
		assertTrue(out.toString().contains("Application was not found [j7none]"), out.toString());
		assertFalse(out.toString().contains("Invalid application (configuration)!"), out.toString());
	}
	
	/**
	 * The web page of the live preview of each of two applications, <code>/app/web/ui/&lt;app&gt;/</code> of the embedded server,
	 * refuses a wrong password with the security manager's message; after the right one it shows the application's menu, whose
	 * Orders opens the screen with its two rows, and a screen added afterwards reaches the open page after its build, untouched, whose
	 * reload shows the page logged in again with Orders open and its rows' text, also 30 s later, and the new screen in the menu; a second page that never
	 * logged in still shows the login. The page of a name that is no application is refused.
	 * 
	 * @param pTemp a temporary directory
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testWebPageLogin(@TempDir Path pTemp) throws Throwable
	{
		String[] apps = {"i57_shop", "i57_crm"};
		
		Path home = WebPackageTest.behindGate();
		
		List<Process> processes = new ArrayList<Process>();
		
		try
		{
			for (String app : apps)
			{
				WebPackageTest.createApplication(home, WebPackageTest.URL, app);
				WebPackageTest.addToMenu(WebPackageTest.URL, app, 1, "ItemsWorkScreen", "Orders");
				AppManager.getInstance(app).build();
			}
			
			int port = startServer(home);
			
			for (String app : apps)
			{
				try (DevTools browser = WebPackageTest.browse(pTemp, processes, "http://localhost:" + port + "/app/web/ui/" + app + "/");
				     DevTools stranger = WebPackageTest.browse(pTemp, processes, "http://localhost:" + port + "/app/web/ui/" + app + "/"))
				{
					browser.login("anna", "wrong");
					assertEquals("Invalid password for 'anna'!", browser.waitFor("Array.from(document.querySelectorAll('.v-label')).map(l => l.textContent).filter(t => t.startsWith('Invalid')).join('')"));
					
					browser.login("anna", "secret");
					openFromMenu(browser, "Orders");
					assertEquals(app + " one|" + app + " two", browser.waitFor("Array.from(document.querySelectorAll('.v-grid-body .v-grid-row')).map(r => r.textContent).join('|')"));
					
					// the designer's new screen, in the menu; its build, then the preview's reload of the page
					NewApplicationTest.addWorkScreen(app, "ExtraWorkScreen");
					WebPackageTest.addToMenu(WebPackageTest.URL, app, 2, "ExtraWorkScreen", "Extra");
					AppManager.getInstance(app).build();
					VaadinPreviewUI.reload(app);
					
					// the page gets the preview's reload pushed, untouched, and shows anna's menu and Orders again with its rows' text, 30 s on too
					String loggedIn = "location.search.includes('refid=') && !document.getElementById('UserName') && document.querySelector('.v-menubar-menuitem') "
					                  + "&& Array.from(document.querySelectorAll('.jvxinternalframe')).some(f => f.textContent.startsWith('Orders')) "
					                  + "&& Array.from(document.querySelectorAll('.v-grid-body .v-grid-row')).map(r => r.textContent).join('|') == '" + app + " one|" + app + " two' ? 'open' : ''";
					browser.waitFor(loggedIn);
					Thread.sleep(30000);
					assertEquals("open", browser.evaluate(loggedIn));
					assertEquals("Login", stranger.evaluate("document.getElementById('UserName') ? document.getElementById('OK').textContent : ''"));
					
					openFromMenu(browser, "Extra");
					browser.waitFor("Array.from(document.querySelectorAll('.jvxinternalframe')).some(f => f.textContent == 'Extra') ? 'open' : ''");
					
					browser.evaluate("(function() { location.href = 'http://localhost:" + port + "/app/web/ui/i57_none/'; return ''; })()");
					browser.waitFor("document.body.innerText.includes('Invalid application name! i57_none') ? 'refused' : ''");
				}
			}
		}
		finally
		{
			WebPackageTest.end(processes, WebPackageTest.URL, apps);
		}
	}
	
	/**
	 * Opens a screen from the menu Data of the page.
	 * 
	 * @param pBrowser the page
	 * @param pText the screen's text in the menu
	 * @throws Exception if the menu doesn't show the screen
	 */
	private static void openFromMenu(DevTools pBrowser, String pText) throws Exception
	{
		for (String item : new String[] {"Data", pText})
		{
			pBrowser.waitFor("(function() { var i = Array.from(document.querySelectorAll('.v-menubar-menuitem')).find(e => e.textContent.endsWith('" + item + "')); "
			                 + "if (i) i.click(); return i ? 'clicked' : ''; })()");
		}
	}
	
	/**
	 * Starts the embedded server as <code>DesktopLauncher</code> starts it, on a free port, for the zone, and sends it the commands
	 * of {@link ServerConnector}.
	 * 
	 * @param pHome the zone
	 * @return the port
	 * @throws Exception if the server does not start
	 */
	private int startServer(Path pHome) throws Exception
	{
		File alive = new File(pHome.toFile(), "visionx_alive");
		alive.createNewFile();
		
		int port = freePort();
		
		server = new Execute();
		server.setProgram(System.getProperty("java.home") + "/bin/java");
		for (String arg : new String[] {"-cp", System.getProperty("java.class.path"), GatedTomcatStarter.class.getName(), 
		                                new File(pHome.toFile(), "apps/visionx/WebContent").getAbsolutePath(), pHome.toString(), pHome.toString(),
		                                alive.getAbsolutePath(), "" + port, "" + freePort(), "false"})
		{
			server.addParameter(arg);
		}
		server.setOutputForwarder(out);
		server.setErrorForwarder(out);
		server.execute(false);
		
		ServerConnector.setExecute(server);
		
		waitFor(() ->
		{
			try (Socket socket = new Socket("localhost", port))
			{
				return true;
			}
			catch (IOException ioe)
			{
				return false;
			}
		});
		
		return port;
	}
	
	/**
	 * Waits up to 60 seconds for a condition.
	 * 
	 * @param pCondition the condition
	 * @throws Exception if the condition is not met in time
	 */
	private void waitFor(BooleanSupplier pCondition) throws Exception
	{
		for (int i = 0; i < 600 && !pCondition.getAsBoolean(); i++)
		{
			Thread.sleep(100);
		}
		
		assertTrue(pCondition.getAsBoolean(), "condition not met; server output: " + out);
	}
	
	/**
	 * Gets a free port.
	 * 
	 * @return the port
	 * @throws IOException if no port is free
	 */
	private static int freePort() throws IOException
	{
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
		pFile.getParentFile().mkdirs();
		
		Files.write(pFile.toPath(), pContent.getBytes(StandardCharsets.UTF_8));
	}
	
}	// LivePreviewTest
