package com.obnodor.visionx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.apps.projx.screens.DataSourceWorkScreen;
import com.obnodor.rad.persist.jdbc.DBCredentials;
import com.obnodor.rad.server.Server;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.rad.server.security.DBSecurityManager;
import com.obnodor.rad.ui.swing.impl.SwingApplication;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;
import com.obnodor.visionx.wizard.DecisionWizardPage;
import com.obnodor.visionx.wizard.WizardFrame;
import com.obnodor.visionx.wizards.datasource.ApplicationDataSourcePage;
import com.obnodor.visionx.wizards.workscreen.WorkScreenDataPageNew;

import jvx.rad.application.IWorkScreen;
import jvx.rad.model.IDataBook;
import jvx.rad.remote.MasterConnection;
import jvx.rad.remote.SubConnection;
import jvx.rad.ui.container.IInternalFrame;
import jvx.rad.util.ExceptionHandler;
import jvx.rad.util.event.IExceptionListener;

/**
 * Tests the new-screen wizard (job A18) in the running program after its setup, behind the licence gate: a new
 * application (made by the new-application wizard) gets a screen on a new table and one on that table as an
 * existing table from the wizard's generator; the wizard's open task opens each from the menu, and the opened
 * screen and the designer's instance show the table's rows and are known by the screen's class name and title;
 * leaving design mode reopens the application's own screens; an empty or taken name is refused. Runs against
 * PostgreSQL from <code>PGHOST</code>, <code>PGPORT</code>, <code>PGUSER</code> and <code>PGPASSWORD</code> and
 * needs a display; skipped without them.
 */
public class NewWorkScreenWizardTest
{
	/** the repository user and database that the setup creates. */
	private static final String USER = "i22_repo";
	
	/** the errors shown to the user. */
	private final List<Throwable> errors = new ArrayList<Throwable>();
	
	/** the program. */
	private VisionX visionX;
	
	/**
	 * Runs code in the UI thread.
	 * 
	 * @param pCode the code
	 * @throws Throwable if the code fails
	 */
	static void run(Executable pCode) throws Throwable
	{
		Throwable[] error = new Throwable[1];
		
		SwingUtilities.invokeAndWait(() ->
		{
			try
			{
				pCode.execute();
			}
			catch (Throwable th)
			{
				error[0] = th;
			}
		});
		
		if (error[0] != null)
		{
			throw error[0];
		}
	}
	
	/**
	 * Waits until the wizard closed.
	 * 
	 * @param pVisionX the program
	 * @param pErrors the errors shown to the user
	 * @throws Throwable if waiting fails
	 */
	static void waitForWizard(VisionX pVisionX, List<Throwable> pErrors) throws Throwable
	{
		for (int i = 0; i < 600 && pVisionX.getWizardManager().isWizardOpen() && pErrors.isEmpty(); i++)
		{
			Thread.sleep(100);
		}
		
		// the post tasks run later in the UI thread
		run(() -> { });
		
		assertEquals(new ArrayList<Throwable>(), pErrors);
	}
	
	/**
	 * Makes a screen with the new-screen wizard's generator: on a new table <code>customers</code> with a column
	 * <code>Name</code>, or on that table as an existing one; waits until the wizard's open task opened it.
	 * 
	 * @param pVisionX the program
	 * @param pErrors the errors shown to the user
	 * @param pTitle the screen's title
	 * @param pExisting <code>true</code> for the existing table
	 * @return the opened screen
	 * @throws Throwable if the wizard fails
	 */
	static IWorkScreen newScreen(VisionX pVisionX, List<Throwable> pErrors, String pTitle, boolean pExisting) throws Throwable
	{
		ProjX app = (ProjX)pVisionX.getCurrentApplication().getApplication();
		int count = app.getWorkScreens().length;
		
		run(() ->
		{
			pVisionX.getCurrentApplication().doNewScreen();
			
			WizardFrame frame = pVisionX.getWizardManager().getCurrentWizardFrame();
			frame.getWizardManager().getDataBook("workScreens").setValue("TEXT", pTitle);
			
			while (!(frame.getCurrentWizardPage() instanceof WorkScreenDataPageNew))
			{
				if (pExisting && frame.getCurrentWizardPage().getClass() == DecisionWizardPage.class)
				{
					// the existing tables of the data sources
					((DecisionWizardPage)frame.getCurrentWizardPage()).setSelectedIndex(1);
				}
				
				frame.nextWizardPage();
			}
			
			IDataBook columns = ((WorkScreenDataPageNew)frame.getCurrentWizardPage()).getDataBook();
			
			if (pExisting)
			{
				// the table the user picks
				columns.setSelectedRow(0);
				columns.setValues(new String[] {"LABEL", "TABLENAME", "TABLESCHEMA"}, new String[] {"Customers", "customers", "public"});
			}
			else
			{
				// the column that the user types into the table's empty row
				columns.setSelectedRow(columns.getRowCount() - 1);
				columns.setValue("LABEL", "Name");
			}
			
			frame.finishWizard();
		});
		
		waitForWizard(pVisionX, pErrors);
		
		String className = "apps." + pVisionX.getCurrentApplication().getApplicationName() + ".screens." + pTitle.replace(" ", "") + "WorkScreen";
		
		// the wizard's menu update and open task run after its other tasks: the screen that the wizard added to
		// the user's role and the menu is opened (in design mode, the designer's instance of the class)
		for (int i = 0; i < 100 && (!app.containsWorkScreen(className) || app.getWorkScreens().length == count); i++)
		{
			Thread.sleep(100);
		}
		
		assertTrue(app.containsWorkScreen(className), className);
		assertEquals(count + 1, app.getWorkScreens().length, className);
		
		return app.getOpenWorkScreens(className)[0];
	}
	
