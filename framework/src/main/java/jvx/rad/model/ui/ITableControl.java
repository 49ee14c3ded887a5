package jvx.rad.model.ui;

import jvx.rad.model.IDataBook;

/**
 * A control that shows the rows of a data book.
 */
public interface ITableControl extends IControl
{
	/**
	 * Gets the shown data book.
	 * 
	 * @return the data book
	 */
	public IDataBook getDataBook();

	/**
	 * Sets the shown data book.
	 * 
	 * @param pDataBook the data book
	 */
	public void setDataBook(IDataBook pDataBook);

	/**
	 * Starts editing the selected row of the data book in the control, e.g. a table edits the
	 * selected cell. A control that does not edit rows itself, e.g. a chart or a button, has
	 * nothing to start.
	 */
	public default void startEditing()
	{
		// a control without own editing shows the rows only
	}

}	// ITableControl
