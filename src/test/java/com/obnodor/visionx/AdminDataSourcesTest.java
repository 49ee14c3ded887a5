/*
 * Logs into a fresh VisionX repository in PostgreSQL and adds a second admin data source through
 * the wizard manager's data book. Setting VISIONX to "Y" and then "N" on that row must leave it
 * "Y" and the first row "N", so exactly one row is the VisionX data source. The test needs a
 * display and the PGHOST and PGUSER environment variables, and it drops the adm_vx database and
 * role both before and after the run.
 */
package com.obnodor.visionx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.GraphicsEnvironment;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

import jvx.rad.model.IDataBook;

/**
 * Tests the admin data sources of the program after its login on a VisionX repository in PostgreSQL: only
 * one of them is the VisionX data source.
 */
public class AdminDataSourcesTest
{
	/**
	 * Setting VISIONX on the second admin data source clears it on the first; clearing it by hand is
	 * turned back.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testOneVisionXDataSource() throws Throwable
	{
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		// Without PGHOST and PGUSER the test is skipped instead of failing.
		Assumptions.assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null, "no database");
		
		// Drops what an earlier run may have left; "with (force)" also ends open connections, so
		// the drop doesn't fail on them.
		GatePassed.execute(VisionXAfterLogin.ADMIN_URL, "drop database if exists adm_vx with (force)", "drop role if exists adm_vx");
		
		VisionXAfterLogin program = new VisionXAfterLogin(null, "adm_vx", ProductFeature.Development);
		
		try
		{
			IDataBook book = program.visionX.getWizardManager().getDataBook(AbstractVisionX.BOOK_ADMIN_DATASOURCES);
			// The new row points at the same admin URL and credentials as the first one.
			book.insert(false);
			book.setValues(new String[] {"NAME", "URL", "USERNAME", "PASSWORD"}, 
			               new Object[] {"Second", VisionXAfterLogin.ADMIN_URL, System.getenv("PGUSER"), System.getenv("PGPASSWORD")});
			// The row is saved before VISIONX is changed, so the flag is switched on a stored row.
			book.saveSelectedRow();
			
			book.setValue("VISIONX", "Y");
			// Clearing the flag again by hand is expected to be turned back, as the asserts below
			// show.
			book.setValue("VISIONX", "N");
			
			// Row 1 is the inserted "Second" source; row 0 is the original one, which lost its
			// VISIONX flag when row 1 got it.
			assertEquals(1, book.getSelectedRow());
			assertEquals("Y", book.getValue("VISIONX"));
			assertEquals("N", book.getDataRow(0).getValue("VISIONX"));
		}
		finally
		{
			// Closing the program before the drop matters, since its connections belong to adm_vx.
			program.close();
			
			GatePassed.execute(VisionXAfterLogin.ADMIN_URL, "drop database if exists adm_vx with (force)", "drop role if exists adm_vx");
		}
	}
	
}	// AdminDataSourcesTest
