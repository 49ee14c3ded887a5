/*
 * Checks that XlsParser.compare reads a filled spreadsheet back by laying it over its template.
 * The template's loop tags turn data rows into datarow records of a databook, and tags outside a
 * loop become top-level column nodes. Differences in fixed text or sheets show up as exception
 * messages. The workbooks are built in memory by createWorkbook, or filled by an XlsWorker, so
 * each test needs no files.
 */
package com.obnodor.report.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import com.obnodor.report.bean.BeanNode;
import com.obnodor.report.xls.XlsWorker;
import com.obnodor.util.xml.XmlNode;

import jvx.rad.type.bean.Bean;

/**
 * Tests reading the data of a filled spreadsheet back with the loop and column tags of its
 * template, as the import of a spreadsheet does.
 */
public class XlsParserTest
{
	/**
	 * Creates a workbook with one sheet.
	 * 
	 * @param pRows the cell texts or numbers of the rows
	 * @return the workbook content
	 * @throws Exception if it can't be written
	 */
	private static ByteArrayInputStream createWorkbook(Object[]... pRows) throws Exception
	{
		// Both resources are closed on leaving the block. The bytes are copied out before that, so
		// the returned stream stays readable.
		try (Workbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream())
		{
			Sheet sheet = wb.createSheet("Items");
			
			// An empty row array still creates the row, just with no cells, which is how the tests
			// write a blank row.
			for (int i = 0; i < pRows.length; i++)
			{
				Row row = sheet.createRow(i);
				
				for (int j = 0; j < pRows[i].length; j++)
				{
					if (pRows[i][j] instanceof Number)
					{
						// Every Number becomes a numeric double cell. Integer 5 is stored as 5.0,
						// and the parser is expected to return it as "5".
						row.createCell(j).setCellValue(((Number)pRows[i][j]).doubleValue());
					}
					else
					{
						// Anything that is not a Number is cast to String, so only texts and
						// numbers may be passed.
						row.createCell(j).setCellValue((String)pRows[i][j]);
					}
				}
			}
			
			wb.write(out);
			
			return new ByteArrayInputStream(out.toByteArray());
		}
	}
	
