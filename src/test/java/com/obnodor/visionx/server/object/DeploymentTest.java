/*
 * Exercises Deployment from start to finish. Each test installs a fresh zone and writes a small
 * application into it through the storages. The tests then build web, desktop and IoT packages,
 * launch the desktop package inside this VM, deploy to an embedded Tomcat, or let a war install
 * its own database. Shared helpers create the application's sources, list nested archive entries,
 * search Swing component trees and run SQL as the environment's administrator. StayingLauncher
 * records the last launcher created, so tests can reach its frame and dispose it. System
 * properties are copied when the instance is built and put back after every test.
 */
package com.obnodor.visionx.server.object;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.apache.catalina.startup.HostConfig;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.rad.persist.jdbc.DBAccess;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.rad.server.security.AbstractSecurityManager;
import com.obnodor.rad.ui.swing.impl.SwingApplication;
import com.obnodor.util.type.FileUtil;
import com.obnodor.visionx.GatePassed;
import com.obnodor.visionx.ProductFeature;
import com.obnodor.visionx.WebPackageTest;
import com.obnodor.visionx.beans.DeployFeature;
import com.obnodor.visionx.persist.ApplicationStorage;
import com.obnodor.visionx.persist.DataSourceStorage;
import com.obnodor.visionx.persist.LifeCycleObjectStorage;

import jvx.rad.io.IFileHandle;
import jvx.rad.type.bean.Bean;
import jvx.rad.type.bean.BeanType;

/**
 * Tests the packages of applications (build deployable packages) and their deployment to an
 * application server (deploy to an application server): {@link Deployment} builds them with
 * the Ant file <code>resources/ant/deployment.xml</code> of the VisionX zone, which compiles the
 * application's sources. A Tomcat started by the test on the loopback address stands in for the
 * application server, with its manager application.
 */
public class DeploymentTest
{
	/** the system properties before the test (the packages' launches and Tomcat set some). */
	private final Properties properties = (Properties)System.getProperties().clone();
	
	/**
	 * Installs the zone, behind the licence gate.
	 * 
	 * @throws Exception if the zone can't be installed
	 */
	@BeforeEach
	public void setUp() throws Exception
	{
		// Runs before every test, so each test gets its own zone. createApplication finds that
		// zone through the Configuration.basedir property rather than through the returned path.
		installZone();
	}
	
	/**
	 * Gives back the configuration directory and the system properties.
	 */
	@AfterEach
	public void tearDown()
	{
		// setProperties swaps in the whole copy taken when this instance was built. JUnit Jupiter
		// creates a new instance for each test method by default, so the copy is always the state
		// from just before the test, including Configuration.basedir, which testAutoInstall
		// changes.
		System.setProperties(properties);
		
		GatePassed.restore();
	}
	
	/**
	 * Installs the zone with the licensed installation features.
	 * 
	 * @return the configuration directory
	 * @throws Exception if the zone can't be installed
	 */
	static Path installZone() throws Exception
	{
		Path zone = GatePassed.installZone();
		
		GatePassed.license(ProductFeature.Installation, ProductFeature.Desktop, ProductFeature.IoT, 
				           ProductFeature.ApplicationExport, ProductFeature.ApplicationImport);
		
		// the applications' libraries (the framework, the servlet API) are the class path of the test
		System.setProperty("visionx.compiler.classpath", "true");
		
		return zone;
	}
	
