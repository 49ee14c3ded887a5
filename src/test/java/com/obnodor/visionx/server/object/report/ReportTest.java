package com.obnodor.visionx.server.object.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.obnodor.rad.persist.jdbc.DBAccess;
import com.obnodor.rad.persist.jdbc.DBStorage;
import com.obnodor.report.AbstractDataNode;
import com.obnodor.report.AbstractDataNode.LoopCondition;
import com.obnodor.report.AbstractWorker;
import com.obnodor.report.bean.EmptyNode;
import com.obnodor.report.bean.ListNode;
import com.obnodor.report.persist.DynamicValue;
import com.obnodor.report.persist.StorageNode;
import com.obnodor.util.type.FileUtil;
import com.obnodor.visionx.GatePassed;
import com.obnodor.visionx.ProductFeature;
import com.obnodor.visionx.Session;
import com.obnodor.visionx.beans.report.ColumnInfo;
import com.obnodor.visionx.beans.report.TableInfo;

import jvx.rad.io.IFileHandle;
import jvx.rad.model.SortDefinition;
import jvx.rad.model.condition.Equals;
import jvx.rad.type.bean.Bean;
import jvx.rad.type.bean.IBean;

/**
 * Tests the report documents of the program behind the licence gate: report templates that the
 * report wizard creates and that the report actions of a screen fill, the specification
 * of screens and of the database and the overview of the REST services. Runs against
 * PostgreSQL from <code>PGHOST</code>, <code>PGPORT</code>, <code>PGUSER</code>,
 * <code>PGPASSWORD</code> and <code>PGDATABASE</code>; skipped without them.
 */
public class ReportTest
{
	/** the application. */
	private static final String APP = "i14app";
	
	/** the JDBC URL. */
	private static String url;
	
	/** the installation zone. */
	private Path zone;
	
	/**
	 * Creates the tables, in a schema of their own.
	 * 
	 * @throws Exception if the database fails
	 */
	@BeforeAll
	public static void setUpClass() throws Exception
	{
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		
		url = "jdbc:postgresql://" + System.getenv("PGHOST") + ":" + (System.getenv("PGPORT") != null ? System.getenv("PGPORT") : "5432") 
		      + "/" + (System.getenv("PGDATABASE") != null ? System.getenv("PGDATABASE") : "postgres") + "?currentSchema=i14_report";
		
		execute("DROP SCHEMA IF EXISTS i14_report CASCADE", 
				"CREATE SCHEMA i14_report", 
				"CREATE TABLE i14_orders (id INTEGER PRIMARY KEY, customer VARCHAR(40) NOT NULL)",
				"CREATE TABLE i14_items (id INTEGER PRIMARY KEY, order_id INTEGER REFERENCES i14_orders (id), article VARCHAR(40), price NUMERIC(8, 2))",
				"COMMENT ON TABLE i14_items IS 'Items of an order'",
				"INSERT INTO i14_orders VALUES (1, 'Anna')",
				"INSERT INTO i14_items VALUES (1, 1, 'Pens', 2.5), (2, 1, 'Paper', 10)");
	}
	
	/**
	 * Drops the schema of the tables.
	 * 
	 * @throws Exception if the database fails
	 */
	@AfterAll
	public static void tearDownClass() throws Exception
	{
		if (url != null)
		{
			execute("DROP SCHEMA IF EXISTS i14_report CASCADE");
		}
	}
	
	/**
	 * Installs the zone with an application whose data source is the test database.
	 * 
	 * @throws Exception if the zone can't be installed
	 */
	@BeforeEach
	public void setUp() throws Exception
	{
		zone = GatePassed.installZone();
		
		Files.createDirectories(zone.resolve("apps/" + APP));
		Files.write(zone.resolve("apps/" + APP + "/config.xml"), 
				("<application><datasource><db><name>default</name><url>" + url + "</url><username>" + System.getenv("PGUSER") 
				 + "</username><password>" + System.getenv("PGPASSWORD") + "</password></db></datasource></application>").getBytes(StandardCharsets.UTF_8));
		
		GatePassed.license(ProductFeature.XlsReporting, ProductFeature.XmlReporting, ProductFeature.Development);
	}
	
	/**
	 * Gives back the configuration directory.
	 */
	@AfterEach
	public void tearDown()
	{
		GatePassed.restore();
	}
	
