/*
 * Edits a date column as text: each handler gets its own date format, built from the editor's
 * pattern, locale and time zone at the moment the handler is created, and stores parsed dates in
 * the row as java.sql.Timestamp. Popup size and auto-open are kept here and handed back through
 * the getters.
 */
package com.obnodor.rad.ui.swing.impl.celleditor;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.swing.SwingConstants;

import com.obnodor.rad.ui.awt.impl.AwtDimension;

import jvx.rad.model.IDataRow;
import jvx.rad.model.ui.ICellEditorHandler;
import jvx.rad.model.ui.ICellEditorListener;
import jvx.rad.ui.IDimension;
import jvx.rad.ui.celleditor.IDateCellEditor;

/**
 * The Swing implementation of {@link IDateCellEditor}: a text field that parses dates with a date format
 * into timestamps.
 */
public class SwingDateCellEditor extends AbstractSwingCellEditor implements IDateCellEditor
{
	/** the date format pattern. */
	private String dateFormat;

	/** the locale. */
	private Locale locale;

	/** the time zone. */
	private TimeZone timeZone;

	/** whether the popup opens when editing starts. */
	private boolean autoOpenPopup;

	/** the popup size. */
	private IDimension popupSize = new AwtDimension(250, 200);

	/**
	 * Creates a date editor.
	 */
	public SwingDateCellEditor()
	{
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

	/**
	 * Creates the format of this editor.
	 *
	 * @return the format
	 */
	DateFormat createFormat()
	{
		Locale loc = locale == null ? Locale.getDefault() : locale;

		// Without a pattern the locale's medium date with short time is used; a pattern is read by
		// SimpleDateFormat in the chosen locale, which falls back to the JVM default.
		DateFormat format = dateFormat == null ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, loc)
											   : new SimpleDateFormat(dateFormat, loc);

		// Non-lenient parsing rejects out-of-range fields such as a 32nd day instead of rolling
		// them into the next month.
		format.setLenient(false);

		if (timeZone != null)
		{
			// Without a time zone the format keeps the JVM default zone.
			format.setTimeZone(timeZone);
		}

		return format;
	}

	/**
	 * {@inheritDoc}
	 */
	public ICellEditorHandler createCellEditorHandler(ICellEditorListener pCellEditorListener, IDataRow pDataRow, String pColumnName)
	{
		// The format is built once per handler, so later changes to pattern, locale or zone reach
		// only handlers created afterward; each handler also has its own DateFormat, which is not
		// thread-safe.
		final DateFormat format = createFormat();

		return new FormattedTextHandler(this, pCellEditorListener, pDataRow, pColumnName, SwingConstants.LEFT)
		{
			@Override
			protected Format getFormat()
			{
				return format;
			}

			@Override
			protected Object toRowValue(Object pParsed)
			{
				// The parsed Date's milliseconds become a Timestamp, so the row always receives a
				// Timestamp.
				return new Timestamp(((Date)pParsed).getTime());
			}
		};
	}
}
