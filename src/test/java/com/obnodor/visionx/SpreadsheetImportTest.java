/*
 * Runs the new-screen wizard end to end on the shop application that ShopAfterSetup makes.
 * products() builds the same sheet in either POI format. The test loop feeds two real workbooks
 * and a semicolon text file through the spreadsheet page, and for every accepted file checks the
 * PostgreSQL columns and rows and the data book of the opened screen. Finally a table is deleted
 * through the designer, and the errors collected by ShopAfterSetup's listener must be empty. The
 * ShopAfterSetup is closed in finally, so the sps databases and roles are dropped even when an
 * assertion fails.
 */
package com.obnodor.visionx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.apps.projx.screens.DataSourceWorkScreen;
import com.obnodor.visionx.designer.UIDesigner;
import com.obnodor.visionx.wizard.DecisionWizardPage;
import com.obnodor.visionx.wizard.WizardFrame;
import com.obnodor.visionx.wizards.spreadsheet.SpreadsheetDataPage;

import jvx.rad.genui.component.UIButton;
import jvx.rad.io.FileHandle;
import jvx.rad.model.IDataBook;
import jvx.rad.ui.event.UIActionEvent;

/**
 * Tests the import of a spreadsheet as a new table and screen in the running program behind the licence
 * gate: the new-screen wizard's "Import a Spreadsheet" loads an .xlsx and an .xls file of three rows with a text, a
 * number, a date and a yes/no column; each becomes a table with those types and a screen that shows the rows. A file
 * that is no spreadsheet is refused, and the delete-table wizard drops an imported table. Needs PostgreSQL and a display like {@link NewWorkScreenWizardTest}.
 */
public class SpreadsheetImportTest
{
	/** the errors shown to the user. */
	private final List<Throwable> errors = new ArrayList<Throwable>();
	
