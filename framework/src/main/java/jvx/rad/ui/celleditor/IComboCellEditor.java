package jvx.rad.ui.celleditor;

import jvx.rad.model.ui.ICellEditor;
import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.IDimension;

/**
 * The <code>IComboCellEditor</code> is a cell editor with a text field and a popup to choose the value.
 */
public interface IComboCellEditor extends ICellEditor, IAlignmentConstants
{
	/**
	 * Gets the size of the popup (<code>null</code> for the calculated size).
	 * 
	 * @return the size of the popup (<code>null</code> for the calculated size)
	 */
	public IDimension getPopupSize();

	/**
	 * Sets the size of the popup (<code>null</code> for the calculated size).
	 * 
	 * @param pPopupSize the popup size
	 */
	public void setPopupSize(IDimension pPopupSize);

	/**
	 * Tells whether the popup opens as soon as the editor gets the focus or the user starts typing.
	 * 
	 * @return whether the popup opens as soon as the editor gets the focus or the user starts typing
	 */
	public boolean isAutoOpenPopup();

	/**
	 * Sets whether the popup opens as soon as the editor gets the focus or the user starts typing.
	 * 
	 * @param pAutoOpenPopup the auto open popup
	 */
	public void setAutoOpenPopup(boolean pAutoOpenPopup);
}
