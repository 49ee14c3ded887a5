package com.obnodor.visionx.persist.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.obnodor.rad.persist.jdbc.DBAccess;
import com.obnodor.util.xml.XmlWorker;
import com.obnodor.visionx.GatePassed;

/**
 * Tests that a database structure exported with all details, which names the JDBC driver, is imported
 * again by a {@link DBManipulation} made from a URL. Runs against PostgreSQL from <code>PGHOST</code>,
 * <code>PGPORT</code>, <code>PGUSER</code> and <code>PGPASSWORD</code>; skipped without them.
 */
public class DBManipulationTest
{
	/**
	 * Exports a table with all details and imports it into another database.
	 * 
	 * @param pDir the directory of the export
	 * @throws Exception if the test fails
	 */
	@Test
	public void testDetailedExportImport(@TempDir File pDir) throws Exception
	{
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		
		String server = "jdbc:postgresql://" + System.getenv("PGHOST") + ":" + (System.getenv("PGPORT") != null ? System.getenv("PGPORT") : "5432") + "/";
		
		GatePassed.execute(server + "postgres", "drop database if exists i12_export with (force)", "create database i12_export",
				"drop database if exists i12_import with (force)", "create database i12_import");
		
		try
		{
			GatePassed.execute(server + "i12_export", "create table CITIES (ID integer primary key, NAME varchar(100) not null)",
					"insert into CITIES (ID, NAME) values (1, 'Graz'), (2, 'Linz')");
			
			File xml = new File(pDir, "export.xml");
			File dat = new File(pDir, "export.dat");
			
			DBManipulation source = DBManipulation.createDBManipulation(server + "i12_export");
			source.setUsername(System.getenv("PGUSER"));
			source.setPassword(System.getenv("PGPASSWORD"));
			source.open();
			
			try
			{
				source.exportStructureXML(xml, source.getDefaultSchema(), true);
				source.exportData(dat, source.getDefaultSchema(), null);
			}
			finally
			{
				source.close();
			}
			
			assertEquals("org.postgresql.Driver", XmlWorker.readNode(xml).getNodeValue("/export/driver"));
			
			DBManipulation target = DBManipulation.createDBManipulation(server + "i12_import");
			target.setUsername(System.getenv("PGUSER"));
			target.setPassword(System.getenv("PGPASSWORD"));
			target.open();
			
			try
			{
				target.importStructureXML(xml, target.getDefaultSchema(), null);
				target.importData(dat, target.getDefaultSchema(), null, null);
				
				assertEquals(Arrays.asList("Graz", "Linz"), target.getDBAccess().executeSql("select NAME from CITIES order by ID"));
			}
			finally
			{
				target.close();
			}
		}
		finally
		{
			GatePassed.execute(server + "postgres", "drop database if exists i12_export with (force)", "drop database if exists i12_import with (force)");
		}
	}
	
}	// DBManipulationTest
