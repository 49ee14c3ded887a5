/*
 * Wraps a label created by the UI factory in the generic label control, so that its text follows a
 * column of a data row. The text is read back from the wrapped label and can't be set from
 * outside.
 */
package com.obnodor.apps.components;

import jvx.rad.genui.UIFactoryManager;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.ui.component.ILabel;

/**
 * A <code>LabelControl</code> is a label that shows the value of a column of a data row.
 */
public class LabelControl extends AbstractLabelControl<ILabel> implements ILabel
{
	/**
	 * Creates a new instance of <code>LabelControl</code>.
	 */
	public LabelControl()
	{
		super(UIFactoryManager.getFactory().createLabel());
	}

	/**
	 * Creates a new instance of <code>LabelControl</code> for a column of a data row.
	 *
	 * @param pDataRow the data row
	 * @param pColumnName the column
	 * @throws ModelException if the data row can't be accessed
	 */
	public LabelControl(IDataRow pDataRow, String pColumnName) throws ModelException
	{
		// The wrapped label must exist before binding, so the default constructor runs first. The
		// declared ModelException comes from binding the data row and column.
		this();

		setDataRow(pDataRow);
		setColumnName(pColumnName);
	}

	/**
	 * Gets the shown text, the value of the column.
	 *
	 * @return the text
	 */
	public String getText()
	{
		// Reads the wrapped label rather than the column, because setText never stores anything.
		return uiResource.getText();
	}

	/**
	 * The text is the value of the column and can't be changed.
	 *
	 * @param pText ignored
	 */
	public void setText(String pText)
	{
		// the text is bound to the column
	}
}
