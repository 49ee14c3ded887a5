/*
 * Formats and parses numbers with a configurable DecimalFormat pattern and locale. Each call
 * builds a new format from the current fields via createFormat, so setters take effect on the next
 * call and no format object is kept between calls. Without a pattern, parsing tries a plain
 * decimal literal first, and strict mode turns trailing text into an error instead of ignoring it.
 */
package com.obnodor.util.type;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * Formats and parses numbers with a pattern (see {@link DecimalFormat}). Parsed numbers are
 * {@link BigDecimal}s.
 */
public class NumberUtil
{
	/** the pattern, <code>null</code> for the default number format. */
	private String numberPattern;
	
	/** the locale. */
	private Locale locale;
	
	/** whether parsing requires the whole text to be a number. */
	private boolean strictFormatCheck = false;
	
	/**
	 * Creates a formatter with the default number format.
	 */
	public NumberUtil()
	{
		this(null, null);
	}
	
	/**
	 * Creates a formatter.
	 * 
	 * @param pNumberPattern the pattern, <code>null</code> for the default number format
	 */
	public NumberUtil(String pNumberPattern)
	{
		this(pNumberPattern, null);
	}
	
	/**
	 * Creates a formatter.
	 * 
	 * @param pNumberPattern the pattern, <code>null</code> for the default number format
	 * @param pLocale the locale, <code>null</code> for the default
	 */
	public NumberUtil(String pNumberPattern, Locale pLocale)
	{
		numberPattern = pNumberPattern;
		locale = pLocale;
	}
	
	/**
	 * Sets the pattern.
	 * 
	 * @param pNumberPattern the pattern, <code>null</code> for the default number format
	 */
	public void setNumberPattern(String pNumberPattern)
	{
		numberPattern = pNumberPattern;
	}
	
	/**
	 * Sets whether parsing requires the whole text to be a number.
	 * 
	 * @param pStrict <code>true</code> for strict parsing
	 */
	public void setStrictFormatCheck(boolean pStrict)
	{
		strictFormatCheck = pStrict;
	}
	
	/**
	 * Formats a number.
	 * 
	 * @param pNumber the number
	 * @return the text, or <code>null</code> for <code>null</code>
	 */
	public String format(Object pNumber)
	{
		if (pNumber == null)
		{
			return null;
		}
		
		// Format.format throws IllegalArgumentException for an object it can't format.
		return createFormat().format(pNumber);
	}
	
	/**
	 * Parses a number. Without pattern, a plain number such as <code>12.5</code> is accepted, too,
	 * unless the locale uses a dot as grouping separator.
	 * 
	 * @param pText the text
	 * @return the number (a {@link BigDecimal}), or <code>null</code> for an empty text
	 * @throws ParseException if the text is no number
	 */
	public Number parse(String pText) throws ParseException
	{
		if (StringUtil.isEmpty(pText))
		{
			return null;
		}
		
		String sText = pText.trim();
		
		DecimalFormat format = createFormat();
		
		// The literal is tried only when a dot can't be a grouping separator, because in a German
		// locale 1.000 means one thousand. With an English locale, 12.5 returns BigDecimal 12.5
		// right away.
		if (numberPattern == null && format.getDecimalFormatSymbols().getGroupingSeparator() != '.')
		{
			try
			{
				return new BigDecimal(sText);
			}
			catch (NumberFormatException nfe)
			{
				// try the locale format
			}
		}
		
		// BigDecimal parsing keeps all digits instead of rounding to double.
		format.setParseBigDecimal(true);
		
		ParsePosition pos = new ParsePosition(0);
		
		// Parsing with a ParsePosition doesn't throw: it returns null on failure and leaves the
		// index after the last char used.
		Number number = format.parse(sText, pos);
		
		// In strict mode, 12abc parses 12 with index 2, which differs from length 5, so it throws;
		// otherwise 12 is returned. The offset is the error index if set, else the stop index.
		if (number == null || (strictFormatCheck && pos.getIndex() != sText.length()))
		{
			throw new ParseException("Unparseable number: \"" + pText + "\"", 
					                 pos.getErrorIndex() >= 0 ? pos.getErrorIndex() : pos.getIndex());
		}
		
		// Any other Number type is converted through its text.
		return number instanceof BigDecimal ? number : new BigDecimal(number.toString());
	}
	
	/**
	 * Creates the format.
	 * 
	 * @return the format
	 */
	private DecimalFormat createFormat()
	{
		// A null locale means the JVM default at the time of the call, not at construction.
		Locale loc = locale != null ? locale : LocaleUtil.getDefault();
		
		if (numberPattern != null)
		{
			// The symbols come from the locale, so the pattern #,##0.00 prints 1234.5 as 1.234,50
			// in German.
			return new DecimalFormat(numberPattern, DecimalFormatSymbols.getInstance(loc));
		}
		
		NumberFormat format = NumberFormat.getNumberInstance(loc);
		
		if (format instanceof DecimalFormat)
		{
			DecimalFormat dfmt = (DecimalFormat)format;
			// The default instance stops at 3 fraction digits, and raising the limit to 340 keeps
			// the digits of a double from being rounded off.
			dfmt.setMaximumFractionDigits(340);
			
			return dfmt;
		}
		
		// Used only when the locale's number format is not a DecimalFormat, and it formats at most
		// 3 fraction digits.
		return new DecimalFormat("#,##0.###", DecimalFormatSymbols.getInstance(loc));
	}
	
}	// NumberUtil
