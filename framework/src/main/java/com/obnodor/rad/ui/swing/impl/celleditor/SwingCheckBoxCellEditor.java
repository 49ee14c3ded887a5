/*
 * Edits a column as a check box whose two states map to configurable selected and deselected
 * values, Boolean TRUE and FALSE by default. Each handler builds its own JCheckBox with the
 * editor's text and alignment at creation, but reads the selected and deselected values from the
 * editor whenever it fills or reads the box, so later changes to them reach existing handlers.
 */
package com.obnodor.rad.ui.swing.impl.celleditor;

import javax.swing.JCheckBox;

import com.obnodor.rad.ui.swing.impl.SwingUtil;

import jvx.rad.model.IDataRow;
import jvx.rad.model.ui.ICellEditorHandler;
import jvx.rad.model.ui.ICellEditorListener;
import jvx.rad.ui.celleditor.ICheckBoxCellEditor;

/**
 * The Swing implementation of {@link ICheckBoxCellEditor}: a check box that writes the selected or the
 * deselected value when it is clicked.
 */
public class SwingCheckBoxCellEditor extends AbstractSwingCellEditor implements ICheckBoxCellEditor
{
	/** the value of a selected box. */
	private Object selectedValue = Boolean.TRUE;

	/** the value of a deselected box. */
	private Object deselectedValue = Boolean.FALSE;

	/** the text of the box. */
	private String text;

	/**
	 * Creates a check box editor for boolean values.
	 */
	public SwingCheckBoxCellEditor()
	{
	}

	/**
	 * {@inheritDoc}
	 */
	public Object getSelectedValue()
	{
		return selectedValue;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setSelectedValue(Object pSelectedValue)
	{
		selectedValue = pSelectedValue;
	}

	/**
	 * {@inheritDoc}
	 */
	public Object getDeselectedValue()
	{
		return deselectedValue;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setDeselectedValue(Object pDeselectedValue)
	{
		deselectedValue = pDeselectedValue;
	}

	/**
	 * {@inheritDoc}
	 */
	public String getText()
	{
		return text;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setText(String pText)
	{
		text = pText;
	}

	/**
	 * {@inheritDoc}
	 */
	public ICellEditorHandler createCellEditorHandler(ICellEditorListener pCellEditorListener, IDataRow pDataRow, String pColumnName)
	{
		return new AbstractCellEditorHandler<JCheckBox>(this, pCellEditorListener, pDataRow, pColumnName)
		{
			{
				JCheckBox box = new JCheckBox(text);
				box.setOpaque(false);

				// With ALIGN_DEFAULT the box keeps Swing's own alignment.
				if (getHorizontalAlignment() != ALIGN_DEFAULT)
				{
					box.setHorizontalAlignment(SwingUtil.toSwingHorizontal(getHorizontalAlignment()));
				}

				box.addActionListener(pEvent ->
				{
					// A click is a whole edit: it starts editing and completes it with ENTER_KEY
					// at once; the updating check skips any action event fired while the row value
					// is being filled in.
					if (!updating)
					{
						changed();
						complete(ICellEditorListener.ENTER_KEY);
					}
				});

				install(box, box);
			}

			@Override
			protected Object getComponentValue()
			{
				return component.isSelected() ? selectedValue : deselectedValue;
			}

			@Override
			protected void setComponentValue(Object pValue)
			{
				// Values match by equals or by equal string forms, so a row holding the String
				// "true" still checks a box whose selected value is Boolean.TRUE; null and every
				// other value leave it unchecked.
				component.setSelected(pValue != null && (pValue.equals(selectedValue) || String.valueOf(pValue).equals(String.valueOf(selectedValue))));
			}
		};
	}
}
