package jvx.rad.model.datatype;

import jvx.rad.model.ModelException;
import jvx.rad.model.ui.ICellEditor;

/**
 * The type of a column: its value class, how values are converted and compared, and how they are edited and shown.
 */
public interface IDataType extends Cloneable
{
	/**
	 * Gets the type identifier ({@link java.sql.Types} value).
	 * 
	 * @return the type identifier
	 */
	public int getTypeIdentifier();

	/**
	 * Gets the class of the values.
	 * 
	 * @return the value class
	 */
	public Class<?> getTypeClass();

	/**
	 * Converts a value to the value class.
	 * 
	 * @param pObject the value
	 * @return the converted value
	 * @throws ModelException if the value can not be converted or does not fit
	 */
	public Object convertToTypeClass(Object pObject) throws ModelException;

	/**
	 * Converts a value to the value class and checks that the result is of the value class, as
	 * before the value is set into a row.
	 * 
	 * @param pObject the value
	 * @return the converted value
	 * @throws ModelException if the value can not be converted, does not fit or is not of the value class
	 */
	public Object convertAndCheckToTypeClass(Object pObject) throws ModelException;

	/**
	 * Converts a value to its text.
	 * 
	 * @param pObject the value
	 * @return the text, or <code>null</code> for null
	 */
	public String convertToString(Object pObject);

	/**
	 * Compares two values of this type; null is less than any value.
	 * 
	 * @param pObject1 the first value
	 * @param pObject2 the second value
	 * @return &lt; 0, 0 or &gt; 0
	 */
	public int compareTo(Object pObject1, Object pObject2);

	/**
	 * Gets the cell editor: the set one, or the default editor of the value class.
	 * 
	 * @return the cell editor
	 */
	public ICellEditor getCellEditor();

	/**
	 * Sets the cell editor.
	 * 
	 * @param pCellEditor the cell editor, <code>null</code> for the default
	 */
	public void setCellEditor(ICellEditor pCellEditor);

	/**
	 * Gets the default cell editor of the value class.
	 * 
	 * @return the default cell editor, or <code>null</code>
	 */
	public ICellEditor getDefaultCellEditor();

	/**
	 * Gets the cell renderer: the set one, or the default renderer of the value class.
	 * 
	 * @return the cell renderer
	 */
	public Object getCellRenderer();

	/**
	 * Sets the cell renderer.
	 * 
	 * @param pCellRenderer the cell renderer, <code>null</code> for the default
	 */
	public void setCellRenderer(Object pCellRenderer);

	/**
	 * Gets the default cell renderer of the value class.
	 * 
	 * @return the default cell renderer, or <code>null</code>
	 */
	public Object getDefaultCellRenderer();

	/**
	 * Creates a copy.
	 * 
	 * @return the copy
	 */
	public IDataType clone();

}	// IDataType
