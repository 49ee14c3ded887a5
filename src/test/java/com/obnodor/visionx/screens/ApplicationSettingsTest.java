/*
 * Exercises the application settings screens against a PostgreSQL repository that setUp builds
 * along with the application. Each test connects as admin and opens a sub connection named after a
 * screen's life-cycle class. It then reads and writes detail books that follow a one-row memory
 * book holding the test application. Saved rows are checked against the files the server writes:
 * the translation XML, web.xml, the style sheet, the image mapping and the mobile XML files. The
 * translation book is only ever saved through save, which brackets the write in beginTransaction
 * and endTransaction calls on the same sub connection.
 */
package com.obnodor.visionx.screens;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.rad.model.remote.RemoteDataSource;
import com.obnodor.rad.persist.jdbc.DBAccess;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;
import com.obnodor.visionx.GatePassed;
import com.obnodor.visionx.NewApplicationTest;
import com.obnodor.visionx.ProductFeature;
import com.obnodor.visionx.persist.ReactUISettingsStorage;
import com.obnodor.visionx.persist.VaadinUISettingsStorage;
import com.obnodor.visionx.server.AppManager;
import com.obnodor.visionx.server.object.Database;

import jvx.rad.genui.UIImage;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IDataBook;
import jvx.rad.model.ModelException;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.remote.MasterConnection;
import jvx.rad.remote.SubConnection;

/**
 * Tests the settings screens of an application through their books, as VisionX's client opens them
 * with the screens' life-cycle objects: the translation, where the <code>translation</code>
 * book of {@link ApplicationSettings}, saved between <code>beginTransaction</code> and
 * <code>endTransaction</code>, writes the application's <code>translation_&lt;lang&gt;.xml</code>, and
 * the web and mobile front ends of {@link VaadinUIApplicationSettings},
 * {@link ReactUIApplicationSettings} and {@link MobileApplicationSettings}. Runs against PostgreSQL from <code>PGHOST</code>,
 * <code>PGPORT</code>, <code>PGUSER</code> and <code>PGPASSWORD</code>; skipped without them.
 */
public class ApplicationSettingsTest
{
	/** the repository database. */
	private static final String DATABASE = "j2_settings";

	/** the application. */
	private static final String APP = "j2settings";

	/** the style sheet of the web front end, with the theme that the web settings choose. */
	private static final String CSS = "@import url('./theme-blue.css');\n\n.orders { color: red; }\n";
	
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
		// In a @BeforeAll method a failed assumption skips the whole class and leaves server null,
		// which tearDown checks before dropping anything.
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		
		server = "jdbc:postgresql://" + System.getenv("PGHOST") + ":" + (System.getenv("PGPORT") != null ? System.getenv("PGPORT") : "5432") + "/";
		
		// Dropping first removes a repository left by an earlier run; force ends sessions still
		// connected to it, which would otherwise block the drop.
		execute("drop database if exists " + DATABASE + " with (force)", "create database " + DATABASE);
		
		NewApplicationTest.setUp();
		// The licensed features include Html5 and Mobile besides Development, matching the web and
		// mobile settings screens that testFrontEnds opens.
		GatePassed.license(ProductFeature.Development, ProductFeature.Html5, ProductFeature.Mobile);
		NewApplicationTest.createApplication(APP);
		NewApplicationTest.addWorkScreen(APP, "OrdersWorkScreen");
		
