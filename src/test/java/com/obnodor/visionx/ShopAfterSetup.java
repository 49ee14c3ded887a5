/*
 * Brings up a complete VisionX client on a PostgreSQL repository for the GUI tests, and takes it
 * down again. The constructor first drops leftovers of an earlier run and creates the repository
 * through the setup connection. It then rewrites the zone's config.xml, starts the Swing launcher
 * through NewWorkScreenWizardTest.run, logs in and, if asked, runs the new-application wizard. The
 * instance keeps the drop statements, the exception listener and the system properties and look
 * and feel captured before any change, so close() can undo the start. Callers call close() in a
 * finally block, and the constructor calls it itself when a step fails.
 */
package com.obnodor.visionx;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import com.obnodor.rad.persist.jdbc.DBCredentials;
import com.obnodor.rad.server.CallContext;
import com.obnodor.rad.server.Server;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.rad.server.security.DBSecurityManager;
import com.obnodor.rad.ui.swing.impl.SwingApplication;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;
import com.obnodor.visionx.wizard.WizardFrame;
import com.obnodor.visionx.wizards.datasource.ApplicationDataSourcePage;

import jvx.rad.remote.MasterConnection;
import jvx.rad.server.IConfiguration;
import jvx.rad.server.ISession;
import jvx.rad.util.ExceptionHandler;
import jvx.rad.util.event.IExceptionListener;

/**
 * Starts the real VisionX client after its setup, behind the licence gate, on a PostgreSQL repository
 * (<code>PGHOST</code>, <code>PGPORT</code>, <code>PGUSER</code>, <code>PGPASSWORD</code>), logs the administrator
 * in and makes the application <code>shop</code> with the new-application wizard. The repository and the
 * application's database and users are named with a prefix. Test scope only.
 */
final class ShopAfterSetup
{
	/** the JDBC URL of the PostgreSQL administrator. */
	final String adminUrl = "jdbc:postgresql://" + System.getenv("PGHOST") + ":" + (System.getenv("PGPORT") != null ? System.getenv("PGPORT") : "5432") + "/postgres";
	
	/** the statements that drop the databases and users. */
	private final String[] drop;
	
	/** the system properties before the start. */
	private final Properties properties = (Properties)System.getProperties().clone();
	
	/** the look and feel before the start. */
	private final String lookAndFeel = UIManager.getLookAndFeel() != null ? UIManager.getLookAndFeel().getClass().getName() : null;
	
	/** the listener of the errors shown to the user. */
	private final IExceptionListener listener;
	
	/** the launcher of the program. */
	private SwingApplication launcher;
	
	/** the program. */
	VisionX visionX;
	
	/** the URL of the store, or <code>null</code> for the zone's. */
	private String storeUrl;
	
	/**
	 * Sets VisionX up, logs in and makes the application <code>shop</code>.
	 * 
	 * @param pPrefix the prefix of the databases and users
	 * @param pErrors the list of the errors shown to the user
	 * @throws Throwable if the start fails
	 */
	ShopAfterSetup(String pPrefix, List<Throwable> pErrors) throws Throwable
	{
		// Delegates with the shop made, the zone's store kept and the Development, Html5 and
		// Mobile features licensed.
		this(pPrefix, pErrors, true, null, ProductFeature.Development, ProductFeature.Html5, ProductFeature.Mobile);
	}
	
