package com.obnodor.visionx.wizards.report.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.persist.AbstractStorage;
import com.obnodor.rad.ui.swing.impl.SwingFactory;
import com.obnodor.visionx.GatePassed;
import com.obnodor.visionx.NewApplicationTest;
import com.obnodor.visionx.Session;
import com.obnodor.visionx.designer.DesignPanel;
import com.obnodor.visionx.designer.SimpleJavaSource;
import com.obnodor.visionx.designer.UIDesignPanel;
import com.obnodor.visionx.designer.UIDesigner;
import com.obnodor.visionx.server.AppManager;
import com.obnodor.visionx.util.Problem;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardFrame;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizard.WizardPage;
import com.obnodor.visionx.wizards.report.OverviewPage;

import jvx.rad.genui.UIFactoryManager;
import jvx.rad.io.RemoteFileHandle;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IRowDefinition;
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.model.datatype.ObjectDataType;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.type.bean.Bean;

/**
 * Tests the report buttons of the report wizard: the list, master/detail and form report
 * generators write report actions into a work screen of a new application and its life-cycle object,
 * and the application builds with them. The actions go into the application's sources through the
 * <code>workScreen...</code> and <code>lifeCycleObject...</code> storages, as the designer saves the
 * generator's rows; the application is made and built as in {@link NewApplicationTest}. The designer
 * needs a display; skipped when headless. The wizard's delete option takes the report's call out of its action.
 */
public class ReportGeneratorTest
{
	/** the application. */
	private static final String APP = "i14gen";
	
	/**
	 * Gives back the configuration directory.
	 */
	@AfterEach
	public void tearDown()
	{
		NewApplicationTest.tearDown();
	}
	
