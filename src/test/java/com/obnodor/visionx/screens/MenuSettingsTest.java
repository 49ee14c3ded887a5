/*
 * Tests the menu and application settings screens against PostgreSQL. beforeAll creates a
 * repository and registers two applications, the first with its own database and login role. Each
 * test connects as admin, opens books on the master connection's data source and chains detail
 * books to the applications book through master references, so the selected application decides
 * which rows the details show. Sub connections named after life-cycle classes supply the settings
 * and global keystore books. Results are checked directly in the application's database and in its
 * config.xml, thumbnail and keystore files.
 */
package com.obnodor.visionx.screens;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.rad.model.remote.RemoteDataSource;
import com.obnodor.rad.persist.jdbc.DBAccess;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;
import com.obnodor.visionx.GatePassed;
import com.obnodor.visionx.NewApplicationTest;
import com.obnodor.visionx.persist.KeystoreStorage;
import com.obnodor.visionx.server.object.Database;

import jvx.rad.model.ModelException;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.model.condition.Equals;
import jvx.rad.remote.MasterConnection;
import jvx.rad.remote.SubConnection;

/**
 * Tests the menu arrangement and the application settings through the books that
 * <code>MenuWorkScreen</code> and <code>ApplicationSettingsWorkScreen</code> open on the administrator's
 * session and on their own life-cycle objects. Runs against PostgreSQL from <code>PGHOST</code>,
 * <code>PGPORT</code>, <code>PGUSER</code> and <code>PGPASSWORD</code>; skipped without them.
 */
public class MenuSettingsTest
{
	/** the repository database. */
	private static final String DATABASE = "j1_repo";
	
	/** the application, its database and the database's user. */
	private static final String APPLICATION = "j1_one";
	
	/** the second application. */
	private static final String SECOND = "j1_two";
	
	/** the JDBC URL of the database server, without database. */
	private static String server;
	