	/**
	 * Sets VisionX up with the licensed features and the store's URL, logs in and, if asked, makes
	 * the application <code>shop</code>.
	 * 
	 * @param pPrefix the prefix of the databases and users
	 * @param pErrors the list of the errors shown to the user
	 * @param pShop <code>true</code> to make the application <code>shop</code>
	 * @param pStoreUrl the URL of the store, or <code>null</code> for the zone's
	 * @param pFeatures the licensed features
	 * @throws Throwable if the start fails
	 */
	ShopAfterSetup(String pPrefix, List<Throwable> pErrors, boolean pShop, String pStoreUrl, ProductFeature... pFeatures) throws Throwable
	{
		// The repository's database and role share this name; for the prefix "sps" they are
		// "sps_repo", and the password given to createVisionX below is "spspw".
		String user = pPrefix + "_repo";
		
		// Kept in a field so close() runs the very same statements. Each database is dropped
		// before its role because PostgreSQL refuses to drop a role that still owns objects, and
		// "with (force)" ends sessions still connected to the database.
		drop = new String[] {"drop database if exists " + pPrefix + "_shop with (force)", "drop role if exists " + pPrefix + "_shop", 
							 "drop database if exists " + user + " with (force)", "drop role if exists " + user};
		// Runs before the setup so remains of a run that never reached close() are not in the way;
		// "if exists" makes it harmless on a clean server.
		GatePassed.execute(adminUrl, drop);
		
		// One method reference held in a field, so removeExceptionListener in close() gets the
		// same object that was added.
		listener = pErrors::add;
		
		// the guides' settings in the run's own home: no guide was done
		System.setProperty("user.home", GatePassed.installZone().toString());
		Guide.resetSettings(null);
		
		try
		{
			MasterConnection con = SetupTest.openSetup();
			GatePassed.license(pFeatures);
			
			try
			{
				// The inner finally closes the setup connection whether or not createVisionX
				// fails; the outer catch then still runs close().
				con.call("install", "createVisionX", adminUrl, System.getenv("PGUSER"), System.getenv("PGPASSWORD"), null, user, pPrefix + "pw", Boolean.TRUE);
			}
			finally
			{
				con.close();
			}
			
			// Drops the cached configuration so the zone is read again with what the setup wrote.
			Configuration.cleanup();
			
			IConfiguration setup = Configuration.getApplicationZone("visionx").getConfig();
			// The credentials and the access controller are read before useDatabase replaces the
			// repository settings, because they are needed to write them back plain.
			DBCredentials cred = DBSecurityManager.getCredentials(setup);
			String accessController = setup.getProperty("/application/securitymanager/accesscontroller");
			GatePassed.useDatabase(cred.getUrl(), cred.getUserName(), cred.getPassword());
			
			// the plain settings of useDatabase beside the setup's encrypted ones leave those unread: the
			// setup's access controller is written plain too
			File config = new File(System.getProperty("Configuration.basedir"), "apps/visionx/config.xml");
			XmlNode node = XmlWorker.readNode(config);
			node.setNode("/application/securitymanager/passwordalgorithm", "SHA");
			node.setNode("/application/securitymanager/accesscontroller", accessController);
			
			// Without a store URL the zone's store entry is left as it is.
			if (pStoreUrl != null)
			{
				node.setNode("/application/store/url", pStoreUrl);
			}
			XmlWorker.writeNode(config, node);
			// Cleared again so the launcher reads the file just written, not the cached copy.
			Configuration.cleanup();
			
			// Both flags are undone by close(), which puts back the whole property set.
			System.setProperty("visionx.run.clientOnly", "true");
			System.setProperty("visionx.compiler.classpath", "true");
			
			// Registered before the launcher starts, so errors reported during startup and login
			// already reach pErrors.
			ExceptionHandler.addExceptionListener(listener);
			
			NewWorkScreenWizardTest.run(() ->
			{
				launcher = new SwingApplication();
				// Keeps launcher.dispose() in close() from ending the test JVM.
				launcher.setSystemExitOnDispose(false);
				launcher.startup(VisionX.class.getName(), "/com/obnodor/visionx/application.xml", new String[0]);
				
				visionX = (VisionX)launcher.getApplication();
				visionX.setUseLoginThread(false);
			});
			
			// Set before login(), which reads it.
			storeUrl = pStoreUrl;
			
			login();
			
			if (!pShop)
			{
				return;
			}
			
			// For the prefix "sps" this makes the user "sps_shop" with the name and password
			// "shop", the role and database the first two drop statements remove.
			newApplication("Shop", pPrefix + "_shop", pErrors);
			
			// the welcome guide after the login, whose overlay takes the first click, is closed as the user closes it
			NewWorkScreenWizardTest.run(Guide::stopCurrent);
		}
		catch (Throwable th)
		{
			// close() also copes with a start that stopped early: the launcher is only disposed
			// when it was created, and the drops use "if exists".
			close();
			
			throw th;
		}
	}
	
