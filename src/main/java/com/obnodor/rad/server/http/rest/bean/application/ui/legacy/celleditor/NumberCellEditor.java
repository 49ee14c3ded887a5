/*
 * Describes a number editor by a format pattern, a language code, length, precision, scale and a
 * sign flag. The inherited constructor sets the kind to NumberCellEditor. The int fields start at
 * 0 and the flag at false until set, and no setter checks ranges or relations between them.
 */
package com.obnodor.rad.server.http.rest.bean.application.ui.legacy.celleditor;

/**
 * The <code>NumberCellEditor</code> describes a number editor of a legacy client.
 */
public class NumberCellEditor extends CellEditor
{
	/** number format pattern. */
	private String numberFormat;
	
	/** language code. */
	private String languageCode;
	
	/** maximum length. */
	private int length;
	
	/** precision. */
	private int precision;
	
	/** scale. */
	private int scale;
	
	/** whether negative numbers are allowed. */
	private boolean signed;
	
	/**
	 * Initializes a new instance of <code>NumberCellEditor</code>.
	 */
	public NumberCellEditor()
	{
	}
	
	/**
	 * Sets the number format pattern.
	 * 
	 * @param pNumberFormat the number format pattern
	 */
	public void setNumberFormat(String pNumberFormat)
	{
		// Stored as text without being applied or checked here.
		numberFormat = pNumberFormat;
	}
	
	/**
	 * Gets the number format pattern.
	 * 
	 * @return the number format pattern
	 */
	public String getNumberFormat()
	{
		return numberFormat;
	}
	
	/**
	 * Sets the language code.
	 * 
	 * @param pLanguageCode the language code
	 */
	public void setLanguageCode(String pLanguageCode)
	{
		// Held separately from the pattern; null is stored as given.
		languageCode = pLanguageCode;
	}
	
	/**
	 * Gets the language code.
	 * 
	 * @return the language code
	 */
	public String getLanguageCode()
	{
		return languageCode;
	}
	
	/**
	 * Sets the maximum length.
	 * 
	 * @param pLength the maximum length
	 */
	public void setLength(int pLength)
	{
		// No range check is made, so zero or negative lengths are stored as given.
		length = pLength;
	}
	
	/**
	 * Gets the maximum length.
	 * 
	 * @return the maximum length
	 */
	public int getLength()
	{
		return length;
	}
	
	/**
	 * Sets the precision.
	 * 
	 * @param pPrecision the precision
	 */
	public void setPrecision(int pPrecision)
	{
		// Precision and scale are independent fields, and nothing ensures that scale is not larger
		// than precision; e.g. precision 5 with scale 7 is stored as given.
		precision = pPrecision;
	}
	
	/**
	 * Gets the precision.
	 * 
	 * @return the precision
	 */
	public int getPrecision()
	{
		return precision;
	}
	
	/**
	 * Sets the scale.
	 * 
	 * @param pScale the scale
	 */
	public void setScale(int pScale)
	{
		scale = pScale;
	}
	
	/**
	 * Gets the scale.
	 * 
	 * @return the scale
	 */
	public int getScale()
	{
		return scale;
	}
	
	/**
	 * Sets the whether negative numbers are allowed.
	 * 
	 * @param pSigned the whether negative numbers are allowed
	 */
	public void setSigned(boolean pSigned)
	{
		// Defaults to false, so the flag stays false on a new description until this is called
		// with true.
		signed = pSigned;
	}
	
	/**
	 * Gets the whether negative numbers are allowed.
	 * 
	 * @return the whether negative numbers are allowed
	 */
	public boolean isSigned()
	{
		return signed;
	}

}	// NumberCellEditor
