package jvx.rad.model;

import jvx.rad.model.ui.IControl;

/**
 * Describes the columns of rows: their definitions, the primary key and the column views of the controls.
 */
public interface IRowDefinition
{
	/** All columns (used for the column names of getValues and setValues). */
	public static final String[] ALL_COLUMNS = null;

	/**
	 * Adds a column.
	 * 
	 * @param pColumnDefinition the column
	 * @throws ModelException if a column with that name exists
	 */
	public void addColumnDefinition(ColumnDefinition pColumnDefinition) throws ModelException;

	/**
	 * Gets the count of columns.
	 * 
	 * @return the count
	 */
	public int getColumnCount();

	/**
	 * Gets a column by name.
	 * 
	 * @param pColumnName the column name
	 * @return the column
	 * @throws ModelException if the column does not exist
	 */
	public ColumnDefinition getColumnDefinition(String pColumnName) throws ModelException;

	/**
	 * Gets a column by index.
	 * 
	 * @param pColumnIndex the index
	 * @return the column
	 */
	public ColumnDefinition getColumnDefinition(int pColumnIndex);

	/**
	 * Gets the index of a column.
	 * 
	 * @param pColumnName the column name
	 * @return the index, or -1
	 */
	public int getColumnDefinitionIndex(String pColumnName);

	/**
	 * Gets whether a column exists.
	 * 
	 * @param pColumnName the column name
	 * @return <code>true</code> if the row definition has a column with that name
	 */
	public boolean containsColumnName(String pColumnName);

	/**
	 * Gets all columns.
	 * 
	 * @return the columns
	 */
	public ColumnDefinition[] getColumnDefinitions();

	/**
	 * Gets the names of all columns.
	 * 
	 * @return the column names
	 */
	public String[] getColumnNames();

	/**
	 * Gets the primary key columns.
	 * 
	 * @return the column names, or <code>null</code>
	 */
	public String[] getPrimaryKeyColumnNames();

	/**
	 * Sets the primary key columns.
	 * 
	 * @param pColumnNames the column names, or <code>null</code>
	 * @throws ModelException if a column does not exist
	 */
	public void setPrimaryKeyColumnNames(String... pColumnNames) throws ModelException;

	/**
	 * Gets the column view of a control class: the view set for that class, else the general view (set for
	 * <code>null</code>), else the default view.
	 * 
	 * @param pTargetControl the control class, or <code>null</code>
	 * @return the column view
	 */
	public ColumnView getColumnView(Class<?> pTargetControl);

	/**
	 * Sets the column view of a control class.
	 * 
	 * @param pTargetControl the control class, or <code>null</code> for the general view
	 * @param pColumnView the column view, <code>null</code> to remove it
	 * @throws ModelException if a column of the view does not exist
	 */
	public void setColumnView(Class<?> pTargetControl, ColumnView pColumnView) throws ModelException;

	/**
	 * Gets the control classes that have their own column view.
	 * 
	 * @return the classes
	 */
	public Class<?>[] getColumnViewClasses();

	/**
	 * Creates a row definition with copies of some columns.
	 * 
	 * @param pColumnNames the column names, <code>null</code> for all columns
	 * @return the new row definition
	 * @throws ModelException if a column does not exist
	 */
	public IRowDefinition createRowDefinition(String[] pColumnNames) throws ModelException;

	/**
	 * Registers a data book that uses this row definition.
	 * 
	 * @param pDataBook the data book
	 * @throws ModelException if the row definition can not be used
	 */
	public void addDataBook(IDataBook pDataBook) throws ModelException;

	/**
	 * Removes a data book.
	 * 
	 * @param pDataBook the data book
	 */
	public void removeDataBook(IDataBook pDataBook);

	/**
	 * Gets the data books that use this row definition.
	 * 
	 * @return the data books
	 */
	public IDataBook[] getDataBooks();

	/**
	 * Gets the controls of all data books and detached rows that use this row definition.
	 * 
	 * @return the controls
	 */
	public IControl[] getControls();

}	// IRowDefinition
