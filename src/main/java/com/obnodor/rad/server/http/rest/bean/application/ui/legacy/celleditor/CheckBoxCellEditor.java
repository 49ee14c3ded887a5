/*
 * Describes a check box cell editor by the two values it maps to the checked and unchecked states,
 * plus a label text. The inherited constructor sets the kind to CheckBoxCellEditor.
 */
package com.obnodor.rad.server.http.rest.bean.application.ui.legacy.celleditor;

/**
 * The <code>CheckBoxCellEditor</code> describes a check box of a legacy client.
 */
public class CheckBoxCellEditor extends CellEditor
{
	/** value of the selected check box. */
	private Object selectedValue;
	
	/** value of the deselected check box. */
	private Object deselectedValue;
	
	/** text of the check box. */
	private String text;
	
	/**
	 * Initializes a new instance of <code>CheckBoxCellEditor</code>.
	 */
	public CheckBoxCellEditor()
	{
	}
	
	/**
	 * Sets the value of the selected check box.
	 * 
	 * @param pSelectedValue the value of the selected check box
	 */
	public void setSelectedValue(Object pSelectedValue)
	{
		// Typed as Object, so any value type the column uses can stand for the selected state,
		// e.g. "Y" or Boolean.TRUE; null is stored as given.
		selectedValue = pSelectedValue;
	}
	
	/**
	 * Gets the value of the selected check box.
	 * 
	 * @return the value of the selected check box
	 */
	public Object getSelectedValue()
	{
		return selectedValue;
	}
	
	/**
	 * Sets the value of the deselected check box.
	 * 
	 * @param pDeselectedValue the value of the deselected check box
	 */
	public void setDeselectedValue(Object pDeselectedValue)
	{
		// Nothing checks that the deselected value differs from the selected one; equal values are
		// stored as given.
		deselectedValue = pDeselectedValue;
	}
	
	/**
	 * Gets the value of the deselected check box.
	 * 
	 * @return the value of the deselected check box
	 */
	public Object getDeselectedValue()
	{
		return deselectedValue;
	}
	
	/**
	 * Sets the text of the check box.
	 * 
	 * @param pText the text of the check box
	 */
	public void setText(String pText)
	{
		// The label text is independent of the two values and may be null.
		text = pText;
	}
	
	/**
	 * Gets the text of the check box.
	 * 
	 * @return the text of the check box
	 */
	public String getText()
	{
		return text;
	}

}	// CheckBoxCellEditor
