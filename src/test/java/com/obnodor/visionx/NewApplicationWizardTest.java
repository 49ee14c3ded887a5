/*
 * Sets the program up once for the whole class against a fresh PostgreSQL database, and runs the
 * new-application wizard twice inside setUp, so every test reads the shared STARTED and ERRORS
 * lists instead of making its own applications. setUp drops leftover databases, runs the setup's
 * install call, rewrites the generated config.xml, starts the Swing launcher and logs in on the
 * event thread, and then calls createApplication for "first" and "second". All UI work goes
 * through run, which executes code on the event thread with invokeAndWait and rethrows any failure
 * in the test thread; waits between steps are polling loops with Thread.sleep, so they must stay
 * outside run. tearDown puts back global state (exception listener, security manager, system
 * properties, look and feel) and drops the databases again. The tests share state:
 * testDeleteApplication removes "second" from STARTED, and later list checks compare against what
 * remains.
 */
package com.obnodor.visionx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.GraphicsEnvironment;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.rad.persist.jdbc.DBAccess;
import com.obnodor.rad.persist.jdbc.DBCredentials;
import com.obnodor.rad.server.Server;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.rad.server.security.DBSecurityManager;
import com.obnodor.rad.ui.swing.ext.JVxEditor;
import com.obnodor.rad.ui.swing.impl.SwingApplication;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;
import com.obnodor.visionx.screens.ApplicationSettingsWorkScreen;
import com.obnodor.visionx.wizard.WizardFrame;
import com.obnodor.visionx.wizards.app.DeleteApplicationPage;
import com.obnodor.visionx.wizards.datasource.ApplicationDataSourcePage;

import jvx.rad.application.IWorkScreen;
import jvx.rad.genui.UIComponent;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.model.IDataBook;
import jvx.rad.remote.MasterConnection;
import jvx.rad.util.ExceptionHandler;
import jvx.rad.util.event.IExceptionListener;

/**
 * Tests the new-application wizard in the running program after its setup: the setup
 * installs the repository into a new PostgreSQL database, the administrator logs in behind the licence
 * gate, and the wizard's own tasks make two applications, each started afterwards, without an error; the first
 * gets a screen from the new-screen wizard. After Back the list starts and exports them; the delete
 * wizard deletes one with its database.
 * Runs against PostgreSQL from <code>PGHOST</code>, <code>PGPORT</code>, <code>PGUSER</code> and
 * <code>PGPASSWORD</code> and needs a display; skipped without them.
 */
public class NewApplicationWizardTest
{
	/** the repository user and database that the setup creates. */
	private static final String USER = "a23_repo";
	
	/** the JDBC URL of the administrator. */
	private static String adminUrl;
	
	/** the launcher of the program. */
	private static SwingApplication launcher;
	
	/** the program. */
	private static VisionX visionX;
	
	/** the errors shown to the user. */
	private static final List<Throwable> ERRORS = new ArrayList<Throwable>();
	
	/** the applications that the wizard started. */
	private static final List<String> STARTED = new ArrayList<String>();
	
	/** the listener that collects the errors. */
	private static final IExceptionListener LISTENER = ERRORS::add;
	
	/** the system properties before the start. */
	private static Properties properties;
	
	/** the look and feel before the start. */
	private static String lookAndFeel;
	
