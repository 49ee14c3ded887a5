/*
 * Builds XLSX and XLS workbooks in memory with Apache POI and sends them as FileHandles to the
 * server's "spreadsheet" object over an admin connection. The test checks the semicolon-separated
 * text that comes back, then feeds that text to the client-side Spreadsheet analyzer and inspects
 * the column names, types and rows of the MemDataBook it returns. beforeAll runs once for all
 * tests and creates the database, zone, licence, repository and Swing UI factory. It skips the
 * whole class when the database variables or a display are missing, and afterAll cleans up only
 * when setup got as far as computing the server URL. The two analyze-only tests need no connection
 * but still depend on beforeAll having passed.
 */
package com.obnodor.visionx.server.object;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.ui.swing.impl.SwingFactory;
import com.obnodor.visionx.GatePassed;
import com.obnodor.visionx.ProductFeature;
import com.obnodor.visionx.util.Spreadsheet.HeaderDetection;

import jvx.rad.genui.UIFactoryManager;
import jvx.rad.io.FileHandle;
import jvx.rad.model.IDataBook;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.remote.MasterConnection;
import jvx.rad.ui.celleditor.ILinkedCellEditor;

/**
 * Tests the import of a spreadsheet (import a spreadsheet as a new table and screen) as the
 * spreadsheet wizard does it: the data page sends the file to the server's <code>spreadsheet</code>
 * object of the VisionX connection, and the preview page analyzes the text it gets back into the
 * columns and rows of the new table. Runs against PostgreSQL from <code>PGHOST</code>,
 * <code>PGUSER</code> and <code>PGPASSWORD</code> and needs a display; skipped without them.
 */
public class SpreadsheetTest
{
	/** the repository database. */
	private static final String DATABASE = "j3_sheet";
	
	/** the JDBC URL of the database server. */
	private static String server;
	
