/*
 * Pages rows for SQLite; every other access behaviour comes unchanged from DBAccess.
 */
package com.obnodor.rad.persist.jdbc;

/**
 * The <code>SQLiteDBAccess</code> is the {@link DBAccess} for SQLite database files
 * (<code>jdbc:sqlite:path</code>): rows are paged with <code>LIMIT</code> and <code>OFFSET</code>.
 */
public class SQLiteDBAccess extends DBAccess
{
	/**
	 * Creates a new <code>SQLiteDBAccess</code>. Set the URL, then open it.
	 */
	public SQLiteDBAccess()
	{
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String createPagedSelect(String pSql, int pFromRow, int pRowCount)
	{
		// With pFromRow 0 and pRowCount 50 the first page is "<sql> LIMIT 50 OFFSET 0".
		return pSql + " LIMIT " + pRowCount + " OFFSET " + pFromRow;
	}
}
