/*
 * Shows the row count of the bound data book as label text, such as "12 records", with the suffix
 * translated. The text is recomputed in notifyRepaint on every repaint notice and when the suffix
 * changes. Outside code can't set the text.
 */
package com.obnodor.apps.components;

import jvx.rad.genui.UIFactoryManager;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.ui.component.ILabel;

/**
 * A <code>RowCounter</code> shows the number of rows of its data book, e.g. "12 records".
 */
public class RowCounter extends AbstractLabelControl<ILabel> implements ILabel
{
	/** The text after the number. */
	private String suffix = "records";

	/**
	 * Creates a new instance of <code>RowCounter</code>.
	 */
	public RowCounter()
	{
		super(UIFactoryManager.getFactory().createLabel());
	}

	/**
	 * Creates a new instance of <code>RowCounter</code> for a data book.
	 *
	 * @param pDataBook the data book
	 * @throws ModelException if the data book can't be used
	 */
	public RowCounter(IDataBook pDataBook) throws ModelException
	{
		this();

		setDataRow(pDataBook);
	}

	/**
	 * Shows the number of rows of the data book.
	 */
	@Override
	public void notifyRepaint()
	{
		IDataRow row = getDataRow();

		// Only an open data book is counted. A plain data row, a closed book or no row clears the
		// text.
		if (row instanceof IDataBook && ((IDataBook)row).isOpen())
		{
			try
			{
				int count = ((IDataBook)row).getRowCount();

				// For example, 12 rows with the suffix "records" gives "12 " followed by the
				// translation of "records". A null suffix gives just "12".
				setTextIntern(suffix == null ? Integer.toString(count) : count + " " + translate(suffix));
			}
			catch (ModelException me)
			{
				// If counting fails, the text is cleared and the error only goes to debug output.
				setTextIntern(null);
				debug(me);
			}
		}
		else
		{
			setTextIntern(null);
		}
	}

	/**
	 * Sets the text after the number.
	 *
	 * @param pSuffix the text, <code>null</code> for the number only
	 */
	public void setSuffix(String pSuffix)
	{
		suffix = pSuffix;

		// The text is refreshed at once, so a new suffix shows without waiting for a data change.
		notifyRepaint();
	}

	/**
	 * Gets the text after the number.
	 *
	 * @return the text
	 */
	public String getSuffix()
	{
		return suffix;
	}

	/**
	 * Gets the shown text.
	 *
	 * @return the text
	 */
	public String getText()
	{
		// The text is read from the label resource, where setTextIntern wrote it.
		return uiResource.getText();
	}

	/**
	 * The text is the row count and can't be changed.
	 *
	 * @param pText ignored
	 */
	public void setText(String pText)
	{
		// the text is the row count
	}
}
