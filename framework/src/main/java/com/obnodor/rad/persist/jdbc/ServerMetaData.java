/*
 * Collects the server-side meta data of a query or table: its columns in order, the primary key as
 * Name objects, the representation columns and the from clause. Columns are looked up by any of
 * their name forms. createMetaData turns the columns and keys into the client's MetaData, leaving
 * out the from clause and the server-only column fields.
 */
package com.obnodor.rad.persist.jdbc;

import java.util.ArrayList;
import java.util.List;

import jvx.rad.persist.MetaData;

/**
 * The <code>ServerMetaData</code> describes the columns of a database query or table on the server: the
 * {@link ServerColumnMetaData} of each column and the primary key.
 */
public class ServerMetaData
{
	/** the columns. */
	private List<ServerColumnMetaData> columns = new ArrayList<ServerColumnMetaData>();

	/** the primary key columns. */
	private Name[] primaryKeyColumnNames;

	/** the representation column names. */
	private String[] representationColumnNames;

	/** the from clause the columns are read from. */
	private String fromClause;

	/**
	 * Creates empty <code>ServerMetaData</code>.
	 */
	public ServerMetaData()
	{
	}

	/**
	 * Adds a column.
	 * 
	 * @param pColumn the column
	 */
	public void addServerColumnMetaData(ServerColumnMetaData pColumn)
	{
		columns.add(pColumn);
	}

	/**
	 * Gets the columns, in column order.
	 * 
	 * @return the columns
	 */
	public ServerColumnMetaData[] getServerColumnMetaData()
	{
		// Returns a new array on each call, so changing the array does not change the column list.
		return columns.toArray(new ServerColumnMetaData[columns.size()]);
	}

	/**
	 * Gets a column by its name.
	 * 
	 * @param pColumnName the column name
	 * @return the column, or <code>null</code>
	 */
	public ServerColumnMetaData getServerColumnMetaData(String pColumnName)
	{
		int index = getServerColumnMetaDataIndex(pColumnName);

		return index >= 0 ? columns.get(index) : null;
	}

	/**
	 * Gets the index of a column.
	 * 
	 * @param pColumnName the column name (name, real name or quoted name)
	 * @return the index, or <code>-1</code>
	 */
	public int getServerColumnMetaDataIndex(String pColumnName)
	{
		// First pass: an exact match on the name, the real name or the quoted name. An exact match
		// on any column wins over a case-insensitive match on an earlier one.
		for (int i = 0, cnt = columns.size(); i < cnt; i++)
		{
			Name name = columns.get(i).getColumnName();

			if (name.getName().equals(pColumnName) || name.getRealName().equals(pColumnName) || pColumnName.equals(name.getQuotedName()))
			{
				return i;
			}
		}

		// Second pass, reached only when nothing matched exactly: a case-insensitive match on the
		// name alone. Asking for "ID" finds a column named "id" here, and the first such column
		// wins.
		for (int i = 0, cnt = columns.size(); i < cnt; i++)
		{
			if (columns.get(i).getName().equalsIgnoreCase(pColumnName))
			{
				return i;
			}
		}

		return -1;
	}

	/**
	 * Gets the names of the columns, in column order.
	 * 
	 * @return the column names
	 */
	public String[] getColumnNames()
	{
		String[] names = new String[columns.size()];

		for (int i = 0; i < names.length; i++)
		{
			names[i] = columns.get(i).getName();
		}

		return names;
	}

	/**
	 * Sets the primary key columns.
	 * 
	 * @param pColumnNames the primary key columns
	 */
	public void setPrimaryKeyColumnNames(Name[] pColumnNames)
	{
		primaryKeyColumnNames = pColumnNames;
	}

	/**
	 * Gets the names of the primary key columns.
	 * 
	 * @return the column names, or <code>null</code> if there is no primary key
	 */
	public String[] getPrimaryKeyColumnNames()
	{
		// null means no primary key was set. It passes through as null, and createMetaData hands
		// it on as null.
		if (primaryKeyColumnNames == null)
		{
			return null;
		}

		String[] names = new String[primaryKeyColumnNames.length];

		for (int i = 0; i < names.length; i++)
		{
			names[i] = primaryKeyColumnNames[i].getName();
		}

		return names;
	}

	/**
	 * Gets the primary key columns.
	 * 
	 * @return the primary key columns, or <code>null</code>
	 */
	public Name[] getPrimaryKeyColumns()
	{
		return primaryKeyColumnNames;
	}

	/**
	 * Sets the names of the columns that represent a row to the user.
	 * 
	 * @param pColumnNames the column names
	 */
	public void setRepresentationColumnNames(String[] pColumnNames)
	{
		representationColumnNames = pColumnNames;
	}

	/**
	 * Sets the from clause the columns are read from (a storage's table with the joins of its links).
	 * 
	 * @param pFromClause the from clause
	 */
	public void setFromClause(String pFromClause)
	{
		fromClause = pFromClause;
	}

	/**
	 * Gets the from clause the columns are read from.
	 * 
	 * @return the from clause
	 */
	public String getFromClause()
	{
		return fromClause;
	}

	/**
	 * Creates the client side {@link MetaData} of these columns.
	 * 
	 * @return the meta data
	 */
	public MetaData createMetaData()
	{
		MetaData md = new MetaData();

		for (ServerColumnMetaData col : columns)
		{
			md.addColumnMetaData(col.createColumnMetaData());
		}

		// The client gets only the plain names of the key columns, not their quoted or real forms.
		md.setPrimaryKeyColumnNames(getPrimaryKeyColumnNames());
		// The array is passed on as set, without a copy.
		md.setRepresentationColumnNames(representationColumnNames);

		return md;
	}
}
