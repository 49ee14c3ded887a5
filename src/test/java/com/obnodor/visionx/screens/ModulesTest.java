package com.obnodor.visionx.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.rad.model.remote.RemoteDataSource;
import com.obnodor.visionx.GatePassed;
import com.obnodor.visionx.NewApplicationTest;
import com.obnodor.visionx.server.object.Database;

import jvx.rad.io.FileHandle;
import jvx.rad.model.ModelException;
import jvx.rad.model.condition.Equals;
import jvx.rad.remote.MasterConnection;
import jvx.rad.remote.SubConnection;

/**
 * Tests the calls of the modules screen and of the new application wizard's module selection
 * (install or manage application modules), through a connection of the VisionX client to the screen's
 * life-cycle object. Runs against PostgreSQL from <code>PGHOST</code>, <code>PGUSER</code> and
 * <code>PGPASSWORD</code>; skipped without them.
 */
public class ModulesTest
{
	/** the repository database. */
	private static final String DATABASE = "j3_modules";
	
	/** the JDBC URL of the database server. */
	private static String server;
	
	/** the configuration directory. */
	private static Path home;
	
	/**
	 * Installs the zone and creates the repository in a new database.
	 * 
	 * @throws Exception if the zone or the database fails
	 */
	@BeforeAll
	public static void beforeAll() throws Exception
	{
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		
		server = "jdbc:postgresql://" + System.getenv("PGHOST") + ":" + (System.getenv("PGPORT") != null ? System.getenv("PGPORT") : "5432") + "/";
		
		GatePassed.execute(server + "postgres", "drop database if exists " + DATABASE + " with (force)", "create database " + DATABASE);
		
		NewApplicationTest.setUp();
		
		home = Path.of(System.getProperty("Configuration.basedir"));
		
		Database.createVisionXAnsi(server + DATABASE, System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
		GatePassed.useDatabase(server + DATABASE, System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
	}
	
	/**
	 * Drops the repository and gives back the configuration directory.
	 * 
	 * @throws Exception if the database fails
	 */
	@AfterAll
	public static void afterAll() throws Exception
	{
		if (server != null)
		{
			NewApplicationTest.tearDown();
			
			GatePassed.execute(server + "postgres", "drop database if exists " + DATABASE + " with (force)");
		}
	}
	
	/**
	 * Creates a module archive.
	 * 
	 * @param pName the module name, or <code>null</code> for an archive without descriptor
	 * @param pVersion the version
	 * @param pFile the file the module adds to the application
	 * @return the archive's content
	 * @throws Exception if the archive can't be written
	 */
	private static byte[] module(String pName, String pVersion, String pFile) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		try (ZipOutputStream zip = new ZipOutputStream(out))
		{
			if (pName != null)
			{
				zip.putNextEntry(new ZipEntry("module.xml"));
				zip.write(("<module><name>" + pName + "</name><version>" + pVersion + "</version><author>j3</author><sort>1</sort></module>")
						  .getBytes(StandardCharsets.UTF_8));
			}
			zip.putNextEntry(new ZipEntry("files/" + pFile));
			zip.write("module file".getBytes(StandardCharsets.UTF_8));
		}
		
		return out.toByteArray();
	}
	
	/**
	 * Opens a data book of the modules of the application.
	 * 
	 * @param pDataSource the data source
	 * @param pName the name of the storage
	 * @return the open book with the modules of the application
	 * @throws Throwable if the book can't be opened
	 */
	private static RemoteDataBook book(RemoteDataSource pDataSource, String pName) throws Throwable
	{
		RemoteDataBook book = new RemoteDataBook();
		book.setDataSource(pDataSource);
		book.setName(pName);
		book.setFilter(new Equals("APPL_ID", "j3mods"));
		book.open();
		
		return book;
	}
	
	/**
	 * The modules screen uploads two modules into an application, whose files land in the application
	 * and which the list shows; the same module again and an archive without <code>module.xml</code> are
	 * refused; a deleted module takes its files along. A standard module is installed and uninstalled
	 * with its check box, and installed again as the new application wizard does it.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testModules() throws Throwable
	{
		NewApplicationTest.createApplication("j3mods");
		
		MasterConnection con = GatePassed.connect("admin", "admin");
		
		try
		{
			SubConnection sub = con.createSubConnection(Modules.class.getName());
			sub.open();
			
			RemoteDataSource dataSource = new RemoteDataSource(sub);
			dataSource.open();
			
			RemoteDataBook modules = book(dataSource, "modules");
			
			for (String name : new String[] {"Audit", "Notes"})
			{
				Object[] result = sub.call(new String[] {"modules", "modules"}, new String[] {"insertArchive", "isRestart"}, 
						                   new Object[][] {{"j3mods", new FileHandle(name + ".zip", module(name, "1.0", "src.client/" + name + ".txt"))}, null});
				
				assertEquals(Boolean.FALSE, result[1]);
				assertTrue(Files.exists(home.resolve("apps/j3mods/src.client/" + name + ".txt")));
			}
			
			modules.reload();
			
			assertEquals(2, modules.getRowCount());
			assertEquals("Audit", modules.getDataRow(0).getValue("NAME"));
			assertEquals("Notes", modules.getDataRow(1).getValue("NAME"));
			
			assertEquals("The module 'Audit', Version '1.0', Author 'j3' is already installed!", assertThrows(ModelException.class, 
					     () -> sub.call("modules", "insertArchive", "j3mods", new FileHandle("Audit2.zip", module("Audit", "1.1", "x.txt")))).getMessage());
			assertEquals("Invalid module archive.", assertThrows(ModelException.class, 
					     () -> sub.call("modules", "insertArchive", "j3mods", new FileHandle("Bad.zip", module(null, null, "x.txt")))).getMessage());
			
			modules.setSelectedRow(0);
			modules.delete();
			modules.saveSelectedRow();
			modules.reload();
			
			assertEquals(1, modules.getRowCount());
			assertFalse(Files.exists(home.resolve("apps/j3mods/src.client/Audit.txt")));
			
			// a standard module of VisionX
			Path dir = Files.createDirectories(home.resolve("apps/visionx/resources/application/modules"));
			Files.write(dir.resolve("chart.zip"), module("Chart", "2.0", "src.client/chart.txt"));
			
			RemoteDataBook standard = book(dataSource, "standardModules");
			
			assertEquals(1, standard.getRowCount());
			assertEquals(Boolean.FALSE, standard.getValue("INSTALLED"));
			
			standard.setValue("INSTALLED", Boolean.TRUE);
			standard.saveSelectedRow();
			standard.reload();
			
			assertTrue(Files.exists(home.resolve("apps/j3mods/src.client/chart.txt")));
			assertEquals(Boolean.TRUE, standard.getValue("INSTALLED"));
			
			standard.setValue("INSTALLED", Boolean.FALSE);
			standard.saveSelectedRow();
			
			assertFalse(Files.exists(home.resolve("apps/j3mods/src.client/chart.txt")));
			
			// the module selection of the new application wizard
			RemoteDataSource master = new RemoteDataSource(con);
			master.open();
			
			RemoteDataBook available = new RemoteDataBook();
			available.setDataSource(master);
			available.setName("moduleManager.availableModules");
			available.open();
			
			assertEquals("Chart", available.getValue("NAME"));
			
			con.call("moduleManager", "install", "j3mods", available.getValue("PACKAGE"));
			
			assertTrue(Files.exists(home.resolve("apps/j3mods/src.client/chart.txt")));
		}
		finally
		{
			con.close();
		}
	}
}
