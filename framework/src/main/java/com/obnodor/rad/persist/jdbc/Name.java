/*
 * Holds three spellings of one database object name. Equality and hashing look only at the real
 * and quoted names, so two Names that differ just in their application name are equal. The quoted
 * name is the only field that can change after construction.
 */
package com.obnodor.rad.persist.jdbc;

import java.io.Serializable;

/**
 * A <code>Name</code> is the name of a database object (schema, table, column) in three forms: the name
 * as the application uses it, the real name as the database stores it, and the quoted name to use in
 * SQL. Names are written to data exports, so they are serializable.
 */
public class Name implements Serializable
{
	/** the name as the application uses it. */
	private String name;

	/** the name as the database stores it. */
	private String realName;

	/** the name to use in SQL. */
	private String quotedName;

	/**
	 * Creates a <code>Name</code> whose name and real name are the same.
	 * 
	 * @param pRealName the name as the database stores it
	 * @param pQuotedName the name to use in SQL
	 */
	public Name(String pRealName, String pQuotedName)
	{
		// Delegating makes the application name equal to the real name.
		this(pRealName, pRealName, pQuotedName);
	}

	/**
	 * Creates a <code>Name</code>.
	 * 
	 * @param pName the name as the application uses it
	 * @param pRealName the name as the database stores it
	 * @param pQuotedName the name to use in SQL
	 */
	public Name(String pName, String pRealName, String pQuotedName)
	{
		name = pName;
		realName = pRealName;
		quotedName = pQuotedName;
	}

	/**
	 * Gets the name as the application uses it.
	 * 
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Gets the name as the database stores it.
	 * 
	 * @return the real name
	 */
	public String getRealName()
	{
		return realName;
	}

	/**
	 * Gets the name to use in SQL.
	 * 
	 * @return the quoted name
	 */
	public String getQuotedName()
	{
		return quotedName;
	}

	/**
	 * Sets the name to use in SQL.
	 * 
	 * @param pQuotedName the quoted name
	 */
	public void setQuotedName(String pQuotedName)
	{
		// Since equals, hashCode, toString and isQuoted read this field, a Name's hash changes
		// with it.
		quotedName = pQuotedName;
	}

	/**
	 * Tells whether the SQL form of the name is quoted.
	 * 
	 * @return <code>true</code> if the quoted name is enclosed in quotes
	 */
	public boolean isQuoted()
	{
		// The check is delegated to the static DBAccess.isQuoted with the current quoted name, so
		// it follows any later setQuotedName.
		return DBAccess.isQuoted(quotedName);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object pObject)
	{
		if (this == pObject)
		{
			return true;
		}
		if (!(pObject instanceof Name))
		{
			return false;
		}

		Name other = (Name)pObject;

		// Objects.equals treats two nulls as equal, so Names with a null quoted name can still
		// match on real name.
		return java.util.Objects.equals(realName, other.realName) && java.util.Objects.equals(quotedName, other.quotedName);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode()
	{
		return java.util.Objects.hash(realName, quotedName);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		// Falls back to the real name when no quoted name is set, so Name("ID", null) prints ID.
		return quotedName != null ? quotedName : realName;
	}
}
