package com.obnodor.rad.ui.vaadin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.ui.vaadin.impl.control.VaadinChart;
import com.vaadin.ui.Label;

import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.datatype.BigDecimalDataType;

/**
 * Tests the web chart: it draws the rows of its data book.
 */
public class VaadinChartTest
{
	/**
	 * A y column that the book does not have draws no row, and no label without its values.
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

		VaadinChart chart = new VaadinChart();
		chart.setDataBook(book);
		chart.setXColumnName("MONTH");
		chart.setYColumnNames(new String[] {"AMOUNT", "COSTS"});

		assertEquals(-1, ((Label)chart.getResource()).getValue().indexOf("Jan"));
	}

}	// VaadinChartTest