	/**
	 * A list report, a master/detail report with page breaks and PDF output and two form reports, one on
	 * a master without primary key, go into the orders screen of a new application, which builds without errors then.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testReportActionsCompile() throws Throwable
	{
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		
		NewApplicationTest.setUp();
		NewApplicationTest.createApplication(APP);
		NewApplicationTest.addWorkScreen(APP, "OrdersWorkScreen");
		
		Session session = GatePassed.session();
		
		String screen = "com.example." + APP + ".screens.OrdersWorkScreen";
		String lco = "com.example." + APP + ".screens.Orders";
		
		// the screen's data books and their storages, as the designer adds them
		insert(session.getLifeCycleObjectImports(), lco, "IMPORT", "com.obnodor.rad.persist.jdbc.DBStorage");
		
		for (String sName : new String[] {"Orders", "Items"})
		{
			insert(session.getWorkScreenMembers(), screen, "NAME", "rdb" + sName, "TYPE", "com.obnodor.rad.model.remote.RemoteDataBook", 
				   "DESCRIPTION", "the " + sName + ".", "CONSTRUCTOR", "new RemoteDataBook()");
			insert(session.getLifeCycleObjectActions(), lco, "NAME", "get" + sName, "DESCRIPTION", "Gets the " + sName + ".", 
				   "EXCEPTION", "Exception", "RETURN", "DBStorage", "SOURCE", "return (DBStorage)get(\"" + sName + "\");\n");
		}
		
		// the data books of the screen
		MemDataBook orders = createBook("orders", "ID", "CUSTOMER");
		orders.getRowDefinition().setPrimaryKeyColumnNames(new String[] {"ID"});
		
		MemDataBook items = createBook("items", "ID", "ORDER_ID", "ARTICLE");
		items.setMasterReference(new ReferenceDefinition(new String[] {"ORDER_ID"}, orders, new String[] {"ID"}));
		
		orders.open();
		items.open();
		
		SimpleJavaSource instances = new SimpleJavaSource();
		instances.setFieldValue("rdbOrders", orders);
		instances.setFieldValue("rdbItems", items);
		
		// the designer's books of the screen's and the life-cycle object's imports and actions
		WizardManager manager = createManager();
		
		MemDataBook workScreens = createBook("workScreens");
		workScreens.getRowDefinition().addColumnDefinition(new ColumnDefinition("INSTANCES", new ObjectDataType()));
		workScreens.open();
		workScreens.insert(false);
		workScreens.setValue("INSTANCES", instances);
		
		manager.addDataBook(workScreens);
		
		for (String sName : new String[] {"workScreenImports", "lifeCycleObjectImports"})
		{
			MemDataBook imports = createBook(sName, "IMPORT");
			imports.open();
			
			manager.addDataBook(imports);
		}
		
		for (String sName : new String[] {"workScreenActions", "lifeCycleObjectActions"})
		{
			MemDataBook actions = createBook(sName, "NAME", "DESCRIPTION", "EXCEPTION", "RETURN", "PARAMETERS", "SOURCE");
			actions.open();
			
			manager.addDataBook(actions);
		}
		
		new com.obnodor.visionx.wizards.report.generator.rtf.ListGenerator(manager, APP, screen)
			.createAction(new RemoteFileHandle("Orders$ItemsList.rtf"), new IDataBook[] {items}, Boolean.FALSE, Boolean.FALSE);
		new com.obnodor.visionx.wizards.report.generator.xls.MasterDetailGenerator(manager, APP, screen)
			.createAction(new RemoteFileHandle("Orders$Items_OrdersMasterDetail.xlsx"), new IDataBook[] {orders, items}, Boolean.FALSE, Boolean.FALSE, Boolean.TRUE, Boolean.TRUE);
		new com.obnodor.visionx.wizards.report.generator.xml.FormGenerator(manager, APP, screen)
			.createAction(new RemoteFileHandle("Orders$OrdersForm.xml"), new IDataBook[] {orders, items}, Boolean.FALSE);
		// a form report on a master without primary key
		new com.obnodor.visionx.wizards.report.generator.xml.FormGenerator(manager, APP, screen)
			.createAction(new RemoteFileHandle("Orders$ItemsForm.xml"), new IDataBook[] {items}, Boolean.FALSE);
		
		assertEquals(4, manager.getDataBook("lifeCycleObjectActions").getRowCount());
		assertEquals(4, manager.getDataBook("workScreenActions").getRowCount());
		
		// the designer saves the rows into the sources
		save(manager.getDataBook("workScreenImports"), session.getWorkScreenImports(), screen, "IMPORT");
		save(manager.getDataBook("workScreenActions"), session.getWorkScreenActions(), screen, "NAME", "DESCRIPTION", "EXCEPTION", "RETURN", "PARAMETERS", "SOURCE");
		save(manager.getDataBook("lifeCycleObjectImports"), session.getLifeCycleObjectImports(), lco, "IMPORT");
		save(manager.getDataBook("lifeCycleObjectActions"), session.getLifeCycleObjectActions(), lco, "NAME", "DESCRIPTION", "EXCEPTION", "RETURN", "PARAMETERS", "SOURCE");
		
		AppManager application = AppManager.getInstance(APP);
		
		String sServer = new String(Files.readAllBytes(new File(application.getServerSourceDir(), lco.replace('.', '/') + ".java").toPath()), StandardCharsets.UTF_8);
		
		assertTrue(sServer.contains("createListReportItems(") && sServer.contains("createMasterDetailReportOrdersItems(") 
				   && sServer.contains("createFormReportOrders(") && sServer.contains("createFormReportItems("), sServer);
		assertTrue(sServer.contains("AbstractWorker.getWorker(\"Orders$Items_OrdersMasterDetail.xlsx\")"), sServer);
		
		// as the program builds the application
		List<Problem> problems = application.build(true);
		
		assertFalse(application.hasErrors(), problems + "\n" + sServer);
		assertTrue(new File(application.getServerClassDir(), lco.replace('.', '/') + ".class").exists());
		assertTrue(new File(application.getClientClassDir(), screen.replace('.', '/') + ".class").exists());
	}
	
	/**
	 * The delete option of the report wizard removes the report's call from an action whose source names the
	 * client method once more in a comment after the call, and ends.
	 * 
	 * @throws Throwable if the test fails
	 */
	@SuppressWarnings("restriction")
	@Test
	public void testDeleteReportActions() throws Throwable
	{
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		
		WizardManager manager = createManager();
		
		MemDataBook workScreens = createBook("workScreens");
		workScreens.getRowDefinition().addColumnDefinition(new ColumnDefinition("INSTANCES", new ObjectDataType()));
		workScreens.open();
		workScreens.insert(false);
		workScreens.setValue("INSTANCES", new SimpleJavaSource());
		
		MemDataBook actions = createBook("workScreenActions", "NAME", "SOURCE");
		actions.open();
		actions.insert(false);
		actions.setValues(new String[] {"NAME", "SOURCE"}, new Object[] {"doReport", "{\n\topenListReportItems();\n\t// as openListReportItems()\n}"});
		
		MemDataBook lifecycle = createBook("lifeCycleObjectActions", "NAME");
		lifecycle.open();
		
		for (IDataBook book : new IDataBook[] {workScreens, actions, lifecycle})
		{
			manager.addDataBook(book);
		}
		
		DataRow report = new DataRow();
		report.getRowDefinition().addColumnDefinition(new ColumnDefinition("CLIENTMETHOD"));
		report.getRowDefinition().addColumnDefinition(new ColumnDefinition("ACTIONS"));
		report.getRowDefinition().addColumnDefinition(new ColumnDefinition("SERVERMETHOD"));
		report.setValues(new String[] {"CLIENTMETHOD", "ACTIONS"}, new Object[] {"openListReportItems", "doReport"});
		manager.setWizardData("REPORT_DATA", report);
		
		// the report wizard's first page, made without its constructor, which needs the running program
		OverviewPage page = (OverviewPage)sun.reflect.ReflectionFactory.getReflectionFactory().newConstructorForSerialization(OverviewPage.class, 
		                     WizardPage.class.getDeclaredConstructor(Wizard.class)).newInstance(new Wizard(manager));
		
		assertTimeoutPreemptively(Duration.ofSeconds(20), page::processDeleteActions);
		assertEquals("\n\t// as openListReportItems()", actions.getDataRow(0).getValue("SOURCE"));
	}
	
