/*
 * Supplies a number cell editor whose handler is a right aligned formatted text handler. Each
 * handler gets its own DecimalFormat, built from the pattern and locale set at that moment, so
 * later setter calls only affect handlers created afterwards. Parsing yields BigDecimal values.
 */
package com.obnodor.rad.ui.swing.impl.celleditor;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.util.Locale;

import jvx.rad.model.IDataRow;
import jvx.rad.model.ui.ICellEditorHandler;
import jvx.rad.model.ui.ICellEditorListener;
import jvx.rad.ui.celleditor.INumberCellEditor;

/**
 * The Swing implementation of {@link INumberCellEditor}: a right aligned text field that parses numbers
 * with a decimal format into big decimals.
 */
public class SwingNumberCellEditor extends AbstractSwingCellEditor implements INumberCellEditor
{
	/** the number format pattern. */
	private String numberFormat;

	/** the locale. */
	private Locale locale;

	/**
	 * Creates a number editor.
	 */
	public SwingNumberCellEditor()
	{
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

	/**
	 * Creates the format of this editor.
	 *
	 * @return the format
	 */
	DecimalFormat createFormat()
	{
		// A null locale falls back to the JVM default locale when the format is built, not when
		// setLocale is called, so a later change of the default still takes effect for new
		// handlers.
		DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance(locale == null ? Locale.getDefault() : locale);

		DecimalFormat format = new DecimalFormat(numberFormat == null ? "#,##0.##########" : numberFormat, symbols);
		// Without this, parse returns a Long or Double; with it, an input such as "1.5" parses to
		// the BigDecimal 1.5 and keeps its exact decimal digits.
		format.setParseBigDecimal(true);

		return format;
	}

	/**
	 * {@inheritDoc}
	 */
	public ICellEditorHandler createCellEditorHandler(ICellEditorListener pCellEditorListener, IDataRow pDataRow, String pColumnName)
	{
		// Built once per handler and captured by the anonymous subclass, so getFormat always
		// returns the same instance for this handler.
		final DecimalFormat format = createFormat();

		return new FormattedTextHandler(this, pCellEditorListener, pDataRow, pColumnName, FormattedTextHandler.right())
		{
			@Override
			protected Format getFormat()
			{
				return format;
			}
		};
	}
}
