/*
 * Checks XlsWorker against storages, cell styles and load and fill errors. setUp creates two
 * related tables once per class, tearDown drops them, and the static url links the two. If the
 * database assumption fails in setUp, JUnit skips every test of the class, the non-database tests
 * included. url then stays null, which tells tearDown there is nothing to drop. Each database test
 * opens its own DBAccess and closes it in a finally.
 */
package com.obnodor.report.xls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.obnodor.rad.persist.jdbc.DBAccess;
import com.obnodor.rad.persist.jdbc.DBStorage;
import com.obnodor.report.bean.BeanNode;
import com.obnodor.report.persist.DynamicValue;
import com.obnodor.report.persist.StorageNode;

import jvx.rad.model.SortDefinition;
import jvx.rad.model.condition.Equals;
import jvx.rad.type.bean.Bean;

/**
 * Tests filling a spreadsheet report template with the rows of storages: a master loop with a
 * detail loop whose filter takes the id of the master row. Runs against PostgreSQL from
 * <code>PGHOST</code>, <code>PGPORT</code>, <code>PGUSER</code>, <code>PGPASSWORD</code> and
 * <code>PGDATABASE</code>; skipped without them.
 */
public class XlsWorkerTest
{
	/** the JDBC URL. */
	private static String url;
	
	/**
	 * Creates the order tables.
	 * 
	 * @throws Exception if the database fails
	 */
	@BeforeAll
	public static void setUp() throws Exception
	{
		// Failing here skips the whole class, because this runs in a static @BeforeAll.
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		
		url = "jdbc:postgresql://" + System.getenv("PGHOST") + ":" + (System.getenv("PGPORT") != null ? System.getenv("PGPORT") : "5432") 
		      + "/" + (System.getenv("PGDATABASE") != null ? System.getenv("PGDATABASE") : "postgres");
		
		DBAccess dba = openAccess();
		
		try
		{
			// Items are dropped before orders because xls_items references xls_orders.
			dba.executeStatement("DROP TABLE IF EXISTS xls_items");
			dba.executeStatement("DROP TABLE IF EXISTS xls_orders");
			dba.executeStatement("CREATE TABLE xls_orders (id INTEGER PRIMARY KEY, customer VARCHAR(40))");
			dba.executeStatement("CREATE TABLE xls_items (id INTEGER PRIMARY KEY, order_id INTEGER REFERENCES xls_orders (id), article VARCHAR(40), qty INTEGER)");
			dba.executeStatement("INSERT INTO xls_orders VALUES (1, 'Anna'), (2, 'Tom')");
			// Anna (order 1) has items 1 and 3, Pens and Paper. Tom (order 2) has item 2, Ink.
			dba.executeStatement("INSERT INTO xls_items VALUES (1, 1, 'Pens', 2), (2, 2, 'Ink', 1), (3, 1, 'Paper', 5)");
		}
		finally
		{
			dba.close();
		}
	}
	
	/**
	 * Drops the order tables.
	 * 
	 * @throws Exception if the database fails
	 */
	@AfterAll
	public static void tearDown() throws Exception
	{
		// url stays null when setUp was skipped by its assumption, and then no tables were made.
		if (url != null)
		{
			DBAccess dba = openAccess();
			
			try
			{
				dba.executeStatement("DROP TABLE IF EXISTS xls_items");
				dba.executeStatement("DROP TABLE IF EXISTS xls_orders");
			}
			finally
			{
				dba.close();
			}
		}
	}
	
