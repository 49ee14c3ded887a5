/*
 * Holds texts as String and converts bytes, character arrays and other objects to text, optionally
 * cutting trailing whitespace and refusing texts longer than getSize(). convertToString can pass
 * the shown text through an ITranslator, while values from convertToTypeClass are never
 * translated. The trim flag and the translator belong to the instance and are shared with a clone.
 */
package jvx.rad.model.datatype;

import java.nio.charset.StandardCharsets;
import java.sql.Types;

import jvx.rad.model.ModelException;
import jvx.rad.model.ui.ICellEditor;
import jvx.rad.util.ITranslator;

/**
 * The data type of texts, with a maximum length.
 */
public class StringDataType extends DataType
{
	/** the type identifier. */
	public static final int TYPE_IDENTIFIER = Types.VARCHAR;
	
	/** whether trailing blanks are removed. */
	private boolean autoTrimEnd = false;
	
	/** translates the shown texts. */
	private ITranslator translator;

	/**
	 * Creates a text type.
	 */
	public StringDataType()
	{
	}

	/**
	 * Creates a text type with a maximum length.
	 * 
	 * @param pSize the maximum number of characters
	 */
	public StringDataType(int pSize)
	{
		// The size counts the chars of the String after any trimming.
		setSize(pSize);
	}

	/**
	 * Creates a text type with a cell editor.
	 * 
	 * @param pCellEditor the cell editor
	 */
	public StringDataType(ICellEditor pCellEditor)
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
		return String.class;
	}

	/**
	 * Converts a value to text; bytes are read as UTF-8. Trailing blanks are removed when auto trim is on.
	 * 
	 * @param pObject the value
	 * @return the text
	 * @throws ModelException if the text is longer than the size
	 */
	public Object convertToTypeClass(Object pObject) throws ModelException
	{
		if (pObject == null)
		{
			return null;
		}
		
		String sValue;
		
		if (pObject instanceof String)
		{
			sValue = (String)pObject;
		}
		else if (pObject instanceof byte[])
		{
			// Bytes are read as UTF-8, the same charset BinaryDataType uses.
			sValue = new String((byte[])pObject, StandardCharsets.UTF_8);
		}
		else if (pObject instanceof char[])
		{
			sValue = new String((char[])pObject);
		}
		else
		{
			// Other objects, numbers included, become their toString text, so a BigDecimal 12.50
			// becomes "12.50".
			sValue = pObject.toString();
		}
		
		// Only the end is trimmed, using Character.isWhitespace, which also covers tabs and line
		// breaks: " a \t" becomes " a".
		if (autoTrimEnd)
		{
			int iEnd = sValue.length();
			while (iEnd > 0 && Character.isWhitespace(sValue.charAt(iEnd - 1)))
			{
				iEnd--;
			}
			sValue = sValue.substring(0, iEnd);
		}
		
		// The check comes after trimming, so with a size of 3 "abc  " passes as "abc" when auto
		// trim is on and fails when it is off.
		if (sValue.length() > getSize())
		{
			throw new ModelException("Text '" + sValue + "' is longer than " + getSize() + " characters!");
		}
		
		return sValue;
	}

	/**
	 * Gets whether trailing blanks are removed.
	 * 
	 * @return <code>true</code> if trailing blanks are removed
	 */
	public boolean isAutoTrimEnd()
	{
		return autoTrimEnd;
	}

	/**
	 * Sets whether trailing blanks are removed.
	 * 
	 * @param pAutoTrimEnd <code>true</code> to remove trailing blanks
	 */
	public void setAutoTrimEnd(boolean pAutoTrimEnd)
	{
		autoTrimEnd = pAutoTrimEnd;
	}

	/**
	 * Gets the translator of the shown texts.
	 * 
	 * @return the translator
	 */
	public ITranslator getTranslator()
	{
		return translator;
	}

	/**
	 * Sets the translator of the shown texts.
	 * 
	 * @param pTranslator the translator
	 */
	public void setTranslator(ITranslator pTranslator)
	{
		translator = pTranslator;
	}

	/**
	 * Converts a value to its text; the translator, if set, translates it.
	 * 
	 * @param pObject the value
	 * @return the text
	 */
	@Override
	public String convertToString(Object pObject)
	{
		// A null stays null without calling the translator.
		String sValue = super.convertToString(pObject);
		
		if (sValue != null && translator != null)
		{
			// The translator changes only the text shown, never the stored value.
			return translator.translate(sValue);
		}
		
		return sValue;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public StringDataType clone()
	{
		return (StringDataType)super.clone();
	}

}	// StringDataType
