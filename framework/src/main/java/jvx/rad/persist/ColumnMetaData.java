/*
 * Describes one storage column in SQL terms and turns that description into model objects. A
 * column starts as nullable, writable and signed, with type VARCHAR; the typed constructor also
 * derives a label from the name. getDataType maps the java.sql.Types code, precision and scale
 * onto a model data type. createColumnDefinition combines that type with the label, nullability,
 * write access, default value and allowed values into a ColumnDefinition, which
 * MetaData.createRowDefinition collects for every column.
 */
package jvx.rad.persist;

import java.io.Serializable;
import java.sql.Types;

import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.model.datatype.BinaryDataType;
import jvx.rad.model.datatype.BooleanDataType;
import jvx.rad.model.datatype.IDataType;
import jvx.rad.model.datatype.ObjectDataType;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.model.datatype.TimestampDataType;
import jvx.rad.model.reference.StorageReferenceDefinition;

/**
 * The <code>ColumnMetaData</code> describes one column of a storage: its name, label, SQL type
 * ({@link java.sql.Types}), size, nullability, write access, default and allowed values and the storage
 * that it links to.
 */
public class ColumnMetaData implements Serializable
{
	/** the serial version. */
	private static final long serialVersionUID = 1L;

	/** the column name. */
	private String name;

	/** the label. */
	private String label;

	/** the type identifier ({@link java.sql.Types}). */
	private int typeIdentifier = Types.VARCHAR;

	/** the precision (for text the length). */
	private int precision;

	/** the scale. */
	private int scale;

	/** whether the column takes <code>null</code>. */
	private boolean nullable = true;

	/** whether the column is written back. */
	private boolean writable = true;

	/** whether the database fills the column. */
	private boolean autoIncrement;

	/** whether a number column is signed. */
	private boolean signed = true;

	/** the default value. */
	private Object defaultValue;

	/** the allowed values. */
	private Object[] allowedValues;

	/** the storage that the column links to. */
	private StorageReferenceDefinition linkReference;

	/**
	 * Creates a <code>ColumnMetaData</code> without name.
	 */
	public ColumnMetaData()
	{
	}

	/**
	 * Creates a text <code>ColumnMetaData</code>.
	 * 
	 * @param pName the column name
	 */
	public ColumnMetaData(String pName)
	{
		// Delegates so that a plain name also gets type VARCHAR and a derived label.
		this(pName, Types.VARCHAR);
	}

	/**
	 * Creates a <code>ColumnMetaData</code> of a type.
	 * 
	 * @param pName the column name
	 * @param pTypeIdentifier the type ({@link java.sql.Types})
	 */
	public ColumnMetaData(String pName, int pTypeIdentifier)
	{
		name = pName;
		typeIdentifier = pTypeIdentifier;
		// The label follows the name only here; a later setName leaves the label as it is.
		label = getDefaultLabel(pName);
	}

	/**
	 * Gets the label a column name gets by default (the same label a model column definition gets, for
	 * example <code>FIRST_NAME</code> becomes <code>First Name</code>).
	 * 
	 * @param pColumnName the column name
	 * @return the label, or <code>null</code> for a <code>null</code> name
	 */
	public static String getDefaultLabel(String pColumnName)
	{
		// Returns null for a missing name instead of passing null on to
		// ColumnDefinition.createDefaultLabel.
		if (pColumnName == null)
		{
			return null;
		}

		return ColumnDefinition.createDefaultLabel(pColumnName);
	}

	/**
	 * Gets the column name.
	 * 
	 * @return the column name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Sets the column name.
	 * 
	 * @param pName the column name
	 */
	public void setName(String pName)
	{
		name = pName;
	}

	/**
	 * Gets the label.
	 * 
	 * @return the label
	 */
	public String getLabel()
	{
		return label;
	}

	/**
	 * Sets the label.
	 * 
	 * @param pLabel the label
	 */
	public void setLabel(String pLabel)
	{
		label = pLabel;
	}

