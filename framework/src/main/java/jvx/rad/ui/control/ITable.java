package jvx.rad.ui.control;

import jvx.rad.model.ColumnView;
import jvx.rad.model.ui.ITableControl;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.component.IEditable;
import jvx.rad.util.TranslationMap;

/**
 * The <code>ITable</code> is the platform independent definition of a table that shows and edits the rows of a data book.
 */
public interface ITable extends IComponent, ITableControl, ICellFormatable, IEditable
{
	/**
	 * Gets the columns that the table shows (<code>null</code> for the column view of the data book).
	 * 
	 * @return the columns that the table shows (<code>null</code> for the column view of the data book)
	 */
	public ColumnView getColumnView();

	/**
	 * Sets the columns that the table shows (<code>null</code> for the column view of the data book).
	 * 
	 * @param pColumnView the column view
	 */
	public void setColumnView(ColumnView pColumnView);

	/**
	 * Gets the translation of the shown values.
	 * 
	 * @return the translation of the shown values
	 */
	public TranslationMap getTranslation();

	/**
	 * Sets the translation of the shown values.
	 * 
	 * @param pTranslation the translation
	 */
	public void setTranslation(TranslationMap pTranslation);

	/**
	 * Sets the tooltip of the cells (<code>null</code> for none).
	 * 
	 * @param pCellToolTip the cell tool tip
	 */
	public void setCellToolTip(ICellToolTip pCellToolTip);

	/**
	 * Tells whether the columns are resized to fill the width of the table.
	 * 
	 * @return whether the columns are resized to fill the width of the table
	 */
	public boolean isAutoResize();

	/**
	 * Sets whether the columns are resized to fill the width of the table.
	 * 
	 * @param pAutoResize the auto resize
	 */
	public void setAutoResize(boolean pAutoResize);

	/**
	 * Tells whether lines are painted between the rows.
	 * 
	 * @return whether lines are painted between the rows
	 */
	public boolean isShowHorizontalLines();

	/**
	 * Sets whether lines are painted between the rows.
	 * 
	 * @param pShow the show
	 */
	public void setShowHorizontalLines(boolean pShow);

	/**
	 * Tells whether lines are painted between the columns.
	 * 
	 * @return whether lines are painted between the columns
	 */
	public boolean isShowVerticalLines();

	/**
	 * Sets whether lines are painted between the columns.
	 * 
	 * @param pShow the show
	 */
	public void setShowVerticalLines(boolean pShow);

	/**
	 * Tells whether the column headers are visible.
	 * 
	 * @return whether the column headers are visible
	 */
	public boolean isTableHeaderVisible();

	/**
	 * Sets whether the column headers are visible.
	 * 
	 * @param pVisible the visible
	 */
	public void setTableHeaderVisible(boolean pVisible);

	/**
	 * Sets whether the focused cell is marked.
	 * 
	 * @param pShow the show
	 */
	public void setShowFocusRect(boolean pShow);

	/**
	 * Sets whether the selected row is marked.
	 * 
	 * @param pShow the show
	 */
	public void setShowSelection(boolean pShow);

	/**
	 * Sets whether a click on a column header sorts the data book by that column.
	 * 
	 * @param pEnabled the enabled
	 */
	public void setSortOnHeaderEnabled(boolean pEnabled);

	/**
	 * Starts editing the selected cell.
	 */
	public void startEditing();
}
