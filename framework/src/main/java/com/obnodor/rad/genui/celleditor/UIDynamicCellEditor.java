/*
 * Stores a value of any of several types in a single text column by prefixing its type name, and
 * reads it back with that type. setValue picks the prefix from the runtime class of the value, and
 * getValue splits the stored text at the first colon and parses the rest with the prefix's type.
 * The editor itself is a plain platform text cell editor, so the user sees and edits the stored
 * text.
 */
package com.obnodor.rad.genui.celleditor;

import java.math.BigDecimal;
import java.sql.Timestamp;

import jvx.rad.genui.UIFactoryManager;
import jvx.rad.genui.celleditor.UICellEditor;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.ui.celleditor.ITextCellEditor;

/**
 * The <code>UIDynamicCellEditor</code> edits values of changing types in a text column. The column keeps
 * the value together with its type, as <code>&lt;type&gt;:&lt;text&gt;</code> (types: String, BigDecimal,
 * Long, Boolean, Timestamp as milliseconds), so that the value is read back with its type. The user edits
 * the text of the value.
 */
public class UIDynamicCellEditor extends UICellEditor<ITextCellEditor>
{
	/**
	 * Creates a new <code>UIDynamicCellEditor</code>.
	 */
	public UIDynamicCellEditor()
	{
		super(UIFactoryManager.getFactory().createTextCellEditor());
	}

	/**
	 * Gets the value of a column, with the type it was stored with.
	 *
	 * @param pDataRow the data row
	 * @param pColumnName the column name
	 * @return the value
	 * @throws ModelException if the value can't be read
	 */
	public static Object getValue(IDataRow pDataRow, String pColumnName) throws ModelException
	{
		Object stored = pDataRow.getValue(pColumnName);

		// Values that are not text (including null) were not written by setValue and are returned
		// as they are.
		if (!(stored instanceof String))
		{
			return stored;
		}

		String text = (String)stored;

		int pos = text.indexOf(':');

		// No colon (-1) or a colon at the very start (0) means there is no type prefix, so the
		// whole text is the value.
		if (pos <= 0)
		{
			return text;
		}

		String type = text.substring(0, pos);
		// Only the first colon splits, so "String:a:b" gives type "String" and value "a:b".
		String value = text.substring(pos + 1);

		try
		{
			if ("String".equals(type))
			{
				return value;
			}
			else if ("BigDecimal".equals(type))
			{
				return new BigDecimal(value);
			}
			else if ("Long".equals(type))
			{
				return Long.valueOf(value);
			}
			else if ("Boolean".equals(type))
			{
				return Boolean.valueOf(value);
			}
			else if ("Timestamp".equals(type))
			{
				return new Timestamp(Long.parseLong(value));
			}
		}
		catch (NumberFormatException nfe)
		{
			// Only the numeric parsers throw here; Boolean.valueOf never does and yields false for
			// any text but "true" (ignoring case).
			throw new ModelException("Invalid " + type + " value '" + value + "' in column " + pColumnName, nfe);
		}

		// An unknown prefix returns the whole stored text, prefix included.
		return text;
	}

	/**
	 * Sets the value of a column together with its type.
	 *
	 * @param pDataRow the data row
	 * @param pColumnName the column name
	 * @param pValue the value: a String, BigDecimal, Number, Boolean, Date or <code>null</code>
	 * @throws ModelException if the value can't be set
	 */
	public static void setValue(IDataRow pDataRow, String pColumnName, Object pValue) throws ModelException
	{
		String stored;

		if (pValue == null)
		{
			stored = null;
		}
		else if (pValue instanceof BigDecimal || pValue instanceof Double || pValue instanceof Float)
		{
			// Going through toString keeps the decimal text: Double 0.1 becomes "BigDecimal:0.1",
			// not its binary expansion, and toPlainString writes 1E+3 as "1000".
			stored = "BigDecimal:" + new BigDecimal(pValue.toString()).toPlainString();
		}
		else if (pValue instanceof Number)
		{
			// Every other Number is kept as a whole number: Integer 42 gives "Long:42".
			stored = "Long:" + ((Number)pValue).longValue();
		}
		else if (pValue instanceof Boolean)
		{
			stored = "Boolean:" + pValue;
		}
		else if (pValue instanceof java.util.Date)
		{
			// Any Date, not only Timestamp, is stored as epoch milliseconds and read back as a
			// Timestamp.
			stored = "Timestamp:" + ((java.util.Date)pValue).getTime();
		}
		else
		{
			stored = "String:" + pValue;
		}

		pDataRow.setValue(pColumnName, stored);
	}
}
