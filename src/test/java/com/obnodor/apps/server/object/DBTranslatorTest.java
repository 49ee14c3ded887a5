package com.obnodor.apps.server.object;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.obnodor.rad.persist.jdbc.DBAccess;
import com.obnodor.visionx.GatePassed;

import jvx.rad.model.SortDefinition;

/**
 * Tests {@link DBTranslator} on tables where the original texts' <code>WOSC_ID</code> is a foreign key to
 * <code>WORKSCREENS</code>, in a schema of their own. Runs against PostgreSQL from <code>PGHOST</code>,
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
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		
		String server = "jdbc:postgresql://" + System.getenv("PGHOST") + ":" + (System.getenv("PGPORT") != null ? System.getenv("PGPORT") : "5432") 
		                + "/" + (System.getenv("PGDATABASE") != null ? System.getenv("PGDATABASE") : "postgres");
		
		GatePassed.execute(server, "DROP SCHEMA IF EXISTS i43_translator CASCADE", "CREATE SCHEMA i43_translator", 
				"CREATE TABLE i43_translator.workscreens (id INTEGER PRIMARY KEY, classname VARCHAR(200), text VARCHAR(40))",
				"CREATE TABLE i43_translator.originaltext (id INTEGER PRIMARY KEY, wosc_id INTEGER REFERENCES i43_translator.workscreens (id), text VARCHAR(40))",
				"CREATE TABLE i43_translator.languages (id INTEGER PRIMARY KEY, language VARCHAR(40))",
				"CREATE TABLE i43_translator.translatedtext (id SERIAL PRIMARY KEY, orte_id INTEGER REFERENCES i43_translator.originaltext (id), "
				+ "lang_id INTEGER REFERENCES i43_translator.languages (id), text VARCHAR(40))",
				"INSERT INTO i43_translator.workscreens VALUES (1, 'apps.OrdersWorkScreen', 'Orders'), (2, 'apps.ClientWorkScreen', 'Client')",
				"INSERT INTO i43_translator.originaltext VALUES (1, 1, 'Save'), (2, 2, 'Name')", 
				"INSERT INTO i43_translator.languages VALUES (1, 'German')");
		
		DBAccess dba = DBAccess.getDBAccess(server + "?currentSchema=i43_translator", System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
		dba.open();
		
		try
		{
			DBTranslator translator = new DBTranslator();
			translator.setDBDataSource(dba);
			
			assertEquals("[ID, WOSC_ID, TEXT, WOSC_CLASSNAME, WOSC_TEXT]", Arrays.toString(translator.getOriginalText().getMetaData().getColumnNames()));
			
			List<Object[]> texts = translator.getOriginalText().fetch(null, new SortDefinition("ID"), 0, -1);
			assertEquals("[1, 1, Save, apps.OrdersWorkScreen, Orders]", Arrays.toString(texts.get(0)));
			assertEquals("[2, 2, Name, apps.ClientWorkScreen, Client]", Arrays.toString(texts.get(1)));
			
			// the translation gets its language and original text by the foreign keys' own links
			Object[] translated = translator.getTranslatedText().insert(new Object[] {null, texts.get(1)[0], BigDecimal.ONE, "Name (de)"});
			assertEquals("[1, 2, 1, Name (de), German, Name]", Arrays.toString(translated));
		}
		finally
		{
			dba.close();
			GatePassed.execute(server, "DROP SCHEMA IF EXISTS i43_translator CASCADE");
		}
	}
	
}	// DBTranslatorTest
