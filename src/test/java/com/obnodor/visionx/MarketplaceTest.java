/*
 * Tests the Marketplace view end to end against a store server in its own JVM and a PostgreSQL
 * repository. openMarketplace builds the shared static state once: a free port, the store process,
 * the logged-in program pointed at it, and the Marketplace controller. close tears this down and
 * drops the databases. Tests run in @Order and share that state, so a solution added in the fourth
 * appears in later listings. UI reads and actions go through onEdt, step and waitFor, which run on
 * the event thread and poll; components are found by recursive find or by reading private fields
 * through reflection.
 */
package com.obnodor.visionx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.GraphicsEnvironment;
import java.awt.Robot;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.obnodor.apps.components.NavigationTable;
import com.obnodor.apps.projx.ProjX;
import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.rad.model.remote.RemoteDataSource;
import com.obnodor.rad.persist.jdbc.DBAccess;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.rad.ui.swing.ext.JVxTable;
import com.obnodor.rad.ui.swing.ext.JVxUtil;
import com.obnodor.store.StoreServer;
import com.obnodor.util.type.FileUtil;
import com.obnodor.visionx.screens.StoreManagerWorkScreen;
import com.obnodor.visionx.wizard.WizardFrame;
import com.obnodor.visionx.wizard.WizardPage;
import com.obnodor.visionx.wizards.datasource.ApplicationDataSourcePage;
import com.obnodor.visionx.wizards.imp.ImportContentSelectionPage;
import com.obnodor.visionx.wizards.imp.ImportDataSourceConfigPage;
import com.obnodor.visionx.wizards.imp.ImportDatabasePage;

import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIContainer;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.component.UIPopupMenuButton;
import jvx.rad.genui.component.UIToggleButton;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.container.UITabsetPanel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.menu.UIMenuItem;
import jvx.rad.genui.menu.UIPopupMenu;
import jvx.rad.io.FileHandle;
import jvx.rad.io.IFileHandle;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.remote.SubConnection;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.celleditor.ILinkedCellEditor;
import jvx.rad.util.ExceptionHandler;
import jvx.rad.util.event.IExceptionListener;