	/**
	 * Installs the zone, creates the repository in a new database and the client's UI factory.
	 * 
	 * @throws Exception if the zone or the database fails
	 */
	@BeforeAll
	public static void beforeAll() throws Exception
	{
		// A failed assumption in @BeforeAll skips every test of the class.
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		// Even the analyze-only tests are skipped on a headless machine, since the factory created
		// below needs a display.
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		
		// The static field stays null when the assumptions above fail; afterAll uses that to skip
		// its cleanup.
		server = "jdbc:postgresql://" + System.getenv("PGHOST") + ":" + (System.getenv("PGPORT") != null ? System.getenv("PGPORT") : "5432") + "/";
		
		// Runs against the "postgres" database, because a database can't be dropped or created
		// while connected to it; the drop runs first so a leftover from an aborted run is
		// replaced.
		GatePassed.execute(server + "postgres", "drop database if exists " + DATABASE + " with (force)", "create database " + DATABASE);
		
		GatePassed.installZone();
		// Only Development is licensed; parsing a spreadsheet needs no reporting feature.
		GatePassed.license(ProductFeature.Development);
		
		Database.createVisionXAnsi(server + DATABASE, System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
		GatePassed.useDatabase(server + DATABASE, System.getenv("PGUSER"), System.getenv("PGPASSWORD"));
		
		// the wizard's client has its UI factory
		SwingUtilities.invokeAndWait(() -> UIFactoryManager.getFactoryInstance(SwingFactory.class));
	}
	
	/**
	 * Drops the repository and gives back the configuration directory.
	 * 
	 * @throws Exception if the database fails
	 */
	@AfterAll
	public static void afterAll() throws Exception
	{
		// server is null only when beforeAll was skipped, in which case nothing was installed or
		// created.
		if (server != null)
		{
			// The configuration is given back before the database is dropped, so nothing still
			// points at it.
			GatePassed.restore();
			
			// FORCE ends connections the sessions may still hold.
			GatePassed.execute(server + "postgres", "drop database if exists " + DATABASE + " with (force)");
		}
	}
	
	/**
	 * Writes a workbook with a header row and two orders, one with a note that holds a semicolon.
	 * 
	 * @param pWorkbook the empty workbook
	 * @return the file content
	 * @throws Exception if the workbook can't be written
	 */
	private static byte[] orders(Workbook pWorkbook) throws Exception
	{
		// Row 0 is the header row; rows 1 and 2 hold the data.
		Sheet sheet = pWorkbook.createSheet("Orders");
		
		Row row = sheet.createRow(0);
		row.createCell(0).setCellValue("Customer");
		row.createCell(1).setCellValue("Amount");
		row.createCell(2).setCellValue("Note");
		
		row = sheet.createRow(1);
		row.createCell(0).setCellValue("Smith");
		// 12.5 and later 25 are numeric cells, which makes the analyzer type AMOUNT as a number.
		row.createCell(1).setCellValue(12.5);
		// The semicolon matches the separator of the parsed text, so the server must quote this
		// value to keep it in one column.
		row.createCell(2).setCellValue("first; urgent");
		
		row = sheet.createRow(2);
		row.createCell(0).setCellValue("Miller");
		row.createCell(1).setCellValue(25);
		row.createCell(2).setCellValue("second");
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		// The workbook is written and then closed here, so each call needs a new, empty workbook;
		// the byte array is complete once write returns.
		pWorkbook.write(out);
		pWorkbook.close();
		
		return out.toByteArray();
	}
	
	/**
	 * Writes a workbook with a header row and an order whose total is a formula and whose note is text
	 * that begins with a date-time.
	 * 
	 * @param pWorkbook the empty workbook
	 * @return the file content
	 * @throws Exception if the workbook can't be written
	 */
	private static byte[] totals(Workbook pWorkbook) throws Exception
	{
		Sheet sheet = pWorkbook.createSheet("Orders");
		
		Row row = sheet.createRow(0);
		row.createCell(0).setCellValue("Customer");
		row.createCell(1).setCellValue("Amount");
		row.createCell(2).setCellValue("Total");
		row.createCell(3).setCellValue("Note");
		
		row = sheet.createRow(1);
		row.createCell(0).setCellValue("Smith");
		row.createCell(1).setCellValue(12.5);
		// The workbook is written without evaluating the formula, so the expected 25 (B2 = 12.5,
		// times 2) has to be computed by the parser.
		row.createCell(2).setCellFormula("B2*2");
		// Text that starts like a date-time must come back whole, not cut to the date or turned
		// into a date value.
		row.createCell(3).setCellValue("2024-01-05 10:00:00 delivered");
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		pWorkbook.write(out);
		pWorkbook.close();
		
		return out.toByteArray();
	}
	
	/**
	 * An XLSX and then an XLS file with a formula are parsed by the same server object: each formula is
	 * computed in its own workbook, and a text that begins with a date-time keeps the rest of its text.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testParseFormulaAndDateText() throws Throwable
	{
		// One connection serves both files, so the same server object parses XLSX and then XLS.
		MasterConnection con = GatePassed.connect("admin", "admin");
		
		try
		{
			// The extension of each FileHandle's name tells the server the format; the content
			// alone isn't enough, as the ".txt" case in the next test shows.
			for (FileHandle file : new FileHandle[] {new FileHandle("totals.xlsx", totals(new XSSFWorkbook())), 
					                                 new FileHandle("totals.xls", totals(new HSSFWorkbook()))})
			{
				// Text cells are quoted and numbers bare, with fields separated by ";" and rows by
				// "\n" and no line break after the last row. The computed formula shows as 25, not
				// 25.0. The file name labels a failure with its format.
				assertEquals("\"Customer\";\"Amount\";\"Total\";\"Note\"\n\"Smith\";12.5;25;\"2024-01-05 10:00:00 delivered\"", con.call("spreadsheet", "parse", file), 
						     file.getFileName());
			}
		}
		finally
		{
			con.close();
		}
	}
	
	/**
	 * An XLSX and an XLS file are each parsed by the server and analyzed into the columns ID, CUSTOMER,
	 * AMOUNT (a number) and NOTE, with the header row as labels and the two orders as rows, the note with
	 * its semicolon in one value. A file that is no spreadsheet is refused.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testImportSpreadsheet() throws Throwable
	{
		MasterConnection con = GatePassed.connect("admin", "admin");
		
		try
		{
			for (FileHandle file : new FileHandle[] {new FileHandle("orders.xlsx", orders(new XSSFWorkbook())), 
					                                 new FileHandle("orders.xls", orders(new HSSFWorkbook()))})
			{
				String text = (String)con.call("spreadsheet", "parse", file);
				
				// as the preview page analyzes the data page's text
				com.obnodor.visionx.util.Spreadsheet spreadsheet = new com.obnodor.visionx.util.Spreadsheet();
				
				// analyze puts an ID column first and upper-cases the header names for column
				// names, while the labels keep the header's own case, as in "Amount".
				MemDataBook book = spreadsheet.analyze(text);
				
				assertTrue(spreadsheet.hasFirstRowColumnNames(), file.getFileName());
				// ID is added by the analyzer and isn't a spreadsheet column.
				assertEquals(Arrays.asList("ID", "CUSTOMER", "AMOUNT", "NOTE"), Arrays.asList(book.getRowDefinition().getColumnNames()));
				assertEquals("Amount", book.getRowDefinition().getColumnDefinition("AMOUNT").getLabel());
				// Numeric cells give a BigDecimal column, so values compare as new
				// BigDecimal("12.5"), not as text.
				assertTrue(book.getRowDefinition().getColumnDefinition("AMOUNT").getDataType() instanceof BigDecimalDataType);
				
				assertEquals(2, book.getRowCount());
				assertEquals("Smith", book.getDataRow(0).getValue("CUSTOMER"));
				assertEquals(new BigDecimal("12.5"), book.getDataRow(0).getValue("AMOUNT"));
				// The quoted note is unquoted again and keeps its semicolon in one value.
				assertEquals("first; urgent", book.getDataRow(0).getValue("NOTE"));
				assertEquals("Miller", book.getDataRow(1).getValue("CUSTOMER"));
				assertEquals(new BigDecimal("25"), book.getDataRow(1).getValue("AMOUNT"));
			}
			
			// A ".txt" name is refused even though the content is semicolon text; the check uses
			// the file name, not the bytes.
			assertEquals("File format is not supported!", assertThrows(Exception.class, 
					     () -> con.call("spreadsheet", "parse", new FileHandle("orders.txt", "Customer;Amount".getBytes(StandardCharsets.UTF_8)))).getMessage());
		}
		finally
		{
			con.close();
		}
	}
	
	/**
	 * A text whose header row is found by its number column, with an empty last column that is left out:
	 * the columns keep the header's names and take the rows.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testAnalyzeWithoutEmptyColumn() throws Throwable
	{
		com.obnodor.visionx.util.Spreadsheet spreadsheet = new com.obnodor.visionx.util.Spreadsheet();
		// Each data row ends with an empty Note, so with this flag the whole Note column is
		// dropped.
		spreadsheet.setIgnoreEmptyColumns(true);
		
		// "Smith;12.5;" splits into three fields with the last one empty; ignoring the empty
		// column and adding ID gives the columns ID, CUSTOMER and AMOUNT.
		MemDataBook book = spreadsheet.analyze("Customer;Amount;Note\nSmith;12.5;\nMiller;25;");
		
		assertEquals(Arrays.asList("ID", "CUSTOMER", "AMOUNT"), Arrays.asList(book.getRowDefinition().getColumnNames()));
		assertEquals("Miller", book.getDataRow(1).getValue("CUSTOMER"));
		assertEquals(new BigDecimal("25"), book.getDataRow(1).getValue("AMOUNT"));
	}
	
	/**
	 * Two town columns with grouped drop-downs whose towns come first in a different order: each row's
	 * link IDs show its own towns in the shared lookup book.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testAnalyzeGroupedLinkColumns() throws Throwable
	{
		com.obnodor.visionx.util.Spreadsheet spreadsheet = new com.obnodor.visionx.util.Spreadsheet();
		// FirstRow takes the first line as column names without detection.
		spreadsheet.setHeaderDetection(HeaderDetection.FirstRow);
		// With at most two distinct towns per column, both columns fall within the threshold and
		// get linked cell editors; the cast to ILinkedCellEditor below depends on it.
		spreadsheet.setLinkCellEditorThreshold(2);
		// Grouping gives START and TARGET one shared lookup book of towns, each row linked through
		// its START_ID and TARGET_ID.
		spreadsheet.setGroupLinkCellEditor(true);
		
		// START first sees Berlin and TARGET first sees Hamburg, so IDs counted per column in
		// order of appearance would disagree; the shared book must give each town one ID.
		MemDataBook book = spreadsheet.analyze("Start;Target\nBerlin;Hamburg\nHamburg;Berlin\nBerlin;Hamburg");
		// The lookup book is taken from START's editor only; TARGET's IDs are then searched in the
		// same book, which holds only if the two columns share it.
		IDataBook towns = ((ILinkedCellEditor)book.getRowDefinition().getColumnDefinition("START").getDataType().getCellEditor()).getLinkReference().getReferencedDataBook();
		
		// searchNext returns the index of the first row whose ID matches. Row 0's START_ID must
		// lead to Berlin and its TARGET_ID to Hamburg.
		assertEquals("Berlin", towns.getDataRow(towns.searchNext(new Equals("ID", book.getDataRow(0).getValue("START_ID")))).getValue("VALUE"));
		assertEquals("Hamburg", towns.getDataRow(towns.searchNext(new Equals("ID", book.getDataRow(0).getValue("TARGET_ID")))).getValue("VALUE"));
	}
}