	/**
	 * Creates the wizard manager of the report wizard with the designer of the orders screen.
	 * 
	 * @return the manager
	 * @throws Exception if the manager can't be created
	 */
	private static WizardManager createManager() throws Exception
	{
		WizardManager[] managers = new WizardManager[1];
		
		SwingUtilities.invokeAndWait(() ->
		{
			try
			{
				UIFactoryManager.getFactoryInstance(SwingFactory.class);
				// as VisionX registers the designer's panel
				UIDesignPanel.register(SwingFactory.class, DesignPanel.class);
				
				managers[0] = new Manager();
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
		});
		
		return managers[0];
	}
	
	/**
	 * Creates a data book.
	 * 
	 * @param pName the name
	 * @param pColumns the columns
	 * @return the data book, not open
	 * @throws Exception if the book can't be created
	 */
	private static MemDataBook createBook(String pName, String... pColumns) throws Exception
	{
		MemDataBook book = new MemDataBook();
		book.setName(pName);
		
		IRowDefinition rowdef = book.getRowDefinition();
		
		for (String sColumn : pColumns)
		{
			rowdef.addColumnDefinition(new ColumnDefinition(sColumn, "ID".equals(sColumn) || sColumn.endsWith("_ID") ? new BigDecimalDataType() : null));
		}
		
		return book;
	}
	
	/**
	 * Saves the rows of a designer's book into a source storage.
	 * 
	 * @param pBook the book
	 * @param pStorage the storage
	 * @param pClassName the class of the source
	 * @param pColumns the columns
	 * @throws Exception if saving fails
	 */
	private static void save(IDataBook pBook, AbstractStorage pStorage, String pClassName, String... pColumns) throws Exception
	{
		for (int i = 0; i < pBook.getRowCount(); i++)
		{
			Object[] namesAndValues = new Object[pColumns.length * 2];
			
			for (int j = 0; j < pColumns.length; j++)
			{
				namesAndValues[j * 2] = pColumns[j];
				namesAndValues[j * 2 + 1] = pBook.getDataRow(i).getValue(pColumns[j]);
			}
			
			insert(pStorage, pClassName, namesAndValues);
		}
	}
	
	/**
	 * Inserts a row into a source storage.
	 * 
	 * @param pStorage the storage
	 * @param pClassName the class of the source
	 * @param pNamesAndValues the column names and values, in pairs
	 * @throws Exception if inserting fails
	 */
	private static void insert(AbstractStorage pStorage, String pClassName, Object... pNamesAndValues) throws Exception
	{
		Bean bean = new Bean();
		bean.put("APPL_ID", APP);
		bean.put("CLASSNAME", pClassName);
		
		for (int i = 0; i < pNamesAndValues.length; i += 2)
		{
			bean.put((String)pNamesAndValues[i], pNamesAndValues[i + 1]);
		}
		
		pStorage.insert(bean);
	}
	
	/**
	 * The wizard manager of the report wizard with the designer of the orders screen.
	 */
	private static class Manager extends WizardManager
	{
		/** the designer. */
		private final UIDesigner designer = new UIDesigner()
		{
			@Override
			public void doSynchronizeServer()
			{
				// the life-cycle object of the screen is the selected one
			}
			
			@Override
			public jvx.rad.ui.IComponent getSelectedComponent()
			{
				return null;
			}
		};
		
		/** the frame of the wizard. */
		private final WizardFrame frame;
		
		/**
		 * Creates the wizard manager.
		 * 
		 * @throws Exception if the frame can't be created
		 */
		@SuppressWarnings("restriction")
		Manager() throws Exception
		{
			super(null);
			
			// a frame without desktop, whose texts are not translated
			Constructor<?> ctor = sun.reflect.ReflectionFactory.getReflectionFactory().newConstructorForSerialization(WizardFrame.class, Object.class.getDeclaredConstructor());
			
			frame = (WizardFrame)ctor.newInstance();
		}
		
		@Override
		public UIDesigner getDesigner()
		{
			return designer;
		}
		
		@Override
		public WizardFrame getCurrentWizardFrame()
		{
			return frame;
		}
	}
	
}	// ReportGeneratorTest
