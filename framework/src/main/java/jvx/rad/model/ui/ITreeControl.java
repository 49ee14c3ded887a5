package jvx.rad.model.ui;

import jvx.rad.model.IDataBook;

/**
 * A control that shows a chain of data books (or a self-joined data book) as a tree.
 */
public interface ITreeControl extends IControl
{
	/**
	 * Gets the data books of the tree levels.
	 * 
	 * @return the data books
	 */
	public IDataBook[] getDataBooks();

	/**
	 * Sets the data books of the tree levels.
	 * 
	 * @param pDataBooks the data books
	 */
	public void setDataBooks(IDataBook... pDataBooks);

	/**
	 * Gets the data book of the selected tree node.
	 * 
	 * @return the active data book
	 */
	public IDataBook getActiveDataBook();

}	// ITreeControl
