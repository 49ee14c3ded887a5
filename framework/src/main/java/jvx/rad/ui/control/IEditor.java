package jvx.rad.ui.control;

import jvx.rad.model.ModelException;
import jvx.rad.model.ui.ICellEditor;
import jvx.rad.model.ui.IEditorControl;
import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.IComponent;

/**
 * The <code>IEditor</code> is the platform independent definition of an editor that shows and edits the value of one column of a data row, with a cell editor chosen by the data type of the column or set explicitly.
 */
public interface IEditor extends IComponent, IAlignmentConstants, IEditorControl, ICellFormatable
{
	/**
	 * Gets the cell editor that was set (<code>null</code> if the default cell editor of the data type is used).
	 * 
	 * @return the cell editor that was set (<code>null</code> if the default cell editor of the data type is used)
	 */
	public ICellEditor getCellEditor();

	/**
	 * Sets the cell editor (<code>null</code> for the default cell editor of the data type).
	 * 
	 * @param pCellEditor the cell editor
	 * @throws ModelException if it fails
	 */
	public void setCellEditor(ICellEditor pCellEditor) throws ModelException;

	/**
	 * Tells whether the data row is saved right after a value was changed.
	 * 
	 * @return whether the data row is saved right after a value was changed
	 */
	public boolean isSavingImmediate();

	/**
	 * Sets whether the data row is saved right after a value was changed.
	 * 
	 * @param pSavingImmediate the saving immediate
	 */
	public void setSavingImmediate(boolean pSavingImmediate);

	/**
	 * Tells whether the border is visible.
	 * 
	 * @return whether the border is visible
	 */
	public boolean isBorderVisible();

	/**
	 * Sets whether the border is visible.
	 * 
	 * @param pVisible the visible
	 */
	public void setBorderVisible(boolean pVisible);
}
