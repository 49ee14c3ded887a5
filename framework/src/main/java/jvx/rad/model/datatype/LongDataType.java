/*
 * Holds whole numbers as Long and turns other numbers and texts into them, refusing any value with
 * a fraction or outside the Long range.
 */
package jvx.rad.model.datatype;

import java.math.BigDecimal;
import java.sql.Types;

import jvx.rad.model.ModelException;

/**
 * The data type of whole numbers (Long).
 */
public class LongDataType extends DataType
{
	/** the type identifier. */
	public static final int TYPE_IDENTIFIER = Types.BIGINT;

	/**
	 * Creates a whole number type.
	 */
	public LongDataType()
	{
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
		return Long.class;
	}

	/**
	 * Converts a number or a text to a Long.
	 * 
	 * @param pObject the value
	 * @return the Long
	 * @throws ModelException if the value is no whole number
	 */
	public Object convertToTypeClass(Object pObject) throws ModelException
	{
		if (pObject == null || pObject instanceof Long)
		{
			return pObject;
		}
		
		try
		{
			if (pObject instanceof Number)
			{
				// Going through BigDecimal and longValueExact refuses fractions and overflow
				// instead of cutting them off: 2.0 gives 2, while 2.5 and 1e19 fail with
				// ArithmeticException.
				return Long.valueOf(new BigDecimal(pObject.toString()).longValueExact());
			}
			
			String sValue = pObject.toString().trim();
			
			if (sValue.length() == 0)
			{
				return null;
			}
			
			// Texts such as "1e3" or "12.00" are accepted as 1000 and 12, and "abc" throws
			// NumberFormatException.
			return Long.valueOf(new BigDecimal(sValue).longValueExact());
		}
		catch (RuntimeException re)
		{
			// Both kinds of exception are RuntimeExceptions and become a ModelException that keeps
			// the cause.
			return conversionFailed(pObject, re);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public LongDataType clone()
	{
		return (LongDataType)super.clone();
	}

}	// LongDataType
