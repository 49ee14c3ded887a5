package jvx.rad.ui.celleditor;

import jvx.rad.model.ui.ICellEditor;
import jvx.rad.ui.IAlignmentConstants;

/**
 * The <code>ICheckBoxCellEditor</code> edits a value with a check box: one value stands for selected, another for deselected.
 */
public interface ICheckBoxCellEditor extends ICellEditor, IAlignmentConstants
{
	/**
	 * Gets the value that stands for selected.
	 * 
	 * @return the value that stands for selected
	 */
	public Object getSelectedValue();

	/**
	 * Sets the value that stands for selected.
	 * 
	 * @param pSelectedValue the selected value
	 */
	public void setSelectedValue(Object pSelectedValue);

	/**
	 * Gets the value that stands for deselected.
	 * 
	 * @return the value that stands for deselected
	 */
	public Object getDeselectedValue();

	/**
	 * Sets the value that stands for deselected.
	 * 
	 * @param pDeselectedValue the deselected value
	 */
	public void setDeselectedValue(Object pDeselectedValue);

	/**
	 * Gets the text shown next to the check box.
	 * 
	 * @return the text shown next to the check box
	 */
	public String getText();

	/**
	 * Sets the text shown next to the check box.
	 * 
	 * @param pText the text
	 */
	public void setText(String pText);
}
