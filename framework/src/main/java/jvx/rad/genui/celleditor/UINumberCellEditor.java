/*
 * Wraps the number cell editor that the factory creates and forwards the number format, locale and
 * both alignments to it, keeping no state in the wrapper itself.
 */
package jvx.rad.genui.celleditor;

import java.util.Locale;

import jvx.rad.genui.UIFactoryManager;
import jvx.rad.ui.celleditor.INumberCellEditor;

/**
 * The <code>UINumberCellEditor</code> edits a number with a number format.
 */
public class UINumberCellEditor extends UICellEditor<INumberCellEditor> implements INumberCellEditor
{
	/**
	 * Creates a new <code>UINumberCellEditor</code>.
	 */
	public UINumberCellEditor()
	{
		super(UIFactoryManager.getFactory().createNumberCellEditor());
	}

	/**
	 * Creates a new <code>UINumberCellEditor</code> with a number format.
	 *
	 * @param pNumberFormat the number format, e.g. <code>#,##0.00</code>
	 */
	public UINumberCellEditor(String pNumberFormat)
	{
		// The no-arg constructor runs first, so the platform editor exists before a pattern such
		// as #,##0.00 is set on it.
		this();

		setNumberFormat(pNumberFormat);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getNumberFormat()
	{
		return uiResource.getNumberFormat();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setNumberFormat(String pNumberFormat)
	{
		// The pattern is passed on as a string; nothing here parses or checks it.
		uiResource.setNumberFormat(pNumberFormat);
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
	public int getHorizontalAlignment()
	{
		// Alignments are plain ints forwarded unchanged; no range check happens here.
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