		// The repository schema is created in the fresh database before that database is made the
		// one the admin connections use.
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
		// Nothing was created when the assumption skipped the class, so there is nothing to tear
		// down.
		if (server != null)
		{
			NewApplicationTest.tearDown();
			
			execute("drop database if exists " + DATABASE + " with (force)");
		}
	}
	
	/**
	 * Two German texts are saved to <code>translation_de.xml</code> beside the application's
	 * <code>translation.xml</code> and listed again, one is changed and the other deleted; a text moved to
	 * another application is refused.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testTranslate() throws Throwable
	{
		MasterConnection con = GatePassed.connect("admin", "admin");
		
		try
		{
			// The sub connection is kept as well, because save calls the translation object's
			// transaction methods on it.
			RemoteDataSource dataSource = dataSource(con, ApplicationSettings.class);
			SubConnection sub = (SubConnection)dataSource.getConnection();
			
			// Every detail book opened by book follows this one-row book, so it only shows rows
			// whose APPL_ID is the test application.
			MemDataBook applications = applications();
			
			RemoteDataBook translations = book(dataSource, applications, "translation");
			
			// Each pass inserts and fills a new row; neither row is stored until save writes both
			// inside one transaction.
			for (String[] text : new String[][] {{"Orders", "Bestellungen"}, {"Customers", "Kunden"}})
			{
				translations.insert(false);
				translations.setValues(new String[] {"LANG_CODE", "LANGUAGE", "DEFAULT", "TEXT", "TRANSLATION"},
						               new Object[] {"de", "German", "N", text[0], text[1]});
			}
			save(sub, translations);
			
			// The file is read back as XML properties keyed by the source text, so each saved row
			// becomes one key.
			File file = new File(AppManager.getInstance(APP).getClientSourceDir(), "translation_de.xml");
			Properties properties = load(file);
			assertEquals("Bestellungen", properties.getProperty("Orders"));
			assertEquals("Kunden", properties.getProperty("Customers"));
			
			// Reopening the book reads the rows from the server again, so the count of 2 shows the
			// saved texts are listed back, not just held by the client book.
			translations = book(dataSource, applications, "translation");
			assertEquals(2, translations.getRowCount());
			
			// searchNext returns the index of the first matching row, which becomes the selection;
			// the change and the deletion stay pending until the save below stores both.
			translations.setSelectedRow(translations.searchNext(new Equals("TEXT", "Orders")));
			translations.setValue("TRANSLATION", "Aufträge");
			translations.setSelectedRow(translations.searchNext(new Equals("TEXT", "Customers")));
			translations.delete();
			
			save(sub, translations);
			
			// a text can't move to another application
			translations.setValue("APPL_ID", "j2other");
			// APPL_ID is changed on whichever row is selected after the deletion. The lambda needs
			// an effectively final variable, and translations is reassigned above, so it gets this
			// second reference.
			RemoteDataBook book = translations;
			assertThrows(ModelException.class, () -> save(sub, book));
			// Discards the refused change; save's finally block has already ended the transaction,
			// so the files keep what the previous save wrote.
			translations.restoreSelectedRow();
			
			properties = load(file);
			assertEquals("Aufträge", properties.getProperty("Orders"));
			// A single remaining key shows the deleted Customers text was removed from the file.
			assertEquals(1, properties.size());
			
			// the application loads its translation from its classes
			assertEquals(properties, load(new File(AppManager.getInstance(APP).getClientClassDir(), "translation_de.xml")));
		}
		finally
		{
			con.close();
		}
	}
	
	/**
	 * The web front end gets two init parameters in its <code>web.xml</code>, its style sheet (whose
	 * import names the theme) and its favicon, and its settings still open without the style sheet;
	 * two images are mapped in <code>imagemapping_web.xml</code>, the React front end gets two
	 * parameters in <code>mobile.xml</code> and the mobile style two values in
	 * <code>mobile_style.xml</code>. A second row of web settings and a style sheet outside the React
	 * UI are refused.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testFrontEnds() throws Throwable
	{
		File zone = AppManager.getInstance(APP).getApplicationZone().getDirectory();
		byte[] favicon = Files.readAllBytes(new File(zone, "WebContent/favicon.ico").toPath());
		// Changing the last byte makes the new favicon differ in general from the one on disk, so
		// the comparison after saving shows the new content was written.
		favicon[favicon.length - 1] = 1;
		
		MasterConnection con = GatePassed.connect("admin", "admin");
		
		try
		{
			MemDataBook applications = applications();
			
			// Settings - Web
			RemoteDataSource dataSource = dataSource(con, VaadinUIApplicationSettings.class);
			
			// The web settings book holds the application's single settings row, already selected
			// after fetchAll; its MODE starts as standard.
			RemoteDataBook web = book(dataSource, applications, "webSettings");
			assertEquals("standard", web.getValue("MODE"));
			
			web.setValues(new String[] {"MODE", "MENU_POSITION", "CSS", "FAVICON"}, new Object[] {"corporation", "right", CSS, favicon});
			web.saveSelectedRow();
			// The theme is taken from the saved style sheet's import: ./theme-blue.css yields
			// Blue.
			assertEquals("Blue", web.getValue("APPLICATION_THEME"));
			
			// The web settings are stored as init parameters of the VaadinUI servlet in web.xml.
			XmlNode servlet = VaadinUISettingsStorage.findServletNode(XmlWorker.readNode(new File(zone, "WebContent/WEB-INF/web.xml")), "VaadinUI");
			assertEquals("corporation", VaadinUISettingsStorage.findParamNode(servlet, "Application.mode").getNodeValue("param-value"));
			assertEquals("right", VaadinUISettingsStorage.findParamNode(servlet, "Application.Menu.position").getNodeValue("param-value"));
			// The style sheet is compared in full as UTF-8, so the save must write the CSS
			// unchanged, import line included.
			assertEquals(CSS, new String(Files.readAllBytes(new File(zone, "WebContent/application.css").toPath()), StandardCharsets.UTF_8));
			assertArrayEquals(favicon, Files.readAllBytes(new File(zone, "WebContent/favicon.ico").toPath()));
			
			// the theme "jvx" is kept
			web.setValue("THEME", "jvx");
			web.saveSelectedRow();
			assertEquals("jvx", book(dataSource, applications, "webSettings").getValue("THEME"));
			
			// A second row of web settings is refused; web is never reassigned, so the lambda can
			// use it directly, and restoreSelectedRow drops the inserted row.
			web.insert(false);
			assertThrows(ModelException.class, () -> web.saveSelectedRow());
			web.restoreSelectedRow();
			
			// the settings of an application whose style sheet is gone still open
			Files.delete(new File(zone, "WebContent/application.css").toPath());
			// With the style sheet deleted, reopening the book must still yield MODE, which comes
			// from web.xml.
			assertEquals("corporation", book(dataSource, applications, "webSettings").getValue("MODE"));
			
			// The image mapping book already lists one row per resource name, so each pass selects
			// an existing row instead of inserting one.
			RemoteDataBook mapping = book(dataSource, applications, "imageMapping");
			for (String name : new String[] {UIImage.MESSAGE_QUESTION_SMALL, UIImage.PASTE_SMALL})
			{
				mapping.setSelectedRow(mapping.searchNext(new Equals("RESOURCENAME", name)));
				mapping.setValue("MAPPING", "/com/example/" + APP + "/images/" + name + ".png");
			}
			mapping.saveAllRows();
			
			Properties properties = load(new File(AppManager.getInstance(APP).getClientSourceDir(), "imagemapping_web.xml"));
			// The stored value is the mapping path followed by ;mapping=true, and only the two
			// mapped names are written, hence a size of 2.
			assertEquals("/com/example/" + APP + "/images/" + UIImage.PASTE_SMALL + ".png;mapping=true", properties.getProperty(UIImage.PASTE_SMALL));
			assertEquals(2, properties.size());
			
			// Settings - Web (next generation)
			RemoteDataBook react = book(dataSource(con, ReactUIApplicationSettings.class), applications, "webSettings");
			// The React settings come from their own life-cycle object under the same book name
			// webSettings, and they are written to mobile.xml.
			react.setValues(new String[] {"MODE", "COLORSCHEME"}, new Object[] {"corporation", "dark"});
			react.saveSelectedRow();
			
			XmlNode mobile = XmlWorker.readNode(new File(zone, "mobile.xml"));
			assertEquals("corporation", ReactUISettingsStorage.getParameter(mobile, "Mobile.layout"));
			assertEquals("dark", ReactUISettingsStorage.getParameter(mobile, "Mobile.colorScheme"));
			
			// A style sheet path at the top of the zone, outside the React UI, is refused; since
			// config.css must still not exist afterwards, the refusal happens before anything is
			// written.
			react.setValues(new String[] {"CSS_PATH", "CSS"}, new Object[] {new File(zone, "config.css").getAbsolutePath(), ".x {}"});
			assertThrows(ModelException.class, () -> react.saveSelectedRow());
			react.restoreSelectedRow();
			assertFalse(new File(zone, "config.css").exists());
			
			// Settings - Mobile
			RemoteDataBook style = book(dataSource(con, MobileApplicationSettings.class), applications, "mobileStyle");
			// The mobile style may have no row yet, so one is inserted only when the book is
			// empty; either way saveSelectedRow writes the selected row.
			if (style.getRowCount() == 0)
			{
				style.insert(false);
			}
			style.setValues(new String[] {"MENU_MODE", "THEME_COLOR"}, new Object[] {"grid", "#2e7d32"});
			style.saveSelectedRow();
			
			XmlNode mobileStyle = XmlWorker.readNode(new File(zone, "mobile_style.xml"));
			assertEquals("grid", mobileStyle.getNodeValue("/style/menu/mode"));
			assertEquals("#2e7d32", mobileStyle.getNodeValue("/style/theme/color"));
		}
		finally
		{
			con.close();
		}
	}
	
	/**
	 * Opens the data source of a settings screen, with the screen's life-cycle object.
	 * 
	 * @param pConnection the connection of VisionX
	 * @param pLifeCycle the life-cycle object of the screen
	 * @return the data source
	 * @throws Throwable if it can't be opened
	 */
	private static RemoteDataSource dataSource(MasterConnection pConnection, Class<?> pLifeCycle) throws Throwable
	{
		// The sub connection is named after the life-cycle class's full name and must be open
		// before the data source on it is opened.
		SubConnection sub = pConnection.createSubConnection(pLifeCycle.getName());
		sub.open();
		
		RemoteDataSource dataSource = new RemoteDataSource(sub);
		dataSource.open();
		
		return dataSource;
	}
	
	/**
	 * Opens a book of a settings screen, the details of the selected application, as the screen does.
	 * 
	 * @param pDataSource the data source of the screen
	 * @param pApplications the applications of the designer
	 * @param pName the book name
	 * @return the book with all rows
	 * @throws ModelException if the book can't be opened
	 */
	private static RemoteDataBook book(RemoteDataSource pDataSource, IDataBook pApplications, String pName) throws ModelException
	{
		RemoteDataBook book = new RemoteDataBook();
		book.setDataSource(pDataSource);
		book.setName(pName);
		// With DATASOURCE isolation, moving the selection doesn't store the row left behind, so
		// edits over several rows wait for an explicit save; in testTranslate this keeps every
		// write inside save's transaction.
		book.setWritebackIsolationLevel(IDataBook.WriteBackIsolationLevel.DATASOURCE);
		// Rows are filtered on APPL_ID matching the ID of the master's selected row.
		book.setMasterReference(new ReferenceDefinition(new String[] {"APPL_ID"}, pApplications, new String[] {"ID"}));
		book.open();
		// fetchAll loads every row so that getRowCount counts all of them.
		book.fetchAll();
		
		return book;
	}
	
	/**
	 * Creates the application list of the designer, with the application of the test selected.
	 * 
	 * @return the applications
	 * @throws ModelException if the book can't be filled
	 */
	private static MemDataBook applications() throws ModelException
	{
		MemDataBook applications = new MemDataBook();
		applications.setName("applications");
		// Only ID is needed, because the detail books reference no other column.
		applications.getRowDefinition().addColumnDefinition(new ColumnDefinition("ID"));
		applications.open();
		applications.insert(false);
		applications.setValue("ID", APP);
		// The saved row stays selected, so it is the master row the detail books follow.
		applications.saveSelectedRow();
		
		return applications;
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
		// Both calls go to the server object named translation with APP as the argument;
		// endTransaction runs in finally, so a refused save, as in testTranslate, still ends the
		// transaction.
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
			// loadFromXML reads the XML properties format; try-with-resources closes the stream
			// even when parsing fails.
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
		// Connects to the postgres database, since PostgreSQL refuses to drop the database a
		// session is connected to.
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
			// Runs even when a statement fails; the statements after the failing one are not
			// executed.
			dba.close();
		}
	}
	
}	// ApplicationSettingsTest