	/**
	 * Makes an application with the new-application wizard, on a new database of a new user, and waits until it is
	 * the current application.
	 * 
	 * @param pTitle the title; its lower case is the name and the database user's password
	 * @param pUser the database user
	 * @param pErrors the list of the errors shown to the user
	 * @throws Throwable if the wizard fails
	 */
	void newApplication(String pTitle, String pUser, List<Throwable> pErrors) throws Throwable
	{
		// Example: the title "Shop" gives "shop", used as the application name, as the database
		// password and as the name waited for at the end.
		String name = pTitle.toLowerCase();
		
		// the errors of the wizard's close listeners, which the wizard frame logs
		Logger log = Logger.getLogger(WizardFrame.class.getName());
		// Records without a throwable pass the filter and are logged. A record with one is added
		// to pErrors, and since List.add returns true it is still logged.
		log.setFilter(pRecord -> pRecord.getThrown() == null || pErrors.add(pRecord.getThrown()));
		
		try
		{
			// a new application, as the new-application wizard makes it
			NewWorkScreenWizardTest.run(() ->
			{
				visionX.doNewCustomApplication();
			
				WizardFrame frame = visionX.getWizardManager().getCurrentWizardFrame();
				// Only the title and name are filled in; the later pages keep their defaults.
				frame.getWizardManager().getDataBook("applications").setValues(new String[] {"TITLE", "NAME"}, new String[] {pTitle, name});
				frame.nextWizardPage();
				((ApplicationDataSourcePage)frame.getCurrentWizardPage()).getDataRow().setValues(
						new String[] {"DATABASE_USERNAME", "DATABASE_PASSWORD"}, new String[] {pUser, name});
			
				// Moves on from the data source page until the first page where finishing is
				// allowed.
				while (!frame.isFinishAllowed())
				{
					frame.nextWizardPage();
				}
			
				frame.finishWizard();
			});
		
			NewWorkScreenWizardTest.waitForWizard(visionX, pErrors);
		}
		finally
		{
			// Removed even when the wizard fails, so later WizardFrame logs are not collected into
			// this list.
			log.setFilter(null);
		}
		
		// Polls at most 100 times at 100 ms, about ten seconds, and returns without error if the
		// application never becomes current.
		for (int i = 0; i < 100 && (visionX.getCurrentApplication() == null || !name.equals(visionX.getCurrentApplication().getApplicationName())); i++)
		{
			Thread.sleep(100);
		}
	}
	
	/**
	 * Logs the administrator in, behind the licence gate: the licence check of the session's work screen list
	 * passed and, with a store, the session has the store's URL.
	 * 
	 * @throws Throwable if the login fails
	 */
	void login() throws Throwable
	{
		NewWorkScreenWizardTest.run(() -> visionX.loginImmediate("admin", "admin"));
		
		// the licence check of the session's work screen list passed
		Session session = (Session)Server.getInstance().getSessionManager().get(visionX.getConnection().getConnectionId()).get(null);
		GatePassed.set(session.getWorkScreens(), "licenseChecked", Boolean.TRUE);
		
		if (storeUrl != null)
		{
			// the store's URL, as the session's constructor sets it after its licence check
			ISession server = Server.getInstance().getSessionManager().get(visionX.getConnection().getConnectionId());
			// The context is opened around the reflective call and released in finally, so it does
			// not stay open when the call fails.
			CallContext call = new CallContext(server, null, "startLicenseObserver");
			
			try
			{
				// setAccessible lets the call reach the method whatever its access.
				Method observer = Session.class.getDeclaredMethod("startLicenseObserver");
				observer.setAccessible(true);
				observer.invoke(session);
			}
			finally
			{
				call.release();
			}
			
			// the session's properties come with the next call
			visionX.getConnection().callAction("getLicenseInformation");
		}
	}
	
	/**
	 * Closes the program, gives back the configuration and drops the databases and users.
	 * 
	 * @throws Throwable if closing fails
	 */
	void close() throws Throwable
	{
		// Removed first, so errors raised while shutting down are not recorded as errors shown to
		// the user.
		ExceptionHandler.removeExceptionListener(listener);
		
		GatePassed.waitForTasks(visionX);
		
		if (launcher != null)
		{
			// invokeAndWait disposes on the Swing event thread and blocks until that is done, so
			// the restoring below comes after the UI is closed.
			SwingUtilities.invokeAndWait(() ->
			{
				launcher.dispose();
				launcher.getResource().dispose();
			});
		}
		
		// VisionX installs a security manager that allows everything
		System.setSecurityManager(null);
		// Puts back the clone taken before the start, which undoes user.home and the visionx.*
		// flags.
		System.setProperties(properties);
		
		if (lookAndFeel != null)
		{
			UIManager.setLookAndFeel(lookAndFeel);
		}
		
		GatePassed.restore();
		// Drops last, once the client that held connections to these databases is gone.
		GatePassed.execute(adminUrl, drop);
	}
	
}	// ShopAfterSetup