	/**
	 * Gets the type ({@link java.sql.Types}).
	 * 
	 * @return the type identifier
	 */
	public int getTypeIdentifier()
	{
		return typeIdentifier;
	}

	/**
	 * Sets the type ({@link java.sql.Types}).
	 * 
	 * @param pTypeIdentifier the type identifier
	 */
	public void setTypeIdentifier(int pTypeIdentifier)
	{
		typeIdentifier = pTypeIdentifier;
	}

	/**
	 * Gets the precision (for text columns the length).
	 * 
	 * @return the precision
	 */
	public int getPrecision()
	{
		return precision;
	}

	/**
	 * Sets the precision (for text columns the length).
	 * 
	 * @param pPrecision the precision
	 */
	public void setPrecision(int pPrecision)
	{
		precision = pPrecision;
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
	 * Sets the scale.
	 * 
	 * @param pScale the scale
	 */
	public void setScale(int pScale)
	{
		scale = pScale;
	}

	/**
	 * Tells whether the column takes <code>null</code>.
	 * 
	 * @return <code>true</code> if nullable
	 */
	public boolean isNullable()
	{
		return nullable;
	}

	/**
	 * Sets whether the column takes <code>null</code>.
	 * 
	 * @param pNullable <code>true</code> if nullable
	 */
	public void setNullable(boolean pNullable)
	{
		nullable = pNullable;
	}

	/**
	 * Tells whether the column is written back.
	 * 
	 * @return <code>true</code> if writable
	 */
	public boolean isWritable()
	{
		return writable;
	}

	/**
	 * Sets whether the column is written back.
	 * 
	 * @param pWritable <code>true</code> if writable
	 */
	public void setWritable(boolean pWritable)
	{
		writable = pWritable;
	}

	/**
	 * Tells whether the database fills the column (identity, serial).
	 * 
	 * @return <code>true</code> if auto increment
	 */
	public boolean isAutoIncrement()
	{
		return autoIncrement;
	}

	/**
	 * Sets whether the database fills the column.
	 * 
	 * @param pAutoIncrement <code>true</code> if auto increment
	 */
	public void setAutoIncrement(boolean pAutoIncrement)
	{
		autoIncrement = pAutoIncrement;
	}

	/**
	 * Tells whether a number column is signed.
	 * 
	 * @return <code>true</code> if signed
	 */
	public boolean isSigned()
	{
		return signed;
	}

	/**
	 * Sets whether a number column is signed.
	 * 
	 * @param pSigned <code>true</code> if signed
	 */
	public void setSigned(boolean pSigned)
	{
		signed = pSigned;
	}

	/**
	 * Gets the default value.
	 * 
	 * @return the default value
	 */
	public Object getDefaultValue()
	{
		return defaultValue;
	}

	/**
	 * Sets the default value.
	 * 
	 * @param pDefaultValue the default value
	 */
	public void setDefaultValue(Object pDefaultValue)
	{
		defaultValue = pDefaultValue;
	}

	/**
	 * Gets the allowed values.
	 * 
	 * @return the allowed values, or <code>null</code> for any value
	 */
	public Object[] getAllowedValues()
	{
		return allowedValues;
	}

	/**
	 * Sets the allowed values.
	 * 
	 * @param pAllowedValues the allowed values, or <code>null</code> for any value
	 */
	public void setAllowedValues(Object[] pAllowedValues)
	{
		// The array is stored as passed, not copied, so later changes the caller makes to it show
		// up here.
		allowedValues = pAllowedValues;
	}

	/**
	 * Gets the storage that the column links to (a lookup).
	 * 
	 * @return the link reference, or <code>null</code>
	 */
	public StorageReferenceDefinition getLinkReference()
	{
		return linkReference;
	}

	/**
	 * Sets the storage that the column links to.
	 * 
	 * @param pLinkReference the link reference
	 */
	public void setLinkReference(StorageReferenceDefinition pLinkReference)
	{
		// The link reference is what keeps a non-writable column editable in
		// createColumnDefinition.
		linkReference = pLinkReference;
	}

	/**
	 * Gets the model data type for the type, precision and scale of this column.
	 * 
	 * @return the data type
	 */
	public IDataType getDataType()
	{
		// Groups the SQL codes into text, number, date/time, boolean and binary. Any other code,
		// e.g. ARRAY or OTHER, becomes an ObjectDataType.
		switch (typeIdentifier)
		{
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
			case Types.NCHAR:
			case Types.NVARCHAR:
			case Types.LONGNVARCHAR:
			case Types.CLOB:
			case Types.NCLOB:
			case Types.SQLXML:
				StringDataType sdt = new StringDataType();
				// Only a positive, finite length sets the size. Precision 40 gives size 40, while
				// 0 and Integer.MAX_VALUE leave the size unset.
				if (precision > 0 && precision < Integer.MAX_VALUE)
				{
					sdt.setSize(precision);
				}
				return sdt;
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
			case Types.BIGINT:
			case Types.DECIMAL:
			case Types.NUMERIC:
			case Types.REAL:
			case Types.FLOAT:
			case Types.DOUBLE:
				// All integer, decimal and floating-point codes map to the same
				// BigDecimalDataType; only precision, scale and sign tell them apart.
				BigDecimalDataType bdt = new BigDecimalDataType();
				if (precision > 0)
				{
					bdt.setPrecision(precision);
				}
				// Scale is applied only when a precision is known and only to exact types.
				// DECIMAL(10,2) gets precision 10 and scale 2; DOUBLE with precision 15 gets
				// precision 15 and no scale; a negative scale or a precision of 0 sets no scale.
				if (precision > 0 && scale >= 0 && typeIdentifier != Types.REAL && typeIdentifier != Types.FLOAT && typeIdentifier != Types.DOUBLE)
				{
					bdt.setScale(scale);
				}
				// The sign is always passed on, so an unsigned column keeps that flag even without
				// a precision.
				bdt.setSigned(signed);
				return bdt;
			case Types.DATE:
			case Types.TIME:
			case Types.TIMESTAMP:
			case Types.TIME_WITH_TIMEZONE:
			case Types.TIMESTAMP_WITH_TIMEZONE:
				// Dates and times alike, with or without a time zone, become a TimestampDataType.
				return new TimestampDataType();
			case Types.BIT:
			case Types.BOOLEAN:
				return new BooleanDataType();
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.LONGVARBINARY:
			case Types.BLOB:
				return new BinaryDataType();
			default:
				return new ObjectDataType();
		}
	}

	/**
	 * Creates the model column definition for this column. A linked column that the storage doesn't write (a
	 * column that a link joins from the referenced table) is edited with the link's cell editor, like the
	 * columns the storage writes.
	 * 
	 * @return the column definition
	 * @throws ModelException if the definition can not be created
	 */
	public ColumnDefinition createColumnDefinition() throws ModelException
	{
		// Each call builds a new definition with a fresh data type from getDataType, so later
		// changes to that definition don't reach this object.
		ColumnDefinition cd = new ColumnDefinition(name, getDataType());

		cd.setLabel(label);
		cd.setNullable(nullable);
		// A link reference overrides missing write access. Writable true gives readOnly false and
		// writable true. Writable false with a link gives readOnly false and writable true.
		// Writable false without a link gives readOnly true and writable false.
		cd.setReadOnly(!writable && linkReference == null);
		cd.setWritable(writable || linkReference != null);
		cd.setDefaultValue(defaultValue);
		// The default value and allowed values are passed on as held here; allowedValues is the
		// same array that setAllowedValues received.
		cd.setAllowedValues(allowedValues);

		return cd;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		// Prints the numeric type code, e.g. NAME(12) for VARCHAR.
		return name + "(" + typeIdentifier + ")";
	}
}
