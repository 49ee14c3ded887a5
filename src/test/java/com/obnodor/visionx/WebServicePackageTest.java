package com.obnodor.visionx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.obnodor.visionx.server.object.DeploymentTest;
import com.obnodor.visionx.wizard.WizardFrame;
import com.obnodor.visionx.wizards.deploy.DeployAppSelectionPage;
import com.obnodor.visionx.wizards.deploy.WebserviceImportPage;

import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.condition.Equals;

/**
 * Tests the web service package of applications (job: build deployable packages) in the running program behind the
 * licence gate: the installation wizard (Tools/Installation, on-premise, only the application, type "WebService
 * Import") saves the <code>&lt;app&gt;-services.war</code> of two new applications, each with a screen with an import
 * and a save action; an application without such a screen is refused on the wizard's page. Needs PostgreSQL and a
 * display like {@link NewWorkScreenWizardTest}.
 */
public class WebServicePackageTest
{
	/** the errors shown to the user. */
	private final List<Throwable> errors = new ArrayList<Throwable>();
	
	/**
	 * Two applications, each with a screen that gets an import and a save action, are packed as web services; before
	 * its actions, the first one is refused.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testWebServicePackages() throws Throwable
	{
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		
		String[] dropCrm = {"drop database if exists wsp_crm with (force)", "drop role if exists wsp_crm"};
		GatePassed.execute(VisionXAfterLogin.ADMIN_URL, dropCrm);
		
		ShopAfterSetup shop = new ShopAfterSetup("wsp", errors, true, null, ProductFeature.Development, ProductFeature.Installation, ProductFeature.WebServices);
		
		try
		{
			VisionX visionX = shop.visionX;
			
			for (String app : new String[] {"shop", "crm"})
			{
				if (app.equals("crm"))
				{
					shop.newApplication("Crm", "wsp_crm", errors);
				}
				
				NewWorkScreenWizardTest.newScreen(visionX, errors, "Customers", false);
				
				if (app.equals("shop"))
				{
					// the new screen has no import action
					WizardFrame frame = install(visionX, app);
					
					NewWorkScreenWizardTest.run(() ->
					{
						assertEquals("Application contains no screens with import and save action!", frame.getCurrentWizardPage().getErrorMessage());
						assertFalse(frame.isFinishAllowed());
						frame.cancelWizard();
					});
				}
				
				// the screen's import and save actions, as the user adds them
				NewWorkScreenWizardTest.run(() ->
				{
					IDataBook actions = visionX.getWizardManager().getDataBook("workScreenActions");
					
					for (String[] action : new String[][] {{"doImport", "com.obnodor.apps.projx.ProjXUtil.importFile(this, \"customers.xlsx\", false);"}, 
					                                       {"doSave", "getDataSource().saveAllDataBooks();"}})
					{
						actions.insert(false);
						actions.setValues(new String[] {"NAME", "PARAMETERS", "EXCEPTION", "SOURCE"}, new Object[] {action[0], "jvx.rad.ui.event.UIActionEvent pEvent", "Throwable", action[1]});
						actions.saveSelectedRow();
					}
				});
			}
			
			for (String app : new String[] {"shop", "crm"})
			{
				WizardFrame frame = install(visionX, app);
				
				SwingUtilities.invokeLater(() ->
				{
					try
					{
						frame.finishWizard();
					}
					catch (Throwable th)
					{
						errors.add(th);
					}
				});
				
				// the package, saved where the user chooses (a failed finish shows no file chooser)
				JFileChooser chooser;
				
				try
				{
					chooser = MarketplaceTest.waitForFileChooser();
				}
				finally
				{
					assertEquals(new ArrayList<Throwable>(), errors);
				}
				
				assertEquals(app + "-services.war", chooser.getSelectedFile().getName());
				
				File war = new File(System.getProperty("Configuration.basedir"), chooser.getSelectedFile().getName());
				SwingUtilities.invokeAndWait(() ->
				{
					chooser.setSelectedFile(war);
					chooser.approveSelection();
				});
				NewWorkScreenWizardTest.waitForWizard(visionX, errors);
				
				try (ZipFile zip = new ZipFile(war); InputStream in = new FileInputStream(war))
				{
					// the application's server classes and configuration, and the REST services' servlet that the web.xml names
					List<String> entries = DeploymentTest.list(in);
					
					assertTrue(entries.contains("WEB-INF/classes/apps/" + app + "/screens/Customers.class") && entries.contains("WEB-INF/rad/apps/" + app + "/config.xml"));
					assertTrue(entries.stream().anyMatch(e -> e.endsWith("!org/restlet/ext/servlet/ServerServlet.class")));
					
					String webXml = new String(zip.getInputStream(zip.getEntry("WEB-INF/web.xml")).readAllBytes(), StandardCharsets.UTF_8);
					assertTrue(webXml.contains("<display-name>" + app + " Services</display-name>") && webXml.contains("org.restlet.ext.servlet.ServerServlet"), webXml);
				}
			}
		}
		finally
		{
			GatePassed.execute(shop.adminUrl, dropCrm);
			shop.close();
		}
	}
	
	/**
	 * Opens the installation wizard for an application's web service package and goes to its page of the services.
	 * 
	 * @param pVisionX the program
	 * @param pApp the application name
	 * @return the wizard
	 * @throws Throwable if the wizard fails
	 */
	private static WizardFrame install(VisionX pVisionX, String pApp) throws Throwable
	{
		WizardFrame[] frame = new WizardFrame[1];
		
		NewWorkScreenWizardTest.run(() ->
		{
			pVisionX.doInstall();
			
			// on-premise, only the application (the preselected entries)
			frame[0] = pVisionX.getWizardManager().getCurrentWizardFrame();
			
			while (!(frame[0].getCurrentWizardPage() instanceof DeployAppSelectionPage))
			{
				frame[0].nextWizardPage();
			}
			
			// the application and the type, as the user picks them
			DeployAppSelectionPage page = (DeployAppSelectionPage)frame[0].getCurrentWizardPage();
			IDataBook applications = (IDataBook)GatePassed.get(page, DeployAppSelectionPage.class, "applicationDataBook");
			applications.setSelectedRow(applications.searchNext(new Equals("NAME", pApp)));
			((IDataRow)GatePassed.get(page, DeployAppSelectionPage.class, "typeRow")).setValues(new String[] {"ID", "TYPE"}, new Object[] {BigDecimal.valueOf(6), "WebService Import (.war)"});
			
			frame[0].nextWizardPage();
			
			assertTrue(frame[0].getCurrentWizardPage() instanceof WebserviceImportPage);
		});
		
		return frame[0];
	}
	
}	// WebServicePackageTest
