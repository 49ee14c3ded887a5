/*
 * Runs DBTranslator against PostgreSQL in two ways: directly on an open DBAccess, checking the
 * columns and rows of its original and translated texts, and through a client MasterConnection
 * whose session object TranslationSession creates the translator on the application's database.
 * Each test builds its own schema, drops it again in finally and is skipped when the PG
 * environment variables are missing. The second test also points Configuration.basedir at a
 * temporary directory holding a generated config.xml and restores the previous value afterwards.
 */
package com.obnodor.apps.server.object;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.rad.model.remote.RemoteDataSource;
import com.obnodor.rad.persist.jdbc.DBAccess;
import com.obnodor.rad.server.DirectServerConnection;
import com.obnodor.rad.server.GenericBean;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.visionx.GatePassed;

import jvx.rad.model.SortDefinition;
import jvx.rad.model.condition.Equals;
import jvx.rad.remote.MasterConnection;
import jvx.rad.server.SessionContext;

/**
 * Tests {@link DBTranslator} on tables where the original texts' <code>WOSC_ID</code> is a foreign key to
 * <code>WORKSCREENS</code>, and its translations through the view <code>V_TRANSLATEDTEXT</code>, each test in a schema
 * of its own. Runs against PostgreSQL from <code>PGHOST</code>,
 * <code>PGPORT</code>, <code>PGUSER</code>, <code>PGPASSWORD</code> and <code>PGDATABASE</code>; skipped without them.
 */
