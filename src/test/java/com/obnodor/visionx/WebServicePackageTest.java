/*
 * Drives the running program's installation wizard through its Swing components and data books,
 * and checks the web service packages it produces. The first test creates a screen in two
 * applications and checks that the wizard refuses an application whose screens lack import and
 * save actions. It then adds those actions and a template, saves each services WAR through the
 * file chooser, runs it in a Tomcat of its own, and calls its SOAP import and REST data services.
 * The second test uses a Robot to click the deployment type drop-down and the OpenShift profile
 * page. Both share the errors list, which collects failures raised on the Swing thread and must
 * stay empty.
 */
package com.obnodor.visionx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import javax.activation.DataHandler;
import javax.mail.util.ByteArrayDataSource;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.ComboPopup;
import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.soap.MTOMFeature;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.obnodor.apps.services.imp.DataImportRequest;
import com.obnodor.apps.services.imp.DataImportResponse;
import com.obnodor.apps.services.imp.ScreenDataImport;
import com.obnodor.rad.persist.AbstractStorage;
import com.obnodor.rad.ui.swing.ext.JVxEditor;
import com.obnodor.rad.ui.swing.ext.JVxTable;
import com.obnodor.visionx.persist.OpenShiftProfileStorageTest;
import com.obnodor.visionx.wizard.DecisionWizardPage;
import com.obnodor.visionx.wizard.WizardFrame;
import com.obnodor.visionx.wizards.deploy.DeployAppSelectionPage;
import com.obnodor.visionx.wizards.deploy.WebserviceImportPage;
import com.obnodor.visionx.wizards.openshift.EditProfilePage;

import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.control.UITable;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.condition.Equals;

/**
 * Tests the web service package of applications (build deployable packages) in the running program behind the
 * licence gate: the installation wizard (Tools/Installation, on-premise, only the application, type "WebService
 * Import") saves the <code>&lt;app&gt;-services.war</code> of two new applications, each with a screen with an import
 * and a save action, which serves the screen data import and the REST services where it is deployed; an application
 * without such a screen is refused on the wizard's page. Needs PostgreSQL and a display like {@link NewWorkScreenWizardTest}.
 */
public class WebServicePackageTest
{
	/** the errors shown to the user. */
	private final List<Throwable> errors = new ArrayList<Throwable>();
	
