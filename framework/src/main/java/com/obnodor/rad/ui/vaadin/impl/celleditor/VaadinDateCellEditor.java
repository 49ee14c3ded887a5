/*
 * Edits a date column as text. toFieldValue formats a Date with getFormat, and toRowValue parses
 * the trimmed text back and lets the data type convert and check the result. getFormat builds a
 * new strict formatter on every call from the current pattern, locale and time zone, falling back
 * to the default pattern and the default locale. Popup size and auto-open are only stored and
 * returned here.
 */
package com.obnodor.rad.ui.vaadin.impl.celleditor;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import com.obnodor.rad.ui.awt.impl.AwtDimension;
import com.vaadin.data.HasValue;
import com.vaadin.ui.TextField;

import jvx.rad.model.ModelException;
import jvx.rad.model.datatype.IDataType;
import jvx.rad.ui.IDimension;
import jvx.rad.ui.celleditor.IDateCellEditor;

/**
 * The Vaadin implementation of {@link IDateCellEditor}: a text field whose text is formatted and parsed
 * with the date format (a {@link SimpleDateFormat} pattern, <code>yyyy-MM-dd HH:mm</code> without), in
 * the locale and time zone of the editor.
 */
public class VaadinDateCellEditor extends AbstractVaadinCellEditor<String> implements IDateCellEditor
{
	/** the date format. */
	private String dateFormat;

	/** the locale. */
	private Locale locale;

	/** the time zone. */
	private TimeZone timeZone;

	/** the popup size. */
	private IDimension popupSize = new AwtDimension(250, 200);

	/** whether the popup opens by itself. */
	private boolean autoOpenPopup;

	/**
	 * Gets the formatter of the date format.
	 *
	 * @return the formatter
	 */
	private SimpleDateFormat getFormat()
	{
		// A new SimpleDateFormat on each call means the formatter, which is not thread-safe, is
		// never shared, and setter changes take effect at once.
		SimpleDateFormat format = new SimpleDateFormat(dateFormat == null ? "yyyy-MM-dd HH:mm" : dateFormat, locale == null ? Locale.getDefault() : locale);
		// Non-lenient parsing rejects out-of-range fields, such as a day 30 in February or an hour
		// 25, instead of rolling them over into the next month or day.
		format.setLenient(false);

		// Without a time zone, the formatter keeps the JVM default zone.
		if (timeZone != null)
		{
			format.setTimeZone(timeZone);
		}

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
		if (pValue == null)
		{
			return null;
		}

		// Values that are not a Date are shown through the data type's own string conversion
		// instead of the date pattern.
		return pValue instanceof Date ? getFormat().format((Date)pValue) : pDataType.convertToString(pValue);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Object toRowValue(IDataType pDataType, String pValue) throws ModelException
	{
		// Blank or whitespace-only text clears the cell to null.
		if (pValue == null || pValue.trim().length() == 0)
		{
			return null;
		}

		// Using a ParsePosition avoids the ParseException of parse(String) and shows how far
		// parsing got.
		ParsePosition pos = new ParsePosition(0);
		Date date = getFormat().parse(pValue.trim(), pos);

		// With the default pattern, extra characters after the minutes leave the index short of
		// the length, and the text is rejected. Text that cannot be parsed at all leaves the index
		// at 0 with a null date and is rejected the same way.
		if (pos.getIndex() != pValue.trim().length())
		{
			throw new ModelException("'" + pValue + "' is not a date!");
		}

		// The parsed Date is converted to the column's type class and checked by the data type,
		// which can raise a ModelException as well.
		return pDataType.convertAndCheckToTypeClass(date);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getDateFormat()
	{
		return dateFormat;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setDateFormat(String pDateFormat)
	{
		dateFormat = pDateFormat;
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
	 * {@inheritDoc}
	 */
	public TimeZone getTimeZone()
	{
		return timeZone;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setTimeZone(TimeZone pTimeZone)
	{
		timeZone = pTimeZone;
	}

	/**
	 * {@inheritDoc}
	 */
	public IDimension getPopupSize()
	{
		return popupSize;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setPopupSize(IDimension pPopupSize)
	{
		popupSize = pPopupSize;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isAutoOpenPopup()
	{
		return autoOpenPopup;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setAutoOpenPopup(boolean pAutoOpenPopup)
	{
		autoOpenPopup = pAutoOpenPopup;
	}

}	// VaadinDateCellEditor