	/**
	 * Creates an application in the zone as the program does (the application and data source storages
	 * with the zone's application template), with a servlet in the server sources and a class in the
	 * client sources.
	 * 
	 * @param pName the application name
	 * @param pDatabase the security manager's datasource (url, user, password), or <code>null</code>
	 * @return the application directory
	 * @throws Exception if it can't be written
	 */
	static File createApplication(String pName, String... pDatabase) throws Exception
	{
		// The application lives under apps in the zone's base directory. For i13_shop, the package
		// is com.example.i13_shop and the source path is com/example/i13_shop.
		File dir = new File(System.getProperty("Configuration.basedir"), "apps/" + pName);
		String pkg = "com.example." + pName;
		String path = pkg.replace('.', '/');
		
		ApplicationStorage applications = new ApplicationStorage();
		applications.open();
		// Only NAME and PACKAGE are given; the storage decides every other column.
		applications.insert(new Bean(new BeanType(new String[] {"NAME", "PACKAGE"}), new Object[] {pName, pkg}));
		
		// The varargs are either empty or exactly url, user and password. With only one or two
		// values, the indexing below throws ArrayIndexOutOfBoundsException.
		if (pDatabase.length > 0)
		{
			DataSourceStorage dataSources = new DataSourceStorage();
			dataSources.setSecurityEnabled(true);
			dataSources.open();
			// SECURITYMANAGER set to Y marks this datasource for the application's security
			// manager, which testDesktopLogin relies on for its users table.
			dataSources.insert(new Bean(new BeanType(new String[] {"APPL_ID", "NAME", "URL", "USERNAME", "PASSWORD", "SECURITYMANAGER"}), 
					                    new Object[] {pName, "default", pDatabase[0], pDatabase[1], pDatabase[2], "Y"}));
		}
		
		// The servlet is in the server sources, so the build must compile it against the servlet
		// API. On GET it prints pong followed by the application name; testDeployTomcat reads that
		// text back over HTTP.
		write(new File(dir, "src.server/" + path + "/PingServlet.java"), 
			  "package " + pkg + ";\n\npublic class PingServlet extends javax.servlet.http.HttpServlet\n{\n"
			  + "\tprotected void doGet(javax.servlet.http.HttpServletRequest pRequest, javax.servlet.http.HttpServletResponse pResponse) throws java.io.IOException\n"
			  + "\t{\n\t\tpResponse.getWriter().print(\"pong " + pName + "\");\n\t}\n}\n");
		// An empty client class; the package tests look for its compiled App.class.
		write(new File(dir, "src.client/" + path + "/App.java"), "package " + pkg + ";\n\npublic class App\n{\n}\n");
		
		return dir;
	}
	
	/**
	 * Writes a text file.
	 * 
	 * @param pFile the file
	 * @param pText the text
	 * @throws Exception if it can't be written
	 */
	static void write(File pFile, String pText) throws Exception
	{
		// The result of mkdirs is ignored. If the directories can't be made, the failure shows up
		// as the exception from the write.
		pFile.getParentFile().mkdirs();
		Files.write(pFile.toPath(), pText.getBytes(StandardCharsets.UTF_8));
	}
	
	/**
	 * Lists the entries of a zip, war or jar archive, and of the archives inside it.
	 * 
	 * @param pStream the archive
	 * @return the entry names, inner ones as <code>outer!inner</code>
	 * @throws Exception if it can't be read
	 */
	public static List<String> list(InputStream pStream) throws Exception
	{
		List<String> names = new ArrayList<String>();
		
		// The stream is never closed here, because a nested call reads through the outer stream,
		// and the outer stream must stay open for its next entry.
		ZipInputStream zip = new ZipInputStream(pStream);
		
		for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry())
		{
			names.add(entry.getName());
			
			// Only names ending in .jar are read as nested archives; a war inside the archive is
			// listed by name only. The recursive call reads the current entry's bytes, which end
			// at the entry boundary, so the outer loop then continues. Example: a.jar holding
			// x/Y.class adds a.jar and a.jar!x/Y.class.
			if (entry.getName().endsWith(".jar"))
			{
				for (String inner : list(zip))
				{
					names.add(entry.getName() + "!" + inner);
				}
			}
		}
		