	/**
	 * Two applications, each with a screen that gets an import and a save action, are packed as web services; before
	 * its actions, the first one is refused. Each services WAR, deployed in a Tomcat of its own, imports a file into the
	 * screen's table through its SOAP service, whose errors (a CSV file against the xlsx template among them) come back in
	 * the response, and answers with the rows through its REST services.
	 * 
	 * @param pTemp a temporary directory
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testWebServicePackages(@TempDir Path pTemp) throws Throwable
	{
		// All three PostgreSQL variables must be set; otherwise the test is skipped rather than
		// failed.
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		
		// The crm database and role are dropped first, so a leftover from an earlier run can't
		// make newApplication fail; the same statements run again in the finally block.
		String[] dropCrm = {"drop database if exists wsp_crm with (force)", "drop role if exists wsp_crm"};
		GatePassed.execute(VisionXAfterLogin.ADMIN_URL, dropCrm);
		
		// Sets up the shop application under the prefix wsp, with the development, installation
		// and web service features.
		ShopAfterSetup shop = new ShopAfterSetup("wsp", errors, true, null, ProductFeature.Development, ProductFeature.Installation, ProductFeature.WebServices);
		
		// Every Tomcat started below is added here, so the finally block can stop it even after a
		// failed assertion.
		List<Process> processes = new ArrayList<Process>();
		
		try
		{
			VisionX visionX = shop.visionX;
			
			for (String app : new String[] {"shop", "crm"})
			{
				// The shop application comes from the setup; crm is created here in its own
				// database wsp_crm.
				if (app.equals("crm"))
				{
					shop.newApplication("Crm", "wsp_crm", errors);
				}
				
				NewWorkScreenWizardTest.newScreen(visionX, errors, "Customers", false);
				
				// Only shop checks the refusal, at the moment its new screen has no actions yet;
				// crm goes straight to adding them.
				if (app.equals("shop"))
				{
					// the new screen has no import action
					WizardFrame frame = install(visionX, app);
					
					NewWorkScreenWizardTest.run(() ->
					{
						// The refusal shows as the page's error message and blocks finishing; the
						// wizard is then cancelled, so the next steps start with no wizard open.
						assertEquals("Application contains no screens with import and save action!", frame.getCurrentWizardPage().getErrorMessage());
						assertFalse(frame.isFinishAllowed());
						frame.cancelWizard();
					});
				}
				
				// the screen's import and save actions, as the user adds them
				NewWorkScreenWizardTest.run(() ->
				{
					// Each row inserted and saved in this data book adds an action with the given
					// name, parameter, thrown type and body.
					IDataBook actions = visionX.getWizardManager().getDataBook("workScreenActions");
					
					// the import action's template (the table's rows below its header), as the report wizard saves it
					Files.write(Files.createDirectories(Path.of(System.getProperty("Configuration.basedir"), "apps", app, "reports/screens")).resolve("customers.xlsx"), 
					            workbook("Name", "[LOOP@customers][NAME][LOOP@customers]"));
					
					// doImport reads the file against the template customers.xlsx, and doSave
					// saves all data books; these names match the actions that the import request
					// asks for.
					for (String[] action : new String[][] {{"doImport", "com.obnodor.apps.projx.ProjXUtil.importFile(this, \"customers.xlsx\", false);"}, 
					                                       {"doSave", "getDataSource().saveAllDataBooks();"}})
					{
						actions.insert(false);
						actions.setValues(new String[] {"NAME", "PARAMETERS", "EXCEPTION", "SOURCE"}, new Object[] {action[0], "jvx.rad.ui.event.UIActionEvent pEvent", "Throwable", action[1]});
						actions.saveSelectedRow();
					}
				});
			}
			
			// Second pass: both applications now have a screen with both actions, so the wizard
			// can finish.
			for (String app : new String[] {"shop", "crm"})
			{
				WizardFrame frame = install(visionX, app);
				
				// invokeLater rather than invokeAndWait, because finishing opens a file chooser
				// that the test must answer from this thread; failures go to errors.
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
					// Checked in finally, so an error raised by finishWizard is reported even when
					// waiting for the chooser fails.
					assertEquals(new ArrayList<Throwable>(), errors);
				}
				
				// The chooser proposes the name <app>-services.war, for example shop-services.war.
				assertEquals(app + "-services.war", chooser.getSelectedFile().getName());
				
				// The package is saved in the configuration base directory under the proposed
				// name.
				File war = new File(System.getProperty("Configuration.basedir"), chooser.getSelectedFile().getName());
				SwingUtilities.invokeAndWait(() ->
				{
					chooser.setSelectedFile(war);
					chooser.approveSelection();
				});
				// Waits until the wizard is done, so the WAR is complete before it is copied.
				NewWorkScreenWizardTest.waitForWizard(visionX, errors);
				
				// the WAR in a Tomcat of its own, behind the trial check of the screens' superclass
				File webapps = pTemp.resolve(app + "/tomcat/webapps").toFile();
				webapps.mkdirs();
				// Each application gets its own webapps folder, so each Tomcat deploys only its
				// own package.
				Files.copy(war.toPath(), new File(webapps, war.getName()).toPath());
				
				// The WAR is opened as a zip file system so trialPassed can work on its content;
				// the try block closes it before Tomcat starts.
				try (FileSystem zip = FileSystems.newFileSystem(new File(webapps, war.getName()).toPath()))
				{
					WebPackageTest.trialPassed(zip.getPath("/"));
				}
				
				// The processes list is passed so the server's process can be stopped in the
				// finally block.
				int port = WebPackageTest.startTomcat(pTemp.resolve(app), processes, false);
				
				String services = "http://127.0.0.1:" + port + "/" + app + "-services/services/";
				
				// Polls the WSDL every 500 ms, up to 120 times (about a minute), until it answers
				// 200; if it never does, creating the service below fails.
				for (int i = 0; i < 120 && WebPackageTest.status(services + "DataImport?wsdl") != 200; i++)
				{
					Thread.sleep(500);
				}
				
				// the import of the WSDL's service, with the file as attachment
				String ns = "http://visionx.obnodor.com/services/wsdImport/1.0";
				// MTOMFeature sends the spreadsheet in the data handler as a binary attachment.
				ScreenDataImport service = Service.create(new URL(services + "DataImport?wsdl"), new QName(ns, "DataImportService"))
				                               .getPort(new QName(ns, "DataImportPort"), ScreenDataImport.class, new MTOMFeature());
				
				String screen = "apps." + app + ".screens.CustomersWorkScreen";
				
				// The failing calls run before the real import, each returning the response's
				// messages: a wrong password, a screen class that doesn't exist (whose message is
				// just its class name), and a file named as CSV.
				assertEquals("Invalid password for 'admin'!", doImport(service, app, "wrong", screen, "customers.xlsx"));
				assertEquals("apps." + app + ".screens.Missing", doImport(service, app, "admin", "apps." + app + ".screens.Missing", "customers.xlsx"));
				// a CSV file against the xlsx template
				assertEquals("File format of Report (csv) does not match file format of template (xlsx)!", doImport(service, app, "admin", screen, "customers.csv"));
				// null means a valid response with no messages; only this call stores the two
				// rows.
				assertEquals(null, doImport(service, app, "admin", screen, "customers.xlsx"));
				
				// The application's database URL is the admin URL with its postgres database
				// swapped for wsp_<app>, for example wsp_crm.
				String url = shop.adminUrl.replace("/postgres", "/wsp_" + app);
				// Exactly the two imported names, which also shows that the failed calls stored
				// nothing.
				assertEquals(List.of(app + " one", app + " two"), EditTableWizardTest.query(url, "SELECT name FROM customers ORDER BY name"));
				
				// the screen's storage through the REST services, with the user's credentials
				HttpURLConnection rest = (HttpURLConnection)new URL(services + "rest/" + app + "/apps." + app + ".screens.Customers/data/customers").openConnection();
				// Basic authentication with admin:admin encoded in Base64.
				rest.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
				
				assertEquals(200, rest.getResponseCode());
				String rows = new String(rest.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
				// The body is only checked to contain both names, not for its format.
				assertTrue(rows.contains(app + " one") && rows.contains(app + " two"), rows);
			}
		}
		finally
		{
			// Stops each Tomcat and waits up to 10 seconds for it to exit before the database is
			// dropped.
			for (Process process : processes)
			{
				process.destroy();
				process.waitFor(10, TimeUnit.SECONDS);
			}
			
			// Drops the crm database and role again, through the setup's admin URL, before the
			// setup is closed.
			GatePassed.execute(shop.adminUrl, dropCrm);
			shop.close();
		}
	}
	
	/**
	 * A drop-down opens on the first click: in the installation wizard, after a click on a row of the
	 * application list, one click on the installation-type drop-down's arrow leaves its list open, whose loaded choices
	 * don't change the drop-down's size, and a click on an entry chooses it; five times, the last one Tomcat. Escape with
	 * the list open closes it and keeps the value. OpenShift cloud's page to modify a profile shows the
	 * profile's public key as text; its profile table, with the public key column added, shows both profiles'
	 * keys as text in its cells, and a click into the second one shows that key in the field.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testTypeDropDown() throws Throwable
	{
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		
		// The prefix d64, with the OpenShift feature in place of web services.
		ShopAfterSetup shop = new ShopAfterSetup("d64", errors, true, null, ProductFeature.Development, ProductFeature.Installation, ProductFeature.OpenShift);
		
		try
		{
			WizardFrame[] frame = new WizardFrame[1];
			
			NewWorkScreenWizardTest.run(() ->
			{
				shop.visionX.doInstall();
				frame[0] = shop.visionX.getWizardManager().getCurrentWizardFrame();
				
				// Steps through the first pages with their preselected entries until the
				// application and type page is reached.
				while (!(frame[0].getCurrentWizardPage() instanceof DeployAppSelectionPage))
				{
					frame[0].nextWizardPage();
				}
			});
			
			Object page = frame[0].getCurrentWizardPage();
			// The page's private fields are read through GatePassed.get with their declaring
			// class; the Swing table and combo box are unwrapped from their UI wrappers.
			JTable apps = ((JVxTable)((UITable)GatePassed.get(page, DeployAppSelectionPage.class, "applicationTable")).getResource()).getJTable();
			JComboBox<?> combo = (JComboBox<?>)((JVxEditor)((UIEditor)GatePassed.get(page, DeployAppSelectionPage.class, "typeEditor")).getResource()).getCellEditorHandler().getCellEditorComponent();
			
			Robot robot = new Robot();
			// A click on the first row comes first, because the drop-down is checked after a row
			// has been chosen.
			NewWorkScreenWizardTest.click(robot, apps, MarketplaceTest.onEdt(() -> apps.getCellRect(0, 0, false)));
			
			// The arrow is the combo box's JButton child, looked up on the Swing thread.
			Component arrow = MarketplaceTest.onEdt(() -> Arrays.stream(combo.getComponents()).filter(JButton.class::isInstance).findFirst().get());
			// The popup is the combo box's first accessible child; its list holds the entries to
			// click.
			JList<?> list = ((ComboPopup)combo.getAccessibleContext().getAccessibleChild(0)).getList();
			
			// Five rounds, and in every one a single click must open the list.
			for (int i = 0; i < 5; i++)
			{
				NewWorkScreenWizardTest.click(robot, arrow, null);
				// Gives the popup 800 ms to show before it is checked.
				Thread.sleep(800);
				
				assertTrue(MarketplaceTest.onEdt(combo::isPopupVisible), "click " + i);
				
				// another entry than the shown one, the last time Tomcat
				int entry = i == 4 ? MarketplaceTest.onEdt(() -> IntStream.range(0, list.getModel().getSize()).filter(e -> "Tomcat".equals(String.valueOf(list.getModel().getElementAt(e)))).findFirst().getAsInt())
				                   : MarketplaceTest.onEdt(() -> (list.getSelectedIndex() + 1) % list.getModel().getSize());
				
				NewWorkScreenWizardTest.click(robot, list, MarketplaceTest.onEdt(() -> list.getCellBounds(entry, entry)));
				// A click on an entry must close the list.
				MarketplaceTest.waitFor(() -> Boolean.valueOf(!combo.isPopupVisible()));
			}
			
			// Escape with the list open closes it, and the drop-down keeps its value
			NewWorkScreenWizardTest.click(robot, arrow, null);
			MarketplaceTest.waitFor(() -> Boolean.valueOf(combo.isPopupVisible()));
			robot.keyPress(KeyEvent.VK_ESCAPE);
			robot.keyRelease(KeyEvent.VK_ESCAPE);
			MarketplaceTest.waitFor(() -> Boolean.valueOf(!combo.isPopupVisible()));
			assertEquals("Tomcat", MarketplaceTest.onEdt(() -> String.valueOf(combo.getSelectedItem())));
			
			// The choice must also reach the page's data row, read on the Swing thread.
			NewWorkScreenWizardTest.run(() -> assertEquals("Tomcat", ((IDataRow)GatePassed.get(page, DeployAppSelectionPage.class, "typeRow")).getValue("TYPE")));
			
			// OpenShift cloud, Modify an existing profile: the page's public key field shows the profile's key as text
			byte[][] keys = OpenShiftProfileStorageTest.createKeys("anna");
			// The two key pairs go into two profiles stored directly in the session's profile
			// storage, so the profile page has rows; the first array of each pair is the key
			// compared below.
			byte[][] keysBob = OpenShiftProfileStorageTest.createKeys("bob");
			((AbstractStorage)GatePassed.session().getOpenShiftProfiles()).insert(OpenShiftProfileStorageTest.createProfile("shop-anna", "anna", "secret1", keys[0], keys[1]));
			((AbstractStorage)GatePassed.session().getOpenShiftProfiles()).insert(OpenShiftProfileStorageTest.createProfile("crm-bob", "bob", "secret2", keysBob[0], keysBob[1]));
			
			List<Component> components = new ArrayList<Component>();
			
			NewWorkScreenWizardTest.run(() ->
			{
				// The open wizard is cancelled and a new one opened. The second choice of the
				// first page, then two more pages, lead to the profile page, whose root component
				// starts the search.
				frame[0].cancelWizard();
				shop.visionX.doInstall();
				frame[0] = shop.visionX.getWizardManager().getCurrentWizardFrame();
				((DecisionWizardPage)frame[0].getCurrentWizardPage()).setSelectedIndex(1);
				frame[0].nextWizardPage();
				frame[0].nextWizardPage();
				components.add((Component)frame[0].getCurrentWizardPage().getResource());
			});
			
			int index = 0;
			
			// Breadth-first walk over the component tree up to the first JTextArea, used as the
			// public key field; if there is none, get throws IndexOutOfBoundsException.
			while (!(components.get(index) instanceof JTextArea))
			{
				components.addAll(Arrays.asList(((Container)components.get(index++)).getComponents()));
			}
			
			JTextArea publicKey = (JTextArea)components.get(index);
			// Once the field is showing, it must hold the first profile's public key as UTF-8
			// text.
			MarketplaceTest.waitFor(() -> Boolean.valueOf(publicKey.isShowing() && new String(keys[0], StandardCharsets.UTF_8).equals(publicKey.getText())));
			
			// the page's profile table with the public key column, as a table shows a binary column with a text editor:
			// a click into the second profile's key cell shows that key in the field, and the table's cells show the keys'
			// text as the field does, not the byte arrays' object names
			UITable profileTable = (UITable)GatePassed.get(frame[0].getCurrentWizardPage(), EditProfilePage.class, "profileTable");
			// Limits the table to the name and public key columns.
			NewWorkScreenWizardTest.run(() -> profileTable.setColumnView(new ColumnView("NAME", "PUBLICKEY")));
			
			JTable profiles = ((JVxTable)profileTable.getResource()).getJTable();
			// Waits for two columns and one row per stored profile.
			MarketplaceTest.waitFor(() -> Boolean.valueOf(profiles.isShowing() && profiles.getColumnCount() == 2 && profiles.getRowCount() == 2));
			
			// Cell (1, 1) is the second profile's public key.
			NewWorkScreenWizardTest.click(robot, profiles, MarketplaceTest.onEdt(() -> profiles.getCellRect(1, 1, false)));
			MarketplaceTest.waitFor(() -> Boolean.valueOf(new String(keysBob[0], StandardCharsets.UTF_8).equals(publicKey.getText())));
			
			for (int i = 0; i < 2; i++)
			{
				// A final copy of i for the lambda.
				int row = i;
				
				// read at once: the table draws its cells with shared components
				assertEquals(new String((i == 0 ? keys : keysBob)[0], StandardCharsets.UTF_8),
				             MarketplaceTest.onEdt(() -> ((JLabel)profiles.prepareRenderer(profiles.getCellRenderer(row, 1), row, 1)).getText()), "row " + i);
			}
			
			// No errors may have been collected during the whole run.
			assertEquals(new ArrayList<Throwable>(), errors);
		}
		finally
		{
			shop.close();
		}
	}
	
	/**
	 * Calls the import of the screen data import service with a spreadsheet of two customers of the application, as its
	 * import action's template <code>customers.xlsx</code> reads them, as the user <code>admin</code>.
	 * 
	 * @param pService the service
	 * @param pApp the application name
	 * @param pPassword the password
	 * @param pScreen the screen's class name
	 * @param pFileName the file's name
	 * @return the messages of the response, or <code>null</code> if it succeeded
	 * @throws Exception if the file can't be written
	 */
	private static String doImport(ScreenDataImport pService, String pApp, String pPassword, String pScreen, String pFileName) throws Exception
	{
		// Every request names the doImport and doSave actions and the user admin; only password,
		// screen and file name vary between calls.
		DataImportRequest request = new DataImportRequest();
		request.setApplicationName(pApp);
		request.setUserName("admin");
		request.setPassword(pPassword);
		request.setScreenName(pScreen);
		request.setImportAction("doImport");
		request.setSaveAction("doSave");
		request.setFileName(pFileName);
		// The content is always the same xlsx workbook with a header and two names; only the file
		// name marks it as CSV, which the service checks against the template's format.
		request.setDataHandler(new DataHandler(new ByteArrayDataSource(workbook("Name", pApp + " one", pApp + " two"), "application/octet-stream")));
		
		DataImportResponse response = pService.doImport(request);
		
		// The response must agree with itself: it is valid exactly when it has no messages.
		assertEquals(response.getMessages().isEmpty(), response.isValid(), response.getMessages().toString());
		
		// Messages are joined with newlines, so a single message comes back unchanged.
		return response.isValid() ? null : String.join("\n", response.getMessages());
	}
	
