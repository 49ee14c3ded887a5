/*
 * Each test works on a fresh repository database. `setUp` drops and recreates the database,
 * creates the application and the OrdersWorkScreen through `NewApplicationTest`, installs the
 * repository schema, logs in, and opens remote books that are details of a local `workScreens`
 * row. It then injects those books into a `UIDesigner` by reflection. The tests place components
 * with `place` and change them with `save`, which both go through `mergeProperties` and the
 * property book. They then read the screen's `.java` file and build the application. `source`
 * holds the placed field instances, so `createFieldName` sees which names are taken. `tearDown`
 * undoes everything in reverse.
 */
package com.obnodor.visionx.designer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.obnodor.apps.components.mobile.SignaturePad;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.rad.model.remote.RemoteDataSource;
import com.obnodor.rad.persist.jdbc.DBAccess;
import com.obnodor.rad.ui.swing.impl.SwingFactory;
import com.obnodor.visionx.GatePassed;
import com.obnodor.visionx.NewApplicationTest;
import com.obnodor.visionx.designer.customizer.ColorCustomizer;
import com.obnodor.visionx.designer.customizer.ImageCustomizer;
import com.obnodor.visionx.server.AppManager;
import com.obnodor.visionx.server.object.Database;
import com.obnodor.visionx.wizard.WizardManager;

import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIFactoryManager;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIIcon;
import jvx.rad.genui.component.UILabel;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IDataBook;
import jvx.rad.model.ModelException;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.remote.MasterConnection;
import jvx.rad.ui.IComponent;

/**
 * Tests the designer on a work screen of a new application: components placed
 * into the screen and customised by the designer's customizers are written into the screen's source
 * by the designer's own <code>mergeProperties</code>, through the <code>workScreen...</code> books of
 * the VisionX session over the client's connection, and the application builds with them. The
 * designer gets the books as <code>setWizardManager</code> takes them from the wizard manager (its
 * palette needs the VisionX launcher, which is left out). The application is made as in
 * {@link NewApplicationTest}. Runs against PostgreSQL from <code>PGHOST</code>, <code>PGPORT</code>,
 * <code>PGUSER</code> and <code>PGPASSWORD</code> (the repository of the login) and needs a display;
 * skipped without them.
 */
public class DesignerTest
{
	/** the application. */
	private static final String APP = "j6design";
	
	/** the repository database. */
	private static final String DATABASE = "j6_design";
	
	/** the connection to the database server. */
	private DBAccess admin;
	
	/** the connection of the VisionX client. */
	private MasterConnection connection;
	
	/** the data source of the VisionX session. */
	private RemoteDataSource dataSource;
	
	/** the designer. */
	private UIDesigner designer;
	
	/** the screen's members. */
	private RemoteDataBook members;
	
	/** the properties of the selected member. */
	private RemoteDataBook properties;
	
	/** the instances of the screen's fields. */
	private SimpleJavaSource source;
	