	/**
	 * The list report templates of the four formats, each of the format that its extension names, filled
	 * as the report action of a screen fills them, hold the two items; a template of another format is refused.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testListReportTemplates() throws Throwable
	{
		Session session = GatePassed.session();
		
		TableInfo items = new TableInfo();
		items.setDataBookName("items");
		
		ColumnInfo price = new ColumnInfo("PRICE", "Price");
		price.setTypeIdentifier(Types.DECIMAL);
		price.setFormat("#,##0.00");
		
		items.setColumnInfos(new ColumnInfo[] {new ColumnInfo("ARTICLE", "Article"), price});
		
		XlsReport xlsReport = new XlsReport();
		
		IFileHandle[] templates = {
			session.getRtfReport().createListReportTemplate(APP, "Orders", items, null),
			xlsReport.createListReportTemplate(APP, "Orders", items, null),
			session.getXlsxReport().createListReportTemplate(APP, "Orders", items, null),
			session.getXmlReport().createListReportTemplate(APP, "Orders", items, null)
		};
		
		for (IFileHandle template : templates)
		{
			String sFileName = template.getFileName();
			
			assertTrue(Files.exists(zone.resolve("apps/" + APP + "/reports/screens/" + sFileName)), sFileName);
			
			if (sFileName.endsWith(".xls") || sFileName.endsWith(".xlsx"))
			{
				try (InputStream in = Files.newInputStream(zone.resolve("apps/" + APP + "/reports/screens/" + sFileName));
				     Workbook wb = WorkbookFactory.create(in))
				{
					assertEquals(sFileName.endsWith(".xls"), wb instanceof HSSFWorkbook, sFileName);
				}
			}
			
			String sDocument = toText(sFileName, fill(sFileName));
			
			assertTrue(sDocument.contains("Pens") && sDocument.contains("2.50"), sFileName + ": " + sDocument);
			assertTrue(sDocument.contains("Paper") && sDocument.contains("10.00"), sFileName + ": " + sDocument);
			assertFalse(sDocument.contains("["), sFileName + ": " + sDocument);
		}
		
		assertThrows(IllegalArgumentException.class, () -> AbstractWorker.getWorker("Orders$ItemsList.odt"));
	}
	
	/**
	 * The specification of two screens names both screens, with the tables they show, and the
	 * database specification of the data source names both tables, with their columns.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testSpecification() throws Throwable
	{
		RtfReport report = GatePassed.session().getRtfReport();
		
		Bean app = new Bean();
		app.put("NAME", APP);
		app.put("TITLE", "Order management");
		app.put("DESCRIPTION", "Orders and their items.");
		
		// the screens' sources, the specification lists their actions
		for (String sScreen : new String[] {"Orders", "Items"})
		{
			Path source = zone.resolve("apps/" + APP + "/src.client/com/i14/" + sScreen + "WorkScreen.java");
			Files.createDirectories(source.getParent());
			Files.write(source, ("package com.i14;\n\n/** The " + sScreen + " screen. */\npublic class " + sScreen + "WorkScreen\n{\n"
					             + "\t/** Creates the screen. */\n\tpublic " + sScreen + "WorkScreen()\n\t{\n\t}\n\n"
					             + "\t/**\n\t * Prints the " + sScreen.toLowerCase() + ".\n\t * \n\t * @throws Throwable if printing fails\n\t */\n"
					             + "\tpublic void doPrint" + sScreen + "() throws Throwable\n\t{\n\t}\n}\n").getBytes(StandardCharsets.UTF_8));
		}
		
		List<IBean> screens = new ArrayList<IBean>();
		screens.add(createScreen("Orders", "i14_orders", "CUSTOMER", "Customer"));
		screens.add(createScreen("Items", "i14_items", "ARTICLE", "Article"));
		
		String sSpecification = new String(FileUtil.getContent(report.createSpecification(app, screens).getInputStream()), StandardCharsets.ISO_8859_1);
		
		assertTrue(sSpecification.startsWith("{\\rtf1"), sSpecification);
		assertTrue(sSpecification.contains("Order management") && sSpecification.contains("Orders and their items."), sSpecification);
		assertTrue(sSpecification.contains("Orders screen") && sSpecification.contains("Items screen"), sSpecification);
		assertTrue(sSpecification.contains("Customer") && sSpecification.contains("Article"), sSpecification);
		assertTrue(sSpecification.contains("Do Print Orders") && sSpecification.contains("Prints the items."), sSpecification);
		assertTrue(sSpecification.contains("\\pngblip"), "screen image");
		
		app = new Bean();
		app.put("NAME", APP);
		app.put("TITLE", "Order management");
		
		String sDatabase = new String(FileUtil.getContent(report.createDatabaseSpecification(app, "default").getInputStream()), StandardCharsets.ISO_8859_1);
		
		assertTrue(sDatabase.contains("i14_orders") && sDatabase.contains("i14_items"), sDatabase);
		assertTrue(sDatabase.contains("Items of an order") && sDatabase.contains("customer") && sDatabase.contains("article"), sDatabase);
		assertFalse(sDatabase.contains("[") , sDatabase);
	}
	
	/**
	 * The overview of the REST services of an application with two screens lists the storages and
	 * actions of both screens, with their URLs; the Swagger overview of the same screens is a JSON
	 * document with their paths.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testRESTServicesOverview() throws Throwable
	{
		Path webXml = zone.resolve("apps/" + APP + "/WebContent/WEB-INF/web.xml");
		Files.createDirectories(webXml.getParent());
		Files.write(webXml, "<web-app/>".getBytes(StandardCharsets.UTF_8));
		
		Bean orders = new Bean();
		orders.put("SCREENTITLE", "Orders");
		orders.put("DESCRIPTION", "Manages the orders.");
		orders.put("CLASSNAME", "com.i14.OrdersWorkScreen");
		orders.put("DATA", new ArrayList<IBean>(List.of(createStorage("orders", "ID,CUSTOMER", Types.DECIMAL, Types.VARCHAR))));
		
		Bean action = new Bean();
		action.put("ACTIONNAME", "closeOrder");
		action.put("DESCRIPTION", "Closes an order.");
		action.put("PARAMETER", new ArrayList<String>(List.of("BigDecimal pId")));
		action.put("RESULT", "void");
		orders.put("ACTIONS", new ArrayList<IBean>(List.of(action)));
		
		Bean items = new Bean();
		items.put("SCREENTITLE", "Items");
		items.put("DESCRIPTION", "Manages the items.");
		items.put("CLASSNAME", "com.i14.ItemsWorkScreen");
		items.put("DATA", new ArrayList<IBean>(List.of(createStorage("items", "ID,ARTICLE", Types.DECIMAL, Types.VARCHAR))));
		
		RtfReport report = GatePassed.session().getRtfReport();
		
		String sOverview = new String(FileUtil.getContent(report.createRESTServicesOverview(createApplication(orders, items), "rtf").getInputStream()), 
				                      StandardCharsets.ISO_8859_1);
		
		assertTrue(sOverview.contains("Order management") && sOverview.contains("Manages the orders.") && sOverview.contains("Manages the items."), sOverview);
		assertTrue(sOverview.contains("services/rest/" + APP + "/Orders/data/orders") && sOverview.contains("services/rest/" + APP + "/Items/data/items"), sOverview);
		assertTrue(sOverview.contains("services/rest/" + APP + "/Orders/action/closeOrder") && sOverview.contains("BigDecimal pId"), sOverview);
		assertFalse(sOverview.contains("\\highlight") || sOverview.contains("[LOOP@"), sOverview);
		
		report.createRESTServicesOverview(createApplication(orders, items), "swagger");
		
		String sSwagger = new String(Files.readAllBytes(zone.resolve("apps/" + APP + "/WebContent/restapi.json")), StandardCharsets.UTF_8);
		
		assertTrue(sSwagger.contains("\"/Orders/data/orders\"") && sSwagger.contains("\"/Items/data/items\"") && sSwagger.contains("\"Order management\""), sSwagger);
	}
	
	/**
	 * Creates the application of the REST services overview, as the REST services wizard does.
	 * 
	 * @param pServices the services
	 * @return the application
	 */
	private static IBean createApplication(IBean... pServices)
	{
		Bean app = new Bean();
		app.put("APPNAME", APP);
		app.put("TITLE", "Order management");
		app.put("DESCRIPTION", "Orders and their items.");
		app.put("VERSION", "1.0");
		app.put("SERVICES", new ArrayList<IBean>(List.of(pServices)));
		
		return app;
	}
	
	/**
	 * Creates a storage of a REST service, as the REST services wizard describes it.
	 * 
	 * @param pName the storage name
	 * @param pFields the fields
	 * @param pTypes the SQL types of the fields
	 * @return the storage
	 */
	private static IBean createStorage(String pName, String pFields, int... pTypes)
	{
		Bean storage = new Bean();
		storage.put("OBJECTNAME", pName);
		storage.put("DESCRIPTION", "The " + pName + ".");
		storage.put("FIELDS", pFields);
		storage.put("DATATYPES", pTypes);
		storage.put("FULL_CRUD", Boolean.TRUE);
		
		return storage;
	}
	
	/**
	 * Creates a screen as the specification wizard describes it.
	 * 
	 * @param pTitle the title
	 * @param pTable the table of the screen
	 * @param pColumn the column of the screen
	 * @param pLabel the label of the column
	 * @return the screen
	 * @throws Exception if the screen image can't be created
	 */
	private static IBean createScreen(String pTitle, String pTable, String pColumn, String pLabel) throws Exception
	{
		Bean column = new Bean();
		column.put("NAME", pColumn);
		column.put("LABEL", pLabel);
		column.put("TYPE", "Text");
		
		Bean table = new Bean();
		table.put("DATASOURCE", "default");
		table.put("NAME", pTable);
		table.put("LABEL", pTitle);
		table.put("COLUMNS", new ArrayList<IBean>(List.of(column)));
		
		ByteArrayOutputStream image = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(60, 45, BufferedImage.TYPE_INT_RGB), "png", image);
		
		Bean screen = new Bean();
		screen.put("SCREENTITLE", pTitle + " screen");
		screen.put("SCREENIMAGE", image.toByteArray());
		screen.put("SCREENTEXT", "Edits the " + pTitle.toLowerCase() + ".");
		screen.put("SCREENCLASS", "com.i14." + pTitle + "WorkScreen");
		screen.put("TABLES", new ArrayList<IBean>(List.of(table)));
		
		return screen;
	}
	
	/**
	 * A master/detail report with a page break between the orders, and a form report of an order,
	 * filled as the report actions of a screen fill them, hold the orders with their own items; a form
	 * report template with a footer puts the footer after the items on the same sheet.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testMasterDetailAndFormReports() throws Throwable
	{
		Session session = GatePassed.session();
		
		TableInfo orders = new TableInfo();
		orders.setDataBookName("orders");
		orders.setColumnInfos(new ColumnInfo[] {new ColumnInfo("CUSTOMER", "Customer")});
		
		TableInfo items = new TableInfo();
		items.setDataBookName("items");
		items.setColumnInfos(new ColumnInfo[] {new ColumnInfo("ARTICLE", "Article")});
		
		String sMasterDetail = session.getRtfReport().createMasterDetailReportTemplate(APP, "Orders", orders, items, Boolean.TRUE, null).getFileName();
		String sForm = session.getXlsxReport().createFormReportTemplate(APP, "Orders", new TableInfo[] {orders, items}, false, null).getFileName();
		
		execute("INSERT INTO i14_orders VALUES (2, 'Bob')", "INSERT INTO i14_items VALUES (3, 2, 'Ink', 1)");
		
		try
		{
			String sDocument = toText(sMasterDetail, fill(sMasterDetail, true));
			
			assertTrue(sDocument.matches("(?s).*Anna.*Pens.*Paper.*\\\\page\\\\.*Bob.*Ink.*"), "Anna's items, a page break, Bob's item");
			assertEquals(2, sDocument.split("\\\\page\\\\").length, "one page break between two orders");
			
			sDocument = toText(sForm, fill(sForm, false));
			
			assertTrue(sDocument.matches("(?s)\\s*Customer Anna \\s*Article \\s*Pens \\s*Paper \\s*"), sDocument);
		}
		finally
		{
			execute("DELETE FROM i14_items WHERE id = 3", "DELETE FROM i14_orders WHERE id = 2");
		}
		
		// a form report template with a footer keeps the items' label row and loop row, and the footer
		// follows them
		String sFooter = session.getXlsxReport().createFormReportTemplate(APP, "Orders", new TableInfo[] {orders, items}, false, new String[] {"TOTAL"}).getFileName();
		
		String sTemplate = toText(sFooter, Files.readAllBytes(zone.resolve("apps/" + APP + "/reports/screens/" + sFooter)));
		
		assertTrue(sTemplate.matches("(?s)\\s*Customer \\[orders!CUSTOMER\\] \\s*Article \\s*\\[LOOP@items\\]\\[ARTICLE\\]\\[LOOP@items\\] \\s*\\[TOTAL\\] \\s*"), sTemplate);
	}
	
	/**
	 * Fills a list report template of the application as the report action of a generated screen
	 * does.
	 * 
	 * @param pFileName the template file name
	 * @return the filled document
	 * @throws Exception if filling fails
	 */
	private byte[] fill(String pFileName) throws Exception
	{
		DBAccess dba = DBAccess.getDBAccess(url, System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
		dba.open();
		
		try
		{
			ListNode lsnMaster = new ListNode();
			lsnMaster.setNullValue("");
			StorageNode snList = new StorageNode(openStorage(dba, "i14_items"));
			snList.setNullValue("");
			snList.setSort(new SortDefinition("ID"));
			snList.setFilter(null);
			lsnMaster.setLoopDefinition("items", snList);
			
			AbstractWorker worker = AbstractWorker.getWorker(pFileName);
			
			try (InputStream in = new FileInputStream(new File(zone.toFile(), "apps/" + APP + "/reports/screens/" + pFileName)))
			{
				worker.loadDocument(in);
				worker.fillInData(lsnMaster);
			}
			
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			worker.saveDocument(out);
			
			return out.toByteArray();
		}
		finally
		{
			dba.close();
		}
	}
	
	/**
	 * Fills a master/detail report template with a page break between the orders, or a form report
	 * template of the first order, as the report actions of a generated screen do.
	 * 
	 * @param pFileName the template file name
	 * @param pMasterDetail <code>true</code> for the master/detail report, <code>false</code> for the form
	 * @return the filled document
	 * @throws Exception if filling fails
	 */
	private byte[] fill(String pFileName, boolean pMasterDetail) throws Exception
	{
		DBAccess dba = DBAccess.getDBAccess(url, System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
		dba.open();
		
		try
		{
			StorageNode snMaster = new StorageNode(openStorage(dba, "i14_orders"));
			snMaster.setNullValue("");
			snMaster.setSort(new SortDefinition("ID"));
			
			StorageNode snDetail = new StorageNode(openStorage(dba, "i14_items"));
			snDetail.setNullValue("");
			snDetail.setSort(new SortDefinition("ID"));
			snDetail.setFilter(new Equals("ORDER_ID", new DynamicValue("ID")));
			snMaster.setLoopDefinition("items", snDetail);
			
			AbstractDataNode root = snMaster;
			
			if (pMasterDetail)
			{
				root = new ListNode();
				root.setLoopDefinition("orders", snMaster);
				snMaster.setLoopDefinition("NEWPAGE", new EmptyNode(1), LoopCondition.ExceptLast);
			}
			else
			{
				snMaster.setFilter(new Equals("ID", BigDecimal.ONE));
			}
			
			AbstractWorker worker = AbstractWorker.getWorker(pFileName);
			
			try (InputStream in = new FileInputStream(new File(zone.toFile(), "apps/" + APP + "/reports/screens/" + pFileName)))
			{
				worker.loadDocument(in);
				worker.fillInData(root);
			}
			
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			worker.saveDocument(out);
			
			return out.toByteArray();
		}
		finally
		{
			dba.close();
		}
	}
	
	/**
	 * Opens a storage of a table.
	 * 
	 * @param pAccess the access
	 * @param pTable the table
	 * @return the open storage
	 * @throws Exception if it can't be opened
	 */
	private static DBStorage openStorage(DBAccess pAccess, String pTable) throws Exception
	{
		DBStorage storage = new DBStorage();
		storage.setDBAccess(pAccess);
		storage.setWritebackTable(pTable);
		storage.open();
		
		return storage;
	}
	
	/**
	 * Gets the text of a filled document.
	 * 
	 * @param pFileName the file name
	 * @param pDocument the document
	 * @return the text (the cells of a workbook, a line a row)
	 * @throws Exception if the document can't be read
	 */
	private static String toText(String pFileName, byte[] pDocument) throws Exception
	{
		if (pFileName.endsWith(".xls") || pFileName.endsWith(".xlsx"))
		{
			StringBuilder sb = new StringBuilder();
			DataFormatter formatter = new DataFormatter();
			
			try (Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(pDocument)))
			{
				for (Row row : wb.getSheetAt(0))
				{
					for (Cell cell : row)
					{
						sb.append(formatter.formatCellValue(cell)).append(' ');
					}
					
					sb.append('\n');
				}
			}
			
			return sb.toString();
		}
		
		return new String(pDocument, pFileName.endsWith(".xml") ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
	}
	
	/**
	 * Executes statements in the test database.
	 * 
	 * @param pStatements the statements
	 * @throws Exception if a statement fails
	 */
	private static void execute(String... pStatements) throws Exception
	{
		DBAccess dba = DBAccess.getDBAccess(url, System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
		dba.open();
		
		try
		{
			for (String sStatement : pStatements)
			{
				dba.executeStatement(sStatement);
			}
		}
		finally
		{
			dba.close();
		}
	}
	
}	// ReportTest
