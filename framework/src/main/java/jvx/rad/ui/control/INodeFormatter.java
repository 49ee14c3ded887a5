package jvx.rad.ui.control;

import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataPage;
import jvx.rad.model.IDataRow;
import jvx.rad.ui.IImage;

/**
 * The <code>INodeFormatter</code> decides the image of each node of a tree.
 */
public interface INodeFormatter
{
	/**
	 * Gets the image of a node, or <code>null</code> for the default image.
	 * 
	 * @param pDataBook the data book
	 * @param pDataPage the data page
	 * @param pDataRow the data row
	 * @param pColumnName the column name
	 * @param pRow the row
	 * @param pExpanded the expanded
	 * @param pLeaf the leaf
	 * @return the image of a node, or <code>null</code> for the default image
	 */
	public IImage getNodeImage(IDataBook pDataBook, IDataPage pDataPage, IDataRow pDataRow, String pColumnName, int pRow, boolean pExpanded, boolean pLeaf);
}
