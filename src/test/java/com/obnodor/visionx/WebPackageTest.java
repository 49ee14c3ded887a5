package com.obnodor.visionx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.catalina.startup.HostConfig;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.obnodor.apps.projx.screens.DataSourceWorkScreen;
import com.obnodor.rad.persist.jdbc.DBAccess;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.rad.server.security.AbstractSecurityManager;
import com.obnodor.rad.ui.vaadin.VaadinPageTest.DevTools;
import com.obnodor.visionx.beans.DeployFeature;
import com.obnodor.visionx.server.object.Deployment;

/**
 * Tests the web packages of applications where they are deployed: two new applications, each with a
 * work screen over a table of its database, are packed by {@link Deployment} with the zone's
 * <code>deployment.xml</code> and deployed as WAR into a Tomcat in its own JVM, which has only
 * Tomcat's libraries. Headless Chromium shows each application's web login and, after the login, the
 * screen with its rows. Runs against PostgreSQL from <code>PGHOST</code>, <code>PGPORT</code>,
 * <code>PGUSER</code>, <code>PGPASSWORD</code> and <code>PGDATABASE</code>; skipped without them or
 * without <code>chromium</code>.
 */
public class WebPackageTest
{
	/**
	 * Deploys the WARs of two applications into a Tomcat of its own and logs in to each in the browser;
	 * a source that doesn't compile gets no WAR.
	 * 
	 * @param pTemp a temporary directory
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testWarRunsInTomcat(@TempDir Path pTemp) throws Throwable
	{
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		assumeTrue(new File("/usr/bin/chromium").canExecute(), "no chromium");
		
		String url = "jdbc:postgresql://" + System.getenv("PGHOST") + ":" + (System.getenv("PGPORT") != null ? System.getenv("PGPORT") : "5432") 
		             + "/" + (System.getenv("PGDATABASE") != null ? System.getenv("PGDATABASE") : "postgres");
		String[] apps = {"i25_shop", "i25_crm"};
		
		Path home = GatePassed.installZone();
		GatePassed.license(ProductFeature.Development, ProductFeature.Installation);
		System.setProperty("visionx.compiler.classpath", "true");
		
		NewApplicationTest.session = GatePassed.session();
		GatePassed.set(NewApplicationTest.session.getWorkScreens(), "licenseChecked", Boolean.TRUE);
		
		File webapps = pTemp.resolve("tomcat/webapps").toFile();
		webapps.mkdirs();
		
		List<Process> processes = new ArrayList<Process>();
		
		try
		{
			for (String app : apps)
			{
				GatePassed.execute(url, "DROP SCHEMA IF EXISTS " + app + " CASCADE", "CREATE SCHEMA " + app,
						           "CREATE TABLE " + app + ".users (username VARCHAR(100), password VARCHAR(200))",
						           "CREATE TABLE " + app + ".v_accessrules (username VARCHAR(100), lifecyclename VARCHAR(200))",
						           "CREATE TABLE " + app + ".items (id INTEGER PRIMARY KEY, name VARCHAR(100))");
				
				NewApplicationTest.createApplication(app, url + "?currentSchema=" + app, System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
				NewApplicationTest.addWorkScreen(app, "ItemsWorkScreen");
				
				DBAccess dba = DBAccess.getDBAccess(url + "?currentSchema=" + app, System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
				dba.open();
				dba.executeStatement("INSERT INTO users VALUES (?, ?)", "anna", 
						             AbstractSecurityManager.getEncryptedPassword(Configuration.getApplicationZone(app).getConfig(), "secret"));
				dba.executeStatement("INSERT INTO v_accessrules VALUES (?, ?)", "anna", "com.example." + app + ".screens.Items");
				dba.executeStatement("INSERT INTO items VALUES (?, ?), (?, ?)", Integer.valueOf(1), app + " one", Integer.valueOf(2), app + " two");
				dba.close();
				
				// the screen shows the table ITEMS of the application's database
				String pkg = "com.example." + app + ".screens";
				Path dir = home.resolve("apps/" + app);
				
				Files.writeString(dir.resolve("src.server/" + pkg.replace('.', '/') + "/Items.java"), 
						          "package " + pkg + ";\n\npublic class Items extends com.example." + app + ".Session\n{\n"
						          + "\tpublic com.obnodor.rad.persist.jdbc.DBStorage getItems() throws Exception\n\t{\n"
						          + "\t\tcom.obnodor.rad.persist.jdbc.DBStorage storage = new com.obnodor.rad.persist.jdbc.DBStorage();\n"
						          + "\t\tstorage.setDBAccess(getDBAccess());\n\t\tstorage.setWritebackTable(\"items\");\n\t\tstorage.open();\n"
						          + "\t\treturn storage;\n\t}\n}\n");
				Files.writeString(dir.resolve("src.client/" + pkg.replace('.', '/') + "/ItemsWorkScreen.java"), 
						          "package " + pkg + ";\n\npublic class ItemsWorkScreen extends com.obnodor.apps.projx.screens.DataSourceWorkScreen\n{\n"
						          + "\tpublic ItemsWorkScreen(jvx.rad.application.IWorkScreenApplication pApplication, jvx.rad.remote.AbstractConnection pConnection, "
						          + "java.util.Map<String, Object> pParameter) throws Throwable\n\t{\n\t\tsuper(pApplication, pConnection, pParameter);\n"
						          + "\t\tcom.obnodor.rad.model.remote.RemoteDataBook items = new com.obnodor.rad.model.remote.RemoteDataBook();\n"
						          + "\t\titems.setDataSource(getDataSource());\n\t\titems.setName(\"items\");\n\t\titems.open();\n"
						          + "\t\tsetLayout(new jvx.rad.genui.layout.UIBorderLayout());\n\t\tadd(new jvx.rad.genui.control.UITable(items), jvx.rad.genui.layout.UIBorderLayout.CENTER);\n"
						          + "\t}\n}\n");
				
				DeployFeature feature = new DeployFeature();
				feature.setHtml5(true);
				
				try (InputStream war = new Deployment().createWar(app, feature).getInputStream())
				{
					Files.copy(war, new File(webapps, app + ".war").toPath());
				}
				
				// behind the trial check of the screen's superclass: the test build's copy, in WEB-INF/classes before the libraries
				try (FileSystem war = FileSystems.newFileSystem(new File(webapps, app + ".war").toPath()))
				{
					Path target = Files.createDirectories(war.getPath("WEB-INF/classes/com/obnodor/apps/projx/screens"));
					
					for (File file : new File(DataSourceWorkScreen.class.getProtectionDomain().getCodeSource().getLocation().toURI()
						                      .resolve("com/obnodor/apps/projx/screens/")).listFiles((d, n) -> n.startsWith("DataSourceWorkScreen")))
					{
						Files.copy(file.toPath(), target.resolve(file.getName()));
					}
				}
			}
			
			int port;
			
			try (ServerSocket socket = new ServerSocket(0))
			{
				port = socket.getLocalPort();
			}
			
			// the Tomcat: Tomcat's libraries and its start class, nothing else
			Path start = pTemp.resolve("start/" + TomcatMain.class.getName().replace('.', '/') + ".class");
			Files.createDirectories(start.getParent());
			Files.copy(WebPackageTest.class.getResourceAsStream("WebPackageTest$TomcatMain.class"), start);
			
			StringBuilder classpath = new StringBuilder(pTemp.resolve("start").toString());
			
			for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
			{
				if (entry.contains("tomcat-embed-core") || entry.contains("tomcat-annotations-api"))
				{
					classpath.append(File.pathSeparator).append(entry);
				}
			}
			
			processes.add(new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classpath.toString(), TomcatMain.class.getName(), 
					                         webapps.getParent(), String.valueOf(port))
					      .redirectErrorStream(true).redirectOutput(pTemp.resolve("tomcat.log").toFile()).start());
			
			for (String app : apps)
			{
				String page = "http://127.0.0.1:" + port + "/" + app + "/web/ui/";
				
				for (int i = 0; i < 120 && status(page) != 200; i++)
				{
					Thread.sleep(500);
				}
				
				Path profile = pTemp.resolve("chromium-" + app);
				
				processes.add(new ProcessBuilder("/usr/bin/chromium", "--headless", "--no-sandbox", "--disable-gpu", "--no-first-run", 
						                         "--user-data-dir=" + profile, "--remote-debugging-port=0", 
						                         page + "?Application.HomeScreen=com.example." + app + ".screens.ItemsWorkScreen")
						      .redirectErrorStream(true).redirectOutput(pTemp.resolve("chromium-" + app + ".log").toFile()).start());
				
				try (DevTools browser = DevTools.open(profile))
				{
					assertEquals("Login", browser.waitFor("document.getElementById('UserName') ? document.getElementById('OK').textContent : ''"));
					
					browser.login("anna", "secret");
					
					assertEquals(app + " one|" + app + " two", 
							     browser.waitFor("Array.from(document.querySelectorAll('.v-grid-body .v-grid-row')).map(r => r.textContent).join('|')"));
				}
			}
			
			Files.writeString(home.resolve("apps/i25_crm/src.server/Broken.java"), 
					          "public class Broken extends Missing\n{\n}\n");
			
			assertEquals("Compiler errors!", assertThrows(Exception.class, () -> new Deployment().createWar("i25_crm", new DeployFeature())).getMessage());
		}
		finally
		{
			for (Process process : processes)
			{
				process.destroy();
				process.waitFor(10, TimeUnit.SECONDS);
			}
			
			for (String app : apps)
			{
				GatePassed.execute(url, "DROP SCHEMA IF EXISTS " + app + " CASCADE");
			}
			
			System.clearProperty("visionx.compiler.classpath");
			GatePassed.restore();
		}
	}
	
	/**
	 * Gets the status of an address.
	 * 
	 * @param pUrl the address
	 * @return the HTTP status, or -1 if nothing answers
	 */
	private static int status(String pUrl)
	{
		try
		{
			return ((HttpURLConnection)new URL(pUrl).openConnection()).getResponseCode();
		}
		catch (Exception e)
		{
			return -1;
		}
	}
	
	//****************************************************************
	// Subclass definition
	//****************************************************************
	
	/**
	 * The start of the Tomcat in its own JVM: it deploys the WARs of <code>&lt;base&gt;/webapps</code>.
	 */
	public static final class TomcatMain
	{
		/**
		 * Starts the Tomcat on the loopback address.
		 * 
		 * @param pArgs the base directory and the port
		 * @throws Exception if it can't start
		 */
		public static void main(String[] pArgs) throws Exception
		{
			Tomcat tomcat = new Tomcat();
			tomcat.setBaseDir(pArgs[0]);
			tomcat.setPort(Integer.parseInt(pArgs[1]));
			tomcat.getConnector().setProperty("address", "127.0.0.1");
			tomcat.getHost().setAppBase(new File(pArgs[0], "webapps").getAbsolutePath());
			tomcat.getHost().addLifecycleListener(new HostConfig());
			tomcat.start();
			tomcat.getServer().await();
		}
	}
	
}	// WebPackageTest
