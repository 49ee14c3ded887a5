/*
 * Holds a column's server-side meta data: the inherited client attributes plus the Name that SQL
 * needs and the database's type name. createColumnMetaData copies the client attributes into a
 * plain ColumnMetaData, so the server-only fields never leave the server.
 */
package com.obnodor.rad.persist.jdbc;

import jvx.rad.persist.ColumnMetaData;

/**
 * The <code>ServerColumnMetaData</code> is the server side description of a database column: the
 * {@link ColumnMetaData} the client gets, plus the column's {@link Name} and its SQL type name.
 */
public class ServerColumnMetaData extends ColumnMetaData
{
	/** the column name in its database forms. */
	private Name columnName;

	/** the SQL type name as the database reports it. */
	private String sqlTypeName;

	/**
	 * Creates a <code>ServerColumnMetaData</code> for a column.
	 * 
	 * @param pColumnName the column name
	 * @param pTypeIdentifier the type ({@link java.sql.Types})
	 */
	public ServerColumnMetaData(Name pColumnName, int pTypeIdentifier)
	{
		// The inherited name is always Name.getName(), so getName() and getColumnName().getName()
		// agree.
		super(pColumnName.getName(), pTypeIdentifier);

		columnName = pColumnName;
	}

	/**
	 * Gets the column name in its database forms.
	 * 
	 * @return the column name
	 */
	public Name getColumnName()
	{
		return columnName;
	}

	/**
	 * Gets the name to use in SQL.
	 * 
	 * @return the quoted name
	 */
	public String getQuotedName()
	{
		return columnName.getQuotedName();
	}

	/**
	 * Gets the SQL type name as the database reports it (for example <code>varchar</code>).
	 * 
	 * @return the SQL type name
	 */
	public String getSQLTypeName()
	{
		return sqlTypeName;
	}

	/**
	 * Sets the SQL type name.
	 * 
	 * @param pSQLTypeName the SQL type name
	 */
	public void setSQLTypeName(String pSQLTypeName)
	{
		sqlTypeName = pSQLTypeName;
	}

	/**
	 * Creates the client side description of this column, whose type is the type of its data type.
	 * 
	 * @return a {@link ColumnMetaData} with the same values
	 */
	public ColumnMetaData createColumnMetaData()
	{
		// The type comes from getDataType() and not from the constructor argument, so the client
		// sees the identifier of the data type this column now has.
		ColumnMetaData cmd = new ColumnMetaData(getName(), getDataType().getTypeIdentifier());

		// Attributes are copied one by one. An attribute added to ColumnMetaData reaches the
		// client only if a line for it is added here.
		cmd.setLabel(getLabel());
		cmd.setPrecision(getPrecision());
		cmd.setScale(getScale());
		cmd.setNullable(isNullable());
		cmd.setWritable(isWritable());
		cmd.setAutoIncrement(isAutoIncrement());
		cmd.setSigned(isSigned());
		cmd.setDefaultValue(getDefaultValue());
		cmd.setAllowedValues(getAllowedValues());
		cmd.setLinkReference(getLinkReference());

		return cmd;
	}
}
