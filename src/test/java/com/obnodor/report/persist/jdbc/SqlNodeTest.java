/*
 * Builds an XLSX template in memory, fills it through XlsWorker from two SqlNode loops on one JDBC
 * connection, then reads the result back as lines of text. One SqlNode gets a bare table name and
 * the other a full select statement, which shows both forms are accepted. The table is created
 * before filling and dropped in a finally, and the template is written before the connection is
 * opened.
 */
package com.obnodor.report.persist.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.obnodor.report.bean.ListNode;
import com.obnodor.report.xls.XlsWorker;

/**
 * Tests filling a spreadsheet report with the rows of JDBC queries: a loop over a table
 * name and a loop over a subquery. Runs against PostgreSQL from <code>PGHOST</code>,
 * <code>PGPORT</code>, <code>PGUSER</code>, <code>PGPASSWORD</code> and <code>PGDATABASE</code>;
 * skipped without them.
 */
public class SqlNodeTest
{
	/**
	 * Fills the items of a table and the cheap items of a subquery.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testFillTableAndSubquery() throws Exception
	{
		// A failed assumption marks the test as skipped, not failed. PGPORT and PGDATABASE default
		// to 5432 and postgres in the URL below.
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		
		String url = "jdbc:postgresql://" + System.getenv("PGHOST") + ":" + (System.getenv("PGPORT") != null ? System.getenv("PGPORT") : "5432") 
		             + "/" + (System.getenv("PGDATABASE") != null ? System.getenv("PGDATABASE") : "postgres");
		
		ByteArrayOutputStream template = new ByteArrayOutputStream();
		
		try (Workbook wb = new XSSFWorkbook())
		{
			Sheet sheet = wb.createSheet("Items");
			Row row = sheet.createRow(0);
			// Row 0 is one loop spread over two cells, with the markers in the first and last
			// cell. Row 2 is a loop whose markers and single tag share one cell.
			row.createCell(0).setCellValue("[LOOP@ITEMS][ARTICLE]");
			row.createCell(1).setCellValue("[PRICE(NUMBER=0.00)][LOOP@ITEMS]");
			sheet.createRow(1).createCell(0).setCellValue("Cheap");
			sheet.createRow(2).createCell(0).setCellValue("[LOOP@CHEAP][ARTICLE][LOOP@CHEAP]");
			
			wb.write(template);
		}
		
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		
		try (Connection con = DriverManager.getConnection(url, System.getenv("PGUSER"), System.getenv("PGPASSWORD")); 
			 Statement stmt = con.createStatement())
		{
			// Dropped first, so a table left behind by an earlier run does not make the CREATE
			// fail.
			stmt.execute("DROP TABLE IF EXISTS i14_sql_items");
			stmt.execute("CREATE TABLE i14_sql_items (id INTEGER PRIMARY KEY, article VARCHAR(40), price NUMERIC(8, 2))");
			stmt.execute("INSERT INTO i14_sql_items VALUES (1, 'Pens', 2.5), (2, 'Paper', 10)");
			
			try
			{
				SqlNode items = new SqlNode(con, "i14_sql_items");
				// Sorting by id fixes the order as Pens (1) before Paper (2).
				items.addSortDefinition(new Sort("id"));
				
				// Only Pens has a price below 5, so the CHEAP loop yields one row.
				SqlNode cheap = new SqlNode(con, "select * from i14_sql_items where price < 5");
				
				ListNode root = new ListNode();
				root.setLoopDefinition("ITEMS", items);
				root.setLoopDefinition("CHEAP", cheap);
				
				XlsWorker worker = new XlsWorker();
				worker.loadDocument(new ByteArrayInputStream(template.toByteArray()));
				worker.fillInData(root);
				worker.saveDocument(result);
			}
			finally
			{
				// The table is dropped even when filling throws, while the connection and
				// statement are still open.
				stmt.execute("DROP TABLE i14_sql_items");
			}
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
					// Every cell is joined with one space, empty ones included.
					sbLine.append(sbLine.length() > 0 ? " " : "").append(formatter.formatCellValue(cell));
				}
				
				liLines.add(sbLine.toString());
			}
		}
		
		// Prices are formatted with the 0.00 pattern, so 2.5 becomes "2.50" and 10 becomes
		// "10.00". The fixed row "Cheap" stays between the two loops.
		assertEquals(List.of("Pens 2.50", "Paper 10.00", "Cheap", "Pens"), liLines);
	}
	
}	// SqlNodeTest
