/*
 * Builds spreadsheet report templates for a screen's data books as XLS or XLSX workbooks and
 * writes them to a template file, returning a handle to it. Each of the list, master-detail and
 * form builders checks its columns, then calls createWorkbook, which opens a first sheet through
 * createSheet. Each builder then lays out bold label cells and bracketed placeholder cells, with
 * formatColumn setting the number or date format, and finally passes the workbook to saveTemplate.
 * Row and column 0 of each sheet stay as a narrow margin, so content starts at row 1, column 1.
 * The outputFormat field is shared state: it picks both the workbook model and the file extension,
 * so it must be set before a builder is called.
 */
package com.obnodor.visionx.server.object.report;

import com.obnodor.apps.server.util.LifeCycleUtil;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.type.DateUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.ProductFeature;
import com.obnodor.visionx.beans.report.ColumnInfo;
import com.obnodor.visionx.beans.report.TableInfo;
import com.obnodor.visionx.server.AppManager;
import com.obnodor.visionx.server.object.LicenseAccess;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Types;

import jvx.rad.io.IFileHandle;
import jvx.rad.io.RemoteFileHandle;
import jvx.rad.util.TranslationMap;

import org.apache.poi.hssf.usermodel.HSSFFooter;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Footer;
import org.apache.poi.ss.usermodel.Header;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * The {@link XlsReport} creates a XLS(X) report template.
 * 
 * @see AbstractReport
 */
public final class XlsReport extends AbstractReport
{

	/** Output format, default is XLS file */
	private OutputFormat outputFormat = OutputFormat.Xls;