	/**
	 * Writes a spreadsheet with one column.
	 * 
	 * @param pCells the cells, one a row
	 * @return the file content
	 * @throws Exception if the workbook can't be written
	 */
	private static byte[] workbook(String... pCells) throws Exception
	{
		// Both resources are closed when the block ends; the bytes are taken before that.
		try (Workbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream())
		{
			Sheet sheet = workbook.createSheet("Customers");
			
			for (int i = 0; i < pCells.length; i++)
			{
				// One cell per row in the first column: workbook("Name", "a", "b") fills rows 0, 1
				// and 2.
				sheet.createRow(i).createCell(0).setCellValue(pCells[i]);
			}
			
			workbook.write(out);
			
			return out.toByteArray();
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
		// An array lets the lambda run on the Swing thread return the frame.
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
			// The application's row is found by its NAME and selected, as a click in the list
			// would.
			applications.setSelectedRow(applications.searchNext(new Equals("NAME", pApp)));
			((IDataRow)GatePassed.get(page, DeployAppSelectionPage.class, "typeRow")).setValues(new String[] {"ID", "TYPE"}, new Object[] {BigDecimal.valueOf(6), "WebService Import (.war)"});
			
			// With the type WebService Import, the next page must be the services page; otherwise
			// the assertion fails inside the run.
			frame[0].nextWizardPage();
			
			assertTrue(frame[0].getCurrentWizardPage() instanceof WebserviceImportPage);
		});
		
		return frame[0];
	}
	
}	// WebServicePackageTest
