/*
 * Describes a table as column descriptions, name lists and rows. cells holds one Cell per column,
 * and each row is an Object[] whose entries follow the order of those cells. cells and rows start
 * as empty ArrayLists, so addCell and addRow work at once, while every other list stays null until
 * its setter runs. The insert, update and delete flags start false and the selected row at 0.
 * Setters keep the caller's list by reference, so a list passed to setCells or setRows is the one
 * that later add calls change.
 */
package com.obnodor.rad.server.http.rest.bean.application.ui.legacy.table;

import com.obnodor.rad.server.http.rest.bean.application.ui.Component;
import com.obnodor.rad.server.http.rest.bean.application.ui.legacy.ActionItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A <code>Table</code> describes a table of a legacy client: the columns (as cells), the labels,
 * the visible and overview columns, the actions, the detail tables and optionally the rows.
 */
public class Table extends Component
{
	/** title. */
	private String title;
	
	/** whether rows can be inserted. */
	private boolean insertEnabled;
	
	/** whether rows can be updated. */
	private boolean updateEnabled;
	
	/** whether rows can be deleted. */
	private boolean deleteEnabled;
	
	/** detail tables. */
	private List<DetailTable> detailTables;
	
	/** actions. */
	private List<ActionItem> actions;
	
	/** primary key columns. */
	private List<String> primaryKeyColumns;
	
	/** visible columns. */
	private List<String> visibleColumns;
	
	/** overview columns. */
	private List<String> overviewColumns;
	
	/** column labels. */
	private List<String> labels;
	
	/** cells (one per column). */
	private List<Cell> cells = new ArrayList<Cell>();
	
	/** rows. */
	private List<Object[]> rows = new ArrayList<Object[]>();
	
	/** selected row. */
	private int selectedRow;
	
	/**
	 * Initializes a new instance of <code>Table</code>.
	 */
	public Table()
	{
	}
	
	/**
	 * Sets the title.
	 * 
	 * @param pTitle the title
	 */
	public void setTitle(String pTitle)
	{
		title = pTitle;
	}
	
	/**
	 * Gets the title.
	 * 
	 * @return the title
	 */
	public String getTitle()
	{
		return title;
	}
	
	/**
	 * Sets the whether rows can be inserted.
	 * 
	 * @param pInsertEnabled the whether rows can be inserted
	 */
	public void setInsertEnabled(boolean pInsertEnabled)
	{
		// The insert, update and delete flags are independent, and none implies another.
		insertEnabled = pInsertEnabled;
	}
	
	/**
	 * Gets the whether rows can be inserted.
	 * 
	 * @return the whether rows can be inserted
	 */
	public boolean isInsertEnabled()
	{
		return insertEnabled;
	}
	
	/**
	 * Sets the whether rows can be updated.
	 * 
	 * @param pUpdateEnabled the whether rows can be updated
	 */
	public void setUpdateEnabled(boolean pUpdateEnabled)
	{
		updateEnabled = pUpdateEnabled;
	}
	
	/**
	 * Gets the whether rows can be updated.
	 * 
	 * @return the whether rows can be updated
	 */
	public boolean isUpdateEnabled()
	{
		return updateEnabled;
	}
	
	/**
	 * Sets the whether rows can be deleted.
	 * 
	 * @param pDeleteEnabled the whether rows can be deleted
	 */
	public void setDeleteEnabled(boolean pDeleteEnabled)
	{
		deleteEnabled = pDeleteEnabled;
	}
	
	/**
	 * Gets the whether rows can be deleted.
	 * 
	 * @return the whether rows can be deleted
	 */
	public boolean isDeleteEnabled()
	{
		return deleteEnabled;
	}
	
	/**
	 * Sets the detail tables.
	 * 
	 * @param pDetailTables the detail tables
	 */
	public void setDetailTables(List<DetailTable> pDetailTables)
	{
		// Null until set, unlike cells and rows, so a caller reading detail tables, actions or any
		// name list must allow for null.
		detailTables = pDetailTables;
	}
	
	/**
	 * Gets the detail tables.
	 * 
	 * @return the detail tables
	 */
	public List<DetailTable> getDetailTables()
	{
		return detailTables;
	}
	