	/**
	 * Creates an instance of {@link XlsReport}.
	 */
	public XlsReport()
	{
		super();
		
		// The license check runs in the constructor, so no template can be built without passing
		// it.
		LicenseAccess.checkFeature(ProductFeature.XlsReporting);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getReportExtension()
	{
		// Turns the enum name into the extension, so Xls gives "xls" and Xlsx gives "xlsx".
		return outputFormat.toString().toLowerCase();
	}

	/**
	 * {@inheritDoc}
	 */
	public IFileHandle createListReportTemplate(String pAppName, String pScreenName, TableInfo pInfo, String[] pFooter) throws Exception
	{
		AppManager manager = AppManager.getInstance(pAppName);

		ColumnInfo[] infos = pInfo.getColumnInfos();

		if (infos == null || infos.length == 0)
		{
			throw new IllegalArgumentException("Can't create a report template without columns!");
		}

		String tableName = StringUtil.formatInitCap(pInfo.getDataBookName());

		Workbook workbook = createWorkbook(manager, pScreenName, tableName);

		Sheet sheet = workbook.getSheetAt(0);

		Font font = workbook.createFont();
		font.setFontHeightInPoints((short) 11);

		Font fontBold = workbook.createFont();
		fontBold.setBoldweight(Font.BOLDWEIGHT_BOLD);
		fontBold.setFontHeightInPoints((short) 12);

		// Row 0 is already used as a spacer by createSheet, so labels go in row 1 and placeholders
		// in row 2.
		Row nameRow = sheet.createRow(1);
		Row contentRow = sheet.createRow(2);
		
		DataFormat dataFormat = workbook.createDataFormat();

		Cell cell;
		Row row;
		CellStyle style;

		String content;

		for (int i = 0, cols = 1; i < infos.length; i++, cols++)
		{
			style = workbook.createCellStyle();
			style.setFont(fontBold);
			cell = nameRow.createCell(cols);
			cell.setCellStyle(style);
			cell.setCellValue(infos[i].getLabel());

			style = workbook.createCellStyle();
			style.setFont(font);
			cell = contentRow.createCell(cols);
			cell.setCellStyle(style);
			
			// The first placeholder is prefixed and the last is suffixed with a LOOP marker for
			// the data book, which marks the span of the content row. With a single column, both
			// markers land in the same cell.
			content = "[" + formatColumn(dataFormat, cell, style, infos[i]) + "]";

			if (i == 0)
			{
				content = "[LOOP@" + pInfo.getDataBookName() + "]" + content;
			}

			if (i == infos.length - 1)
			{
				content += "[LOOP@" + pInfo.getDataBookName() + "]";
			}

			cell.setCellValue(content);

			// auto sizing is optional, failures are only logged
			try
			{
				sheet.autoSizeColumn((short)cols);
			}
			catch (Throwable e)
			{
				debug(e);
			}

		}
		
		// Footer
		if (pFooter != null)
		{
			// Footer lines start at row 4, leaving row 3 empty below the content row; each footer
			// text becomes a bracketed placeholder in column 1.
			int rows = 4;
			for (String str : pFooter)
			{
				row = sheet.createRow(rows++);
				style = workbook.createCellStyle();
				style.setFont(font);
				cell = row.createCell(1);
				cell.setCellStyle(style);
				cell.setCellValue("[" + str + "]");				
			}
		}

		// For a screen "Main" and data book "orders", this gives "Main$OrdersList.xls".
		return saveTemplate(workbook, manager, pScreenName + "$" + tableName + "List." + outputFormat.toString().toLowerCase());
	}

	/**
	 * {@inheritDoc}
	 */	
	public IFileHandle createMasterDetailReportTemplate(String pAppName, String pScreenName, TableInfo pMasterInfo, TableInfo pDetailInfo, String[] pFooter) throws Exception
	{
		AppManager manager = AppManager.getInstance(pAppName);

		ColumnInfo[] masterInfos = pMasterInfo.getColumnInfos();
		ColumnInfo[] detailInfos = pDetailInfo.getColumnInfos();

		if (masterInfos == null || masterInfos.length == 0)
		{
			throw new IllegalArgumentException("Can't create a report template without master columns!");
		}

		if (detailInfos == null || detailInfos.length == 0)
		{
			throw new IllegalArgumentException("Can't create a report template without detail columns!");
		}

		TranslationMap translations = LifeCycleUtil.getTranslation();
		
		String masterDetailName1 = StringUtil.formatInitCap(pMasterInfo.getDataBookName());
		String masterDetailName2 = StringUtil.formatInitCap(pDetailInfo.getDataBookName());

		// The sheet title joins both data book names with the translated word for "and".
		String tableName = masterDetailName1 + " " + translations.translate("and") + " " + masterDetailName2;

		Workbook workbook = createWorkbook(manager, pScreenName, tableName);

		Sheet sheet = workbook.getSheetAt(0);

		Font font = workbook.createFont();
		font.setFontHeightInPoints((short) 11);

		Font fontBold = workbook.createFont();
		fontBold.setBoldweight(Font.BOLDWEIGHT_BOLD);
		fontBold.setFontHeightInPoints((short) 12);

		Cell cell;
		Row row;
		CellStyle style;
		
		String content;

		DataFormat dataFormat = workbook.createDataFormat();
		
		// Master 
		int rows = 1;
		// The master block has one row per column, with the label in column 1 and its placeholder
		// in column 2. Only the first label carries the opening master LOOP marker; the closing
		// marker is written after the detail block, so the details sit inside each master
		// repetition.
		for (int i = 0; i < masterInfos.length; i++)
		{
			row = sheet.createRow(rows++);

			style = workbook.createCellStyle();
			style.setFont(fontBold);

			content = masterInfos[i].getLabel();

			if (i == 0)
			{
				content = "[LOOP@" + pMasterInfo.getDataBookName() + "]" + content;
			}

			cell = row.createCell(1);
			cell.setCellStyle(style);
			cell.setCellValue(content);
			
			// Content
			style = workbook.createCellStyle();
			style.setFont(font);
		
			cell = row.createCell(2);
			cell.setCellStyle(style);
			cell.setCellValue("[" + formatColumn(dataFormat, cell, style, masterInfos[i]) + "]");
		}

		// Detail
		rows++; 
		Row nameRow = sheet.createRow(rows++);
		Row contentRow = sheet.createRow(rows++);

		for (int i = 0, cols = 1; i < detailInfos.length; i++, cols++)
		{
			style = workbook.createCellStyle();
			style.setFont(fontBold);
			cell = nameRow.createCell(cols);
			cell.setCellStyle(style);
			cell.setCellValue(detailInfos[i].getLabel());

			style = workbook.createCellStyle();
			style.setFont(font);
			cell = contentRow.createCell(cols);
			cell.setCellStyle(style);
			
			content = "[" + formatColumn(dataFormat, cell, style, detailInfos[i]) + "]";

			if (i == 0)
			{
				content = "[LOOP@" + pDetailInfo.getDataBookName() + "]" + content;
			}

			if (i == detailInfos.length - 1)
			{
				content += "[LOOP@" + pDetailInfo.getDataBookName() + "]";
			}

			cell.setCellValue(content);

			// auto sizing is optional, failures are only logged
			try
			{
				sheet.autoSizeColumn((short)cols);
			}
			catch (Throwable e)
			{
				debug(e);
			}
		}
		
		// Skips one more row, so in the example above row 7 stays empty and the closing master
		// marker goes in row 8.
		rows++;  
		row = sheet.createRow(rows);
		// loop@ after all content
		cell = row.createCell(1);
		cell.setCellValue("[LOOP@" + pMasterInfo.getDataBookName() + "]");	
		
		if (pFooter != null)
		{
			// The footer follows the closing marker directly, in column 2 (row 9 in the example).
			rows++;
			for (String str : pFooter)
			{
				row = sheet.createRow(rows++);
				style = workbook.createCellStyle();
				style.setFont(font);
				cell = row.createCell(2);
				cell.setCellStyle(style);
				cell.setCellValue("[" + str + "]");					
			}
		}

		// The name puts the detail book before the master book, such as
		// "Main$Items_OrdersMasterDetail.xls".
		return saveTemplate(workbook, manager, pScreenName + "$" + StringUtil.formatInitCap(pDetailInfo.getDataBookName()) + "_"
												+ StringUtil.formatInitCap(pMasterInfo.getDataBookName()) + "MasterDetail" + "." + outputFormat.toString().toLowerCase());
	}
	
	/**
	 * {@inheritDoc}
	 */	
	public IFileHandle createFormReportTemplate(String pAppName, String pScreenName, TableInfo[] pInfos, boolean pNewDataBookPerSheet, String[] pFooter) throws Exception
	{
		AppManager manager = AppManager.getInstance(pAppName);

		// Only the first table is the form itself; the column checks apply to it alone, and any
		// further entries become detail grids.
		TableInfo mainInfo = pInfos[0];

		ColumnInfo[] infos = mainInfo.getColumnInfos();

		if (infos == null || infos.length == 0)
		{
			throw new IllegalArgumentException("Can't create a report template without columns!");
		}

		String tableName = StringUtil.formatInitCap(mainInfo.getDataBookName());

		Workbook workbook = createWorkbook(manager, pScreenName, tableName);

		Sheet sheet = workbook.getSheetAt(0);

		Font font = workbook.createFont();
		font.setFontHeightInPoints((short) 11);

		Font fontBold = workbook.createFont();
		fontBold.setBoldweight(Font.BOLDWEIGHT_BOLD);
		fontBold.setFontHeightInPoints((short) 12);		

		Row row;
		Cell cell;
		CellStyle style;

		DataFormat dataFormat = workbook.createDataFormat();
		
		int rows = 1;

		for (int i = 0; i < infos.length; i++)
		{
			row = sheet.createRow(i + 1);

			style = workbook.createCellStyle();
			style.setFont(fontBold);
			cell = row.createCell(1);
			cell.setCellStyle(style);
			cell.setCellValue(infos[i].getLabel());

			style = workbook.createCellStyle();
			style.setFont(font);
			cell = row.createCell(2);
			cell.setCellStyle(style);
			// Form placeholders are qualified with the data book name, as in "[orders!NAME]",
			// unlike the bare names used in the grids.
			cell.setCellValue("[" + mainInfo.getDataBookName() + "!" + formatColumn(dataFormat, cell, style, infos[i]) + "]");

			// After the loop, rows is one past the last form row; with 4 columns, rows is 5.
			rows++;
		}

		// auto sizing is optional, failures are only logged
		try
		{
			sheet.autoSizeColumn((short)1);
			sheet.autoSizeColumn((short)2);
		}
		catch (Throwable e)
		{
			debug(e);
		}
		
		ArrayUtil deps = new ArrayUtil();
		
		// the footer follows the main form on the first sheet, or the details when they share that sheet
		int footerRows = rows;
		
		TableInfo info;
		Row nameRow;
		Row contentRow;
		String content;
		String detailName;
		
		for (int v = 1; v < pInfos.length; v++)
		{
			info = pInfos[v];
			infos = info.getColumnInfos();

			if (pNewDataBookPerSheet)
			{
				tableName = StringUtil.formatInitCap(info.getDataBookName());
				// createSheet makes the name unique if it clashes with an existing sheet.
				// Resetting rows to 0 means the increment below puts the detail labels in row 1
				// and the placeholders in row 2 of the new sheet.
				sheet = createSheet(workbook, tableName);

				rows = 0; 
			}

			// On a shared sheet, this leaves one empty row between stacked blocks.
			rows++; 
			nameRow = sheet.createRow(rows++);
			contentRow = sheet.createRow(rows++);

			// deps collects the loop names handed out so far, so repeated data books get distinct
			// loop names.
			detailName = getUniqueLoopName(deps, info.getDataBookName());
			
			for (int i = 0, cols2 = 1; i < infos.length; i++, cols2++)
			{
				style = workbook.createCellStyle();
				style.setFont(fontBold);
				cell = nameRow.createCell(cols2);
				cell.setCellStyle(style);
				cell.setCellValue(infos[i].getLabel());

				style = workbook.createCellStyle();
				style.setFont(font);
				cell = contentRow.createCell(cols2);
				cell.setCellStyle(style);
				
				content = "[" + formatColumn(dataFormat, cell, style, infos[i]) + "]";

				if (i == 0)
				{
					content = "[LOOP@" + detailName + "]" + content;
				}

				if (i == infos.length - 1)
				{
					content += "[LOOP@" + detailName + "]";
				}

				cell.setCellValue(content);

				// auto sizing is optional, failures are only logged
				try
				{
					sheet.autoSizeColumn((short)cols2);
				}
				catch (Throwable e)
				{
					debug(e);
				}

			}
		} 		

		// Footer
		if (pFooter != null)
		{
			// Footers always go on the first sheet, even if the loop left another sheet current.
			sheet = workbook.getSheetAt(0);
			if (!pNewDataBookPerSheet)
			{
				footerRows = rows;
			}
			// Skips one row, so the footer starts with a blank line between it and the block
			// above; with a 4-column form and detail sheets, the footer starts at row 6.
			footerRows++;
			for (String str : pFooter)
			{
				row = sheet.createRow(footerRows++);
				style = workbook.createCellStyle();
				style.setFont(font);
				cell = row.createCell(2);
				cell.setCellStyle(style);
				cell.setCellValue("[" + str + "]");					
			}
		}
		
		// For example, "Main$OrdersForm.xlsx" when the output format is Xlsx.
		return saveTemplate(workbook, manager, pScreenName + "$" + StringUtil.formatInitCap(mainInfo.getDataBookName()) + "Form" + "." + outputFormat.toString().toLowerCase());
	}

	/**
	 * Saves the workbook in the reports path.
	 * 
	 * @param pWorkbook the workbook to store
	 * @param pAppManager the {@link AppManager}
	 * @param pTemplateName the template name
	 * @return a file handle for the generated template
	 */
	@SuppressWarnings("resource")
	private IFileHandle saveTemplate(Workbook pWorkbook, AppManager pAppManager, String pTemplateName) throws IOException
	{
		// getAvailableTemplateFile picks the target file from the app manager and the template
		// name.
		File fileTemplate = getAvailableTemplateFile(pAppManager, pTemplateName);

		OutputStream fos = new FileOutputStream(fileTemplate);
		try
		{
			// Write failures propagate to the caller; close failures below are swallowed so they
			// cannot hide the result or the original exception.
			pWorkbook.write(fos);
		}
		finally
		{
			try
			{
				fos.close();
			}
			catch (Exception e)
			{
				// Ignore
			}
		}

		return new RemoteFileHandle(fileTemplate);
	}
	
	/**
	 * Creates a workbook.
	 * 
	 * @param pAppManager the AppManager
	 * @param pScreenName the screen name
	 * @param pTableName the table name
	 * @return the workbook
	 */
	private Workbook createWorkbook(AppManager pAppManager, String pScreenName, String pTableName)
	{
		// The workbook model follows outputFormat, as the file extension does: binary for Xls,
		// XLSX for Xlsx.
		Workbook workbook = outputFormat == OutputFormat.Xls ? new HSSFWorkbook() : new XSSFWorkbook(); 

		// The first sheet is named from the screen, not the table; pTableName is not used here.
		createSheet(workbook, formatScreenName(pScreenName));

		return workbook;
	}
	
	/**
	 * Creates a tab for a workbook.
	 * 
	 * @param pWorkbook the workbook
	 * @param pSheetName the name of the sheet
	 * @return the sheet
	 */
	private Sheet createSheet(Workbook pWorkbook, String pSheetName)
	{
		String appendix = pSheetName;
		String name = appendix;
		// Appends a counter until the name is free: if "Orders" exists, the next try is
		// "Orders(2)", then "Orders(3)".
		for (int i = 2; pWorkbook.getSheetIndex(name) >= 0; i++)
		{
			name = appendix + "(" + i + ")";
		}
		
		Sheet sheet = pWorkbook.createSheet(name);

		// The short row 0 and the narrow column 0 (470 units of 1/256 character width) form the
		// top and left margin that all layouts leave empty.
		sheet.createRow(0).setHeightInPoints(10f);
		sheet.setColumnWidth(0, 470);

		Header header = sheet.getHeader();
		header.setLeft(name);
		header.setRight("VisionX");
		
		Footer footer = sheet.getFooter();
		// The page-number and page-count codes come from the HSSF footer helpers but are used for
		// XSSF sheets too.
		footer.setRight(HSSFFooter.page() + " / " + HSSFFooter.numPages());
		
		// Scales printing to fit the page.
		sheet.setFitToPage(true);
		
		return sheet;
	}

	/**
	 * Format column via Excel format.
	 * 
	 * @param pDataFormat the {@link DataFormat}
	 * @param pCell the {@link Cell}
	 * @param pStyle the {@link CellStyle}
	 * @param pInfo the {@link ColumnInfo}
	 * @return the column name
	 */
	protected String formatColumn(DataFormat pDataFormat, Cell pCell, CellStyle pStyle, ColumnInfo pInfo)
	{
		// Changes the style object that the caller has already attached to the cell, so the format
		// applies to that cell.
		String format = pInfo.getFormat(); 
		
		switch (pInfo.getTypeIdentifier())
		{
			case Types.DECIMAL :
				if (StringUtil.isEmpty(format))
				{
					// Without an explicit format, decimals use General for both positive and
					// negative values.
					pStyle.setDataFormat(pDataFormat.getFormat("General;-General"));
				}
				else
				{
					pStyle.setDataFormat(pDataFormat.getFormat(format));
				}
				pCell.setCellType(Cell.CELL_TYPE_NUMERIC);
				// Decimals and timestamps return the raw column name, since their display comes
				// from the cell format.
				return pInfo.getName();	
			case Types.TIMESTAMP :
				if (StringUtil.isEmpty(format))
				{
					// Without an explicit format, timestamps use the date pattern reported by a
					// new DateUtil.
					pStyle.setDataFormat(pDataFormat.getFormat(new DateUtil().getDatePattern()));
				}
				else
				{
					pStyle.setDataFormat(pDataFormat.getFormat(format));
				}
				return pInfo.getName();	
		}		
		
		// Any other SQL type leaves the style unchanged and gets its placeholder text from the
		// superclass.
		return super.formatColumnName(pInfo); 
	}
	

	public void setOutputFormat(OutputFormat pOutputFormat)
	{
		// A null value falls back to Xls, so outputFormat is never null.
		if (pOutputFormat == null)
		{
			outputFormat = OutputFormat.Xls;
		}
		else
		{
			outputFormat = pOutputFormat;
		}
	}
	
	public OutputFormat getOutputFormat()
	{
		return outputFormat;
	}
	
	/**
	 * The supported output formats.
	 */
	public static enum OutputFormat
	{
		Xls,
		Xlsx
	}
	
}