	/**
	 * Sets VisionX up into a new database and logs the administrator in.
	 * 
	 * @throws Throwable if the start fails
	 */
	@BeforeAll
	public static void setUp() throws Throwable
	{
		// An aborted assumption in a BeforeAll method skips every test of the class instead of
		// failing it; PGPORT is not required because the URL below falls back to 5432.
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		// The wizards, cards and editors below are real Swing components, so a headless JVM skips
		// the class here.
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		
		// The URL names the postgres maintenance database, so one administrator connection can
		// drop and check the test databases; dropDatabases, tearDown and testDeleteApplication all
		// reuse it.
		adminUrl = "jdbc:postgresql://" + System.getenv("PGHOST") + ":" + (System.getenv("PGPORT") != null ? System.getenv("PGPORT") : "5432") + "/postgres";
		// Runs before the install so that databases or roles with these names left from an aborted
		// run don't make the setup's create statements fail.
		dropDatabases();
		
		// The clone is what tearDown hands back to System.setProperties, which also drops the two
		// visionx properties set further down.
		properties = (Properties)System.getProperties().clone();
		// Kept as a class name because UIManager.setLookAndFeel in tearDown takes one; when none
		// was set, tearDown leaves the look and feel alone.
		lookAndFeel = UIManager.getLookAndFeel() != null ? UIManager.getLookAndFeel().getClass().getName() : null;
		
		GatePassed.installZone();
		
		MasterConnection con = SetupTest.openSetup();
		GatePassed.license(ProductFeature.Development);
		
		try
		{
			// Runs the setup's createVisionX action with the administrator URL and credentials,
			// followed by the repository user USER and its password; the connection is closed in
			// finally, so a failed install still releases it before the exception reaches JUnit.
			con.call("install", "createVisionX", adminUrl, System.getenv("PGUSER"), System.getenv("PGPASSWORD"), null, USER, "a23pw", Boolean.TRUE);
		}
		finally
		{
			con.close();
		}
		
		Configuration.cleanup();
		
		// Reads the credentials the install stored for the program's zone and passes them to
		// GatePassed.useDatabase, so the later steps use the database the install just made.
		DBCredentials cred = DBSecurityManager.getCredentials(Configuration.getApplicationZone("visionx").getConfig());
		GatePassed.useDatabase(cred.getUrl(), cred.getUserName(), cred.getPassword());
		
		// the plain settings of useDatabase beside the setup's encrypted ones leave those unread
		File config = new File(System.getProperty("Configuration.basedir"), "apps/visionx/config.xml");
		// The file lies under Configuration.basedir, the same base the tests use to check
		// application folders on disk.
		XmlNode node = XmlWorker.readNode(config);
		node.setNode("/application/securitymanager/passwordalgorithm", "SHA");
		XmlWorker.writeNode(config, node);
		Configuration.cleanup();
		
		// Both properties are removed again in tearDown, when the cloned properties are put back.
		System.setProperty("visionx.run.clientOnly", "true");
		System.setProperty("visionx.compiler.classpath", "true");
		
		// Registered before startup and login, so errors reported while starting land in ERRORS
		// too; tearDown removes it in its finally block.
		ExceptionHandler.addExceptionListener(LISTENER);
		
		// The launcher is built and started on the event thread; run rethrows any startup failure
		// here in setUp, which then skips the tests.
		run(() ->
		{
			launcher = new SwingApplication();
			// Switched off before startup because tearDown disposes the launcher while JUnit is
			// still running.
			launcher.setSystemExitOnDispose(false);
			launcher.startup(VisionX.class.getName(), "/com/obnodor/visionx/application.xml", new String[0]);
			
			// The cast holds because startup was given VisionX's class name.
			visionX = (VisionX)launcher.getApplication();
			visionX.setUseLoginThread(false);
		});
		
		// Runs as its own event-thread task after startup has returned.
		run(() -> visionX.loginImmediate("admin", "admin"));
		
		// the licence check of the session's work screen list passed
		Session session = (Session)Server.getInstance().getSessionManager().get(visionX.getConnection().getConnectionId()).get(null);
		// The session is looked up in the server's session manager by the id of the client's
		// connection; its work screen list then gets the field licenseChecked set to TRUE.
		GatePassed.set(session.getWorkScreens(), "licenseChecked", Boolean.TRUE);
		
		// the application list is laid out after the login
		Field toggle = VisionX.class.getDeclaredField("deleteToggle");
		toggle.setAccessible(true);
		
		// Polls at most 100 times with 100 ms sleeps, about 10 seconds; if the field is still
		// null, setUp goes on and later card lookups fail instead.
		for (int i = 0; i < 100 && toggle.get(visionX) == null; i++)
		{
			Thread.sleep(100);
		}
		
		// Order matters: createApplication adds a Customers screen only while STARTED holds one
		// entry, so "first" gets the screen that testSettings and testWizards expect and "second"
		// stays without one.
		createApplication("first");
		createApplication("second");
	}
	