	/**
	 * The rows of a loop, up to the empty row before the text that follows the loop in the
	 * template, become its records, with a column per tag.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testReadLoopRecords() throws Exception
	{
		// The template has a title row, one loop row whose first and last cells carry the
		// LOOP@ITEMS markers around the ARTICLE and QTY tags, a blank row, and the closing text
		// "End".
		ByteArrayInputStream template = createWorkbook(new Object[] {"Items"}, 
		                                               new Object[] {"[LOOP@ITEMS][ARTICLE]", "[QTY][LOOP@ITEMS]"},
		                                               new Object[0],
		                                               new Object[] {"End"});
		
		// The two data rows stand where the template has its single loop row. The blank row and
		// "End" follow as in the template, which lets the parser see where the loop ends.
		ByteArrayInputStream source = createWorkbook(new Object[] {"Items"},
		                                             new Object[] {"Pens", Integer.valueOf(2)},
		                                             new Object[] {"Paper", Integer.valueOf(5)},
		                                             new Object[0],
		                                             new Object[] {"End"});
		
		// The template comes first and the filled source second.
		XmlNode xml = new XlsParser().compare(template, source);
		
		assertEquals("ITEMS", xml.getNodeValue("/result/databook/name"));
		assertEquals(2, xml.getNodeCount("/result/databook/datarow"));
		
		// Index 1 is the second record, so Paper with quantity 5.
		XmlNode row = xml.getNodes("/result/databook/datarow").get(1);
		
		assertEquals("ARTICLE", row.getNodeValue("/column(0)/name"));
		assertEquals("Paper", row.getNodes("/column").get(0).getValue());
		// Column values follow the tag order: ARTICLE first, QTY second.
		assertEquals("5", row.getNodes("/column").get(1).getValue());
		
		// the fixed texts match
		assertEquals(0, xml.getNodeCount("/result/exceptions/message"), xml.toString());
	}
	
	/**
	 * A template with a sheet more than the data source: the missing sheet is logged and the
	 * records of the sheets that both have are read.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testTemplateWithMoreSheets() throws Exception
	{
		ByteArrayOutputStream template = new ByteArrayOutputStream();
		
		// Reopens the generated workbook to append a second sheet, "Notes", which the source does
		// not have.
		try (Workbook wb = new XSSFWorkbook(createWorkbook(new Object[] {"Items"}, 
		                                                   new Object[] {"[LOOP@ITEMS][ARTICLE]", "[QTY][LOOP@ITEMS]"},
		                                                   new Object[0],
		                                                   new Object[] {"End"})))
		{
			wb.createSheet("Notes").createRow(0).createCell(0).setCellValue("Notes");
			wb.write(template);
		}
		
		ByteArrayInputStream source = createWorkbook(new Object[] {"Items"},
		                                             new Object[] {"Pens", Integer.valueOf(2)},
		                                             new Object[0],
		                                             new Object[] {"End"});
		
		XmlNode xml = new XlsParser().compare(new ByteArrayInputStream(template.toByteArray()), source);
		
		// The single Items record is still read despite the extra template sheet.
		assertEquals(1, xml.getNodeCount("/result/databook/datarow"), xml.toString());
		assertEquals("Pens", xml.getNodes("/result/databook/datarow").get(0).getNodes("/column").get(0).getValue());
		// The test expects exactly two messages for this template and source.
		assertEquals(2, xml.getNodeCount("/result/exceptions/message"), xml.toString());
	}
	
	/**
	 * A spreadsheet filled from a list template with a footer tag outside of the loop (as the list
	 * report templates have) is read back: the loop's records and the footer's value.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testReadFilledListWithFooter() throws Exception
	{
		// readAllBytes turns the stream into a byte array, so the same template can be read twice:
		// once by the worker to fill it and once by the parser to compare.
		byte[] template = createWorkbook(new Object[] {"", "Article", "Price"}, 
		                                 new Object[] {"", "[LOOP@ITEMS][ARTICLE]", "[PRICE(NUMBER=0.00)][LOOP@ITEMS]"},
		                                 new Object[0],
		                                 new Object[] {"", "[TOTAL]"}).readAllBytes();
		
		Bean data = new Bean();
		// TOTAL is outside the loop, so it is filled from the root bean, not from an item.
		data.put("TOTAL", "12.50");
		
		List<Bean> items = new ArrayList<Bean>();
		
		// With the NUMBER=0.00 format, 2.5 is expected back as "2.50", and TEN would be "10.00".
		for (Object[] item : new Object[][] {{"Pens", new BigDecimal("2.5")}, {"Paper", BigDecimal.TEN}})
		{
			Bean bean = new Bean();
			bean.put("ARTICLE", item[0]);
			bean.put("PRICE", item[1]);
			
			items.add(bean);
		}
		
		data.put("ITEMS", items);
		
		XlsWorker worker = new XlsWorker();
		worker.loadDocument(new ByteArrayInputStream(template));
		worker.fillInData(new BeanNode(data));
		
		ByteArrayOutputStream filled = new ByteArrayOutputStream();
		worker.saveDocument(filled);
		
		// The filled document is compared with the very template it was filled from, so no
		// exception message is expected.
		XmlNode xml = new XlsParser().compare(new ByteArrayInputStream(template), new ByteArrayInputStream(filled.toByteArray()));
		
		assertEquals(0, xml.getNodeCount("/result/exceptions/message"), xml.toString());
		assertEquals("ITEMS", xml.getNodeValue("/result/databook/name"), xml.toString());
		assertEquals(2, xml.getNodeCount("/result/databook/datarow"), xml.toString());
		
		XmlNode row = xml.getNodes("/result/databook/datarow").get(0);
		
		assertEquals("Pens", row.getNodes("/column").get(0).getValue());
		assertEquals("PRICE", row.getNodeValue("/column(1)/name"));
		assertEquals("2.50", row.getNodes("/column").get(1).getValue());
		
		// The footer tag outside the loop is read as a column node directly under result, not
		// inside the databook.
		assertEquals("TOTAL", xml.getNodeValue("/result/column/name"), xml.toString());
		assertEquals("12.50", xml.getNode("/result/column").getValue());
	}
	
}	// XlsParserTest
