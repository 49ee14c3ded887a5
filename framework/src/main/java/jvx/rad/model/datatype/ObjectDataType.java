/*
 * Accepts any value unchanged and has Object as its value class, so the checked conversion in
 * DataType never refuses a non-null value and no size limit applies. A cell editor may be given at
 * construction.
 */
package jvx.rad.model.datatype;

import java.sql.Types;

import jvx.rad.model.ui.ICellEditor;

/**
 * The data type of any object; values are kept as they are.
 */
public class ObjectDataType extends DataType
{
	/** the type identifier. */
	public static final int TYPE_IDENTIFIER = Types.JAVA_OBJECT;

	/**
	 * Creates an object type.
	 */
	public ObjectDataType()
	{
	}

	/**
	 * Creates an object type with a cell editor.
	 * 
	 * @param pCellEditor the cell editor
	 */
	public ObjectDataType(ICellEditor pCellEditor)
	{
		setCellEditor(pCellEditor);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getTypeIdentifier()
	{
		return TYPE_IDENTIFIER;
	}

	/**
	 * {@inheritDoc}
	 */
	public Class<?> getTypeClass()
	{
		return Object.class;
	}

	/**
	 * {@inheritDoc}
	 */
	public Object convertToTypeClass(Object pObject)
	{
		return pObject;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ObjectDataType clone()
	{
		return (ObjectDataType)super.clone();
	}

}	// ObjectDataType