	/**
	 * Sets the actions.
	 * 
	 * @param pActions the actions
	 */
	public void setActions(List<ActionItem> pActions)
	{
		actions = pActions;
	}
	
	/**
	 * Gets the actions.
	 * 
	 * @return the actions
	 */
	public List<ActionItem> getActions()
	{
		return actions;
	}
	
	/**
	 * Sets the primary key columns.
	 * 
	 * @param pPrimaryKeyColumns the primary key columns
	 */
	public void setPrimaryKeyColumns(List<String> pPrimaryKeyColumns)
	{
		// The column lists hold names, not indexes, and nothing here checks that they name columns
		// present in cells.
		primaryKeyColumns = pPrimaryKeyColumns;
	}
	
	/**
	 * Gets the primary key columns.
	 * 
	 * @return the primary key columns
	 */
	public List<String> getPrimaryKeyColumns()
	{
		return primaryKeyColumns;
	}
	
	/**
	 * Sets the visible columns.
	 * 
	 * @param pVisibleColumns the visible columns
	 */
	public void setVisibleColumns(List<String> pVisibleColumns)
	{
		visibleColumns = pVisibleColumns;
	}
	
	/**
	 * Gets the visible columns.
	 * 
	 * @return the visible columns
	 */
	public List<String> getVisibleColumns()
	{
		return visibleColumns;
	}
	
	/**
	 * Sets the overview columns.
	 * 
	 * @param pOverviewColumns the overview columns
	 */
	public void setOverviewColumns(List<String> pOverviewColumns)
	{
		overviewColumns = pOverviewColumns;
	}
	
	/**
	 * Gets the overview columns.
	 * 
	 * @return the overview columns
	 */
	public List<String> getOverviewColumns()
	{
		return overviewColumns;
	}
	
	/**
	 * Sets the column labels.
	 * 
	 * @param pLabels the column labels
	 */
	public void setLabels(List<String> pLabels)
	{
		// Labels are a separate list from the cells, and nothing here ties their size or order to
		// the cells.
		labels = pLabels;
	}
	
	/**
	 * Gets the column labels.
	 * 
	 * @return the column labels
	 */
	public List<String> getLabels()
	{
		return labels;
	}
	
	/**
	 * Sets the cells (one per column).
	 * 
	 * @param pCells the cells (one per column)
	 */
	public void setCells(List<Cell> pCells)
	{
		// Replaces the initial list. Passing null makes a later addCell throw
		// NullPointerException, and an unmodifiable list makes it throw
		// UnsupportedOperationException.
		cells = pCells;
	}
	
	/**
	 * Gets the cells (one per column).
	 * 
	 * @return the cells (one per column)
	 */
	public List<Cell> getCells()
	{
		return cells;
	}
	
	/**
	 * Sets the rows.
	 * 
	 * @param pRows the rows
	 */
	public void setRows(List<Object[]> pRows)
	{
		// Works as for cells: a null or unmodifiable list makes addRow fail, and the passed list
		// itself receives later rows.
		rows = pRows;
	}
	
	/**
	 * Gets the rows.
	 * 
	 * @return the rows
	 */
	public List<Object[]> getRows()
	{
		return rows;
	}
	
	/**
	 * Sets the selected row.
	 * 
	 * @param pSelectedRow the selected row
	 */
	public void setSelectedRow(int pSelectedRow)
	{
		// No range check is made, so any int is stored, including negative values or values beyond
		// the number of rows.
		selectedRow = pSelectedRow;
	}
	
	/**
	 * Gets the selected row.
	 * 
	 * @return the selected row
	 */
	public int getSelectedRow()
	{
		return selectedRow;
	}
	
	/**
	 * Adds a cell (the description of a column).
	 * 
	 * @param pCell the cell
	 */
	public void addCell(Cell pCell)
	{
		// Appends at the end, so cells are in call order; e.g. adding cells for ID then NAME makes
		// row arrays [id, name] line up with them.
		cells.add(pCell);
	}
	
	/**
	 * Adds a row with the formatted values of the cells.
	 * 
	 * @param pRow the values of the row, in the order of the cells
	 */
	public void addRow(Object[] pRow)
	{
		// The array is added as given, without a copy and without checking its length against the
		// number of cells; e.g. with three cells, a two-element row is accepted.
		rows.add(pRow);
	}


}	// Table