	/**
	 * Closes the program, drops the databases and gives back the configuration.
	 * 
	 * @throws Throwable if closing fails
	 */
	@AfterAll
	public static void tearDown() throws Throwable
	{
		// adminUrl is set only after both assumptions passed, so a skipped class returns here
		// without touching the database or any global state.
		if (adminUrl == null)
		{
			return;
		}
		
		try
		{
			// launcher is still null when setUp failed before startup; the finally block runs
			// either way.
			if (launcher != null)
			{
				// The application and then its Swing resource are disposed on the event thread and
				// within one task, so nothing runs between the two.
				SwingUtilities.invokeAndWait(() ->
				{
					launcher.dispose();
					launcher.getResource().dispose();
				});
			}
		}
		finally
		{
			// In finally, so the listener, properties and databases are put back even when
			// disposing throws.
			ExceptionHandler.removeExceptionListener(LISTENER);
			
			// VisionX installs a security manager that allows everything
			System.setSecurityManager(null);
			// Hands back the clone taken in setUp, dropping the visionx properties that this class
			// set.
			System.setProperties(properties);
			
			if (lookAndFeel != null)
			{
				UIManager.setLookAndFeel(lookAndFeel);
			}
			
			GatePassed.restore();
			// Removes the two application databases and the repository database with their roles,
			// as at the start of setUp.
			dropDatabases();
		}
	}
	
	/**
	 * Drops the databases and users of the test.
	 * 
	 * @throws Exception if dropping fails
	 */
	private static void dropDatabases() throws Exception
	{
		// Each name is used for a database and a role alike; a23_first and a23_second match the
		// a23_ prefix that createApplication gives the wizard's database user.
		for (String name : new String[] {"a23_first", "a23_second", USER})
		{
			// "with (force)" also ends sessions still connected to the database, and "if exists"
			// lets the first run, with nothing to drop, pass.
			GatePassed.execute(adminUrl, "drop database if exists " + name + " with (force)", "drop role if exists " + name);
		}
	}
	
	/**
	 * Runs the new-application wizard as the user does: the application's title and folder typed into the
	 * first page, the data source page with the application's database user, the administrator's name and
	 * password typed, then finish; waits until its tasks started the application, and leaves it.
	 * 
	 * @param pName the application name
	 * @throws Throwable if the wizard fails
	 */
	private static void createApplication(String pName) throws Throwable
	{
		// The whole wizard run is one event-thread task; only the wait that follows runs in the
		// test thread.
		run(() ->
		{
			visionX.doNewCustomApplication();
			
			// The frame returned is the one doNewCustomApplication just opened, and every step
			// below drives that frame directly.
			WizardFrame frame = visionX.getWizardManager().getCurrentWizardFrame();
			// The title is committed with Enter, the name with a simulated focus loss, as a user
			// tabbing out of the field would.
			type(frame, "titleEditor", "Application " + pName, true);
			type(frame, "nameEditor", pName, false);
			frame.nextWizardPage();
			
			((ApplicationDataSourcePage)frame.getCurrentWizardPage()).getDataRow().setValues(
					new String[] {"DATABASE_USERNAME", "DATABASE_PASSWORD"}, new String[] {"a23_" + pName, pName});
			// The data source page gets DATABASE_USERNAME and DATABASE_PASSWORD set on its data
			// row rather than typed: for "first" these are a23_first and first, names that
			// dropDatabases later removes.
			frame.nextWizardPage();
			
			// For "first" the administrator typed here is "firstadmin", with "first" as password.
			type(frame, "usernameEditor", pName + "admin", true);
			type(frame, "passwordEditor", pName, false);
			
			// Any later pages are passed with their defaults until the frame reports that Finish
			// is allowed.
			while (!frame.isFinishAllowed())
			{
				frame.nextWizardPage();
			}
			
			frame.finishWizard();
		});
		
		// Waits up to 600 sleeps of 100 ms, about a minute, while the wizard is open or no
		// application is current, and stops early on the first reported error so the assertion
		// below shows it.
		for (int i = 0; i < 600 && (visionX.getWizardManager().isWizardOpen() || visionX.getCurrentApplication() == null) && ERRORS.isEmpty(); i++)
		{
			Thread.sleep(100);
		}
		
		// Comparing against an empty list makes a failing assertion print every collected
		// throwable.
		assertEquals(new ArrayList<Throwable>(), ERRORS);
		
		// Records the name that the started application reports; testNewApplications expects
		// "first" and then "second".
		STARTED.add(visionX.getCurrentApplication().getApplicationName());
		
		// True only for the first created application, since STARTED gets its first entry just
		// above.
		if (STARTED.size() == 1)
		{
			// The new-screen helper is called with pExisting false, so the screen gets a new
			// customers table, and with ERRORS, so its errors land in the shared list.
			NewWorkScreenWizardTest.newScreen(visionX, ERRORS, "Customers", false);
		}
		
		// Back to the application list, so the next wizard or test starts from there.
		leave();
	}
	