/**
 * Tests the Marketplace behind the licence gate, with the store stand-in started as the README
 * starts it: {@link StoreServer} in a JVM of its own, with <code>stubs/store</code> as its
 * <code>Configuration.basedir</code>, on a free port that the test's copy of the VisionX zone names as
 * <code>/application/store/url</code>; the program's model runs on a VisionX repository in PostgreSQL.
 * The Marketplace view of the program lists the store's categories and solutions (and the store is no
 * application of the user), a free solution downloads, and installs through its card and the import
 * wizard into a new application, which opens; a paid one is refused as unpaid, a solution that the
 * store manager adds is listed, and a group's solution is picked in the Solution Manager's table.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class MarketplaceTest
{
	/** the store's server. */
	private static Process store;
	
	/** the program after its login. */
	private static VisionXAfterLogin program;
	
	/** the Marketplace of the program. */
	private static MarketplaceController marketplace;
	
	/**
	 * Starts the store's server and the program, and opens its Marketplace, as the Marketplace button does.
	 * 
	 * @throws Throwable if the start fails
	 */
	@BeforeAll
	public static void openMarketplace() throws Throwable
	{
		// If either assumption fails, every test is skipped and close finds program and store
		// still null.
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		Assumptions.assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null, "no database");
		
		// Clears databases and roles left by an interrupted earlier run before any are created.
		dropDatabases();
		
		int port;
		
		// Port 0 lets the system pick a free port; the socket closes at once so the store process
		// can bind it.
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		
		// startStore returns only once the port accepts connections.
		store = startStore(port);
		
		// The store's URL on that port, the repository name i24_market (also removed by
		// dropDatabases) and the licensed features.
		program = new VisionXAfterLogin("http://localhost:" + port + "/", "i24_market", 
		                                ProductFeature.Development, ProductFeature.StoreSolutionManager, ProductFeature.ApplicationImport, ProductFeature.ApplicationExport);
		
		// the installed applications compile against the class path of the test, as the README's start sets it
		System.setProperty("visionx.compiler.classpath", "true");
		
		// The shared controller whose items and cards the tests read.
		marketplace = program.visionX.storeManager;
		
		showMarketplace();
	}
	
	/**
	 * Shows the Marketplace, as the Marketplace button does, and waits for its cards.
	 * 
	 * @throws Exception if it doesn't show
	 */
	private static void showMarketplace() throws Exception
	{
		SwingUtilities.invokeAndWait(() ->
		{
			try
			{
				// the Marketplace button is selected by the click that calls doSolutionStore
				Field toggle = VisionX.class.getDeclaredField("marketplaceToggle");
				// The private toggle is set by reflection, as a real click would leave it before
				// doSolutionStore runs.
				toggle.setAccessible(true);
				((UIToggleButton)toggle.get(program.visionX)).setSelected(true);
				
				program.visionX.doSolutionStore();
			}
			catch (Exception e)
			{
				// Wrapped because a Runnable can't throw checked exceptions; invokeAndWait hands
				// it on inside InvocationTargetException.
				throw new IllegalStateException(e);
			}
		});
		
		// Ready only when exactly two category panels exist and at least one card is shown.
		waitFor(() -> marketplace.items.size() == 2 && !cards().isEmpty());
	}
	
	/**
	 * Starts the store's server as the README starts it, and waits until it listens.
	 * 
	 * @param pPort the port
	 * @return the server's process
	 * @throws Exception if it can't be started
	 */
	static Process startStore(int pPort) throws Exception
	{
		// Uses the same Java home and class path as the test; output and errors go merged to
		// target/store-server.log, so target must exist or start throws IOException.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-DConfiguration.basedir=" + new File("stubs/store").getAbsolutePath(), 
		                                     "-cp", System.getProperty("java.class.path"), StoreServer.class.getName(), String.valueOf(pPort))
				.redirectErrorStream(true).redirectOutput(new File("target/store-server.log")).start();
		
		// Polls by connecting and closing at once; a refused connection just means not yet, and
		// waitFor fails after about 30 seconds.
		waitFor(() -> 
		{
			try (Socket socket = new Socket("localhost", pPort))
			{
				return Boolean.TRUE;
			}
			catch (IOException ioe)
			{
				return Boolean.FALSE;
			}
		});
		
		return process;
	}
	
	/**
	 * Closes the program, stops the store's server and drops the databases.
	 * 
	 * @throws Exception if closing fails
	 */
	@AfterAll
	public static void close() throws Exception
	{
		try
		{
			// Databases are dropped only when the program was built; the store process is
			// destroyed in finally even if closing the program throws.
			if (program != null)
			{
				program.close();
				
				dropDatabases();
			}
		}
		finally
		{
			if (store != null)
			{
				store.destroy();
			}
		}
	}
	
	/**
	 * Drops the repository and the installed application's database, with their users.
	 * 
	 * @throws Exception if dropping fails
	 */
	private static void dropDatabases() throws Exception
	{
		// Each pair is a database and its role: the repository, the installed application and its
		// imported copy; with (force) ends open sessions first.
		GatePassed.execute(VisionXAfterLogin.ADMIN_URL, "drop database if exists i24_market with (force)", "drop role if exists i24_market", 
		                   "drop database if exists i24_contacts with (force)", "drop role if exists i24_contacts", 
		                   "drop database if exists i24copy with (force)", "drop role if exists i24copy");
	}
	
	/**
	 * The Marketplace lists the store's two categories, each with its solutions; the store is no
	 * application of the user.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	@Order(1)
	public void testListsCategoriesAndSolutions() throws Exception
	{
		// The first label of each category panel is taken as its name, in panel order.
		assertEquals(List.of("Business", "Tools"), onEdt(() -> 
		{
			List<String> names = new ArrayList<String>();
			
			for (CategoryPanel category : marketplace.items)
			{
				names.add(texts(category).get(0));
			}
			
			return names;
		}));
		assertEquals("APP", marketplace.items.get(0).categoryType);
		
		assertEquals(List.of("Contacts", "Invoicing"), solutionNames("Business"));
		assertEquals(List.of("Tasks"), solutionNames("Tools"));
		
		// searchNext returns -1 when no row matches, so no application named store is listed.
		assertEquals(-1, program.visionX.rdbApplications.searchNext(new Equals("NAME", "store")));
	}
	
	/**
	 * A free solution downloads through its card's menu into the chosen file.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	@Order(2)
	public void testFreeSolutionDownloads() throws Throwable
	{
		File target = program.zone.resolve("contacts-download.zip").toFile();
		
		click(card("Business", "Contacts"), "Download");
		
		// The download opens a modal file chooser; click(AppCard, String) fires it with
		// invokeLater, so this wait isn't blocked.
		JFileChooser chooser = waitForFileChooser();
		
		SwingUtilities.invokeAndWait(() ->
		{
			chooser.setSelectedFile(target);
			// approveSelection closes the chooser as if the user confirmed the file.
			chooser.approveSelection();
		});
		
		// Waits until the file exists with content; length is 0 while it is missing.
		waitFor(() -> target.length() > 0);
		
		List<String> entries = new ArrayList<String>();
		
		try (ZipInputStream zip = new ZipInputStream(new FileInputStream(target)))
		{
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry())
			{
				entries.add(entry.getName());
			}
		}
		
		// The entry list is the failure message.
		assertTrue(entries.contains("config.xml"), entries.toString());
		assertTrue(entries.contains("src.server/apps/contacts/Session.java"), entries.toString());
	}
	
	/**
	 * A free solution installs through its card and the import wizard, which forces a new database user:
	 * the wizard's data-source page offers the archive's data source, the finished wizard creates the user
	 * and the application, and the application opens, logged in. The content table's Selected and Cleanup cells
	 * and the data source's VALID cell show the images of the default choice editors that their allowed values
	 * match, and clicks with the mouse on a Selected cell untick and tick it: a content left out is not imported.
	 * The installed application, exported with its database's rows and dropped on the program, is imported
	 * as a new application with a typed new database user, its Database row unticked and ticked again with the mouse:
	 * the copy gets a database of its own with the rows, and the installed application's database stays, also
	 * when the user goes back from the database page, unticks the Server configuration row and ticks the Database row.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	@Order(5)
	public void testFreeSolutionInstalls() throws Throwable
	{
		click(card("Business", "Contacts"), "Install");
		
		WizardFrame[] wizard = new WizardFrame[1];
		
		// Assigns inside the condition, so wizard[0] holds the root frame once the first page
		// enables Forward.
		waitFor(() -> (wizard[0] = program.visionX.getWizardManager().getRootWizardFrame()) != null && wizard[0].getForwardButton().isEnabled());
		
		// the application's name, as the user types it on the first page
		step(() -> ((IDataRow)field(wizard[0].getCurrentWizardPage(), "nameRow")).setValue("NAME", "i24contacts"));
		step(() -> wizard[0].nextWizardPage());
		
		waitFor(() -> wizard[0].getCurrentWizardPage() instanceof ImportContentSelectionPage && wizard[0].getForwardButton().isEnabled());
		
		// the content's Selected cells show check images; the user interface is left out with the mouse: a
		// click unticks it, a second ticks it again, a third leaves it out
		IDataBook content = (IDataBook)onEdt(() -> field(wizard[0].getCurrentWizardPage(), "contentBook"));
		// Row index of the UI content, looked up once; the clicks below use it.
		int ui = onEdt(() -> Integer.valueOf(content.searchNext(new Equals("ID", "UI")))).intValue();
		Robot robot = new Robot();
		
		// Count read once on the event thread; every content row starts ticked.
		for (int i = 0, count = onEdt(content::getRowCount).intValue(); i < count; i++)
		{
			assertEquals(image("CHECK_YES_SMALL"), image(content, i, "SELECTED"));
		}
		
		// Three clicks set the cell to N, Y, N, so the UI content ends unselected; after each
		// click the rendered image must match the value.
		for (String value : new String[] {"N", "Y", "N"})
		{
			clickCell(robot, content, ui, "SELECTED");
			// The click is real mouse input, so the row value changes asynchronously and is
			// polled.
			waitFor(() -> Boolean.valueOf(value.equals(content.getDataRow(ui).getValue("SELECTED"))));
			
			assertEquals(image("Y".equals(value) ? "CHECK_YES_SMALL" : "CHECK_SMALL"), image(content, ui, "SELECTED"));
		}
		
		step(() -> wizard[0].nextWizardPage());
		
		waitFor(() -> wizard[0].getCurrentWizardPage() instanceof ImportDataSourceConfigPage);
		
		// the new database user, as the user types it on the data-source page
		step(() -> ((ApplicationDataSourcePage)field(wizard[0].getCurrentWizardPage(), "sourcePage")).getDataRow()
		                 .setValues(new String[] {"DATABASE_USERNAME", "DATABASE_PASSWORD"}, new Object[] {"i24_contacts", "i24_contacts"}));
		
		// the data source's VALID cell shows its image
		assertEquals(image("CHECK_YES_SMALL"), image((IDataBook)onEdt(() -> field(wizard[0].getCurrentWizardPage(), "dataBook")), 0, "VALID"));
		
		// Finishing creates the database user and the application; the root frame turning null
		// marks the end.
		step(() -> wizard[0].finishWizard());
		
		waitFor(() -> program.visionX.getWizardManager().getRootWizardFrame() == null);
		
		// The typed user must be in the new zone's data source settings.
		assertEquals("i24_contacts", Configuration.getApplicationZone("i24contacts").getProperty("/application/datasource/db/username"));
		// the user interface, left out, is not imported: the solution's German translation is not in the copy
		assertFalse(new File(Configuration.getApplicationZone("i24contacts").getDirectory(), "src.client/translation_de.xml").exists());
		
		// the installed application's database gets rows, and the application is exported with them and dropped on the program:
		// imported as a new application, the Database row unticked and ticked again with the mouse keeps the data source pages,
		// as does ticking it again after the Server configuration row was unticked
		String source = Configuration.getApplicationZone("i24contacts").getProperty("/application/datasource/db/url");
		
		// Table and rows go into the installed application's database and are then owned by its
		// database user, so the export with rows has data to carry.
		GatePassed.execute(source, "create table PERSONS (ID integer primary key, NAME varchar(20))", "insert into PERSONS values (1, 'Anna')", 
		                   "insert into PERSONS values (2, 'Ben')", "alter table PERSONS owner to i24_contacts");
		
		File archive = program.zone.resolve("i24contacts.zip").toFile();
		
		// The repository object's exportArchive returns a file handle, whose stream is saved as
		// the archive.
		FileUtil.save(archive, ((IFileHandle)program.connection.call("repository", "exportArchive", "i24contacts", BigDecimal.ZERO, Boolean.TRUE, Boolean.TRUE)).getInputStream());
		// Handed to the program as a dropped file, which leads to the import wizard awaited below.
		step(() -> program.visionX.doDropFile(new FileHandle(archive)));
		
		waitFor(() -> (wizard[0] = program.visionX.getWizardManager().getRootWizardFrame()) != null && wizard[0].getForwardButton().isEnabled());
		
		// the drop proposes the application of the archive's name: the user chooses a new one
		GuideTest.click(robot, (IComponent)field(wizard[0].getCurrentWizardPage(), "importNewRadio"));
		// Typed with real keystrokes, as the database user and password are later.
		DataTypesTest.type(robot, (UIEditor)field(wizard[0].getCurrentWizardPage(), "nameEditor"), "i24copy");
		step(() -> wizard[0].nextWizardPage());
		
		waitFor(() -> wizard[0].getCurrentWizardPage() instanceof ImportContentSelectionPage && wizard[0].getForwardButton().isEnabled());
		
		IDataBook imported = (IDataBook)onEdt(() -> field(wizard[0].getCurrentWizardPage(), "contentBook"));
		// Page names in wizard order; each click's expected list is a prefix of this.
		List<String> pages = List.of("Configure Import", "Content selection", "Check Datasources", "Database settings");
		
		// each click on a row's Selected cell, with the number of pages that the wizard then shows
		for (String[] click : new String[][] {{"DATABASE", "N", "3"}, {"DATABASE", "Y", "4"}, {"DATABASE", "N", "3"}, {"SERVERAPPCONFIG", "N", "2"}, {"DATABASE", "Y", "4"}})
		{
			// Each click row gives the content ID, the value it must reach and how many pages
			// exist afterwards: DATABASE N leaves three, ending at Check Datasources, and
			// SERVERAPPCONFIG N after it leaves two; the joined row is the failure message.
			int row = onEdt(() -> Integer.valueOf(imported.searchNext(new Equals("ID", click[0])))).intValue();
			
			clickCell(robot, imported, row, "SELECTED");
			waitFor(() -> Boolean.valueOf(click[1].equals(imported.getDataRow(row).getValue("SELECTED"))));
			
			assertEquals(pages.subList(0, Integer.parseInt(click[2])), onEdt(() -> 
					Arrays.stream(wizard[0].getCurrentWizardPage().getWizard().getWizardPages()).map(WizardPage::getName).toList()), String.join(" ", click));
		}
		
		step(() -> wizard[0].nextWizardPage());
		
		waitFor(() -> wizard[0].getCurrentWizardPage() instanceof ImportDataSourceConfigPage);
		
		// the new database user, typed
		ApplicationDataSourcePage sourcePage = (ApplicationDataSourcePage)onEdt(() -> field(wizard[0].getCurrentWizardPage(), "sourcePage"));
		
		DataTypesTest.type(robot, (UIEditor)field(sourcePage, "userEditor"), "i24copy");
		DataTypesTest.type(robot, (UIEditor)field(sourcePage, "passwordEditor"), "i24copy");
		
		// Waits until the typed values enable Forward.
		waitFor(() -> wizard[0].getForwardButton().isEnabled());
		
		step(() -> wizard[0].nextWizardPage());
		
		waitFor(() -> wizard[0].getCurrentWizardPage() instanceof ImportDatabasePage);
		
		// back on the content page, the Server configuration row unticked and the Database row ticked again keep
		// the new database user's data import
		step(() -> wizard[0].previousWizardPage());
		step(() -> wizard[0].previousWizardPage());
		
		for (String[] click : new String[][] {{"DATABASE", "N"}, {"SERVERAPPCONFIG", "N"}, {"DATABASE", "Y"}})
		{
			int row = onEdt(() -> Integer.valueOf(imported.searchNext(new Equals("ID", click[0])))).intValue();
			
			clickCell(robot, imported, row, "SELECTED");
			waitFor(() -> Boolean.valueOf(click[1].equals(imported.getDataRow(row).getValue("SELECTED"))));
		}
		
		// Forward twice again: the data source page must be ready with the typed user kept, then
		// the database page.
		step(() -> wizard[0].nextWizardPage());
		waitFor(() -> wizard[0].getCurrentWizardPage() instanceof ImportDataSourceConfigPage && wizard[0].getForwardButton().isEnabled());
		step(() -> wizard[0].nextWizardPage());
		waitFor(() -> wizard[0].getCurrentWizardPage() instanceof ImportDatabasePage);
		
		step(() -> wizard[0].finishWizard());
		
		waitFor(() -> program.visionX.getWizardManager().getRootWizardFrame() == null);
		
		// The copy's URL must differ from the installed application's, and both databases hold the
		// same rows, so the copy got its own database and the source stayed.
		String copy = Configuration.getApplicationZone("i24copy").getProperty("/application/datasource/db/url");
		
		assertEquals("i24copy", Configuration.getApplicationZone("i24copy").getProperty("/application/datasource/db/username"));
		assertFalse(source.equals(copy), copy);
		assertEquals(List.of("Anna", "Ben"), names(copy));
		assertEquals(List.of("Anna", "Ben"), names(source));
		
		// installed again, into the installed application, the content table shows the Cleanup column's check images
		showMarketplace();
		// A second install of the same solution, this time into the existing application.
		click(card("Business", "Contacts"), "Install");
		
		waitFor(() -> (wizard[0] = program.visionX.getWizardManager().getRootWizardFrame()) != null && wizard[0].getForwardButton().isEnabled());
		
		step(() ->
		{
			IDataBook applications = (IDataBook)field(wizard[0].getCurrentWizardPage(), "applicationBook");
			// The existing application is selected in the first page's application book instead of
			// a new name being typed.
			applications.setSelectedRow(applications.searchNext(new Equals("NAME", "i24contacts")));
		});
		step(() -> wizard[0].nextWizardPage());
		
		waitFor(() -> wizard[0].getCurrentWizardPage() instanceof ImportContentSelectionPage && wizard[0].getForwardButton().isEnabled());
		
		IDataBook existing = (IDataBook)onEdt(() -> field(wizard[0].getCurrentWizardPage(), "contentBook"));
		
		for (String id : new String[] {"UI", "BUSINESS"})
		{
			// For an existing target, the Cleanup cells of the UI and BUSINESS rows show the
			// unticked image.
			assertEquals(image("CHECK_SMALL"), image(existing, onEdt(() -> Integer.valueOf(existing.searchNext(new Equals("ID", id)))).intValue(), "CLEANUP"));
		}
		
		// a locked cleanup (N!) shows the gray image
		int locked = onEdt(() -> Integer.valueOf(existing.searchNext(new Equals("CLEANUP", "N!")))).intValue();
		
		// A row with the locked value N! must exist; searchNext gives -1 otherwise.
		assertTrue(locked >= 0);
		assertEquals(image(VisionX.IMAGE_CHECK_SMALL_GRAY), image(existing, locked, "CLEANUP"));
		
		// Cancelled, since this install only checks the images.
		step(() -> wizard[0].cancelWizard());
		
		waitFor(() -> program.visionX.getWizardManager().getRootWizardFrame() == null);
		
		// as a click on the application in the list opens it
		EmbeddedApplication[] application = new EmbeddedApplication[1];
		
		// startApplication runs on the event thread; its result leaves the lambda through the
		// array.
		step(() -> application[0] = program.visionX.startApplication("i24contacts"));
		
		// The application's own connection must be open, that is, logged in.
		assertTrue(((ProjX)application[0].getApplication()).getConnection().isOpen());
	}
	
	/**
	 * A paid solution is refused as unpaid when its card downloads it.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	@Order(3)
	public void testPaidSolutionIsRefused() throws Throwable
	{
		AppCard invoicing = card("Business", "Invoicing");
		
		// A thread-safe list, because the listener may be called on a different thread from the
		// one that polls it.
		List<Throwable> shown = new CopyOnWriteArrayList<Throwable>();
		IExceptionListener listener = th -> shown.add(th);
		
		ExceptionHandler.addExceptionListener(listener);
		
		try
		{
			click(invoicing, "Download");
			
			// Any reported exception ends the wait; the listener is removed in finally, even on a
			// timeout.
			waitFor(() -> !shown.isEmpty());
		}
		finally
		{
			ExceptionHandler.removeExceptionListener(listener);
		}
		
		// The first reported exception must be the refusal, with the exact message.
		assertTrue(shown.get(0) instanceof SecurityException, shown.toString());
		assertEquals("The solution 'Invoicing' is not paid!", shown.get(0).getMessage());
	}
	
	/**
	 * The store manager adds a solution with its version (on the store manager's connection and books,
	 * as the store manager opens them), and the Marketplace lists it after a reload.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	@Order(4)
	public void testStoreManagerAddsSolution() throws Throwable
	{
		// A sub connection to the life-cycle object named by the master's server.session.manager
		// property.
		SubConnection connection = marketplace.masterConnection.createSubConnection((String)marketplace.masterConnection.getProperty("server.session.manager"));
		// The program's additional connection properties are applied before opening.
		program.visionX.setAdditionalConnectionProperties(program.visionX, connection);
		connection.open();
		
		RemoteDataSource dataSource = new RemoteDataSource(connection);
		// DATASOURCE isolation lets saveAllDataBooks below write both books together.
		dataSource.setWritebackIsolationLevel(IDataBook.WriteBackIsolationLevel.DATASOURCE);
		dataSource.open();
		
		RemoteDataBook solutions = new RemoteDataBook();
		solutions.setName("solutions");
		solutions.setDataSource(dataSource);
		solutions.open();
		
		RemoteDataBook versions = new RemoteDataBook();
		// MIN and MAX are declared on the row definition before the book opens.
		versions.getRowDefinition().addColumnDefinition(new ColumnDefinition("MIN"));
		versions.getRowDefinition().addColumnDefinition(new ColumnDefinition("MAX"));
		versions.setName("solutionVersions");
		versions.setDataSource(dataSource);
		// The master reference links each version's SOLU_ID to the ID of the solution row selected
		// in solutions.
		versions.setMasterReference(new ReferenceDefinition(new String[] {"SOLU_ID"}, solutions, new String[] {"ID"}));
		versions.open();
		
		// the category is chosen from the store's categories, as the category editor does
		IDataBook categories = ((ILinkedCellEditor)solutions.getRowDefinition().getColumnDefinition("CATE_NAME").getDataType().getCellEditor())
				               .getLinkReference().getReferencedDataBook();
		// The categories book is reached through the CATE_NAME column's linked cell editor, then
		// opened and positioned on Tools.
		categories.open();
		categories.setSelectedRow(categories.searchNext(new Equals("NAME", "Tools")));
		
		solutions.insert(false);
		solutions.setValues(new String[] {"NAME", "DESCRIPTION", "FREE", "CATE_ID", "CATE_NAME"}, 
		                    new Object[] {"Timesheets", "Hours per project", "Y", categories.getValue("ID"), categories.getValue("NAME")});
		
		versions.insert(false);
		// The version's bytes are the Tasks solution's archive, read through its card.
		versions.setValues(new String[] {"VERSION", "FILENAME", "DATA"}, 
		                   new Object[] {"0.9", "timesheets.zip", FileUtil.getContent(card("Tools", "Tasks").getSolutionHandle().getInputStream())});
		
		dataSource.saveAllDataBooks();
		
		// Closed after saving; the listing checks below read through the program.
		connection.close();
		
		// reload runs on the event thread before the two checks read the Marketplace.
		SwingUtilities.invokeAndWait(() ->
		{
			try
			{
				program.visionX.reload();
			}
			catch (Throwable th)
			{
				throw new IllegalStateException(th);
			}
		});
		
		// Names come back sorted, so Timesheets follows Tasks.
		assertEquals(List.of("Tasks", "Timesheets"), solutionNames("Tools"));
		assertEquals("timesheets.zip", card("Tools", "Timesheets").getSolutionHandle().getFileName());
	}
	
	/**
	 * In the Solution Manager, a group's solution is picked in its table cell and stored with its
	 * <code>SOLU_ID</code>; an unknown name is not taken.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	@Order(4)
	public void testGroupSolutionIsPickedInTable() throws Throwable
	{
		// Opens the manager with a null argument, then waits until its work screen is open.
		step(() -> program.visionX.doSolutionStoreManager(null));
		waitFor(() -> program.visionX.isOpen(StoreManagerWorkScreen.class.getName()));
		
		StoreManagerWorkScreen manager = (StoreManagerWorkScreen)program.visionX.getOpenWorkScreens(StoreManagerWorkScreen.class.getName())[0];
		IDataBook groupSolutions = onEdt(() -> ((NavigationTable)field(manager, "groupSolutionsTable")).getDataBook());
		
		// Second tab, a new group named Office, and a new empty row in the group's solutions
		// table.
		step(() ->
		{
			((UITabsetPanel)field(manager, "mainTabs")).setSelectedIndex(1);
			((NavigationTable)field(manager, "groupsTable")).doInsert();
			((NavigationTable)field(manager, "groupsTable")).getDataBook().setValue("NAME", "Office");
			((NavigationTable)field(manager, "groupSolutionsTable")).doInsert();
		});
		
		// An unknown name is refused and leaves SOLU_NAME empty; a known one is taken.
		assertFalse(ForeignKeyScreenTest.typeInTable(groupSolutions, "SOLU_NAME", "Taxes", true));
		assertEquals(null, groupSolutions.getValue("SOLU_NAME"));
		assertTrue(ForeignKeyScreenTest.typeInTable(groupSolutions, "SOLU_NAME", "Tasks", true));
		
		// After save and reload, the row must hold the stored SOLU_ID for the typed name, checked
		// together with the name.
		step(manager::doSaveAndReload);
		
		assertEquals("3 Tasks", onEdt(() -> groupSolutions.getValue("SOLU_ID") + " " + groupSolutions.getValue("SOLU_NAME")));
		
		step(manager::doCancel);
	}
	
	//****************************************************************
	// User-defined methods
	//****************************************************************
	
	/**
	 * Selects a category, as a click on it does.
	 * 
	 * @param pCategory the name of the category
	 * @throws Exception if it can't be selected
	 */
	private static void select(String pCategory) throws Exception
	{
		// Runs on the event thread; an unknown category throws IllegalArgumentException, which
		// onEdt rethrows to the caller.
		onEdt(() -> 
		{
			for (CategoryPanel category : marketplace.items)
			{
				// Matches when any label of the panel has that text, not only its title.
				if (texts(category).contains(pCategory))
				{
					category.setSelection(true);
					
					return null;
				}
			}
			
			throw new IllegalArgumentException(pCategory);
		});
	}
	
	/**
	 * Gets the names of the solutions of a category, as their cards show them, in alphabetical order.
	 * 
	 * @param pCategory the name of the category
	 * @return the names
	 * @throws Exception if the category can't be selected
	 */
	private static List<String> solutionNames(String pCategory) throws Exception
	{
		// Selecting the category makes its cards the ones in the view.
		select(pCategory);
		
		return onEdt(() ->
		{
			List<String> names = new ArrayList<String>();
			
			for (AppCard card : cards())
			{
				for (UILabel label : find(card, UILabel.class))
				{
					// A card's name label is recognised by its font size, equal to FONT_18BOLD's;
					// labels without a font are skipped.
					if (label.getFont() != null && label.getFont().getSize() == VisionX.FONT_18BOLD.getSize())
					{
						names.add(label.getText());
					}
				}
			}
			
			// Sorted, so the result doesn't depend on card order.
			Collections.sort(names);
			
			return names;
		});
	}
	
	/**
	 * Gets the card of a solution.
	 * 
	 * @param pCategory the name of the category
	 * @param pSolution the name of the solution
	 * @return the card
	 * @throws Exception if the category can't be selected
	 */
	private static AppCard card(String pCategory, String pSolution) throws Exception
	{
		select(pCategory);
		
		return onEdt(() ->
		{
			for (AppCard card : cards())
			{
				// The first card with any label of that text wins.
				if (texts(card).contains(pSolution))
				{
					return card;
				}
			}
			
			throw new IllegalArgumentException(pSolution);
		});
	}
	
	/**
	 * Clicks an item of the install button's menu of a card.
	 * 
	 * @param pCard the card
	 * @param pItem the text of the item
	 * @throws Exception if the item is not there
	 */
	private static void click(AppCard pCard, String pItem) throws Exception
	{
		JMenuItem item = onEdt(() ->
		{
			// Uses the card's first popup menu button; its items are matched by text.
			UIPopupMenu menu = (UIPopupMenu)find(pCard, UIPopupMenuButton.class).get(0).getPopupMenu();
			
			for (int i = 0; i < menu.getComponentCount(); i++)
			{
				if (pItem.equals(((UIMenuItem)menu.getComponent(i)).getText()))
				{
					return (JMenuItem)menu.getComponent(i).getResource();
				}
			}
			
			throw new IllegalArgumentException(pItem);
		});
		
		// invokeLater, not invokeAndWait: an item that opens a modal dialog such as the file
		// chooser would otherwise block the test thread until the dialog closed.
		SwingUtilities.invokeLater(item::doClick);
	}
	
	/**
	 * Gets the solution cards of the Marketplace view.
	 * 
	 * @return the cards
	 */
	private static List<AppCard> cards()
	{
		// Searched recursively in the program's alternate panel.
		return find(program.visionX.getAlternatePanel(), AppCard.class);
	}
	
	/**
	 * Gets the texts of the labels in a container.
	 * 
	 * @param pContainer the container
	 * @return the texts
	 */
	private static List<String> texts(UIPanel pContainer)
	{
		List<String> texts = new ArrayList<String>();
		
		// Depth-first, in component order.
		for (UILabel label : find(pContainer, UILabel.class))
		{
			texts.add(label.getText());
		}
		
		return texts;
	}
	
	/**
	 * Finds the components of a class in a container and its sub containers.
	 * 
	 * @param <T> the class
	 * @param pContainer the container
	 * @param pClass the class
	 * @return the components
	 */
	static <T> List<T> find(UIContainer<?> pContainer, Class<T> pClass)
	{
		List<T> found = new ArrayList<T>();
		
		for (int i = 0; i < pContainer.getComponentCount(); i++)
		{
			UIComponent<?> component = pContainer.getComponent(i);
			
			// A matching container is both added and searched, so nested matches also appear,
			// parents before children.
			if (pClass.isInstance(component))
			{
				found.add(pClass.cast(component));
			}
			
			if (component instanceof UIContainer)
			{
				found.addAll(find((UIContainer<?>)component, pClass));
			}
		}
		
		return found;
	}
	
	/**
	 * Waits for the file chooser of a download.
	 * 
	 * @return the file chooser
	 * @throws Exception if none shows
	 */
	static JFileChooser waitForFileChooser() throws Exception
	{
		JFileChooser[] chooser = new JFileChooser[1];
		
		waitFor(() -> 
		{
			for (Window window : Window.getWindows())
			{
				// Any showing dialog whose content pane's first child is a JFileChooser; if there
				// are several, the last one in Window.getWindows order is kept.
				if (window.isShowing() && window instanceof JDialog && ((JDialog)window).getContentPane().getComponent(0) instanceof JFileChooser)
				{
					chooser[0] = (JFileChooser)((JDialog)window).getContentPane().getComponent(0);
				}
			}
			
			return chooser[0] != null;
		});
		
		return chooser[0];
	}
	
	/**
	 * Runs a call in the UI thread.
	 * 
	 * @param <T> the result
	 * @param pCall the call
	 * @return the result
	 * @throws Exception if the call fails
	 */
	static <T> T onEdt(Callable<T> pCall) throws Exception
	{
		// One-element arrays carry the result and any caught exception out of the Runnable.
		Object[] result = new Object[1];
		Exception[] error = new Exception[1];
		
		// Must not be called on the event thread itself, where invokeAndWait throws an Error.
		SwingUtilities.invokeAndWait(() ->
		{
			try
			{
				result[0] = pCall.call();
			}
			catch (Exception e)
			{
				// Exceptions are carried over and rethrown unchanged; an Error such as a failed
				// assertion reaches the caller wrapped in InvocationTargetException.
				error[0] = e;
			}
		});
		
		if (error[0] != null)
		{
			throw error[0];
		}
		
		// Unchecked cast: a wrong T only fails where the caller uses the value.
		@SuppressWarnings("unchecked")
		T value = (T)result[0];
		
		return value;
	}
	
	/**
	 * Runs a step of the user in the UI thread.
	 * 
	 * @param pStep the step
	 * @throws Exception if the step fails
	 */
	private static void step(Step pStep) throws Exception
	{
		onEdt(() ->
		{
			try
			{
				pStep.run();
			}
			catch (Throwable th)
			{
				// Any Throwable from the step, assertion errors included, becomes an Exception, so
				// onEdt rethrows it directly.
				throw new Exception(th);
			}
			
			return null;
		});
	}
	
	/**
	 * Gets the pixels of an image.
	 * 
	 * @param pName the name of the image
	 * @return the pixels
	 */
	private static List<Integer> image(String pName)
	{
		// Pixels of the named image's mapped icon, compared by value with the icons that cells
		// render.
		return NewWorkScreenWizardTest.pixels(JVxUtil.getIcon(UIImage.getImageMapping(pName)));
	}
	
	/**
	 * Gets the pixels of the image that the table of a book shows in a cell.
	 * 
	 * @param pBook the book
	 * @param pRow the row
	 * @param pColumn the column
	 * @return the pixels
	 * @throws Exception if the cell shows no image
	 */
	private static List<Integer> image(IDataBook pBook, int pRow, String pColumn) throws Exception
	{
		// The cell's renderer component is expected to be a JLabel; its icon is what the cell
		// shows.
		Icon icon = NewWorkScreenWizardTest.cell(pBook, pRow, pColumn, pComp -> ((JLabel)pComp).getIcon());
		
		assertNotNull(icon, pColumn + " shows no image");
		
		return NewWorkScreenWizardTest.pixels(icon);
	}
	
	/**
	 * Clicks with the mouse on a cell of the table of a book.
	 * 
	 * @param pRobot the robot that moves the mouse
	 * @param pBook the book
	 * @param pRow the row
	 * @param pColumn the column
	 * @throws Exception if the click fails
	 */
	private static void clickCell(Robot pRobot, IDataBook pBook, int pRow, String pColumn) throws Exception
	{
		JVxTable control = NewWorkScreenWizardTest.table(pBook);
		JTable table = control.getJTable();
		
		// The column is found by name in the control's model order and converted to view order, so
		// a moved column is still hit; the cell rectangle is read on the event thread.
		NewWorkScreenWizardTest.click(pRobot, table, onEdt(() -> table.getCellRect(pRow, table.convertColumnIndexToView(
				Arrays.asList(control.getColumnNames()).indexOf(pColumn)), false)));
	}
	
	/**
	 * Gets the names of the persons of a database, as the administrator reads them.
	 * 
	 * @param pUrl the JDBC URL of the database
	 * @return the names, in the order of their ids
	 * @throws Exception if reading fails
	 */
	private static List<Object> names(String pUrl) throws Exception
	{
		// Connects as the administrator from PGUSER and PGPASSWORD, not as the application's user.
		DBAccess dba = DBAccess.getDBAccess(pUrl, System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
		dba.open();
		
		try
		{
			// Ordered by ID, so the list order is fixed; the connection closes in finally.
			return dba.executeSql("select NAME from PERSONS order by ID");
		}
		finally
		{
			dba.close();
		}
	}
	
	/**
	 * Gets a field of a wizard page, as the user sees and types it.
	 * 
	 * @param pObject the page
	 * @param pName the name of the field
	 * @return the value
	 * @throws Exception if the field is not there
	 */
	private static Object field(Object pObject, String pName) throws Exception
	{
		// getDeclaredField sees only the object's own class, not inherited fields; a missing name
		// throws NoSuchFieldException.
		Field field = pObject.getClass().getDeclaredField(pName);
		field.setAccessible(true);
		
		return field.get(pObject);
	}
	
	/**
	 * Waits until a condition, checked in the UI thread, holds.
	 * 
	 * @param pCondition the condition
	 * @throws Exception if it doesn't hold within 30 seconds
	 */
	static void waitFor(Callable<Boolean> pCondition) throws Exception
	{
		// 300 tries 100 ms apart give about 30 seconds plus the time of the checks; only
		// Boolean.TRUE ends the wait, and null counts as false.
		for (int i = 0; i < 300; i++)
		{
			if (Boolean.TRUE.equals(onEdt(pCondition)))
			{
				return;
			}
			
			Thread.sleep(100);
		}
		
		// fail throws, so the caller never continues after a timeout.
		fail("timed out");
	}
	
	//****************************************************************
	// Subclasses
	//****************************************************************
	
	/**
	 * A step of the user in the UI thread.
	 */
	private interface Step
	{
		/**
		 * Runs the step.
		 * 
		 * @throws Throwable if it fails
		 */
		void run() throws Throwable;
		
	}	// Step
	
}	// MarketplaceTest
