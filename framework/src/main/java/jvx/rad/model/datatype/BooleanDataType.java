/*
 * Holds yes/no values as Boolean and turns numbers and texts into them, with an optional cell
 * editor given at construction.
 */
package jvx.rad.model.datatype;

import java.sql.Types;

import jvx.rad.model.ModelException;
import jvx.rad.model.ui.ICellEditor;

/**
 * The data type of yes/no values (Boolean).
 */
public class BooleanDataType extends DataType
{
	/** the type identifier. */
	public static final int TYPE_IDENTIFIER = Types.BOOLEAN;

	/**
	 * Creates a yes/no type.
	 */
	public BooleanDataType()
	{
	}

	/**
	 * Creates a yes/no type with a cell editor.
	 * 
	 * @param pCellEditor the cell editor
	 */
	public BooleanDataType(ICellEditor pCellEditor)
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
		return Boolean.class;
	}

	/**
	 * Converts a value to a Boolean: "true", "Y", "yes" and "1" (and numbers other than 0) are true;
	 * "false", "N", "no" and "0" are false.
	 * 
	 * @param pObject the value
	 * @return the Boolean
	 * @throws ModelException if the value is no yes/no value
	 */
	public Object convertToTypeClass(Object pObject) throws ModelException
	{
		if (pObject == null || pObject instanceof Boolean)
		{
			return pObject;
		}
		
		if (pObject instanceof Number)
		{
			// Any nonzero number is true, fractions included: 0.5 gives true, while 0 and -0.0
			// give false.
			return Boolean.valueOf(((Number)pObject).doubleValue() != 0);
		}
		
		// Other objects are judged by their trimmed toString text, so " yes " gives true.
		String sValue = pObject.toString().trim();
		
		if (sValue.length() == 0)
		{
			// A blank text means no value, not false.
			return null;
		}
		// Words and letters match without regard to case, so "y" and "TRUE" count, but only the
		// digits 1 and 0 are taken, so the text "2" fails even though the number 2 is true.
		if (sValue.equalsIgnoreCase("true") || sValue.equalsIgnoreCase("Y") || sValue.equalsIgnoreCase("yes") || sValue.equals("1"))
		{
			return Boolean.TRUE;
		}
		if (sValue.equalsIgnoreCase("false") || sValue.equalsIgnoreCase("N") || sValue.equalsIgnoreCase("no") || sValue.equals("0"))
		{
			return Boolean.FALSE;
		}
		
		// conversionFailed always throws a ModelException, so nothing is returned here.
		return conversionFailed(pObject, null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public BooleanDataType clone()
	{
		return (BooleanDataType)super.clone();
	}

}	// BooleanDataType
