/*
 * Loads an RTF template from ISO-8859-1 bytes, fills it from a bean with a title and a list of
 * items, and checks the saved text. The asserts cover brace escaping, repetition of a table row
 * once per item, checkbox tags mapped to unicode escapes, and an unset tag leaving no text when
 * highlighting is off.
 */
package com.obnodor.report.rtf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.obnodor.report.bean.BeanNode;

import jvx.rad.type.bean.Bean;

/**
 * Tests the filling of RTF templates: tags are replaced and escaped, and a loop whose markers are
 * in one table row repeats the row for every record.
 */
public class RtfWorkerTest
{
	/**
	 * Fills a template with a title and a table loop.
	 * 
	 * @throws Exception if the test fails
	 */
	@Test
	public void testFillInData() throws Exception
	{
		// The template has a title paragraph, then one table row whose first and last cells hold
		// the LOOP@ITEMS markers. The [MISSING] tag after it has no value in the bean.
		String sTemplate = "{\\rtf1 [TITLE]\\par "
						   + "\\trowd\\cellx1000\\cellx2000 [LOOP@ITEMS][NAME]\\cell [DONE(CHECKBOX=Y;N)][LOOP@ITEMS]\\cell\\row "
						   + "[MISSING]}";
		
		Bean app = new Bean();
		// Braces group text in RTF, so the value is expected back as \{2024\}.
		app.put("TITLE", "Orders {2024}");
		
		List<Bean> items = new ArrayList<Bean>();
		
		for (String[] item : new String[][] {{"Apple", "Y"}, {"Pear", "N"}})
		{
			Bean bean = new Bean();
			bean.put("NAME", item[0]);
			bean.put("DONE", item[1]);
			
			items.add(bean);
		}
		
		app.put("ITEMS", items);
		
		RtfWorker worker = new RtfWorker();
		// With highlighting off, the [MISSING] tag leaves nothing behind, so the text ends right
		// after the last row.
		worker.setHightlightNull(false);
		// ISO-8859-1 maps each byte to one char both ways, so the string compares equal to the raw
		// RTF.
		worker.loadDocument(new ByteArrayInputStream(sTemplate.getBytes(StandardCharsets.ISO_8859_1)));
		worker.fillInData(new BeanNode(app));
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		worker.saveDocument(out);
		
		String sResult = new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
		
		assertTrue(sResult.startsWith("{\\rtf1 Orders \\{2024\\}\\par "), sResult);
		// With limit -1, split keeps trailing empty pieces, so the piece count minus one is the
		// number of literal \trowd occurrences. Two means one row per item.
		assertEquals(2, sResult.split("\\\\trowd", -1).length - 1, sResult);
		assertTrue(sResult.contains("Apple\\cell \\u9746?\\cell\\row"), sResult);
		assertTrue(sResult.contains("Pear\\cell \\u9744?\\cell\\row"), sResult);
		assertTrue(sResult.endsWith("\\row }"), sResult);
	}
	
}	// RtfWorkerTest