	/**
	 * Makes an application with a work screen, logs in as the VisionX client and gives the designer
	 * the books of the screen.
	 * 
	 * @throws Throwable if the start fails
	 */
	@BeforeEach
	public void setUp() throws Throwable
	{
		// Both assumptions skip the test rather than fail it. `PGPORT` is optional and defaults to
		// 5432.
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		
		String server = "jdbc:postgresql://" + System.getenv("PGHOST") + ":" + (System.getenv("PGPORT") != null ? System.getenv("PGPORT") : "5432") + "/";
		
		// The admin connection uses the `postgres` database, because a database cannot be dropped
		// by a connection to itself.
		admin = DBAccess.getDBAccess(server + "postgres", System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
		admin.open();
		// `WITH (FORCE)` ends other sessions on the database, so the drop succeeds even when an
		// earlier run left connections open.
		admin.executeStatement("DROP DATABASE IF EXISTS " + DATABASE + " WITH (FORCE)");
		admin.executeStatement("CREATE DATABASE " + DATABASE);
		
		// `NewApplicationTest.setUp` must run before the application and work screen are created.
		NewApplicationTest.setUp();
		NewApplicationTest.createApplication(APP);
		NewApplicationTest.addWorkScreen(APP, "OrdersWorkScreen");
		
		// The repository schema is created in the new database, and the login below then goes to
		// that database.
		Database.createVisionXAnsi(server + DATABASE, System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
		GatePassed.useDatabase(server + DATABASE, System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
		
		connection = GatePassed.connect("admin", "admin");
		
		// The data source must be open before any of the remote books below are opened.
		dataSource = new RemoteDataSource(connection);
		dataSource.open();
		
		// the selected work screen (the work screen list checks the licence file)
		MemDataBook screens = new MemDataBook();
		screens.setName("workScreens");
		screens.getRowDefinition().addColumnDefinition(new ColumnDefinition("APPL_ID"));
		screens.getRowDefinition().addColumnDefinition(new ColumnDefinition("CLASSNAME"));
		screens.open();
		screens.insert(false);
		// The class name follows the application's package,
		// `com.example.j6design.screens.OrdersWorkScreen`, and together with APPL_ID it is what
		// the detail books filter on.
		screens.setValues(new String[] {"APPL_ID", "CLASSNAME"}, new Object[] {APP, "com.example." + APP + ".screens.OrdersWorkScreen"});
		// The row is saved so the detail books take their master values from a stored row.
		screens.saveSelectedRow();
		
		members = book("workScreenMembers", screens, "APPL_ID", "CLASSNAME");
		// Properties are a detail of members, joined also by METHOD and NAME, so they follow
		// whichever member is selected.
		properties = book("workScreenMemberProperties", members, "APPL_ID", "CLASSNAME", "METHOD", "NAME");
		
		RemoteDataBook imports = book("workScreenImports", screens, "APPL_ID", "CLASSNAME");
		
		UIDesigner[] designers = new UIDesigner[1];
		
		// The panel is registered before the designer is created, and both happen on the UI
		// thread.
		SwingUtilities.invokeAndWait(() ->
		{
			UIFactoryManager.getFactoryInstance(SwingFactory.class);
			// as VisionX registers the designer's panel
			UIDesignPanel.register(SwingFactory.class, DesignPanel.class);
			
			designers[0] = new UIDesigner();
		});
		
		// Each name given to `set` must match a declared field of `UIDesigner`; a wrong name
		// throws `NoSuchFieldException`.
		designer = designers[0];
		
		set("componentBook", members);
		set("propertyBook", properties);
		set("eventBook", book("workScreenMemberEvents", members, "APPL_ID", "CLASSNAME", "METHOD", "NAME"));
		set("actionBook", book("workScreenActions", screens, "APPL_ID", "CLASSNAME"));
		set("importBook", imports);
		
		// the screen's instances with its imports and the classes with constants, as the designer creates them
		source = new SimpleJavaSource();
		// The expected `UIColor.red` in the screen's source rests on `UIColor` being registered as
		// a class with constants.
		source.addClassWithConstants(UIColor.class);
		
		// `fetchAll` loads every import row before the loop reads them by index.
		imports.fetchAll();
		
		for (int i = 0; i < imports.getRowCount(); i++)
		{
			source.addImport(imports.getDataRow(i).getValueAsString("IMPORT"));
		}
	}
	
	/**
	 * Logs out and drops the database.
	 * 
	 * @throws Throwable if closing fails
	 */
	@AfterEach
	public void tearDown() throws Throwable
	{
		// `admin` is null when an assumption skipped `setUp`, and then there is nothing to undo.
		if (admin != null)
		{
			try
			{
				if (connection != null)
				{
					connection.close();
				}
			}
			finally
			{
				// In `finally`, so the application is removed and the database dropped even when
				// closing the connection throws.
				NewApplicationTest.tearDown();
				
				admin.executeStatement("DROP DATABASE IF EXISTS " + DATABASE + " WITH (FORCE)");
				admin.close();
			}
		}
	}
	
	/**
	 * A title and a hint are placed into the screen's border layout, and once more a label with the
	 * title's text, whose name is taken and gets a number; the title's text changes and the third
	 * label's text is removed, and the application builds.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testEditScreen() throws Throwable
	{
		// Names come from the text: "Orders" gives `labelOrders`, and because that name is taken,
		// the third label gets `labelOrders1`; "Open orders" gives `labelOpenOrders`.
		UILabel[] labels = {new UILabel("Orders"), new UILabel("Open orders"), new UILabel("Orders")};
		String[] constraints = {"UIBorderLayout.NORTH", "UIBorderLayout.SOUTH", "UIBorderLayout.CENTER"};
		
		for (int i = 0; i < labels.length; i++)
		{
			place(labels[i], constraints[i], i);
		}
		
		String screen = read();
		
		assertTrue(screen.contains("labelOrders.setText(\"Orders\");") && screen.contains("labelOrders1.setText(\"Orders\");")
				   && screen.contains("add(labelOpenOrders, UIBorderLayout.SOUTH);"), screen);
		// Only the text and the add with its constraints are expected, with no size or
		// UI-component lines.
		assertFalse(screen.contains("setPreferredSize") || screen.contains("setUIComponent"), screen);
		
		labels[0].setText("All orders");
		save("labelOrders", labels[0]);
		
		// A null text removes the `setText` line altogether.
		labels[2].setText(null);
		save("labelOrders1", labels[2]);
		
		screen = read();
		
		assertTrue(screen.contains("labelOrders.setText(\"All orders\");") && !screen.contains("labelOrders1.setText"), screen);
		
		AppManager.getInstance(APP).build(true);
		
		// `build(true)` compiles the whole application, and `hasErrors` reports whether the
		// changed screen still compiles.
		assertFalse(AppManager.getInstance(APP).hasErrors());
	}
	
	/**
	 * Two images go into the application's resources (the same name once more is refused); a label
	 * gets a foreground and a background colour from the colour customizer (a signature pad is refused), an
	 * icon gets an image from the image customizer, and the application builds.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testCustomizeComponents() throws Throwable
	{
		// A local master with one row whose ID is the application, so the images book joins on
		// APPL_ID.
		MemDataBook applications = new MemDataBook();
		applications.setName("applications");
		applications.getRowDefinition().addColumnDefinition(new ColumnDefinition("ID"));
		applications.open();
		applications.insert(false);
		applications.setValue("ID", APP);
		applications.saveSelectedRow();
		
		RemoteDataBook images = new RemoteDataBook();
		images.setDataSource(dataSource);
		images.setName("images");
		images.setMasterReference(new ReferenceDefinition(new String[] {"APPL_ID"}, applications, new String[] {"ID"}));
		images.open();
		
		for (String name : new String[] {"logo", "banner"})
		{
			images.insert(false);
			images.setValues(new String[] {"RESOURCENAME", "IMAGE"}, new Object[] {"/com/example/" + APP + "/images/" + name + ".png", png()});
			images.saveSelectedRow();
		}
		
		// The same resource name as logo again; its save must fail with a cause whose text
		// contains "already exists".
		images.insert(false);
		images.setValues(new String[] {"RESOURCENAME", "IMAGE"}, new Object[] {"/com/example/" + APP + "/images/logo.png", png()});
		
		ModelException error = assertThrows(ModelException.class, () -> images.saveSelectedRow());
		assertTrue(String.valueOf(error.getCause()).contains("already exists"), error.toString());
		
		// Drops the refused insert, so the book keeps only the two saved images.
		images.restoreSelectedRow();
		
		UILabel label = new UILabel("Orders");
		UIIcon icon = new UIIcon();
		
		place(label, "UIBorderLayout.NORTH", 0);
		// Placed in this order, the label gets the name `labelOrders` and the icon `icon1`; the
		// saves below use these names.
		place(icon, "UIBorderLayout.CENTER", 1);
		
		// The customizers take their chosen value from this manager's wizard data, which the next
		// steps set by hand.
		WizardManager manager = new WizardManager(null);
		
		SwingUtilities.invokeAndWait(() ->
		{
			try
			{
				ColorCustomizer colors = new ColorCustomizer(manager);
				
				assertThrows(IllegalArgumentException.class, () -> colors.setComponent(new SignaturePad()));
				
				colors.setComponent(label);
				
				// as the colour chooser wizard hands its colour back
				manager.setWizardData("COLORCHOOSER_COLOR", UIColor.red);
				colors.doChangeForeground();
				// 0x33, 0x66 and 0x99 are 51, 102 and 153, the arguments expected in the written
				// constructor.
				manager.setWizardData("COLORCHOOSER_COLOR", new UIColor(0x33, 0x66, 0x99));
				colors.doChangeBackground();
				
				save("labelOrders", label);
				
				// the application's images, through the application's class loader as the designer loads them
				Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] {AppManager.getInstance(APP).getClientClassDir().toURI().toURL()}));
				
				ImageCustomizer image = new ImageCustomizer(manager);
				image.setComponent(icon);
				image.imageChanged(UIImage.getImage("/com/example/" + APP + "/images/logo.png"));
				
				save("icon1", icon);
			}
			catch (Throwable e)
			{
				throw new IllegalStateException(e);
			}
		});
		
		String screen = read();
		
		// The `UIColor` import shows that the designer added the class to the screen's imports
		// when writing the colours.
		assertTrue(screen.contains("labelOrders.setForeground(UIColor.red);") && screen.contains("labelOrders.setBackground(new UIColor(51, 102, 153));")
				   && screen.contains("import jvx.rad.genui.UIColor;"), screen);
		assertTrue(screen.contains("UIImage.getImage(\"/com/example/" + APP + "/images/logo.png\"));"), screen);
		// Banner was never used by a component, yet its file exists, so saving an image row writes
		// it into the application's source tree.
		assertTrue(new File(AppManager.getInstance(APP).getClientSourceDir(), "com/example/" + APP + "/images/banner.png").exists());
		
		AppManager.getInstance(APP).build(true);
		
		assertFalse(AppManager.getInstance(APP).hasErrors());
	}
	
	/**
	 * The initializer of a label's field, written in the screen's source, is removed, and the
	 * application builds.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testClearInitializer() throws Throwable
	{
		// The label is named `labelOrders`, which the initializer written below assigns.
		place(new UILabel("Orders"), "UIBorderLayout.NORTH", 0);
		
		// an initializer as a developer writes it at the start of initializeUI
		File file = new File(AppManager.getInstance(APP).getClientSourceDir(), "com/example/" + APP + "/screens/OrdersWorkScreen.java");
		String screen = read();
		// The position is just after the opening brace of `initializeUI`, so the inserted line
		// becomes its first statement.
		int start = screen.indexOf("{", screen.indexOf("void initializeUI()")) + 1;
		
		Files.write(file.toPath(), (screen.substring(0, start) + "\n\t\tlabelOrders = new UILabel(\"Open orders\");" + screen.substring(start)).getBytes(StandardCharsets.UTF_8));
		// Moves the file's time 2000 ms forward so it differs from the time of the last write.
		file.setLastModified(file.lastModified() + 2000);
		
		// Reloaded so the member rows reflect the edited file; the INITIALIZER column then holds
		// the expression.
		members.reload();
		members.setSelectedRow(members.searchNext(new Equals("NAME", "labelOrders")));
		
		assertEquals("new UILabel(\"Open orders\")", members.getValue("INITIALIZER"));
		
		// A null initializer removes the assignment from the file.
		members.setValue("INITIALIZER", null);
		members.saveSelectedRow();
		
		screen = read();
		
		assertFalse(screen.contains("Open orders"), screen);
		
		AppManager.getInstance(APP).build(true);
		
		assertFalse(AppManager.getInstance(APP).hasErrors());
	}
	
	/**
	 * Places a component into the screen, as the designer inserts a dropped component: its name,
	 * its row in the members and its properties.
	 * 
	 * @param pComponent the component
	 * @param pConstraints the constraints in the screen's border layout
	 * @param pSort the position in the screen
	 * @throws Throwable if the component can't be placed
	 */
	private void place(IComponent pComponent, String pConstraints, int pSort) throws Throwable
	{
		// The name is chosen against the fields already in `source`. `setFieldValue` below
		// registers the new one, so a later `place` of an equal component gets a numbered name.
		String name = designer.createFieldName(pComponent, source);
		
		members.insert(false);
		// The two arrays are parallel. PARENT_NAME "this" adds the component to the screen itself,
		// and SORT fixes its position.
		members.setValues(new String[] {"NAME", "TYPE", "FIELD_TYPE", "PARENT_NAME", "CONSTRAINTS", "CONSTRUCTOR", "DESCRIPTION", "SORT"}, 
				          new Object[] {name, pComponent.getClass().getName(), "UI", "this", pConstraints, source.getConstructorSource(pComponent), 
				        		        name + ".", Integer.valueOf(pSort)});
		// The member row is saved before `mergeProperties`, because the property book is a detail
		// of the selected member.
		members.saveSelectedRow();
		
		source.setFieldValue(name, pComponent);
		
		designer.mergeProperties(pComponent, source);
		// `saveAllRows` stores every property row that `mergeProperties` inserted or changed.
		properties.saveAllRows();
	}
	
	/**
	 * Saves the changed properties of a placed component, as the designer does when customizing
	 * finished.
	 * 
	 * @param pName the field name
	 * @param pComponent the component
	 * @throws ModelException if the properties can't be saved
	 */
	private void save(String pName, IComponent pComponent) throws ModelException
	{
		// Selecting the member makes the property book show that member's properties before they
		// are merged.
		members.setSelectedRow(members.searchNext(new Equals("NAME", pName)));
		
		designer.mergeProperties(pComponent, source);
		properties.saveAllRows();
	}
	
	/**
	 * Opens a book of the session with a master.
	 * 
	 * @param pName the book name
	 * @param pMaster the master
	 * @param pColumns the columns that join the book to its master, of the same name in both
	 * @return the open book
	 * @throws ModelException if the book can't be opened
	 */
	private RemoteDataBook book(String pName, IDataBook pMaster, String... pColumns) throws ModelException
	{
		RemoteDataBook book = new RemoteDataBook();
		book.setDataSource(dataSource);
		book.setName(pName);
		// The join columns have the same names in master and detail, so one array serves both
		// sides.
		book.setMasterReference(new ReferenceDefinition(pColumns, pMaster, pColumns));
		book.open();
		
		return book;
	}
	
	/**
	 * Sets a field of the designer.
	 * 
	 * @param pName the field name
	 * @param pValue the value
	 * @throws Exception if the field can't be set
	 */
	private void set(String pName, Object pValue) throws Exception
	{
		Field field = UIDesigner.class.getDeclaredField(pName);
		// The designer's fields are not public, so access must be opened before `set`.
		field.setAccessible(true);
		field.set(designer, pValue);
	}
	
	/**
	 * Reads the screen's source.
	 * 
	 * @return the text
	 * @throws Exception if the file can't be read
	 */
	private static String read() throws Exception
	{
		// The same path as in `testClearInitializer`, under the application's client source
		// directory.
		File file = new File(AppManager.getInstance(APP).getClientSourceDir(), "com/example/" + APP + "/screens/OrdersWorkScreen.java");
		
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
	
	/**
	 * Creates a small PNG image.
	 * 
	 * @return the image data
	 * @throws Exception if the image can't be written
	 */
	private static byte[] png() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A blank 4 by 4 image encoded as PNG.
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB), "png", out);
		
		return out.toByteArray();
	}
	
}	// DesignerTest
