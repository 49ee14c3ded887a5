package com.obnodor.visionx.wizards.report.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.persist.AbstractStorage;
import com.obnodor.rad.ui.swing.impl.SwingFactory;
import com.obnodor.visionx.GatePassed;
import com.obnodor.visionx.Session;
import com.obnodor.visionx.designer.DesignPanel;
import com.obnodor.visionx.designer.SimpleJavaSource;
import com.obnodor.visionx.designer.UIDesignPanel;
import com.obnodor.visionx.designer.UIDesigner;
import com.obnodor.visionx.wizard.WizardFrame;
import com.obnodor.visionx.wizard.WizardManager;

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
 * Tests the report buttons of the report wizard (job A32): the list, master/detail and form report
 * generators write report actions into a screen and its life-cycle object, and both sources compile
 * with them. The actions go into the application's sources through the <code>workScreen...</code>
 * and <code>lifeCycleObject...</code> storages, as the designer saves the generator's rows; the
 * sources are compiled against the program's class path. The designer needs a display; skipped when
 * headless.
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
		GatePassed.restore();
	}
	
	/**
	 * A list report, a master/detail report with page breaks and PDF output and a form report go
	 * into the orders screen, whose client and server sources compile then.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testReportActionsCompile() throws Throwable
	{
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		
		Path zone = GatePassed.installZone();
		
		Path app = zone.resolve("apps/" + APP);
		
		Files.createDirectories(app);
		Files.write(app.resolve("config.xml"), "<application/>".getBytes(StandardCharsets.UTF_8));
		
		GatePassed.license();
		
		// the screen and its life-cycle object, as the designer has them before the report wizard
		Path client = write(app.resolve("src.client/com/i14/OrdersWorkScreen.java"), 
				            "package com.i14;\n\n"
				            + "import com.obnodor.rad.model.remote.RemoteDataBook;\n\n"
				            + "import jvx.rad.application.genui.RemoteWorkScreen;\n\n"
				            + "/** The orders screen. */\n"
				            + "public class OrdersWorkScreen extends RemoteWorkScreen\n{\n"
				            + "\t/** the orders. */\n\tprivate RemoteDataBook rdbOrders = new RemoteDataBook();\n\n"
				            + "\t/** the items. */\n\tprivate RemoteDataBook rdbItems = new RemoteDataBook();\n\n"
				            + "\t/** Creates the screen. */\n\tpublic OrdersWorkScreen()\n\t{\n\t}\n}\n");
		
		Path server = write(app.resolve("src.server/com/i14/Orders.java"), 
				            "package com.i14;\n\n"
				            + "import com.obnodor.rad.persist.jdbc.DBStorage;\n"
				            + "import com.obnodor.rad.server.GenericBean;\n\n"
				            + "/** The life-cycle object of the orders screen. */\n"
				            + "public class Orders extends GenericBean\n{\n"
				            + "\t/**\n\t * Gets the orders.\n\t * \n\t * @return the orders\n\t * @throws Exception if the storage fails\n\t */\n"
				            + "\tpublic DBStorage getOrders() throws Exception\n\t{\n\t\treturn (DBStorage)get(\"orders\");\n\t}\n\n"
				            + "\t/**\n\t * Gets the items.\n\t * \n\t * @return the items\n\t * @throws Exception if the storage fails\n\t */\n"
				            + "\tpublic DBStorage getItems() throws Exception\n\t{\n\t\treturn (DBStorage)get(\"items\");\n\t}\n}\n");
		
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
		
		WizardManager manager = managers[0];
		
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
		
		String screen = "com.i14.OrdersWorkScreen";
		
		new com.obnodor.visionx.wizards.report.generator.rtf.ListGenerator(manager, APP, screen)
			.createAction(new RemoteFileHandle("Orders$ItemsList.rtf"), new IDataBook[] {items}, Boolean.FALSE, Boolean.FALSE);
		new com.obnodor.visionx.wizards.report.generator.xls.MasterDetailGenerator(manager, APP, screen)
			.createAction(new RemoteFileHandle("Orders$Items_OrdersMasterDetail.xlsx"), new IDataBook[] {orders, items}, Boolean.FALSE, Boolean.FALSE, Boolean.TRUE, Boolean.TRUE);
		new com.obnodor.visionx.wizards.report.generator.xml.FormGenerator(manager, APP, screen)
			.createAction(new RemoteFileHandle("Orders$OrdersForm.xml"), new IDataBook[] {orders, items}, Boolean.FALSE);
		
		assertEquals(3, manager.getDataBook("lifeCycleObjectActions").getRowCount());
		assertEquals(3, manager.getDataBook("workScreenActions").getRowCount());
		
		// the designer saves the rows into the sources
		Session session = GatePassed.session();
		
		save(manager.getDataBook("workScreenImports"), session.getWorkScreenImports(), screen, "IMPORT");
		save(manager.getDataBook("workScreenActions"), session.getWorkScreenActions(), screen, "NAME", "DESCRIPTION", "EXCEPTION", "RETURN", "PARAMETERS", "SOURCE");
		save(manager.getDataBook("lifeCycleObjectImports"), session.getLifeCycleObjectImports(), "com.i14.Orders", "IMPORT");
		save(manager.getDataBook("lifeCycleObjectActions"), session.getLifeCycleObjectActions(), "com.i14.Orders", "NAME", "DESCRIPTION", "EXCEPTION", "RETURN", "PARAMETERS", "SOURCE");
		
		String sServer = new String(Files.readAllBytes(server), StandardCharsets.UTF_8);
		
		assertTrue(sServer.contains("createListReportItems(") && sServer.contains("createMasterDetailReportOrdersItems(") 
				   && sServer.contains("createFormReportOrders("), sServer);
		assertTrue(sServer.contains("AbstractWorker.getWorker(\"Orders$Items_OrdersMasterDetail.xlsx\")"), sServer);
		
		File classes = Files.createTempDirectory(zone, "classes").toFile();
		
		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		StringWriter errors = new StringWriter();
		
		boolean bCompiled = compiler.getTask(errors, null, null, 
				                             List.of("-classpath", System.getProperty("java.class.path"), "-d", classes.getPath(), "-proc:none"), null, 
				                             compiler.getStandardFileManager(null, null, StandardCharsets.UTF_8).getJavaFileObjects(client.toFile(), server.toFile())).call().booleanValue();
		
		assertTrue(bCompiled, errors + "\n" + sServer + "\n" + new String(Files.readAllBytes(client), StandardCharsets.UTF_8));
	}
	
	/**
	 * Writes a source file.
	 * 
	 * @param pFile the file
	 * @param pSource the source
	 * @return the file
	 * @throws Exception if writing fails
	 */
	private static Path write(Path pFile, String pSource) throws Exception
	{
		Files.createDirectories(pFile.getParent());
		
		return Files.write(pFile, pSource.getBytes(StandardCharsets.UTF_8));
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
			Bean bean = new Bean();
			bean.put("APPL_ID", APP);
			bean.put("CLASSNAME", pClassName);
			
			for (String sColumn : pColumns)
			{
				bean.put(sColumn, pBook.getDataRow(i).getValue(sColumn));
			}
			
			pStorage.insert(bean);
		}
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
