package com.obnodor.visionx.screens;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.rad.model.remote.RemoteDataSource;
import com.obnodor.rad.persist.jdbc.DBAccess;
import com.obnodor.visionx.GatePassed;
import com.obnodor.visionx.NewApplicationTest;
import com.obnodor.visionx.server.AppManager;
import com.obnodor.visionx.server.object.Database;

import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IDataBook;
import jvx.rad.model.ModelException;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.remote.MasterConnection;
import jvx.rad.remote.SubConnection;

/**
 * Tests the translation of an application (job A30) as the Translation tab of the settings screen
 * does it: the <code>translation</code> book of the {@link ApplicationSettings} life-cycle object, saved
 * between <code>beginTransaction</code> and <code>endTransaction</code>, writes the application's
 * <code>translation_&lt;lang&gt;.xml</code>. Runs against PostgreSQL from <code>PGHOST</code>,
 * <code>PGPORT</code>, <code>PGUSER</code> and <code>PGPASSWORD</code>; skipped without them.
 */
public class TranslationTest
{
	/** the repository database. */
	private static final String DATABASE = "j2_translation";

	/** the application. */
	private static final String APP = "j2trans";

	/** the JDBC URL of the database server, without database. */
	private static String server;

	/**
	 * Creates the repository, makes it the security manager's database and creates the application.
	 * 
	 * @throws Exception if the repository or application can't be created
	 */
	@BeforeAll
	public static void setUp() throws Exception
	{
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		
		server = "jdbc:postgresql://" + System.getenv("PGHOST") + ":" + (System.getenv("PGPORT") != null ? System.getenv("PGPORT") : "5432") + "/";
		
		execute("drop database if exists " + DATABASE + " with (force)", "create database " + DATABASE);
		
		NewApplicationTest.setUp();
		NewApplicationTest.createApplication(APP);
		NewApplicationTest.addWorkScreen(APP, "OrdersWorkScreen");
		
		Database.createVisionXAnsi(server + DATABASE, System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
		GatePassed.useDatabase(server + DATABASE, System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
	}
	
	/**
	 * Drops the repository and gives back the configuration directory.
	 * 
	 * @throws Exception if dropping fails
	 */
	@AfterAll
	public static void tearDown() throws Exception
	{
		if (server != null)
		{
			NewApplicationTest.tearDown();
			
			execute("drop database if exists " + DATABASE + " with (force)");
		}
	}
	
	/**
	 * Two German texts are saved to <code>translation_de.xml</code> and read back, one is changed and the
	 * other deleted; a text moved to another application is refused.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testTranslate() throws Throwable
	{
		MasterConnection con = GatePassed.connect("admin", "admin");
		
		try
		{
			SubConnection sub = con.createSubConnection(ApplicationSettings.class.getName());
			sub.open();
			
			RemoteDataSource dataSource = new RemoteDataSource(sub);
			dataSource.open();
			
			// the application selected in the designer
			MemDataBook applications = new MemDataBook();
			applications.setName("applications");
			applications.getRowDefinition().addColumnDefinition(new ColumnDefinition("ID"));
			applications.open();
			applications.insert(false);
			applications.setValue("ID", APP);
			applications.saveSelectedRow();
			
			RemoteDataBook translations = translations(dataSource, applications);
			
			for (String[] text : new String[][] {{"Orders", "Bestellungen"}, {"Customers", "Kunden"}})
			{
				translations.insert(false);
				translations.setValues(new String[] {"LANG_CODE", "LANGUAGE", "DEFAULT", "TEXT", "TRANSLATION"},
						               new Object[] {"de", "German", "N", text[0], text[1]});
			}
			save(sub, translations);
			
			File file = new File(AppManager.getInstance(APP).getClientSourceDir(), "translation_de.xml");
			Properties properties = load(file);
			assertEquals("Bestellungen", properties.getProperty("Orders"));
			assertEquals("Kunden", properties.getProperty("Customers"));
			
			translations = translations(dataSource, applications);
			assertEquals(2, translations.getRowCount());
			
			translations.setSelectedRow(translations.searchNext(new jvx.rad.model.condition.Equals("TEXT", "Orders")));
			translations.setValue("TRANSLATION", "Aufträge");
			translations.setSelectedRow(translations.searchNext(new jvx.rad.model.condition.Equals("TEXT", "Customers")));
			translations.delete();
			
			save(sub, translations);
			
			// a text can't move to another application
			translations.setValue("APPL_ID", "j2other");
			RemoteDataBook book = translations;
			assertThrows(ModelException.class, () -> save(sub, book));
			translations.restoreSelectedRow();
			
			properties = load(file);
			assertEquals("Aufträge", properties.getProperty("Orders"));
			assertEquals(1, properties.size());
		}
		finally
		{
			con.close();
		}
	}
	
	/**
	 * Opens the translation book of the application as the settings screen does.
	 * 
	 * @param pDataSource the data source
	 * @param pApplications the applications book
	 * @return the book
	 * @throws ModelException if the book can't be opened
	 */
	private static RemoteDataBook translations(RemoteDataSource pDataSource, IDataBook pApplications) throws ModelException
	{
		RemoteDataBook translations = new RemoteDataBook();
		translations.setDataSource(pDataSource);
		translations.setName("translation");
		translations.setWritebackIsolationLevel(IDataBook.WriteBackIsolationLevel.DATASOURCE);
		translations.setMasterReference(new ReferenceDefinition(new String[] {"APPL_ID"}, pApplications, new String[] {"ID"}));
		translations.open();
		translations.fetchAll();
		
		return translations;
	}
	
	/**
	 * Saves the texts as the settings screen does when it closes.
	 * 
	 * @param pConnection the connection of the screen
	 * @param pTranslations the translation book
	 * @throws Throwable if saving fails
	 */
	private static void save(SubConnection pConnection, RemoteDataBook pTranslations) throws Throwable
	{
		pConnection.call("translation", "beginTransaction", APP);
		try
		{
			pTranslations.saveAllRows();
		}
		finally
		{
			pConnection.call("translation", "endTransaction", APP);
		}
	}
	
	/**
	 * Loads a translation file.
	 * 
	 * @param pFile the file
	 * @return the texts
	 * @throws Exception if the file can't be read
	 */
	private static Properties load(File pFile) throws Exception
	{
		Properties properties = new Properties();
		
		try (FileInputStream in = new FileInputStream(pFile))
		{
			properties.loadFromXML(in);
		}
		
		return properties;
	}
	
	/**
	 * Executes statements as the database administrator.
	 * 
	 * @param pStatements the statements
	 * @throws Exception if a statement fails
	 */
	private static void execute(String... pStatements) throws Exception
	{
		DBAccess dba = DBAccess.getDBAccess(server + "postgres", System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
		dba.open();
		
		try
		{
			for (String statement : pStatements)
			{
				dba.executeStatement(statement);
			}
		}
		finally
		{
			dba.close();
		}
	}
	
}	// TranslationTest