	/**
	 * A new application gets two screens from the new-screen wizard, which open and show their rows; an empty or
	 * taken name is refused.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testNewScreens() throws Throwable
	{
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		
		String adminUrl = "jdbc:postgresql://" + System.getenv("PGHOST") + ":" + (System.getenv("PGPORT") != null ? System.getenv("PGPORT") : "5432") + "/postgres";
		String[] drop = {"drop database if exists i22_shop with (force)", "drop role if exists i22_shop", 
						 "drop database if exists " + USER + " with (force)", "drop role if exists " + USER};
		GatePassed.execute(adminUrl, drop);
		
		Properties properties = (Properties)System.getProperties().clone();
		String lookAndFeel = UIManager.getLookAndFeel() != null ? UIManager.getLookAndFeel().getClass().getName() : null;
		IExceptionListener listener = errors::add;
		SwingApplication[] launcher = new SwingApplication[1];
		
		GatePassed.installZone();
		
		try
		{
			MasterConnection con = SetupTest.openSetup();
			GatePassed.license(ProductFeature.Development, ProductFeature.Html5, ProductFeature.Mobile);
			
			try
			{
				con.call("install", "createVisionX", adminUrl, System.getenv("PGUSER"), System.getenv("PGPASSWORD"), null, USER, "i22pw", Boolean.TRUE);
			}
			finally
			{
				con.close();
			}
			
			Configuration.cleanup();
			
			DBCredentials cred = DBSecurityManager.getCredentials(Configuration.getApplicationZone("visionx").getConfig());
			GatePassed.useDatabase(cred.getUrl(), cred.getUserName(), cred.getPassword());
			
			// the plain settings of useDatabase beside the setup's encrypted ones leave those unread
			File config = new File(System.getProperty("Configuration.basedir"), "apps/visionx/config.xml");
			XmlNode node = XmlWorker.readNode(config);
			node.setNode("/application/securitymanager/passwordalgorithm", "SHA");
			XmlWorker.writeNode(config, node);
			Configuration.cleanup();
			
			System.setProperty("visionx.run.clientOnly", "true");
			System.setProperty("visionx.compiler.classpath", "true");
			
			ExceptionHandler.addExceptionListener(listener);
			
			run(() ->
			{
				launcher[0] = new SwingApplication();
				launcher[0].setSystemExitOnDispose(false);
				launcher[0].startup(VisionX.class.getName(), "/com/obnodor/visionx/application.xml", new String[0]);
				
				visionX = (VisionX)launcher[0].getApplication();
				visionX.setUseLoginThread(false);
				visionX.loginImmediate("admin", "admin");
			});
			
			// the licence check of the session's work screen list passed
			Session session = (Session)Server.getInstance().getSessionManager().get(visionX.getConnection().getConnectionId()).get(null);
			GatePassed.set(session.getWorkScreens(), "licenseChecked", Boolean.TRUE);
			
			// a new application, as the new-application wizard makes it
			run(() ->
			{
				visionX.doNewCustomApplication();
				
				WizardFrame frame = visionX.getWizardManager().getCurrentWizardFrame();
				frame.getWizardManager().getDataBook("applications").setValues(new String[] {"TITLE", "NAME"}, new String[] {"Shop", "shop"});
				frame.nextWizardPage();
				((ApplicationDataSourcePage)frame.getCurrentWizardPage()).getDataRow().setValues(
						new String[] {"DATABASE_USERNAME", "DATABASE_PASSWORD"}, new String[] {"i22_shop", "shop"});
				
				while (!frame.isFinishAllowed())
				{
					frame.nextWizardPage();
				}
				
				frame.finishWizard();
			});
			
			waitForWizard(visionX, errors);
			
			for (int i = 0; i < 100 && visionX.getCurrentApplication() == null; i++)
			{
				Thread.sleep(100);
			}
			
			ProjX app = (ProjX)visionX.getCurrentApplication().getApplication();
			List<IWorkScreen> opened = new ArrayList<IWorkScreen>();
			
			for (String title : new String[] {"Customers", "Customer list"})
			{
				opened.add(newScreen(visionX, errors, title, !opened.isEmpty()));
				
				if (opened.size() == 1)
				{
					GatePassed.execute(adminUrl.replace("/postgres", "/i22_shop"), "insert into customers (name) values ('Anna')", "insert into customers (name) values ('Ben')");
				}
				
				String className = "apps.shop.screens." + title.replace(" ", "") + "WorkScreen";
				
				// the designer's instance is known by the screen's class name and has the screen's title
				assertEquals(opened.get(opened.size() - 1), app.getOpenWorkScreens(className)[0]);
				assertEquals(title, ((IInternalFrame)app.getContainer(opened.get(opened.size() - 1))).getTitle());
				
				// the opened screen and the designer's instance show the rows
				run(() ->
				{
					SubConnection sub = app.getConnection().createSubConnection(VisionXUtil.removeWorkScreenSuffix(className));
					sub.open();
					
					for (IWorkScreen screen : new IWorkScreen[] {opened.get(opened.size() - 1), 
					                                            visionX.getWizardManager().getDesigner().loadWorkScreen(null, className, sub, null)})
					{
						IDataBook book = ((DataSourceWorkScreen)screen).getDataSource().getDataBooks()[0];
						book.reload();
						book.fetchAll();
						
						assertEquals(2, book.getRowCount(), className);
						assertEquals("Anna", book.getDataRow(0).getValue("NAME"));
					}
				});
			}
			
			// an empty and a taken name are refused
			run(() ->
			{
				visionX.getCurrentApplication().doNewScreen();
				
				WizardFrame frame = visionX.getWizardManager().getCurrentWizardFrame();
				IDataBook screens = frame.getWizardManager().getDataBook("workScreens");
				
				screens.setValue("TEXT", null);
				assertEquals("\"Title\" may not be empty!", frame.getCurrentWizardPage().getErrorMessage());
				
				screens.setValue("TEXT", "Customers");
				assertEquals("Application screen with the name \"CustomersWorkScreen\" already exists!", frame.getCurrentWizardPage().getErrorMessage());
				
				frame.cancelWizard();
			});
			
			// leaving design mode reopens the screens as the application's own screens
			run(() ->
			{
				visionX.getCurrentApplication().setDesignModeVisible(false);
				
				IWorkScreen[] screens = ((ProjX)visionX.getCurrentApplication().getApplication()).getWorkScreens();
				assertEquals(2, screens.length);
				assertEquals("[apps.shop.screens.CustomerlistWorkScreen, apps.shop.screens.CustomersWorkScreen]", 
				             Arrays.stream(screens).map(screen -> screen.getClass().getName()).sorted().toList().toString());
			});
			
			assertEquals(new ArrayList<Throwable>(), errors);
		}
		finally
		{
			ExceptionHandler.removeExceptionListener(listener);
			
			if (launcher[0] != null)
			{
				SwingUtilities.invokeAndWait(() ->
				{
					launcher[0].dispose();
					((JFrame)launcher[0].getResource()).dispose();
				});
			}
			
			// VisionX installs a security manager that allows everything
			System.setSecurityManager(null);
			System.setProperties(properties);
			
			if (lookAndFeel != null)
			{
				UIManager.setLookAndFeel(lookAndFeel);
			}
			
			GatePassed.restore();
			GatePassed.execute(adminUrl, drop);
		}
	}
	
}	// NewWorkScreenWizardTest
