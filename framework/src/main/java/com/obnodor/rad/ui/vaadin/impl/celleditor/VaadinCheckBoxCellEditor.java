/*
 * Maps a column value to a check box state and back. The box is checked exactly when the row value
 * equals selectedValue converted to the column's type. A checked box writes selectedValue and an
 * unchecked box writes deselectedValue, each converted and checked by the data type.
 */
package com.obnodor.rad.ui.vaadin.impl.celleditor;

import com.vaadin.data.HasValue;
import com.vaadin.ui.CheckBox;

import jvx.rad.model.ModelException;
import jvx.rad.model.datatype.IDataType;
import jvx.rad.ui.celleditor.ICheckBoxCellEditor;

/**
 * The Vaadin implementation of {@link ICheckBoxCellEditor}: a check box, checked when the value is the
 * selected value (<code>true</code> without); unchecking writes the deselected value.
 */
public class VaadinCheckBoxCellEditor extends AbstractVaadinCellEditor<Boolean> implements ICheckBoxCellEditor
{
	/** the selected value. */
	private Object selectedValue = Boolean.TRUE;

	/** the deselected value. */
	private Object deselectedValue = Boolean.FALSE;

	/** the text. */
	private String text;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected HasValue<Boolean> createField()
	{
		// text is read only when a field is created, so calling setText after a handler exists
		// leaves that handler's caption unchanged.
		return new CheckBox(text);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Boolean toFieldValue(IDataType pDataType, Object pValue)
	{
		try
		{
			// selectedValue is converted to the column type before comparing, so an Integer column
			// compares against an Integer. A null row value is always unchecked.
			return Boolean.valueOf(pValue != null && pValue.equals(pDataType.convertToTypeClass(selectedValue)));
		}
		catch (ModelException me)
		{
			// If selectedValue cannot be converted to the column type, the box shows unchecked
			// instead of failing the repaint.
			return Boolean.FALSE;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Object toRowValue(IDataType pDataType, Boolean pValue) throws ModelException
	{
		// Any value other than TRUE, including null, writes deselectedValue. A conversion failure
		// propagates out of saveEditing, which then leaves the row unchanged.
		return pDataType.convertAndCheckToTypeClass(Boolean.TRUE.equals(pValue) ? selectedValue : deselectedValue);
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

}	// VaadinCheckBoxCellEditor