	/**
	 * Creates the repository, an application with its database and makes the repository the security
	 * manager's database of the VisionX zone.
	 * 
	 * @throws Exception if the setup fails
	 */
	@BeforeAll
	public static void beforeAll() throws Exception
	{
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		
		server = "jdbc:postgresql://" + System.getenv("PGHOST") + ":" + (System.getenv("PGPORT") != null ? System.getenv("PGPORT") : "5432") + "/";
		
		// All statements run against the postgres database. The role is created before the
		// database it owns, and the database name, role name and password are all APPLICATION.
		GatePassed.execute(server + "postgres", "drop database if exists " + DATABASE + " with (force)", "create database " + DATABASE,
				"drop database if exists " + APPLICATION + " with (force)", "drop role if exists " + APPLICATION, 
				"create role " + APPLICATION + " login password '" + APPLICATION + "'", "create database " + APPLICATION + " owner " + APPLICATION);
		
		// Paired with NewApplicationTest.tearDown in afterAll.
		NewApplicationTest.setUp();
		
		Database.createVisionXAnsi(server + DATABASE, System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
		GatePassed.useDatabase(server + DATABASE, System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
		
		// the first application's data source is its own database
		NewApplicationTest.createApplication(APPLICATION, server + APPLICATION, APPLICATION, APPLICATION);
		// testSettings uses the second application for per-application settings and for the global
		// default keystore.
		NewApplicationTest.createApplication(SECOND);
		
		// Creates the schema in the first application's database under that application's login;
		// testArrangeMenu later queries its WORKSCREENS table with the same credentials.
		new Database().createProjXAnsi(server + APPLICATION, APPLICATION, APPLICATION);
	}
	
	/**
	 * Drops the databases and gives back the configuration directory.
	 * 
	 * @throws Exception if dropping fails
	 */
	@AfterAll
	public static void afterAll() throws Exception
	{
		if (server != null)
		{
			NewApplicationTest.tearDown();
			
			// The role is dropped after the database, because PostgreSQL won't drop a role that
			// still owns a database.
			GatePassed.execute(server + "postgres", "drop database if exists " + DATABASE + " with (force)", "drop database if exists " + APPLICATION + " with (force)",
					"drop role if exists " + APPLICATION);
		}
	}
	
	/**
	 * Two screens are arranged in the application's menu as <code>MenuWorkScreen</code> writes them back:
	 * the second first, the first in a sub menu; the WORKSCREENS table holds the new order and structure.
	 * A screen without class name is refused.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testArrangeMenu() throws Throwable
	{
		MasterConnection con = GatePassed.connect("admin", "admin");
		
		try
		{
			// This data source is on the master connection itself, the administrator's session,
			// not on a life-cycle sub connection.
			RemoteDataSource dataSource = new RemoteDataSource(con);
			dataSource.open();
			
			RemoteDataBook applications = book(dataSource, "applications", null);
			applications.setSelectedRow(applications.searchNext(new Equals("ID", APPLICATION)));
			
			// Selecting the data source named default limits the screens book to the work screens
			// of that application and connection.
			RemoteDataBook dataSources = book(dataSource, "dataSources", new ReferenceDefinition(new String[] {"APPL_ID"}, applications, new String[] {"ID"}));
			dataSources.setSelectedRow(dataSources.searchNext(new Equals("NAME", "default")));
			
			// The two-column reference takes APPL_ID and CONN_ID from the APPL_ID and NAME of the
			// selected data source row.
			RemoteDataBook screens = book(dataSource, "dBWorkScreens", new ReferenceDefinition(new String[] {"APPL_ID", "CONN_ID"}, 
					                                                                              dataSources, new String[] {"APPL_ID", "NAME"}));
			
			String[] columns = {"TEXT", "CLASSNAME", "SEQUENCE"};
			
			screens.insert(false);
			// Orders is inserted with sequence 0 and Stock with 1, so the arrangement below has to
			// reverse them.
			screens.setValues(columns, new Object[] {"Orders", "com.example." + APPLICATION + ".screens.OrdersWorkScreen", BigDecimal.ZERO});
			screens.insert(false);
			screens.setValues(columns, new Object[] {"Stock", "com.example." + APPLICATION + ".screens.StockWorkScreen", BigDecimal.ONE});
			screens.saveAllRows();
			
			// Re-reads the saved rows from the server before they are rearranged.
			screens.reload();
			
			// as MenuWorkScreen.onClose writes the menu back
			String[][] arranged = {{"Stock", null}, {"Orders", "Sales"}};
			
			// The position in arranged becomes the sequence: Stock gets 0 and Orders 1. Stock's
			// null MENU_STRUCTURE keeps it at the top level, while Orders goes under Sales.
			for (int i = 0; i < arranged.length; i++)
			{
				screens.setSelectedRow(screens.searchNext(new Equals("TEXT", arranged[i][0])));
				screens.setValue("SEQUENCE", BigDecimal.valueOf(i));
				screens.setValue("MENU_STRUCTURE", arranged[i][1]);
				screens.saveSelectedRow();
			}
			
			// Reads the table with the application's own login, bypassing the books, so the checks
			// see what was actually stored.
			DBAccess dba = DBAccess.getDBAccess(server + APPLICATION, APPLICATION, APPLICATION);
			dba.open();
			
			try
			{
				assertEquals(Arrays.asList("Stock", "Orders"), dba.executeSql("select TEXT from WORKSCREENS order by SEQUENCE"));
				assertEquals(Arrays.asList("Sales"), dba.executeSql("select MENU_STRUCTURE from WORKSCREENS where TEXT = ?", "Orders"));
			}
			finally
			{
				dba.close();
			}
			
			// A row with a null CLASSNAME is refused on save, and restoreSelectedRow then drops it
			// from the book.
			screens.insert(false);
			screens.setValues(columns, new Object[] {"Nothing", null, BigDecimal.TEN});
			
			assertThrows(ModelException.class, () -> screens.saveSelectedRow());
			
			screens.restoreSelectedRow();
		}
		finally
		{
			con.close();
		}
	}
	
	/**
	 * The e-mail settings of two applications are saved into their config.xml through the
	 * <code>ApplicationSettings</code> object, with their auto-login user, welcome screen and thumbnail;
	 * two keystores are added to the first application's keystore.xml, one with a wrong password is
	 * refused, and the global VisionX keystore (the <code>Keystore</code> object) becomes the second
	 * application's default.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testSettings() throws Throwable
	{
		MasterConnection con = GatePassed.connect("admin", "admin");
		
		try
		{
			RemoteDataSource dataSource = new RemoteDataSource(con);
			dataSource.open();
			
			RemoteDataBook applications = book(dataSource, "applications", null);
			
			// Opens the ApplicationSettings life-cycle object; its email book follows the
			// applications book of the other data source.
			SubConnection sub = con.createSubConnection(ApplicationSettings.class.getName());
			sub.open();
			
			RemoteDataSource settingsSource = new RemoteDataSource(sub);
			settingsSource.open();
			
			RemoteDataBook email = book(settingsSource, "emailSettings", new ReferenceDefinition(new String[] {"APPL_ID"}, applications, new String[] {"ID"}));
			
			// the user goes through the list and back to the first application
			for (String app : new String[] {APPLICATION, SECOND, APPLICATION})
			{
				applications.setSelectedRow(applications.searchNext(new Equals("ID", app)));
				
				// each application's settings, as the details page shows them
				assertEquals(1, email.getRowCount());
				
				// Host and sender embed the application ID, so each config.xml can be told apart;
				// the third pass writes the first application's values again.
				email.setValues(new String[] {"SERVER", "PORT", "DEFAULT_SENDER", "TLSENABLED"}, 
						        new Object[] {"smtp." + app + ".example", BigDecimal.valueOf(587), "office@" + app + ".example", Boolean.TRUE});
				email.saveSelectedRow();
				
				// the start page: auto-login user and welcome screen; the design page: the thumbnail
				applications.setValues(new String[] {"AUTOLOGIN_USERNAME", "WELCOMESCREEN", "IMAGENAME", "IMAGEDATA"}, 
						               new Object[] {"guest", "com.example." + app + ".screens.OrdersWorkScreen", "/images/" + app + ".png", app.getBytes()});
				// Saving the application row writes the auto-login user and welcome screen to
				// config.xml and the image data to thumbnail.png.
				applications.saveSelectedRow();
			}
			
			// Each config.xml lies under apps/<id> in the directory named by the
			// Configuration.basedir property; the port is compared as the text 587.
			for (String app : new String[] {APPLICATION, SECOND})
			{
				XmlNode config = XmlWorker.readNode(new File(System.getProperty("Configuration.basedir"), "apps/" + app + "/config.xml"));
				
				assertEquals("smtp." + app + ".example", config.getNodeValue("/application/mail/smtp/host"));
				assertEquals("587", config.getNodeValue("/application/mail/smtp/port"));
				assertEquals("office@" + app + ".example", config.getNodeValue("/application/mail/smtp/defaultFrom"));
				assertEquals("true", config.getNodeValue("/application/mail/smtp/tlsEnabled"));
				assertEquals("guest", config.getNodeValue("/application/info/autologin_username"));
				assertEquals("com.example." + app + ".screens.OrdersWorkScreen", config.getNodeValue("/application/info/welcomescreen"));
				// The thumbnail file must hold exactly the bytes set as IMAGEDATA.
				assertArrayEquals(app.getBytes(), Files.readAllBytes(new File(System.getProperty("Configuration.basedir"), "apps/" + app + "/thumbnail.png").toPath()));
			}
			
			// Selects the first application again, so the keystore rows belong to it.
			applications.setSelectedRow(applications.searchNext(new Equals("ID", APPLICATION)));
			
			RemoteDataBook keystore = book(dataSource, "keystore", new ReferenceDefinition(new String[] {"APPL_ID"}, applications, new String[] {"ID"}));
			
			for (String name : new String[] {"Release", "Test"})
			{
				keystore.insert(false);
				keystore.setValues(new String[] {"NAME", "ALIAS", "STOREPASS", "DEFAULT", "FILE"}, 
						           new Object[] {name, "sign", "secret", "Release".equals(name) ? "Y" : "N", keystore("sign", "secret")});
				keystore.saveSelectedRow();
			}
			
			File dir = new File(System.getProperty("Configuration.basedir"), "apps/" + APPLICATION + "/ant/keystore");
			
			// keystore.xml lists one file node per saved keystore, so the two rows give 2.
			assertEquals(2, KeystoreStorage.createXmlWorker().read(new File(dir, "keystore.xml")).getNodes("/keystore/file").size());
			keystore.setSelectedRow(keystore.searchNext(new Equals("NAME", "Release")));
			
			// The default keystore's path ends in a file named after the Release row's ID.
			assertEquals(keystore.getValue("ID"), new File((String)KeystoreStorage.getDefaultKeystore(APPLICATION).get("KEYSTORE")).getName());
			
			keystore.insert(false);
			// STOREPASS differs from the password the file was stored with, so the save is refused
			// and the row is then discarded.
			keystore.setValues(new String[] {"NAME", "ALIAS", "STOREPASS", "FILE"}, new Object[] {"Wrong", "sign", "wrong", keystore("sign", "secret")});
			
			assertThrows(ModelException.class, () -> keystore.saveSelectedRow());
			
			keystore.restoreSelectedRow();
			// The settings sub connection is closed before the sub connection of the global
			// keystore is opened.
			sub.close();
			
			// the global keystore of VisionX, which an application without a default keystore signs with
			SubConnection global = con.createSubConnection(Keystore.class.getName());
			global.open();
			
			RemoteDataSource globalSource = new RemoteDataSource(global);
			globalSource.open();
			
			// The global keystore book has no master reference, because it isn't tied to an
			// application.
			RemoteDataBook visionx = book(globalSource, "keystore", null);
			visionx.insert(false);
			visionx.setValues(new String[] {"NAME", "ALIAS", "STOREPASS", "DEFAULT", "FILE"}, new Object[] {"VisionX", "sign", "secret", "Y", keystore("sign", "secret")});
			visionx.saveSelectedRow();
			
			// The second application has no keystore of its own, so its default resolves to the
			// file named after the global row's ID.
			assertEquals(visionx.getValue("ID"), new File((String)KeystoreStorage.getDefaultKeystore(SECOND).get("KEYSTORE")).getName());
			
			global.close();
		}
		finally
		{
			con.close();
		}
	}
	
	/**
	 * Opens a book of a data source.
	 * 
	 * @param pDataSource the data source
	 * @param pName the name of the book
	 * @param pMaster the master reference, or <code>null</code>
	 * @return the open book
	 * @throws ModelException if the book can't be opened
	 */
	private static RemoteDataBook book(RemoteDataSource pDataSource, String pName, ReferenceDefinition pMaster) throws ModelException
	{
		RemoteDataBook book = new RemoteDataBook();
		book.setDataSource(pDataSource);
		book.setName(pName);
		// A null reference leaves the book independent. Unlike the helper in
		// ApplicationSettingsTest, no write-back level or fetchAll is set here.
		book.setMasterReference(pMaster);
		book.open();
		
		return book;
	}
	
	/**
	 * Creates a keystore with one secret key.
	 * 
	 * @param pAlias the alias of the key
	 * @param pPassword the password
	 * @return the keystore file's content
	 * @throws Exception if the keystore can't be created
	 */
	private static byte[] keystore(String pAlias, String pPassword) throws Exception
	{
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		// load with null arguments initializes an empty keystore, which KeyStore requires before
		// entries can be set.
		ks.load(null, null);
		// The entry and the store use the same password, which the tests pass as STOREPASS.
		ks.setEntry(pAlias, new KeyStore.SecretKeyEntry(new SecretKeySpec(new byte[16], "AES")), new KeyStore.PasswordProtection(pPassword.toCharArray()));
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The serialized keystore is returned as the content for the FILE column.
		ks.store(out, pPassword.toCharArray());
		
		return out.toByteArray();
	}
	
}	// MenuSettingsTest