public class DBTranslatorTest
{
	/**
	 * The original texts of two screens are read with their screens (the translator's own link, no second link
	 * of the foreign key) and translated, each translation with its original text.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testOriginalTextsOfScreens() throws Exception
	{
		// Without host, user and password the test is skipped, not failed; port and database fall
		// back to 5432 and postgres below.
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		
		String server = "jdbc:postgresql://" + System.getenv("PGHOST") + ":" + (System.getenv("PGPORT") != null ? System.getenv("PGPORT") : "5432") 
		                + "/" + (System.getenv("PGDATABASE") != null ? System.getenv("PGDATABASE") : "postgres");
		
		// Dropping with CASCADE first removes a schema left behind by an aborted run, so the
		// inserts with fixed IDs cannot collide.
		GatePassed.execute(server, "DROP SCHEMA IF EXISTS i43_translator CASCADE", "CREATE SCHEMA i43_translator", 
				"CREATE TABLE i43_translator.workscreens (id INTEGER PRIMARY KEY, classname VARCHAR(200), text VARCHAR(40))",
				"CREATE TABLE i43_translator.originaltext (id INTEGER PRIMARY KEY, wosc_id INTEGER REFERENCES i43_translator.workscreens (id), text VARCHAR(40))",
				"CREATE TABLE i43_translator.languages (id INTEGER PRIMARY KEY, language VARCHAR(40))",
				"CREATE TABLE i43_translator.translatedtext (id SERIAL PRIMARY KEY, orte_id INTEGER REFERENCES i43_translator.originaltext (id), "
				+ "lang_id INTEGER REFERENCES i43_translator.languages (id), text VARCHAR(40))",
				"INSERT INTO i43_translator.workscreens VALUES (1, 'apps.OrdersWorkScreen', 'Orders'), (2, 'apps.ClientWorkScreen', 'Client')",
				"INSERT INTO i43_translator.originaltext VALUES (1, 1, 'Save'), (2, 2, 'Name')", 
				"INSERT INTO i43_translator.languages VALUES (1, 'German')");
		
		// currentSchema makes the unqualified table names used by the translator resolve to the
		// test schema.
		DBAccess dba = DBAccess.getDBAccess(server + "?currentSchema=i43_translator", System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
		dba.open();
		
		try
		{
			DBTranslator translator = new DBTranslator();
			translator.setDBDataSource(dba);
			
			// WOSC_CLASSNAME and WOSC_TEXT are the columns of the linked WORKSCREENS row; only
			// these two appear, so the foreign key adds no second link.
			assertEquals("[ID, WOSC_ID, TEXT, WOSC_CLASSNAME, WOSC_TEXT]", Arrays.toString(translator.getOriginalText().getMetaData().getColumnNames()));
			
			// No condition and sorting by ID put the rows in key order, so indices 0 and 1 match
			// originals 1 and 2.
			List<Object[]> texts = translator.getOriginalText().fetch(null, new SortDefinition("ID"), 0, -1);
			assertEquals("[1, 1, Save, apps.OrdersWorkScreen, Orders]", Arrays.toString(texts.get(0)));
			assertEquals("[2, 2, Name, apps.ClientWorkScreen, Client]", Arrays.toString(texts.get(1)));
			
			// the translation gets its language and original text by the foreign keys' own links
			Object[] translated = translator.getTranslatedText().insert(new Object[] {null, texts.get(1)[0], BigDecimal.ONE, "Name (de)"});
			// The two values that were not passed come from the links: the language of ID 1 is
			// German and the original of ID 2 is Name; the empty table gives the SERIAL ID 1.
			assertEquals("[1, 2, 1, Name (de), German, Name]", Arrays.toString(translated));
		}
		finally
		{
			dba.close();
			GatePassed.execute(server, "DROP SCHEMA IF EXISTS i43_translator CASCADE");
		}
	}
	
	/**
	 * A client inserts two translations through the view's storage, each with its language and original text,
	 * and reads them back through the view with the keys that the table's sequence gave them; an update through
	 * the view is written to the table.
	 * 
	 * @param pBaseDir the configuration directory of the test application
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testTranslationsThroughView(@TempDir Path pBaseDir) throws Throwable
	{
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		
		String server = "jdbc:postgresql://" + System.getenv("PGHOST") + ":" + (System.getenv("PGPORT") != null ? System.getenv("PGPORT") : "5432") 
		                + "/" + (System.getenv("PGDATABASE") != null ? System.getenv("PGDATABASE") : "postgres");
		
		// This schema has a view joining each translation with its original text and language, the
		// storage the client reaches below.
		GatePassed.execute(server, "DROP SCHEMA IF EXISTS i50_translator CASCADE", "CREATE SCHEMA i50_translator", 
				"CREATE TABLE i50_translator.originaltext (id INTEGER PRIMARY KEY, text VARCHAR(40))",
				"CREATE TABLE i50_translator.languages (id INTEGER PRIMARY KEY, language VARCHAR(40))",
				"CREATE TABLE i50_translator.translatedtext (id SERIAL PRIMARY KEY, orte_id INTEGER REFERENCES i50_translator.originaltext (id), "
				+ "lang_id INTEGER REFERENCES i50_translator.languages (id), text VARCHAR(40))",
				"CREATE VIEW i50_translator.v_translatedtext AS SELECT t.id, t.orte_id, o.text AS orte_text, t.lang_id, l.language AS lang_language, t.text "
				+ "FROM i50_translator.translatedtext t JOIN i50_translator.originaltext o ON o.id = t.orte_id JOIN i50_translator.languages l ON l.id = t.lang_id",
				"INSERT INTO i50_translator.originaltext VALUES (1, 'Save'), (2, 'Name')", 
				"INSERT INTO i50_translator.languages VALUES (1, 'German'), (2, 'French')");
		
		// The configuration must lie in apps/<application name>/config.xml under the base
		// directory, with translation as the name the connection uses.
		File app = new File(pBaseDir.toFile(), "apps/translation");
		app.mkdirs();
		// The security manager accepts any user with the password secret, the master session
		// creates the translator, and the database URL selects the test schema.
		Files.write(new File(app, "config.xml").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<application>\n"
				+ "  <securitymanager><class>" + MaintenanceTest.TestSecurityManager.class.getName() + "</class></securitymanager>\n"
				+ "  <lifecycle><mastersession>" + TranslationSession.class.getName() + "</mastersession></lifecycle>\n"
				+ "  <database><url>" + server + "?currentSchema=i50_translator</url></database>\n"
				+ "</application>\n").getBytes(StandardCharsets.UTF_8));
		
		// The previous value is kept for restoring in finally; Configuration.cleanup follows every
		// change of the property, so the configuration in use matches the current directory.
		String previousBaseDir = System.getProperty("Configuration.basedir");
		System.setProperty("Configuration.basedir", pBaseDir.toString());
		Configuration.cleanup();
		
		MasterConnection con = new MasterConnection(new DirectServerConnection());
		con.setApplicationName("translation");
		con.setUserName("translator");
		con.setPassword("secret");
		con.setAliveInterval(-1);
		
		try
		{
			// The login goes through TestSecurityManager, so the fixed password below is required.
			con.open();
			
			RemoteDataSource dataSource = new RemoteDataSource(con);
			dataSource.open();
			
			RemoteDataBook book = new RemoteDataBook();
			book.setDataSource(dataSource);
			// The storage translations of the object translator, which TranslationSession delivers
			// through getTranslator.
			book.setName("translator.translations");
			book.open();
			
			// Two rows are inserted before one saveAllRows sends both; their IDs come from the
			// table's SERIAL, so they become 1 and 2 in insert order.
			book.insert(false);
			book.setValue("ORTE_ID", BigDecimal.valueOf(1));
			book.setValue("LANG_ID", BigDecimal.valueOf(1));
			book.setValue("TEXT", "Speichern");
			book.insert(false);
			book.setValue("ORTE_ID", BigDecimal.valueOf(2));
			book.setValue("LANG_ID", BigDecimal.valueOf(2));
			book.setValue("TEXT", "Nom");
			book.saveAllRows();
			
			// After sorting by ID, reloading and fetching all rows, row 0 is the first insert; the
			// view also returns the joined original text and language of each row.
			book.setSort(new SortDefinition("ID"));
			book.reload();
			book.fetchAll();
			assertEquals("[1, 1, Save, 1, German, Speichern]", Arrays.toString(book.getDataRow(0).getValues(null)));
			assertEquals("[2, 2, Name, 2, French, Nom]", Arrays.toString(book.getDataRow(1).getValues(null)));
			
			// Selecting the row by its text before changing it makes saveSelectedRow write exactly
			// that translation through the view.
			book.setSelectedRow(book.searchNext(new Equals("TEXT", "Nom")));
			book.setValue("TEXT", "Nom (fr)");
			book.saveSelectedRow();
			book.reload();
			// The row is searched by ID after the reload, because the reload may change the row
			// order.
			assertEquals("Nom (fr)", book.getDataRow(book.searchNext(new Equals("ID", BigDecimal.valueOf(2)))).getValue("TEXT"));
		}
		finally
		{
			con.close();
			
			if (previousBaseDir == null)
			{
				System.clearProperty("Configuration.basedir");
			}
			else
			{
				System.setProperty("Configuration.basedir", previousBaseDir);
			}
			Configuration.cleanup();
			
			GatePassed.execute(server, "DROP SCHEMA IF EXISTS i50_translator CASCADE");
		}
	}
	
	/**
	 * The life-cycle object of the test application: it holds the translator, as an application injects it.
	 */
	public static class TranslationSession extends GenericBean
	{
		/**
		 * Gets the translator of the session, created once, on the application's database.
		 * 
		 * @return the translator
		 * @throws Exception if the database can not be opened
		 */
		public DBTranslator getTranslator() throws Exception
		{
			// The translator is stored in the session bean under translator, so every call of the
			// session after the first returns the same instance.
			DBTranslator translator = (DBTranslator)get("translator");
			
			if (translator == null)
			{
				// The URL is read from the session's configuration, which carries the test schema;
				// the credentials come from the environment because the configuration holds only
				// the URL.
				DBAccess dba = DBAccess.getDBAccess(SessionContext.getCurrentSessionConfig().getProperty("/application/database/url"), 
						                            System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
				dba.open();
				
				// closed with the session
				put("dba", dba);
				
				translator = new DBTranslator();
				translator.setDBDataSource(dba);
				put("translator", translator);
			}
			
			return translator;
		}
	}
	
}	// DBTranslatorTest