	/**
	 * Writes a workbook with a header row and three products.
	 * 
	 * @param pWorkbook the empty workbook
	 * @return the file content
	 * @throws Exception if the workbook can't be written
	 */
	private static byte[] products(Workbook pWorkbook) throws Exception
	{
		// Serves both XSSF and HSSF; only the workbook passed in decides the file format.
		Sheet sheet = pWorkbook.createSheet("Products");
		
		CellStyle date = pWorkbook.createCellStyle();
		// One style shared by every date cell. Spreadsheet dates are stored as numbers, so without
		// this format the cells would read as plain numbers.
		date.setDataFormat(pWorkbook.getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd"));
		
		// Row 0 is the header whose texts become the column names. Each Integer is a day of the
		// month, not a number cell.
		Object[][] values = {{"Name", "Price", "Delivered", "Active"}, 
				             {"Tea", Double.valueOf(3.5), Integer.valueOf(3), "Y"}, 
				             {"Rice", Double.valueOf(12), Integer.valueOf(4), "N"}, 
				             {"Salt", Double.valueOf(0.75), Integer.valueOf(5), "Y"}};
		
		for (int i = 0; i < values.length; i++)
		{
			Row row = sheet.createRow(i);
			
			for (int j = 0; j < values[i].length; j++)
			{
				// The Java type of each value picks the cell kind: Double gives a number, Integer
				// a formatted date and String text.
				if (values[i][j] instanceof Double)
				{
					row.createCell(j).setCellValue(((Double)values[i][j]).doubleValue());
				}
				else if (values[i][j] instanceof Integer)
				{
					Calendar cal = Calendar.getInstance();
					// clear() removes the current time, so each date cell holds the start of the
					// day and the timestamp column has no time part.
					cal.clear();
					// Example: Integer 3 gives day 3 of the month set here, which the row
					// assertion reads back as day 03.
					cal.set(2024, Calendar.MARCH, ((Integer)values[i][j]).intValue());
					
					row.createCell(j).setCellValue(cal.getTime());
					row.getCell(j).setCellStyle(date);
				}
				else
				{
					row.createCell(j).setCellValue((String)values[i][j]);
				}
			}
		}
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		pWorkbook.write(out);
		// Closed only after writing, since the bytes are already in the stream.
		pWorkbook.close();
		
		return out.toByteArray();
	}
	
	/**
	 * An .xlsx and an .xls file become tables and screens; a file that is no spreadsheet is refused.
	 * 
	 * @throws Throwable if the test fails
	 */
	@Test
	public void testImport() throws Throwable
	{
		// Skipped, not failed, without the database environment or a display.
		assumeTrue(System.getenv("PGHOST") != null && System.getenv("PGUSER") != null && System.getenv("PGPASSWORD") != null, "no database");
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
		
		ShopAfterSetup shop = new ShopAfterSetup("sps", errors);
		// adminUrl ends in "/postgres", so the swap gives the URL of the "sps_shop" database the
		// shop application was made on.
		String shopUrl = shop.adminUrl.replace("/postgres", "/sps_shop");
		
		try
		{
			VisionX visionX = shop.visionX;
			ProjX app = (ProjX)visionX.getCurrentApplication().getApplication();
			
			// The third file has an .xlsx name but holds a line of plain text, which the server
			// must refuse.
			for (FileHandle file : new FileHandle[] {new FileHandle("products.xlsx", products(new XSSFWorkbook())), 
			                                         new FileHandle("goods.xls", products(new HSSFWorkbook())), 
			                                         new FileHandle("prices.xlsx", "Name;Price".getBytes(StandardCharsets.UTF_8))})
			{
				// Example: "goods.xls" gives "Goods", which names the class GoodsWorkScreen and,
				// in lower case, the table goods.
				String title = file.getFileName().substring(0, 1).toUpperCase() + file.getFileName().substring(1, file.getFileName().indexOf('.'));
				
				NewWorkScreenWizardTest.run(() ->
				{
					visionX.getCurrentApplication().doNewScreen();
					
					WizardFrame frame = visionX.getWizardManager().getCurrentWizardFrame();
					frame.getWizardManager().getDataBook("workScreens").setValue("TEXT", title);
					
					while (!(frame.getCurrentWizardPage() instanceof SpreadsheetDataPage))
					{
						// An exact class match, so subclasses of DecisionWizardPage are passed by
						// without a selection.
						if (frame.getCurrentWizardPage().getClass() == DecisionWizardPage.class)
						{
							// "Import a Spreadsheet"
							((DecisionWizardPage)frame.getCurrentWizardPage()).setSelectedIndex(2);
						}
						
						frame.nextWizardPage();
					}
					
					SpreadsheetDataPage page = (SpreadsheetDataPage)frame.getCurrentWizardPage();
					
					if (file.getFileName().startsWith("prices"))
					{
						// the server refuses the file
						assertEquals("File format is not supported!", assertThrows(Throwable.class, () -> page.doLoadFile(file)).getMessage());
						
						// Cancelled, so no screen is made and the checks below are skipped for
						// this file.
						frame.cancelWizard();
					}
					else
					{
						page.doLoadFile(file);
						
						// the preview, then the table's columns
						frame.nextWizardPage();
						frame.nextWizardPage();
						frame.finishWizard();
					}
				});
				
				if (!file.getFileName().startsWith("prices"))
				{
					NewWorkScreenWizardTest.waitForWizard(visionX, errors);
					
					String className = "apps.shop.screens." + title + "WorkScreen";
					
					// Polls at most 100 times at 100 ms for the new screen to be open.
					for (int i = 0; i < 100 && app.getOpenWorkScreens(className).length == 0; i++)
					{
						Thread.sleep(100);
					}
					
					String table = title.toLowerCase();
					
					// The import puts an id column first; Price becomes numeric, Delivered a
					// timestamp, and the Y/N column stays text.
					assertEquals("[id numeric, name character varying, price numeric, delivered timestamp without time zone, active character varying]", 
							     EditTableWizardTest.query(shopUrl, "select column_name, data_type from information_schema.columns where table_name = '" + table + "' order by ordinal_position").toString());
					// The cast to date drops the time part, so the expected string holds only the
					// day.
					assertEquals("[Tea 3.5 2024-03-03 Y, Rice 12 2024-03-04 N, Salt 0.75 2024-03-05 Y]", 
							     EditTableWizardTest.query(shopUrl, "select name, price, cast(delivered as date), active from " + table + " order by id").toString());
					
					// the screen shows the rows
					NewWorkScreenWizardTest.run(() ->
					{
						IDataBook book = ((DataSourceWorkScreen)app.getOpenWorkScreens(className)[0]).getDataSource().getDataBooks()[0];
						// reload, then fetchAll, so getRowCount counts every row the table holds
						// now.
						book.reload();
						book.fetchAll();
						
						assertEquals(3, book.getRowCount(), className);
						assertEquals("Tea", book.getDataRow(0).getValue("NAME"));
					});
				}
			}
			
			// the delete-table wizard drops the table of the designer's current screen
			NewWorkScreenWizardTest.run(() ->
			{
				UIDesigner designer = visionX.getWizardManager().getDesigner();
				DataSourceWorkScreen screen = (DataSourceWorkScreen)designer.getWorkScreenInstances().getFieldValue("this");
				// The field name the designer gives the screen's first data book; doDeleteTable
				// receives it through the event.
				String field = designer.getWorkScreenInstances().getFieldName(screen.getDataSource().getDataBooks()[0]);
				designer.doDeleteTable(new UIActionEvent(new UIButton(), UIActionEvent.ACTION_PERFORMED, 0, 0, field));
				
				WizardFrame delete = visionX.getWizardManager().getCurrentWizardFrame();
				EditTableWizardTest.deleteWithTable(delete);
			});
			
			NewWorkScreenWizardTest.waitForWizard(visionX, errors);
			// Only products is left: goods was the last import, so its screen is the designer's
			// current one.
			assertEquals("[products]", EditTableWizardTest.query(shopUrl, "select table_name from information_schema.tables where table_name in ('products', 'goods')").toString());
			
			// Compared with an empty list, so a failure prints every collected error.
			assertEquals(new ArrayList<Throwable>(), errors);
		}
		finally
		{
			shop.close();
		}
	}
	
}	// SpreadsheetImportTest