	/**
	 * Leaves the current application for the application list.
	 * 
	 * @throws Throwable if leaving fails
	 */
	private static void leave() throws Throwable
	{
		// doBack is called on the event thread; the wait for its effect runs in the test thread.
		run(() -> visionX.getCurrentApplication().doBack());
		
		// Polls up to 100 times at 100 ms; nothing is asserted, so a Back that takes longer
		// surfaces as a failure in the caller's next step.
		for (int i = 0; i < 100 && visionX.getCurrentApplication() != null; i++)
		{
			Thread.sleep(100);
		}
	}
	
	/**
	 * Opens the new-application wizard and names the application.
	 * 
	 * @param pName the application name
	 * @return the wizard's frame
	 * @throws Throwable if the wizard can't be opened
	 */
	private static WizardFrame openWizard(String pName) throws Throwable
	{
		// Must run on the event thread, as it calls the wizard directly; testNewApplications calls
		// it inside run.
		visionX.doNewCustomApplication();
		
		WizardFrame frame = visionX.getWizardManager().getCurrentWizardFrame();
		// TITLE and NAME are set on the applications data book, not typed; with pName null, NAME
		// stays null and TITLE becomes "Application null", which testNewApplications uses for the
		// empty-name case.
		frame.getWizardManager().getDataBook("applications").setValues(new String[] {"TITLE", "NAME"}, new String[] {"Application " + pName, pName});
		
		return frame;
	}
	
	/**
	 * Types a value into an editor of the wizard's current page as the user does, then Enter or Tab.
	 * 
	 * @param pFrame the wizard's frame
	 * @param pEditor the editor's field in the page
	 * @param pText the value
	 * @param pEnter <code>true</code> for Enter, <code>false</code> for Tab (the focus leaves)
	 */
	private static void type(WizardFrame pFrame, String pEditor, String pText, boolean pEnter)
	{
		Object page = pFrame.getCurrentWizardPage();
		// The page's editor is taken from its private field by name through GatePassed; its Swing
		// editor's cell editor component must be a JTextField, or the cast throws.
		JTextField field = (JTextField)((JVxEditor)((UIEditor)GatePassed.get(page, page.getClass(), pEditor)).getResource()).getCellEditorHandler().getCellEditorComponent();
		
		// setText only changes the field's text; the editor takes the value on the Enter or focus
		// loss that follows.
		field.setText(pText);
		
		if (pEnter)
		{
			// postActionEvent fires the field's action listeners as Enter would.
			field.postActionEvent();
		}
		else
		{
			// as the focus leaves with Tab
			for (FocusListener listener : field.getFocusListeners())
			{
				// Calls every focus listener directly with a synthetic FOCUS_LOST event instead of
				// moving the real focus, so this works even when the window doesn't hold the
				// focus.
				listener.focusLost(new FocusEvent(field, FocusEvent.FOCUS_LOST));
			}
		}
	}
	
