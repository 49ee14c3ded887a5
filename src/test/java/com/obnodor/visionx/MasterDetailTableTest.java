package com.obnodor.visionx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.apps.projx.screens.DataSourceWorkScreen;
import com.obnodor.visionx.designer.UIDesigner;
import com.obnodor.visionx.wizard.WizardFrame;
import com.obnodor.visionx.wizards.workscreen.WorkScreenDataPageNew;

import jvx.rad.model.IDataBook;
import jvx.rad.model.condition.Equals;

/**
 * Tests the new-screen wizard's table designer with a master and a detail table (job A18): the master table
 * <code>teams</code> gets a column and a sub table <code>players</code> made from a typed row; each table is made
 * with its own columns, and the opened screen shows the master and detail rows typed into it. Needs PostgreSQL and
 * a display like {@link NewWorkScreenWizardTest}.
 */
public class MasterDetailTableTest
{
	/** the errors shown to the user. */
	private final List<Throwable> errors = new ArrayList<Throwable>();
	
	/** the application's database. */
	private String shopUrl;
	
	/**
	 * Makes a screen on a master table with a detail table and types rows into both.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testMasterDetail() throws Throwable
	{
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		
		ShopAfterSetup shop = new ShopAfterSetup("tmd", errors);
		shopUrl = shop.adminUrl.replace("/postgres", "/tmd_shop");
		
		try
		{
			VisionX visionX = shop.visionX;
			
			NewWorkScreenWizardTest.run(() ->
			{
				visionX.getCurrentApplication().doNewScreen();
				
				WizardFrame frame = visionX.getWizardManager().getCurrentWizardFrame();
				frame.getWizardManager().getDataBook("workScreens").setValue("TEXT", "Teams");
				
				while (!(frame.getCurrentWizardPage() instanceof WorkScreenDataPageNew))
				{
					frame.nextWizardPage();
				}
				
				WorkScreenDataPageNew page = (WorkScreenDataPageNew)frame.getCurrentWizardPage();
				IDataBook columns = page.getDataBook();
				
				// the master's column in the empty row, then a row made a sub table
				columns.setSelectedRow(columns.getRowCount() - 1);
				columns.setValue("LABEL", "Name");
				columns.insert(false);
				columns.setValue("LABEL", "Players");
				page.doConvertToTable();
				
				frame.finishWizard();
			});
			
			NewWorkScreenWizardTest.waitForWizard(visionX, errors);
			
			// each table has its own columns
			String sql = "select column_name from information_schema.columns where table_name = '%s' order by ordinal_position";
			assertEquals("[id, name]", EditTableWizardTest.query(shopUrl, String.format(sql, "teams")).toString());
			assertEquals("[id, players, team_id]", EditTableWizardTest.query(shopUrl, String.format(sql, "players")).toString());
			
			// the wizard's open task opens the screen after the designer's reload
			ProjX app = (ProjX)visionX.getCurrentApplication().getApplication();
			String className = "apps.shop.screens.TeamsWorkScreen";
			
			for (int i = 0; i < 100 && (app.getOpenWorkScreens(className).length == 0 
					                    || !Boolean.TRUE.equals(GatePassed.get(visionX.getWizardManager().getDesigner(), UIDesigner.class, "enableMerge"))); i++)
			{
				Thread.sleep(100);
			}
			
			// master and detail rows typed into the screen
			NewWorkScreenWizardTest.run(() ->
			{
				IDataBook[] books = ((DataSourceWorkScreen)app.getOpenWorkScreens(className)[0]).getDataSource().getDataBooks();
				IDataBook teams = books[0].getName().equals("teams") ? books[0] : books[1];
				IDataBook players = teams == books[0] ? books[1] : books[0];
				
				for (String[] team : new String[][] {{"Lions", "Anna", "Ben"}, {"Tigers", "Carl"}})
				{
					teams.insert(false);
					teams.setValue("NAME", team[0]);
					
					for (int i = 1; i < team.length; i++)
					{
						players.insert(false);
						players.setValue("PLAYERS", team[i]);
					}
					
					teams.saveAllRows();
					players.saveAllRows();
				}
				
				teams.reload();
				teams.setSelectedRow(teams.searchNext(new Equals("NAME", "Lions")));
				assertEquals(2, players.getRowCount());
				assertEquals("Ben", players.getDataRow(players.searchNext(new Equals("PLAYERS", "Ben"))).getValue("PLAYERS"));
				
				teams.setSelectedRow(teams.searchNext(new Equals("NAME", "Tigers")));
				assertEquals(1, players.getRowCount());
				assertEquals("Carl", players.getDataRow(0).getValue("PLAYERS"));
			});
			
			assertEquals("[Lions Anna, Lions Ben, Tigers Carl]", 
					     EditTableWizardTest.query(shopUrl, "select t.name || ' ' || p.players from teams t join players p on p.team_id = t.id order by 1").toString());
			
			assertEquals(new ArrayList<Throwable>(), errors);
		}
		finally
		{
			shop.close();
		}
	}
	
}	// MasterDetailTableTest
