/*
 * Builds a shop application with two screens, then starts GatedTomcatStarter as a separate JVM on
 * the test's class path. Once its port answers, the test points HeadlessUtil at it and runs the
 * REST wizard. The wizard takes the second choice, passes one page and finishes. The Swagger file
 * in the application's WebContent is then checked for a customers definition whose properties
 * start with ID and include NAME. The child's output and error streams share one buffer, which is
 * appended to the failure message. finally resets the server URL, ends the child and closes the
 * shop.
 */
package com.obnodor.visionx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.obnodor.util.Execute;
import com.obnodor.visionx.util.HeadlessUtil;
import com.obnodor.visionx.wizard.DecisionWizardPage;
import com.obnodor.visionx.wizard.WizardFrame;

/**
 * Tests the REST documentation with the embedded server running, as the start without
 * <code>visionx.run.clientOnly</code> runs it: the Swagger file of the REST wizard lists the storage's columns,
 * which VisionX reads from the server's REST services. Needs PostgreSQL and a display.
 */
public class RestDocumentationTest
{
	/**
	 * The Swagger file of an application with two screens on one table lists the storage's columns as properties.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testSwaggerWithEmbeddedServer() throws Throwable
	{
		// Only PGHOST is checked here, alongside the display.
		assumeTrue(System.getenv("PGHOST") != null && !java.awt.GraphicsEnvironment.isHeadless(), "no database or display");
		
		List<Throwable> errors = new ArrayList<Throwable>();
		ShopAfterSetup shop = new ShopAfterSetup("srest", errors);
		Execute server = new Execute();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		try
		{
			VisionX visionX = shop.visionX;
			NewWorkScreenWizardTest.newScreen(visionX, errors, "Customers", false);
			NewWorkScreenWizardTest.newScreen(visionX, errors, "Customer list", true);
			
			// the embedded server, as DesktopLauncher starts it
			File home = new File(System.getProperty("Configuration.basedir"));
			// An empty marker file under the home, whose absolute path is one of the server's
			// arguments.
			File alive = new File(home, "visionx_alive");
			alive.createNewFile();
			int port = freePort();
			
			// The child runs on the current Java installation with the same class path, so it
			// loads the same classes as the test.
			server.setProgram(System.getProperty("java.home") + "/bin/java");
			server.addParameter("-cp");
			server.addParameter(System.getProperty("java.class.path"));
			server.addParameter(GatedTomcatStarter.class.getName());
			// Positional arguments: the web content directory, the home twice, the alive file, the
			// port polled below, a second free port, and false. Their order must match what the
			// starter reads.
			server.addParameter(new File(home, "apps/visionx/WebContent").getAbsolutePath());
			server.addParameter(home.getAbsolutePath());
			server.addParameter(home.getAbsolutePath());
			server.addParameter(alive.getAbsolutePath());
			server.addParameter("" + port);
			server.addParameter("" + freePort());
			server.addParameter("false");
			server.setOutputForwarder(out);
			server.setErrorForwarder(out);
			server.execute(false);
			
			// Up to 600 tries at 100 ms, about a minute, until the child's port accepts a
			// connection.
			for (int i = 0; i < 600 && !listens(port); i++)
			{
				Thread.sleep(100);
			}
			
			HeadlessUtil.setEmbeddedServerURL("http://localhost:" + port);
			
			NewWorkScreenWizardTest.run(() -> 
			{
				// Opens the REST wizard and picks the choice at index 1 on its first page.
				visionX.getCurrentApplication().doRESTServices();
				((DecisionWizardPage)visionX.getWizardManager().getCurrentWizardFrame().getCurrentWizardPage()).setSelectedIndex(1);
			});
			NewWorkScreenWizardTest.run(() ->
			{
				WizardFrame frame = visionX.getWizardManager().getCurrentWizardFrame();
				
				frame.nextWizardPage();
				frame.finishWizard();
			});
			// Waits up to a minute for the wizard to close, and stops early at the first reported
			// error.
			for (int i = 0; i < 600 && visionX.getWizardManager().isWizardOpen() && errors.isEmpty(); i++)
			{
				Thread.sleep(100);
			}
			
			// at last the Swagger UI is shown in the browser, which the test's display has none of
			errors.removeIf(th -> th instanceof UnsupportedOperationException && th.getMessage().contains("BROWSE"));
			NewWorkScreenWizardTest.run(() ->
			{
				// Cancels only a wizard that is still open.
				if (visionX.getWizardManager().isWizardOpen())
				{
					visionX.getWizardManager().getCurrentWizardFrame().cancelWizard();
				}
			});
			
			String swagger = new String(Files.readAllBytes(new File(home, "apps/shop/WebContent/restapi.json").toPath()), StandardCharsets.UTF_8);
			
			// the storage of both screens
			assertTrue(swagger.replaceAll("\\s", "").matches("(?s).*\"definitions\":.*\"customers\":\\{\"type\":\"object\",\"properties\":\\{\"ID\":\\{.*\"NAME\":\\{.*"), swagger + out);
			assertEquals(new ArrayList<Throwable>(), errors);
		}
		finally
		{
			// Reset before the child is ended, so later tests don't use a URL that no longer
			// answers.
			HeadlessUtil.setEmbeddedServerURL(null);
			server.destroy();
			shop.close();
		}
	}
	
	/**
	 * Gets whether a local port accepts connections.
	 * 
	 * @param pPort the port
	 * @return <code>true</code> if it does
	 */
	private static boolean listens(int pPort)
	{
		// A successful connect means something listens on the port, and try-with-resources closes
		// the socket at once.
		try (Socket socket = new Socket("localhost", pPort))
		{
			return true;
		}
		catch (IOException ioe)
		{
			return false;
		}
	}
	
	/**
	 * Gets a free port.
	 * 
	 * @return the port
	 * @throws IOException if no port is free
	 */
	private static int freePort() throws IOException
	{
		// Port 0 lets the system pick a free port. The socket closes on return, so the port is
		// known to be free only at that moment.
		try (ServerSocket socket = new ServerSocket(0))
		{
			return socket.getLocalPort();
		}
	}
	
}	// RestDocumentationTest