	/**
	 * Gets the rows of a data book.
	 * 
	 * @param pBook the data book
	 * @param pColumns the columns of each row
	 * @return the values of each row, separated by a space
	 * @throws Throwable if the rows can't be read
	 */
	private static List<String> rows(IDataBook pBook, String... pColumns) throws Throwable
	{
		// Reads each row by index up to getRowCount; an empty book gives an empty list.
		List<String> rows = new ArrayList<String>();
		
		for (int i = 0; i < pBook.getRowCount(); i++)
		{
			// Joins a row's values with spaces; for SELECT, TITLE and CLASSNAME the first
			// application's screen gives "Y Customers apps.first.screens.CustomersWorkScreen".
			rows.add(String.join(" ", pBook.getDataRow(i).getValuesAsString(pColumns)));
		}
		
		return rows;
	}
	
	/**
	 * Checks the screens of the open wizard's screen selection page and cancels the wizard.
	 * 
	 * @param pName the application name
	 * @param pBook the name of the page's screen list
	 * @throws Throwable if the check fails
	 */
	private static void assertScreens(String pName, String pBook) throws Throwable
	{
		// Called inside run, right after a wizard was opened; it drives the frame directly because
		// run cannot be nested on the event thread.
		WizardFrame frame = visionX.getWizardManager().getCurrentWizardFrame();
		// One step forward reaches the page that lists the screens.
		frame.nextWizardPage();
		
		Object page = frame.getCurrentWizardPage();
		
		// Only "first" got a screen in setUp, so "second" must list none.
		assertEquals(pName.equals("first") ? Arrays.asList("Y Customers apps.first.screens.CustomersWorkScreen") : Arrays.asList(), 
		             rows((IDataBook)GatePassed.get(page, page.getClass(), pBook), "SELECT", "TITLE", "CLASSNAME"));
		
		// Cancelled so that the next wizard of the same test can open.
		frame.cancelWizard();
	}
	
	/**
	 * Waits until the application list shows the card button of an application.
	 * 
	 * @param pName the application name
	 * @return the card's button
	 * @throws Throwable if waiting fails
	 */
	private static JButton card(String pName) throws Throwable
	{
		// A one-element array carries the found button out of the lambda.
		JButton[] button = new JButton[1];
		
		// Sleeps before each lookup, up to 100 times, about 10 seconds; if no card appears, null
		// is returned and the caller's use of the button fails.
		for (int i = 0; i < 100 && button[0] == null; i++)
		{
			Thread.sleep(100);
			// The component tree is searched on the event thread, one search per pass.
			run(() -> button[0] = NewApplicationTest.findButton(launcher.getResource(), pName));
		}
		
		return button[0];
	}
	
	/**
	 * Runs code in the UI thread.
	 * 
	 * @param pCode the code
	 * @throws Throwable if the code fails
	 */
	private static void run(Executable pCode) throws Throwable
	{
		// A one-element array carries the throwable out of the Runnable, which cannot throw
		// checked exceptions itself.
		Throwable[] error = new Throwable[1];
		
		SwingUtilities.invokeAndWait(() ->
		{
			try
			{
				// Executable may throw any Throwable, assertion errors included, so an assertion
				// made inside run fails the test in the calling thread.
				pCode.execute();
			}
			catch (Throwable th)
			{
				error[0] = th;
			}
		});
		
		// Checked after invokeAndWait has returned, when the task has surely finished.
		if (error[0] != null)
		{
			throw error[0];
		}
	}
	