	/**
	 * Opens an access to the test database.
	 * 
	 * @return the open access
	 * @throws Exception if it can't be opened
	 */
	private static DBAccess openAccess() throws Exception
	{
		DBAccess dba = DBAccess.getDBAccess(url, System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
		dba.open();
		
		return dba;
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
		// The storage is bound to a single table and opened before it is handed out. Callers close
		// only the DBAccess.
		storage.setWritebackTable(pTable);
		storage.open();
		
		return storage;
	}
	
	/**
	 * Every order gets its rows, with the items of the order below it, read a row at a time; the
	 * text after the loops moves down.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testMasterDetailReport() throws Exception
	{
		ByteArrayOutputStream template = new ByteArrayOutputStream();
		
		try (Workbook wb = new XSSFWorkbook())
		{
			Sheet sheet = wb.createSheet("Orders");
			// The ORDERS loop runs from row 0 to row 2, where its end marker stands alone. The
			// ITEMS loop in row 1 is nested inside it and repeats per order.
			sheet.createRow(0).createCell(0).setCellValue("[LOOP@ORDERS][CUSTOMER]");
			Row row = sheet.createRow(1);
			row.createCell(0).setCellValue("[LOOP@ITEMS][ARTICLE]");
			row.createCell(1).setCellValue("[QTY][LOOP@ITEMS]");
			// Row 3 must be pushed down by the inserted rows, so "End" is expected last.
			sheet.createRow(2).createCell(0).setCellValue("[LOOP@ORDERS]");
			sheet.createRow(3).createCell(0).setCellValue("End");
			
			wb.write(template);
		}
		
		DBAccess dba = openAccess();
		
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		
		try
		{
			StorageNode orders = new StorageNode(openStorage(dba, "xls_orders"));
			orders.setSort(new SortDefinition("ID"));
			
			StorageNode items = new StorageNode(openStorage(dba, "xls_items"));
			// DynamicValue("ID") takes the ID of the current order row. For order 1 the filter
			// becomes ORDER_ID = 1 and yields Pens and Paper.
			items.setFilter(new Equals("ORDER_ID", new DynamicValue("ID")));
			// Sorting items by ID gives Pens (1) before Paper (3).
			items.setSort(new SortDefinition("ID"));
			items.setReadAheadCount(1);
			
			// ITEMS is defined on the orders node, not the root, which makes it a detail loop of
			// each order.
			orders.setLoopDefinition("ITEMS", items);
			
			// the root of the report, its own row stays empty
			StorageNode root = new StorageNode(openStorage(dba, "xls_orders"));
			root.setLoopDefinition("ORDERS", orders);
			
			XlsWorker worker = new XlsWorker();
			// No highlight, so empty cells get no fill style.
			worker.setHightlightNull(false);
			worker.loadDocument(new ByteArrayInputStream(template.toByteArray()));
			worker.fillInData(root);
			worker.saveDocument(result);
		}
		finally
		{
			dba.close();
		}
		
		List<String> liLines = new ArrayList<String>();
		
		DataFormatter formatter = new DataFormatter();
		
		try (Workbook wb = new XSSFWorkbook(new ByteArrayInputStream(result.toByteArray())))
		{
			for (Row row : wb.getSheetAt(0))
			{
				StringBuilder sbLine = new StringBuilder();
				
				for (Cell cell : row)
				{
					String sText = formatter.formatCellValue(cell);
					
					// Empty cells and wholly empty rows are skipped, so marker rows that end up
					// blank don't show in the lines.
					if (!sText.isEmpty())
					{
						sbLine.append(sbLine.length() > 0 ? " " : "").append(sText);
					}
				}
				
				if (sbLine.length() > 0)
				{
					liLines.add(sbLine.toString());
				}
			}
		}
		
		// Each customer is followed by that order's items with their quantities, and "End" comes
		// last.
		assertEquals(List.of("Anna", "Pens 2", "Paper 5", "Tom", "Ink 1", "End"), liLines);
	}
	
	/**
	 * Creates a template with a loop over items, with the article and quantity columns.
	 * 
	 * @return the template content
	 * @throws Exception if it can't be written
	 */
	private static byte[] createItemsTemplate() throws Exception
	{
		ByteArrayOutputStream template = new ByteArrayOutputStream();
		
		try (Workbook wb = new XSSFWorkbook())
		{
			Row row = wb.createSheet("Items").createRow(0);
			row.createCell(0).setCellValue("[LOOP@ITEMS][ARTICLE]");
			row.createCell(1).setCellValue("[QTY][LOOP@ITEMS]");
			
			wb.write(template);
		}
		
		return template.toByteArray();
	}
	
	/**
	 * Many rows without a quantity are all highlighted with one shared cell style.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testHighlightNullSharesStyle() throws Exception
	{
		List<Bean> items = new ArrayList<Bean>();
		
		for (int i = 0; i < 300; i++)
		{
			Bean bean = new Bean();
			bean.put("ARTICLE", "Article " + i);
			// QTY is present but null in every bean, which is what triggers the highlight.
			bean.put("QTY", null);
			
			items.add(bean);
		}
		
		Bean data = new Bean();
		data.put("ITEMS", items);
		
		XlsWorker worker = new XlsWorker();
		worker.setHightlightNull(true);
		worker.loadDocument(new ByteArrayInputStream(createItemsTemplate()));
		worker.fillInData(new BeanNode(data));
		
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		worker.saveDocument(result);
		
		try (Workbook wb = new XSSFWorkbook(new ByteArrayInputStream(result.toByteArray())))
		{
			Sheet sheet = wb.getSheetAt(0);
			
			assertEquals("Article 299", sheet.getRow(299).getCell(0).getStringCellValue());
			// The last row's null cell has a solid fill, so highlighting reached all 300 rows.
			assertEquals(CellStyle.SOLID_FOREGROUND, sheet.getRow(299).getCell(1).getCellStyle().getFillPattern());
			// Fewer than 10 styles for 300 highlighted cells means one style is shared, not
			// created per cell.
			assertTrue(wb.getNumCellStyles() < 10, "cell styles: " + wb.getNumCellStyles());
		}
	}
	
	/**
	 * A template that can't be read after one that was read fails to load, and doesn't leave the
	 * first template to be filled.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testLoadUnreadableTemplate() throws Exception
	{
		XlsWorker worker = new XlsWorker();
		worker.loadDocument(new ByteArrayInputStream(createItemsTemplate()));
		
		// A few UTF-8 text bytes are not an XLSX document, so the second load must throw even
		// though an earlier load succeeded.
		assertThrows(Exception.class, () -> worker.loadDocument(new ByteArrayInputStream("Items;Qty".getBytes(StandardCharsets.UTF_8))));
	}
	
	/**
	 * A storage that fails to fetch the rows of a loop ends the filling with its error instead of
	 * leaving the loop empty.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testStorageErrorEndsReport() throws Exception
	{
		DBAccess dba = openAccess();
		
		try
		{
			StorageNode items = new StorageNode(openStorage(dba, "xls_items"));
			// ORDER_ID is an integer column compared with the text "one". The database rejects the
			// query, and the test expects a RuntimeException out of fillInData, not an empty loop.
			items.setFilter(new Equals("ORDER_ID", "one"));
			
			StorageNode root = new StorageNode(openStorage(dba, "xls_orders"));
			root.setLoopDefinition("ITEMS", items);
			
			XlsWorker worker = new XlsWorker();
			worker.loadDocument(new ByteArrayInputStream(createItemsTemplate()));
			
			assertThrows(RuntimeException.class, () -> worker.fillInData(root));
		}
		finally
		{
			dba.close();
		}
	}
	
}	// XlsWorkerTest
