/*
 * Converts incoming values to BigDecimal and enforces the configured limits. convertToTypeClass
 * turns numbers, booleans and text into a BigDecimal, then checks the sign, rounds to the scale
 * and checks the count of integer digits. The precision, scale and signed fields are read on every
 * conversion, so setting them affects only later conversions. convertToString and removeExponent
 * keep output free of exponent notation.
 */
package jvx.rad.model.datatype;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.sql.Types;

import jvx.rad.model.ModelException;

/**
 * The data type of decimal numbers, with precision, scale and sign.
 */
public class BigDecimalDataType extends DataType
{
	/** the type identifier. */
	public static final int TYPE_IDENTIFIER = Types.DECIMAL;
	
	/** the maximum count of digits, or -1 for any. */
	private int precision = -1;
	
	/** the count of decimal places, or -1 for any. */
	private int scale = -1;
	
	/** whether negative numbers are allowed. */
	private boolean signed = true;

	/**
	 * Creates a decimal type without limits.
	 */
	public BigDecimalDataType()
	{
	}

	/**
	 * Creates a decimal type with precision and scale.
	 * 
	 * @param pPrecision the maximum count of digits, -1 for any
	 * @param pScale the count of decimal places, -1 for any
	 */
	public BigDecimalDataType(int pPrecision, int pScale)
	{
		precision = pPrecision;
		scale = pScale;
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
		return BigDecimal.class;
	}

	/**
	 * Converts a number or a text to a BigDecimal; the value is rounded to the scale.
	 * 
	 * @param pObject the value
	 * @return the BigDecimal
	 * @throws ModelException if the value is no number, is negative but not signed, or has too many digits
	 */
	public Object convertToTypeClass(Object pObject) throws ModelException
	{
		if (pObject == null)
		{
			return null;
		}
		
		BigDecimal bd;
		
		try
		{
			if (pObject instanceof BigDecimal)
			{
				bd = (BigDecimal)pObject;
			}
			else if (pObject instanceof BigInteger)
			{
				bd = new BigDecimal((BigInteger)pObject);
			}
			else if (pObject instanceof Long || pObject instanceof Integer || pObject instanceof Short || pObject instanceof Byte)
			{
				// Integral boxed types go exactly through longValue; for example, Integer 42
				// becomes 42 with scale 0.
				bd = BigDecimal.valueOf(((Number)pObject).longValue());
			}
			else if (pObject instanceof Number)
			{
				// Other numbers such as Double go through their text form, so 0.1 becomes 0.1
				// rather than the long binary expansion that new BigDecimal(double) would give.
				bd = new BigDecimal(pObject.toString());
			}
			else if (pObject instanceof Boolean)
			{
				bd = ((Boolean)pObject).booleanValue() ? BigDecimal.ONE : BigDecimal.ZERO;
			}
			else
			{
				String sValue = pObject.toString().trim();
				
				// Blank text means no value and yields null instead of a parse error.
				if (sValue.length() == 0)
				{
					return null;
				}
				
				bd = new BigDecimal(sValue);
			}
		}
		catch (NumberFormatException nfe)
		{
			// Unparseable text such as abc is handed to the inherited conversionFailed together
			// with the cause.
			return conversionFailed(pObject, nfe);
		}
		
		// The sign is checked before rounding, so with signed false and scale 2 the value -0.001
		// is rejected even though it would round to zero.
		if (!signed && bd.signum() < 0)
		{
			throw new ModelException("Negative numbers are not allowed: " + bd);
		}
		
		if (scale >= 0 && bd.scale() > scale)
		{
			// Rounding only ever shortens: scale 2 turns 1.235 into 1.24, while 1.2 keeps scale 1
			// and is not padded.
			bd = bd.setScale(scale, RoundingMode.HALF_UP);
		}
		
		// Both 0 and -1 switch the digit check off.
		if (precision > 0)
		{
			// Only digits left of the point are counted. With precision 5 and scale 2, at most 3
			// are allowed, so 123.45 passes. 1234.5 becomes 1234.50 (precision 6, scale 2), which
			// has 4 integer digits and throws. A negative scale counts too: 1E+3 has precision 1
			// and scale -3, so it has 4 integer digits. A scale of -1 is treated as 0.
			int iIntDigits = bd.precision() - bd.scale();
			int iMaxIntDigits = precision - Math.max(scale, 0);
			
			if (iIntDigits > iMaxIntDigits)
			{
				throw new ModelException("Number " + bd + " has more than " + precision + " digits!");
			}
		}
		
		return bd;
	}

	/**
	 * Writes a BigDecimal without exponent (e.g. 1E+2 becomes 100).
	 * 
	 * @param pValue the value
	 * @return the value with a scale of at least 0
	 */
	public static BigDecimal removeExponent(BigDecimal pValue)
	{
		if (pValue != null && pValue.scale() < 0)
		{
			// Raising the scale needs no rounding, so setScale without a rounding mode cannot fail
			// here; 1E+2, which has scale -2, becomes 100.
			return pValue.setScale(0);
		}
		
		return pValue;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String convertToString(Object pObject)
	{
		if (pObject instanceof BigDecimal)
		{
			// toPlainString avoids the exponent form that toString can produce, so 1E+2 prints as
			// 100.
			return ((BigDecimal)pObject).toPlainString();
		}
		
		return super.convertToString(pObject);
	}

	/**
	 * Gets the maximum count of digits.
	 * 
	 * @return the precision, -1 for any
	 */
	public int getPrecision()
	{
		return precision;
	}

	/**
	 * Sets the maximum count of digits.
	 * 
	 * @param pPrecision the precision, -1 for any
	 */
	public void setPrecision(int pPrecision)
	{
		precision = pPrecision;
	}

	/**
	 * Gets the count of decimal places.
	 * 
	 * @return the scale, -1 for any
	 */
	public int getScale()
	{
		return scale;
	}

	/**
	 * Sets the count of decimal places.
	 * 
	 * @param pScale the scale, -1 for any
	 */
	public void setScale(int pScale)
	{
		scale = pScale;
	}

	/**
	 * Gets whether negative numbers are allowed.
	 * 
	 * @return <code>true</code> if signed
	 */
	public boolean isSigned()
	{
		return signed;
	}

	/**
	 * Sets whether negative numbers are allowed.
	 * 
	 * @param pSigned <code>true</code> if signed
	 */
	public void setSigned(boolean pSigned)
	{
		signed = pSigned;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public BigDecimalDataType clone()
	{
		return (BigDecimalDataType)super.clone();
	}

}	// BigDecimalDataType
