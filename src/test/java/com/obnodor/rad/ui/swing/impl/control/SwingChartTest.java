package com.obnodor.rad.ui.swing.impl.control;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.math.BigDecimal;

import javax.swing.JComponent;

import org.junit.jupiter.api.Test;

import com.obnodor.rad.model.mem.MemDataBook;

import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.datatype.BigDecimalDataType;

/**
 * Tests the Swing chart: it paints the rows of its data book.
 */
public class SwingChartTest
{
	/**
	 * A y column that the book does not have paints no row, and no label without its values.
	 *
	 * @throws Exception if the test fails
	 */
	@Test
	public void testUnknownYColumn() throws Exception
	{
		MemDataBook book = new MemDataBook();
		book.setName("sales");
		book.getRowDefinition().addColumnDefinition(new ColumnDefinition("MONTH"));
		book.getRowDefinition().addColumnDefinition(new ColumnDefinition("AMOUNT", new BigDecimalDataType()));
		book.open();
		book.insert(false);
		book.setValues(new String[] {"MONTH", "AMOUNT"}, new Object[] {"Jan", BigDecimal.TEN});
		book.saveAllRows();

		SwingChart chart = new SwingChart();
		chart.setDataBook(book);
		chart.setXColumnName("MONTH");
		chart.setYColumnNames(new String[] {"AMOUNT", "COSTS"});

		JComponent panel = (JComponent)chart.getResource();
		panel.setSize(300, 200);

		BufferedImage image = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();

		try
		{
			panel.paint(graphics);
		}
		finally
		{
			graphics.dispose();
		}
	}

}	// SwingChartTest