	/**
	 * The wizard's tasks made two applications and started each without an error; an application
	 * without a name can't be finished.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testNewApplications() throws Throwable
	{
		// If testDeleteApplication ran earlier, "second" would already be gone from STARTED here.
		assertEquals(Arrays.asList("first", "second"), STARTED);
		assertEquals(new ArrayList<Throwable>(), ERRORS);
		// nor an error of a failed call
		assertNull(GatePassed.get(visionX, ProjX.class, "error"));
		
		run(() ->
		{
			// openWizard with null leaves NAME empty.
			WizardFrame frame = openWizard(null);
			
			try
			{
				// Refreshes the buttons and the error message from the page's current values
				// before they are checked.
				frame.updateWizardFrame();
				
				assertFalse(frame.getFinishButton().isEnabled());
				assertFalse(frame.getForwardButton().isEnabled());
				assertEquals("\"Name\" may not be empty!", frame.getCurrentWizardPage().getErrorMessage());
			}
			finally
			{
				// In finally, so a failed assertion does not leave an open wizard in the way of
				// the other tests.
				frame.cancelWizard();
			}
		});
	}
	
	/**
	 * A typed taken or empty name is refused, and Cancel after a typed title leaves no application, listed or
	 * on disk.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testTypedThenCancel() throws Throwable
	{
		// The same data book lists the existing applications; it is read again below, after the
		// wizard closes.
		IDataBook applications = visionX.getWizardManager().getDataBook("applications");
		// Carries the NAME value out of the event-thread task for the folder check.
		String[] name = new String[1];
		
		run(() ->
		{
			visionX.doNewCustomApplication();
			
			WizardFrame frame = visionX.getWizardManager().getCurrentWizardFrame();
			// The name of an existing application, committed by focus loss, gives the "already
			// exists" message; then Enter on an empty name gives the empty-name message.
			type(frame, "nameEditor", "first", false);
			assertEquals("Application with the name \"first\" already exists!", frame.getCurrentWizardPage().getErrorMessage());
			type(frame, "nameEditor", "", true);
			assertEquals("\"Name\" may not be empty!", frame.getCurrentWizardPage().getErrorMessage());
			type(frame, "titleEditor", "Cancelled", true);
			// Reads NAME after the title was typed, so the folder check below uses whatever value
			// the wizard now holds.
			name[0] = applications.getValueAsString("NAME");
			
			frame.cancelWizard();
		});
		
		// STARTED must equal the ID column in content and order, so the cancelled application adds
		// no row.
		assertEquals(STARTED, rows(applications, "ID"));
		// Were NAME null, the path would become apps/null; the name is passed as the failure
		// message.
		assertFalse(new File(System.getProperty("Configuration.basedir"), "apps/" + name[0]).exists(), name[0]);
		assertEquals(new ArrayList<Throwable>(), ERRORS);
	}
	
	/**
	 * The settings screen of each new application opens, with its roles, menu (the first application's
	 * screen, assigned to the administrator's role), e-mail, languages and keystores.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testSettings() throws Throwable
	{
		// A screen is opened and closed for each application, with leave after each one.
		for (String name : STARTED)
		{
			run(() ->
			{
				// startApplication and doSettings run in one task, so the settings screen is open
				// when the lines below run.
				visionX.startApplication(name).doSettings();
				
				// Takes the last of the program's work screens as the one doSettings just opened.
				IWorkScreen screen = visionX.getWorkScreens()[visionX.getWorkScreens().length - 1];
				
				assertTrue(screen instanceof ApplicationSettingsWorkScreen, screen.toString());
				// the administrator's role that the wizard made
				assertEquals("Administrator", visionX.getWizardManager().getDataBook("dBRoles").getValue("NAME"));
				// The assignWorkScreens book gives "Customers Y" for "first" and no rows for
				// "second", which has no screen.
				assertEquals(name.equals("first") ? Arrays.asList("Customers Y") : Arrays.asList(), 
				             rows((IDataBook)GatePassed.get(screen, ApplicationSettingsWorkScreen.class, "assignWorkScreens"), "SCREEN", "ASSIGNED"));
				
				// Closed before leaving, so the next application starts without it.
				visionX.close(screen, true);
			});
			
			// leave is outside run because it polls with sleeps and itself calls run, and
			// invokeAndWait throws an Error when called on the event thread.
			leave();
		}
		
		assertEquals(new ArrayList<Throwable>(), ERRORS);
	}
	
	/**
	 * The specification and REST-services wizards open for each new application and list its screens as
	 * selectable: the first application's screen, none of the second.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testWizards() throws Throwable
	{
		for (String name : STARTED)
		{
			run(() ->
			{
				EmbeddedApplication app = visionX.startApplication(name);
				
				app.doSpecification();
				// The specification wizard's screen list is in its page's field screenBook, the
				// REST-services wizard's in workScreenBook.
				assertScreens(name, "screenBook");
				
				app.doRESTServices();
				assertScreens(name, "workScreenBook");
			});
			
			leave();
		}
		
		assertEquals(new ArrayList<Throwable>(), ERRORS);
	}
	
	/**
	 * After Back, the card of each new application starts it (not the update wizard), and the export wizard
	 * lists the applications, without a reload of the application list.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testApplicationList() throws Throwable
	{
		for (String name : STARTED)
		{
			// card is outside run for the same reason as leave: it sleeps and calls run itself.
			JButton button = card(name);
			
			assertNull(button.getToolTipText());
			// The assertion on the next line runs only after doClick has returned on the event
			// thread.
			run(() -> button.doClick());
			assertEquals(name, visionX.getCurrentApplication().getApplicationName());
			
			leave();
		}
		
		run(() ->
		{
			// Opened without going back or reloading, so the list must already know both
			// applications.
			visionX.doExportApplication();
			
			WizardFrame frame = visionX.getWizardManager().getCurrentWizardFrame();
			Object page = frame.getCurrentWizardPage();
			
			// The export page's applicationDataBook must list the same IDs as STARTED, in order.
			assertEquals(STARTED, rows((IDataBook)GatePassed.get(page, page.getClass(), "applicationDataBook"), "ID"));
			
			frame.cancelWizard();
		});
		
		assertEquals(new ArrayList<Throwable>(), ERRORS);
	}
	
	/**
	 * The delete wizard on the card of the opened second application in delete mode deletes the application
	 * with its database user: its folder, database and role are gone. An unknown database user is refused.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testDeleteApplication() throws Throwable
	{
		// Starting and leaving "second" first makes it the opened application the delete card
		// refers to.
		run(() -> visionX.startApplication("second"));
		leave();
		
		// deleteToggle is clicked through its Swing button to switch the application list into
		// delete mode, in which the card opens the delete wizard.
		run(() -> ((AbstractButton)((UIComponent)GatePassed.get(visionX, VisionX.class, "deleteToggle")).getResource()).doClick());
		JButton button = card("second");
		
		run(() ->
		{
			// The click opens the delete wizard on its page, read right after in the same task.
			button.doClick();
			
			DeleteApplicationPage page = (DeleteApplicationPage)visionX.getWizardManager().getCurrentWizardFrame().getCurrentWizardPage();
			IDataBook dataSources = visionX.getWizardManager().getDataBook("dataSources");
			
			// An unknown database user on the dataSources row: init then reports it not found and
			// does not offer to drop the database.
			dataSources.setValue("USERNAME", "a23_nobody");
			page.init();
			
			assertFalse(page.isDeleteDatabase());
			assertEquals("(Database User was not found!)", ((UILabel)GatePassed.get(page, DeleteApplicationPage.class, "statusLabel")).getText());
			
			// restoreSelectedRow takes the row back to its stored values, the real a23_second, so
			// init offers the database drop again.
			dataSources.restoreSelectedRow();
			page.init();
			
			assertTrue(page.isDeleteDatabase());
			
			visionX.getWizardManager().getCurrentWizardFrame().finishWizard();
		});
		
		// Waits outside run until the wizard closes, and asserts that no error was shown.
		NewWorkScreenWizardTest.waitForWizard(visionX, ERRORS);
		// Removed before the checks below, so the final comparison expects only "first".
		STARTED.remove("second");
		
		assertFalse(new File(System.getProperty("Configuration.basedir"), "apps/second").exists());
		
		// Connects with the administrator's credentials to the maintenance database, since the
		// application's own database is expected to be gone.
		DBAccess dba = DBAccess.getDBAccess(adminUrl, System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
		dba.open();
		
		try
		{
			// One query looks for both the database and the role named a23_second; an empty result
			// means both were dropped.
			assertEquals(Arrays.asList(), dba.executeSql("select datname from pg_database where datname = ? "
			                                             + "union all select rolname from pg_roles where rolname = ?", "a23_second", "a23_second"));
		}
		finally
		{
			dba.close();
		}
		
		// The application list now holds only "first".
		assertEquals(STARTED, rows(visionX.getWizardManager().getDataBook("applications"), "ID"));
	}
	
}	// NewApplicationWizardTest
