/*
 * Edits a numeric cell as text in a right-aligned text field. A DecimalFormat is built from the
 * number format and locale on every conversion, so changing either setting takes effect on the
 * next value. Without a number format the column's data type does both the formatting and the
 * parsing. Parsing trims the text, treats blank text as null, requires the format to consume the
 * whole text, and hands the result to the data type for conversion and checking.
 */
package com.obnodor.rad.ui.vaadin.impl.celleditor;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.util.Locale;

import com.vaadin.data.HasValue;
import com.vaadin.ui.TextField;

import jvx.rad.model.ModelException;
import jvx.rad.model.datatype.IDataType;
import jvx.rad.ui.celleditor.INumberCellEditor;

/**
 * The Vaadin implementation of {@link INumberCellEditor}: a text field whose text is formatted and parsed
 * with the number format (a {@link DecimalFormat} pattern) or, without, the data type of the column.
 */
public class VaadinNumberCellEditor extends AbstractVaadinCellEditor<String> implements INumberCellEditor
{
	/** the number format. */
	private String numberFormat;

	/** the locale. */
	private Locale locale;

	/**
	 * Creates a new number cell editor.
	 */
	public VaadinNumberCellEditor()
	{
		// Numbers are right-aligned unless the alignment is changed later.
		setHorizontalAlignment(ALIGN_RIGHT);
	}

	/**
	 * Gets the formatter of the number format.
	 *
	 * @return the formatter or <code>null</code> without number format
	 */
	private DecimalFormat getFormat()
	{
		if (numberFormat == null)
		{
			return null;
		}

		// A null locale falls back to the JVM default locale for the decimal and grouping symbols.
		DecimalFormat format = new DecimalFormat(numberFormat, DecimalFormatSymbols.getInstance(locale == null ? Locale.getDefault() : locale));
		// Parsing then returns a BigDecimal, so "0.1" stays exactly 0.1 instead of becoming a
		// double.
		format.setParseBigDecimal(true);

		return format;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected HasValue<String> createField()
	{
		return new TextField();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String toFieldValue(IDataType pDataType, Object pValue)
	{
		DecimalFormat format = getFormat();

		// A null value becomes null text before any formatting.
		if (pValue == null)
		{
			return null;
		}

		// Pattern "#,##0.00" in an English locale turns 1234.5 into "1,234.50".
		return format == null ? pDataType.convertToString(pValue) : format.format(pValue);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Object toRowValue(IDataType pDataType, String pValue) throws ModelException
	{
		// Empty or whitespace-only text stores null instead of failing to parse.
		if (pValue == null || pValue.trim().length() == 0)
		{
			return null;
		}

		DecimalFormat format = getFormat();

		ParsePosition pos = new ParsePosition(0);
		// Without a format the trimmed text goes to the data type unparsed.
		Object value = format == null ? pValue.trim() : format.parse(pValue.trim(), pos);

		// The whole trimmed text must be consumed. With pattern "0", "12abc" stops at index 2 of 5
		// and is rejected. Text that fails to parse at all leaves the index at 0 and is rejected
		// as well.
		if (format != null && pos.getIndex() != pValue.trim().length())
		{
			throw new ModelException("'" + pValue + "' is not a number!");
		}

		// The parsed BigDecimal, or the trimmed text, is converted to the column's type class and
		// checked there.
		return pDataType.convertAndCheckToTypeClass(value);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getNumberFormat()
	{
		return numberFormat;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setNumberFormat(String pNumberFormat)
	{
		numberFormat = pNumberFormat;
	}

	/**
	 * {@inheritDoc}
	 */
	public Locale getLocale()
	{
		return locale;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setLocale(Locale pLocale)
	{
		locale = pLocale;
	}

}	// VaadinNumberCellEditor
