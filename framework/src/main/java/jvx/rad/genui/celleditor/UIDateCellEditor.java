/*
 * Generic date cell editor that forwards format, locale, time zone, popup and alignment settings
 * to a platform editor created by the current factory; it keeps no state of its own.
 */
package jvx.rad.genui.celleditor;

import java.util.Locale;
import java.util.TimeZone;

import jvx.rad.genui.UIFactoryManager;
import jvx.rad.ui.IDimension;
import jvx.rad.ui.celleditor.IDateCellEditor;

/**
 * The <code>UIDateCellEditor</code> edits a date with a text field and a calendar popup.
 */
public class UIDateCellEditor extends UICellEditor<IDateCellEditor> implements IDateCellEditor
{
	/**
	 * Creates a new <code>UIDateCellEditor</code>.
	 */
	public UIDateCellEditor()
	{
		// A factory must be set before construction.
		super(UIFactoryManager.getFactory().createDateCellEditor());
	}

	/**
	 * Creates a new <code>UIDateCellEditor</code> with a date format.
	 *
	 * @param pDateFormat the date format, e.g. <code>dd.MM.yyyy</code>
	 */
	public UIDateCellEditor(String pDateFormat)
	{
		// this() runs first so that setDateFormat has a platform editor to delegate to.
		this();

		setDateFormat(pDateFormat);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getDateFormat()
	{
		return uiResource.getDateFormat();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setDateFormat(String pDateFormat)
	{
		// The pattern is passed on unchanged; the platform editor interprets it.
		uiResource.setDateFormat(pDateFormat);
	}

	/**
	 * {@inheritDoc}
	 */
	public Locale getLocale()
	{
		return uiResource.getLocale();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setLocale(Locale pLocale)
	{
		uiResource.setLocale(pLocale);
	}

	/**
	 * {@inheritDoc}
	 */
	public TimeZone getTimeZone()
	{
		return uiResource.getTimeZone();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setTimeZone(TimeZone pTimeZone)
	{
		uiResource.setTimeZone(pTimeZone);
	}

	/**
	 * {@inheritDoc}
	 */
	public IDimension getPopupSize()
	{
		return uiResource.getPopupSize();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setPopupSize(IDimension pPopupSize)
	{
		// The size is passed on as given, without unwrapping a generic dimension.
		uiResource.setPopupSize(pPopupSize);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isAutoOpenPopup()
	{
		return uiResource.isAutoOpenPopup();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setAutoOpenPopup(boolean pAutoOpenPopup)
	{
		uiResource.setAutoOpenPopup(pAutoOpenPopup);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getHorizontalAlignment()
	{
		return uiResource.getHorizontalAlignment();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setHorizontalAlignment(int pHorizontalAlignment)
	{
		uiResource.setHorizontalAlignment(pHorizontalAlignment);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getVerticalAlignment()
	{
		return uiResource.getVerticalAlignment();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setVerticalAlignment(int pVerticalAlignment)
	{
		uiResource.setVerticalAlignment(pVerticalAlignment);
	}
}
