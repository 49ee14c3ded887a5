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

}	// ITableControl