		return names;
	}
	
	/**
	 * Builds the web, desktop and IoT packages of two new applications; each holds the compiled classes
	 * of its application, and the desktop package's launcher starts the application. An application whose
	 * sources don't compile gets no package.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testCreatePackages() throws Exception
	{
		// One Deployment instance serves every build in this test, including the failing build at
		// the end.
		Deployment deployment = new Deployment();
		
		for (String app : new String[] {"i13_shop", "i13_crm"})
		{
			createApplication(app);
			
			// Prefix of the compiled class paths, e.g. com/example/i13_crm/ for i13_crm.
			String classes = "com/example/" + app + "/";
			
			// A new DeployFeature leaves every build option at its default.
			IFileHandle war = deployment.createWar(app, new DeployFeature());
			List<String> entries = list(war.getInputStream());
			
			assertEquals(app + ".war", war.getFileName());
			// The entry list is passed as the failure message, so a failure shows what the war did
			// hold.
			assertTrue(entries.contains("WEB-INF/classes/" + classes + "PingServlet.class"), entries.toString());
			assertTrue(entries.contains("WEB-INF/classes/" + classes + "App.class"), entries.toString());
			assertTrue(entries.contains("WEB-INF/rad/apps/" + app + "/config.xml"), entries.toString());
			
			IFileHandle desktop = deployment.createDesktopApplication(app, new DeployFeature());
			entries = list(desktop.getInputStream());
			
			// The desktop zip keeps the application's jar in a folder named after the application.
			// Its classes appear under the jar!class naming that list produces.
			assertTrue(entries.contains(app + "/" + app + ".jar!" + classes + "App.class"), entries.toString());
			assertTrue(entries.contains(app + "/" + app + ".jar!" + classes + "DesktopLauncher.class"), entries.toString());
			assertTrue(entries.contains(app + "/rad/apps/" + app + "/config.xml"), entries.toString());
			
			IFileHandle iot = deployment.createIoTApplication(app, new DeployFeature());
			entries = new ArrayList<String>();
			
			// The IoT package is a gzip-compressed tar. The tar stream ends at the end of the
			// current entry, so list can read an inner jar straight from it, and the loop then
			// carries on with the next tar entry.
			try (TarArchiveInputStream tar = new TarArchiveInputStream(new GZIPInputStream(iot.getInputStream())))
			{
				for (TarArchiveEntry entry = tar.getNextEntry(); entry != null; entry = tar.getNextEntry())
				{
					entries.add(entry.getName());
					
					if (entry.getName().endsWith(".jar"))
					{
						for (String inner : list(tar))
						{
							entries.add(entry.getName() + "!" + inner);
						}
					}
				}
			}
			
			// In the IoT package, the application's jar holds the server classes as well.
			assertTrue(entries.contains(app + "/" + app + ".jar!" + classes + "PingServlet.class"), entries.toString());
		}
		
		// Creating a frame needs a display, so headless runs skip this launch and go straight on
		// to the compile-failure check.
		if (!GraphicsEnvironment.isHeadless())
		{
			// the desktop package's launcher starts the application (the standard frame) in its own window
			File desktop = Files.createTempDirectory("i25bdesktop").toFile();
			FileUtil.unzip(deployment.createDesktopApplication("i13_crm", new DeployFeature()).getInputStream(), desktop);
			
			// The loader sees only the unpacked jar. Its default parent is the system class
			// loader, so framework classes come from the test's own class path.
			URLClassLoader loader = new URLClassLoader(new URL[] {new File(desktop, "i13_crm/i13_crm.jar").toURI().toURL()});
			// the jar's resources (the application's parameter file) are on the launcher's class path, as with java -jar
			SwingUtilities.invokeAndWait(() -> Thread.currentThread().setContextClassLoader(loader));
			
			// the launcher's own switch names a launcher whose end leaves the VM running
			System.setProperty("SwingApplication.class.name", StayingLauncher.class.getName());
			
			try
			{
				// main is called through reflection. The cast to Object passes the empty array as
				// the single argument instead of spreading it into the varargs of invoke.
				loader.loadClass("com.example.i13_crm.DesktopLauncher").getMethod("main", String[].class).invoke(null, (Object)new String[0]);
				
				Frame frame = null;
				
				// Polls up to 100 times at 100 ms, about ten seconds, for a showing frame whose
				// title is the application name.
				for (int i = 0; i < 100 && frame == null; i++)
				{
					Thread.sleep(100);
					frame = Arrays.stream(Frame.getFrames()).filter(f -> f.isShowing() && "i13_crm".equals(f.getTitle())).findFirst().orElse(null);
				}
				
				assertNotNull(frame);
			}
			finally
			{
				// Runs even after a failed assertion, so a leftover frame and the changed context
				// class loader don't carry over into later tests.
				disposeLauncher();
			}
		}
		
		// A class extending an undefined type makes the server sources fail to compile. It is
		// written last because it would break every earlier build of i13_crm.
		write(new File(System.getProperty("Configuration.basedir"), "apps/i13_crm/src.server/com/example/i13_crm/Broken.java"), 
			  "package com.example.i13_crm;\n\npublic class Broken extends Missing\n{\n}\n");
		
		// The build throws instead of returning a handle, so a war with compile errors is never
		// produced.
		Exception ex = assertThrows(Exception.class, () -> deployment.createWar("i13_crm", new DeployFeature()));
		assertEquals("Compiler errors!", ex.getMessage());
	}
	
	/**
	 * The desktop package's launcher of a new application shows the application's login, whose user name and
	 * password fields show what is typed into them; another user's password is refused there and the user's own
	 * logs in. Runs against PostgreSQL from <code>PGHOST</code>, <code>PGPORT</code>, <code>PGUSER</code>,
	 * <code>PGPASSWORD</code> and <code>PGDATABASE</code>; skipped without them or without a display.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testDesktopLogin() throws Throwable
	{
		// Both assumptions must hold. Without a database or a display, the test is skipped rather
		// than failed.
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		assumeTrue(!GraphicsEnvironment.isHeadless(), "no display");
		
		String url = "jdbc:postgresql://" + System.getenv("PGHOST") + ":" + (System.getenv("PGPORT") != null ? System.getenv("PGPORT") : "5432") 
		             + "/" + (System.getenv("PGDATABASE") != null ? System.getenv("PGDATABASE") : "postgres");
		
		// The users table starts empty; the two users are inserted further down with encrypted
		// passwords.
		sql(url, "DROP SCHEMA IF EXISTS i41_desk CASCADE", "CREATE SCHEMA i41_desk", 
			"CREATE TABLE i41_desk.users (username VARCHAR(100), password VARCHAR(200))");
		
		// Set before the launch, so the desktop launcher creates a StayingLauncher, which the test
		// then reaches through started.
		System.setProperty("SwingApplication.class.name", StayingLauncher.class.getName());
		
		try
		{
			// currentSchema points the application's security datasource at i41_desk, where the
			// users table lives.
			createApplication("i41_desk", url + "?currentSchema=i41_desk", System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
			
			// the application's and session's life-cycle objects, as the new-application wizard adds them
			LifeCycleObjectStorage objects = new LifeCycleObjectStorage();
			objects.open();
			objects.insert(new Bean(new BeanType(new String[] {"APPL_ID", "NAME", "CLASSNAME", "TYPE"}), 
					                new Object[] {"i41_desk", "Application", "com.example.i41_desk.Application", "A"}));
			// Session names Application as its superclass; the two rows are inserted in that
			// order.
			objects.insert(new Bean(new BeanType(new String[] {"APPL_ID", "NAME", "CLASSNAME", "SUPERCLASS", "TYPE"}), 
					                new Object[] {"i41_desk", "Session", "com.example.i41_desk.Session", "com.example.i41_desk.Application", "S"}));
			
			DBAccess dba = DBAccess.getDBAccess(url, System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
			dba.open();
			
			for (String user : new String[] {"anna.maria", "bert.berger"})
			{
				// Each password is the user name plus !pw, e.g. bert.berger!pw. It is encrypted
				// with the i41_desk application's own configuration, the same configuration the
				// launched application checks logins against.
				dba.executeStatement("INSERT INTO i41_desk.users VALUES (?, ?)", user, 
						             AbstractSecurityManager.getEncryptedPassword(Configuration.getApplicationZone("i41_desk").getConfig(), user + "!pw"));
			}
			
			dba.close();
			
			File desktop = Files.createTempDirectory("i41desktop").toFile();
			FileUtil.unzip(new Deployment().createDesktopApplication("i41_desk", new DeployFeature()).getInputStream(), desktop);
			
			URLClassLoader loader = new URLClassLoader(new URL[] {new File(desktop, "i41_desk/i41_desk.jar").toURI().toURL()});
			// the jar's resources (the application's parameter file) are on the launcher's class path, as with java -jar
			SwingUtilities.invokeAndWait(() -> Thread.currentThread().setContextClassLoader(loader));
			loader.loadClass("com.example.i41_desk.DesktopLauncher").getMethod("main", String[].class).invoke(null, (Object)new String[0]);
			
			JTextField[] fields = new JTextField[2];
			
			// Polls up to ten seconds until both fields are found in the launcher's frame. started
			// stays null until the launcher's constructor has run.
			for (int i = 0; i < 100 && fields[1] == null; i++)
			{
				Thread.sleep(100);
				
				if (StayingLauncher.started != null)
				{
					fields[0] = (JTextField)find((Container)StayingLauncher.started.getResource(), "UserName");
					fields[1] = (JTextField)find((Container)StayingLauncher.started.getResource(), "Password");
				}
			}
			
			// The login error and the logged-in user name are read from the application object
			// held by the launcher.
			ProjX application = (ProjX)StayingLauncher.started.getApplication();
			
			// bert.berger first tries anna.maria's password, which must be refused, then his own,
			// which must log in. The order matters: the first pass expects the login form still to
			// be showing afterwards.
			for (String password : new String[] {"anna.maria!pw", "bert.berger!pw"})
			{
				SwingUtilities.invokeAndWait(() ->
				{
					// setText clears each field, then replaceSelection inserts at the caret, as
					// typing does. All of this runs on the event thread.
					fields[0].setText("");
					fields[0].replaceSelection("bert.berger");
					fields[1].setText("");
					fields[1].replaceSelection(password);
				});
				
				for (JTextField field : fields)
				{
					// the typed text lies inside the field, from its start to its end
					assertTrue(field.modelToView2D(0).getMinX() >= field.getInsets().left 
							   && field.modelToView2D(field.getDocument().getLength()).getMaxX() <= field.getWidth() - field.getInsets().right, 
							   field.getName() + " " + field.getWidth() + " px");
				}
				
				SwingUtilities.invokeAndWait(() -> ((AbstractButton)find((Container)StayingLauncher.started.getResource(), "OK")).doClick());
				
				// Waits up to ten seconds until the login either reports an error or sets a user
				// name.
				for (int i = 0; i < 100 && application.getLogin().getError() == null && application.getUserName() == null; i++)
				{
					Thread.sleep(100);
				}
				
				if (password.startsWith("anna"))
				{
					assertEquals("Invalid password for 'bert.berger'!", application.getLogin().getError());
					
					// the frame shows the whole error
					JComponent error = (JComponent)find((Container)StayingLauncher.started.getResource(), "label:Invalid password for 'bert.berger'!");
					// Visible height equal to full height means no part of the error label is
					// clipped. The check runs on the event thread because it reads layout state.
					SwingUtilities.invokeAndWait(() -> assertEquals(error.getHeight(), error.getVisibleRect().height));
					assertTrue(fields[0].isShowing());
				}
			}
			
			// After the second attempt, the user name is set and the login form is no longer
			// showing.
			assertEquals("bert.berger", application.getUserName());
			assertTrue(!fields[0].isShowing());
		}
		finally
		{
			disposeLauncher();
			
			// The schema is dropped even if the launch or an assertion failed.
			sql(url, "DROP SCHEMA IF EXISTS i41_desk CASCADE");
		}
	}
	
	/**
	 * Disposes the started desktop launcher and its frame.
	 * 
	 * @throws Exception if the UI thread fails
	 */
	private static void disposeLauncher() throws Exception
	{
		// Runs on the event thread because it disposes Swing objects and resets that thread's
		// context class loader, which the launches set to the package's loader.
		SwingUtilities.invokeAndWait(() ->
		{
			if (StayingLauncher.started != null)
			{
				// The launcher is disposed first, then its frame. Clearing started afterwards
				// means a later test's wait loops only see the launcher that test created.
				StayingLauncher.started.dispose();
				StayingLauncher.started.getResource().dispose();
				StayingLauncher.started = null;
			}
			
			Thread.currentThread().setContextClassLoader(DeploymentTest.class.getClassLoader());
		});
	}
	
	/**
	 * Finds a showing component by its name or a label by its text.
	 * 
	 * @param pContainer the container to search
	 * @param pName the name, or <code>label:</code> and the text of a label
	 * @return the component or <code>null</code>
	 */
	private static Component find(Container pContainer, String pName)
	{
		for (Component comp : pContainer.getComponents())
		{
			// Precedence groups the test as (name match, or label whose text matches after label:)
			// and showing. A component that doesn't qualify has its children searched depth first,
			// and the first hit wins. Example: label:OK matches a showing JLabel reading OK.
			Component found = (pName.equals(comp.getName()) || comp instanceof JLabel && pName.equals("label:" + ((JLabel)comp).getText())) && comp.isShowing() ? comp : comp instanceof Container ? find((Container)comp, pName) : null;
			
			if (found != null)
			{
				return found;
			}
		}
		
		return null;
	}
	
	/**
	 * Deploys an application into a Tomcat through its manager; the application answers at its path.
	 * Wrong credentials of the manager are refused.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testDeployTomcat() throws Exception
	{
		File app = createApplication("i13_shop");
		// metadata-complete turns off annotation scanning, so this descriptor alone maps the
		// servlet to /ping.
		write(new File(app, "WebContent/WEB-INF/web.xml"), 
			  "<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"3.1\" metadata-complete=\"true\">\n"
			  + "<servlet><servlet-name>ping</servlet-name><servlet-class>com.example.i13_shop.PingServlet</servlet-class></servlet>\n"
			  + "<servlet-mapping><servlet-name>ping</servlet-name><url-pattern>/ping</url-pattern></servlet-mapping>\n</web-app>");
		
		Path base = Files.createTempDirectory("i13tomcat");
		
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(base.toString());
		tomcat.setHostname("127.0.0.1");
		// Port 0 lets the operating system choose a free port; it is read after start through
		// getLocalPort.
		tomcat.setPort(0);
		// The connector listens only on the loopback address, matching the host name set above.
		tomcat.getConnector().setProperty("address", "127.0.0.1");
		
		new File(base.toFile(), "webapps").mkdirs();
		tomcat.getHost().setAppBase(new File(base.toFile(), "webapps").getAbsolutePath());
		// HostConfig makes the host deploy applications found in its app base, where the manager
		// places the uploaded war.
		tomcat.getHost().addLifecycleListener(new HostConfig());
		
		// the manager application with its text interface, for users of the role manager-script
		WebPackageTest.TomcatMain.addManager(tomcat, base.toString());
		
		tomcat.start();
		
		try
		{
			String port = String.valueOf(tomcat.getConnector().getLocalPort());
			
			Deployment deployment = new Deployment();
			
			Exception ex = assertThrows(Exception.class, 
					() -> deployment.checkTomcat("i13_shop", "9.x", "http", "127.0.0.1", port, "manager", "deployer", "wrong"));
			// the manager refuses the login (the JDK's authenticator retries it before giving up)
			assertTrue("Invalid credentials!".equals(ex.getMessage()) || "Authentication failed!".equals(ex.getMessage()), ex.getMessage());
			
			// With the right password, checkTomcat returns a non-null result instead of throwing.
			assertNotNull(deployment.checkTomcat("i13_shop", "9.x", "http", "127.0.0.1", port, "manager", "deployer", "secret"));
			
			// The application is deployed under /shop, where the request below expects the ping
			// servlet.
			deployment.deployTomcat("i13_shop", "9.x", "http", "127.0.0.1", port, "manager", "deployer", "secret", "/shop/", new DeployFeature());
			
			HttpURLConnection con = (HttpURLConnection)new URL("http://127.0.0.1:" + port + "/shop/ping").openConnection();
			
			// A 200 response with the pong text shows that the deployed classes were compiled and
			// mapped.
			assertEquals(200, con.getResponseCode());
			assertEquals("pong i13_shop", new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
		}
		finally
		{
			// stop and destroy run even on failure, freeing the port and the connector thread.
			tomcat.stop();
			tomcat.destroy();
		}
	}
	
	/**
	 * Builds the war of an application with its database (self install) and without the web UI, and starts it in
	 * a Tomcat with an empty schema as its database: the AutoInstall listener that the build adds to the web.xml
	 * of the zone's application template creates the tables and rows there. Runs against
	 * PostgreSQL from <code>PGHOST</code>, <code>PGPORT</code>, <code>PGUSER</code>, <code>PGPASSWORD</code>
	 * and <code>PGDATABASE</code>; skipped without them.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testAutoInstall() throws Exception
	{
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		
		String url = "jdbc:postgresql://" + System.getenv("PGHOST") + ":" + (System.getenv("PGPORT") != null ? System.getenv("PGPORT") : "5432") 
		             + "/" + (System.getenv("PGDATABASE") != null ? System.getenv("PGDATABASE") : "postgres");
		
		// Two login roles each own one schema. i25b_src holds the roles and workscreens rows the
		// application is built from; i25b_dst stays empty as the deployed server's database. The
		// drops come first so that leftovers from a failed run don't collide.
		sql(url, "DROP SCHEMA IF EXISTS i25b_src CASCADE", "DROP SCHEMA IF EXISTS i25b_dst CASCADE", 
			"DROP ROLE IF EXISTS i25b_src", "DROP ROLE IF EXISTS i25b_dst",
			"CREATE ROLE i25b_src LOGIN PASSWORD 'i25b_src'", "CREATE SCHEMA i25b_src AUTHORIZATION i25b_src",
			"CREATE ROLE i25b_dst LOGIN PASSWORD 'i25b_dst'", "CREATE SCHEMA i25b_dst AUTHORIZATION i25b_dst",
			"CREATE TABLE i25b_src.roles (id INTEGER PRIMARY KEY, name VARCHAR(40) NOT NULL)",
			"CREATE TABLE i25b_src.workscreens (id INTEGER PRIMARY KEY, classname VARCHAR(200), role_id INTEGER REFERENCES i25b_src.roles (id))",
			"INSERT INTO i25b_src.roles VALUES (1, 'admin'), (2, 'sales')",
			"INSERT INTO i25b_src.workscreens VALUES (1, 'com.example.OrdersWorkScreen', 2)",
			"ALTER TABLE i25b_src.roles OWNER TO i25b_src", "ALTER TABLE i25b_src.workscreens OWNER TO i25b_src");
		
		Tomcat tomcat = null;
		
		try
		{
			createApplication("i13_shop", url, "i25b_src", "i25b_src");
			
			Deployment deployment = new Deployment();
			
			DeployFeature feature = new DeployFeature();
			// Self install asks the build to include the application's database. The web UI is
			// left out.
			feature.setSelfInstall(true);
			feature.setHtml5(false);
			
			// the server's database for the application: the empty schema of i25b_dst
			deployment.createTemporaryConfig("i13_shop", url, "i25b_dst", "i25b_dst");
			
			// The war is built after createTemporaryConfig, so it carries the i25b_dst datasource.
			IFileHandle war = deployment.createWar("i13_shop", feature);
			
			// the deployed application reads its configuration from its own WEB-INF/rad
			Path base = Files.createTempDirectory("i13tomcat");
			File webapp = new File(base.toFile(), "webapps/shop");
			FileUtil.unzip(war.getInputStream(), webapp);
			
			// Pointing the base directory at the unpacked WEB-INF/rad makes this VM's
			// configuration the deployed application's own; tearDown puts the old value back.
			System.setProperty("Configuration.basedir", new File(webapp, "WEB-INF/rad").getAbsolutePath());
			Configuration.cleanup();
			
			tomcat = new Tomcat();
			tomcat.setBaseDir(base.toString());
			tomcat.setPort(0);
			tomcat.getConnector().setProperty("address", "127.0.0.1");
			// The unpacked directory is deployed as it is, under /shop.
			tomcat.addWebapp("/shop", webapp.getAbsolutePath());
			tomcat.start();
			
			String found = null;
			
			// Polls up to 120 times at 500 ms, about one minute. The install happens while the web
			// application starts, and until it is done the query fails with an SQLException.
			for (int i = 0; i < 120 && found == null; i++)
			{
				Thread.sleep(500);
				
				try (Connection con = DriverManager.getConnection(url, "i25b_dst", "i25b_dst");
					 Statement stmt = con.createStatement();
					 ResultSet res = stmt.executeQuery("SELECT r.name FROM i25b_dst.workscreens w JOIN i25b_dst.roles r ON r.id = w.role_id"))
				{
					if (res.next())
					{
						found = res.getString(1);
					}
				}
				catch (SQLException se)
				{
					// not installed yet
				}
			}
			
			// sales is the role of workscreen 1, so the join proves that both tables and the rows
			// linked by the foreign key arrived in i25b_dst.
			assertEquals("sales", found);
		}
		finally
		{
			// tomcat is still null if the build or the unpacking failed before it was created.
			if (tomcat != null)
			{
				tomcat.stop();
				tomcat.destroy();
			}
			
			// Schemas are dropped before roles because a role can't be dropped while it owns a
			// schema.
			sql(url, "DROP SCHEMA IF EXISTS i25b_src CASCADE", "DROP SCHEMA IF EXISTS i25b_dst CASCADE", 
				"DROP ROLE IF EXISTS i25b_src", "DROP ROLE IF EXISTS i25b_dst");
		}
	}
	
	/**
	 * Runs statements as the administrator.
	 * 
	 * @param pUrl the JDBC URL
	 * @param pStatements the statements
	 * @throws Exception if the database fails
	 */
	private static void sql(String pUrl, String... pStatements) throws Exception
	{
		// Connects as the environment's administrator. The statements run in order on one
		// connection in JDBC's default auto-commit mode, so each one takes effect at once. The
		// first failure throws and skips the rest.
		try (Connection con = DriverManager.getConnection(pUrl, System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
			 Statement stmt = con.createStatement())
		{
			for (String sStatement : pStatements)
			{
				stmt.execute(sStatement);
			}
		}
	}
	
	/**
	 * The launcher of the desktop package's start in this test: its end leaves the VM running.
	 */
	public static class StayingLauncher extends SwingApplication
	{
		/** the launcher that started last. */
		static StayingLauncher started;
		
		/**
		 * Creates the launcher.
		 */
		public StayingLauncher()
		{
			// Without this, disposing the launcher would end the VM, and the test run with it.
			setSystemExitOnDispose(false);
			
			// Keeping the newest instance lets the tests and disposeLauncher reach the launcher
			// that the desktop package created by name.
			started = this;
		}
		
	}	// StayingLauncher
	
}	// DeploymentTest
