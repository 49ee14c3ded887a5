/*
 * Generic check-box cell editor that delegates every property to a platform editor created by the
 * current factory during construction; it stores no state of its own. The two-value constructor
 * sets the selected and deselected values after the platform editor exists.
 */
package jvx.rad.genui.celleditor;

import jvx.rad.genui.UIFactoryManager;
import jvx.rad.ui.celleditor.ICheckBoxCellEditor;

/**
 * The <code>UICheckBoxCellEditor</code> edits a value with a check box: one value means selected, another deselected.
 */
public class UICheckBoxCellEditor extends UICellEditor<ICheckBoxCellEditor> implements ICheckBoxCellEditor
{
	/**
	 * Creates a new <code>UICheckBoxCellEditor</code>.
	 */
	public UICheckBoxCellEditor()
	{
		// A factory must be set before construction.
		super(UIFactoryManager.getFactory().createCheckBoxCellEditor());
	}

	/**
	 * Creates a new <code>UICheckBoxCellEditor</code> with the selected and deselected value.
	 *
	 * @param pSelectedValue the value that means selected
	 * @param pDeselectedValue the value that means deselected
	 */
	public UICheckBoxCellEditor(Object pSelectedValue, Object pDeselectedValue)
	{
		// this() runs first so that uiResource exists before the setters delegate to it.
		this();

		setSelectedValue(pSelectedValue);
		setDeselectedValue(pDeselectedValue);
	}

	/**
	 * {@inheritDoc}
	 */
	public Object getSelectedValue()
	{
		// Values are read from the platform editor and are not cached here, so reads reflect
		// changes made directly on it.
		return uiResource.getSelectedValue();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setSelectedValue(Object pSelectedValue)
	{
		uiResource.setSelectedValue(pSelectedValue);
	}

	/**
	 * {@inheritDoc}
	 */
	public Object getDeselectedValue()
	{
		return uiResource.getDeselectedValue();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setDeselectedValue(Object pDeselectedValue)
	{
		uiResource.setDeselectedValue(pDeselectedValue);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getText()
	{
		return uiResource.getText();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setText(String pText)
	{
		uiResource.setText(pText);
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
