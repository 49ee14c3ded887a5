/*
 * Connects to PostgreSQL and adds three behaviours to the shared DBAccess logic: row paging,
 * allowed column values read from the catalog, and clearing the cached meta data after a structure
 * change. Any statement run through executeStatement is checked after it succeeds, and if it is
 * DDL the cached meta data is dropped. getAllowedValues runs one catalog query per table and reads
 * the quoted literals out of each single-column check constraint. The map it returns is keyed by
 * the column name as createName gives it.
 */
package com.obnodor.rad.persist.jdbc;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jvx.rad.persist.DataSourceException;

/**
 * The <code>PostgreSQLDBAccess</code> is the {@link DBAccess} for PostgreSQL: unquoted names are stored in
 * lower case, rows are paged with <code>LIMIT</code> and <code>OFFSET</code>, check constraints that list
 * the values of a column give its allowed values, and changes of the table
 * structure made through {@link #executeStatement(String, Object...)} are tracked: they clear the cached meta
 * data of this access.
 */
public class PostgreSQLDBAccess extends DBAccess
{
	/** a quoted literal in a constraint definition. */
	private static final Pattern LITERAL = Pattern.compile("'((?:[^']|'')*)'");

	/** the check constraints on one column of a table. */
	private static final String SELECT_CHECKS = "SELECT a.attname, pg_get_constraintdef(c.oid) "
			                                    + "FROM pg_constraint c "
			                                    + "JOIN pg_class t ON t.oid = c.conrelid "
			                                    + "JOIN pg_namespace n ON n.oid = t.relnamespace "
			                                    + "JOIN pg_attribute a ON a.attrelid = t.oid AND a.attnum = c.conkey[1] "
			                                    + "WHERE c.contype = 'c' AND array_length(c.conkey, 1) = 1 "
			                                    + "AND t.relname = ? AND n.nspname = COALESCE(?, current_schema())";

	/** whether structure changes clear the cached meta data. */
	private boolean createTrackMetaDataChangeTrigger = true;

	/**
	 * Creates a new <code>PostgreSQLDBAccess</code> with the PostgreSQL driver, which opening loads: a driver in
	 * a web application's libraries is registered only when its class is loaded there.
	 */
	public PostgreSQLDBAccess()
	{
		setDriver("org.postgresql.Driver");
	}

	/**
	 * Sets whether changes of the table structure (<code>CREATE</code>, <code>ALTER</code>, <code>DROP</code>,
	 * <code>COMMENT</code>) made through this access clear its cached meta data. Callers that clear the
	 * meta data themselves turn it off.
	 * 
	 * @param pCreate <code>true</code> to track structure changes
	 */
	public void setCreateTrackMetaDataChangeTrigger(boolean pCreate)
	{
		createTrackMetaDataChangeTrigger = pCreate;
	}

	/**
	 * Tells whether changes of the table structure clear the cached meta data.
	 * 
	 * @return <code>true</code> if structure changes are tracked
	 */
	public boolean isCreateTrackMetaDataChangeTrigger()
	{
		return createTrackMetaDataChangeTrigger;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int executeStatement(String pSql, Object... pParameters) throws SQLException, DataSourceException
	{
		// The statement runs first, so a statement that throws leaves the cached meta data as it
		// was.
		int result = super.executeStatement(pSql, pParameters);

		// Tracking can be switched off with setCreateTrackMetaDataChangeTrigger, and then DDL run
		// here leaves the cache untouched.
		if (createTrackMetaDataChangeTrigger && isStructureChange(pSql))
		{
			clearOwnMetaData();
		}

		return result;
	}

	/**
	 * Tells whether a statement changes the table structure.
	 * 
	 * @param pSql the statement
	 * @return <code>true</code> for DDL statements
	 */
	private static boolean isStructureChange(String pSql)
	{
		// Trimming and upper-casing let leading blanks and lower-case keywords match, so " alter
		// table x" counts as a structure change.
		String sql = pSql.trim().toUpperCase();

		return sql.startsWith("CREATE ") || sql.startsWith("ALTER ") || sql.startsWith("DROP ") || sql.startsWith("COMMENT ") || sql.startsWith("RENAME ");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String createPagedSelect(String pSql, int pFromRow, int pRowCount)
	{
		// For rows 20 to 29 the call gets pFromRow 20 and pRowCount 10, and the result is "<sql>
		// LIMIT 10 OFFSET 20".
		return pSql + " LIMIT " + pRowCount + " OFFSET " + pFromRow;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<String, Object[]> getAllowedValues(String pCatalog, String pSchema, String pTable) throws DataSourceException
	{
		Map<String, Object[]> result = new HashMap<String, Object[]>();

		PreparedStatement ps = getPreparedStatement(SELECT_CHECKS);

		try
		{
			ps.setString(1, toPattern(pTable));
			ps.setString(2, toPattern(pSchema));

			ResultSet rs = ps.executeQuery();

			try
			{
				while (rs.next())
				{
					String definition = rs.getString(2);

					// Only definitions that list values, rendered as "= ANY" or " IN (", are used.
					// Other checks such as "x > 0" are skipped even if they hold quoted text.
					if (definition != null && (definition.contains("= ANY") || definition.toUpperCase().contains(" IN (")))
					{
						List<Object> values = new ArrayList<Object>();

						Matcher matcher = LITERAL.matcher(definition);

						while (matcher.find())
						{
							// Each quoted literal becomes one allowed value, always as a String,
							// with doubled quotes collapsed to one.
							values.add(matcher.group(1).replace("''", "'"));
						}

						if (!values.isEmpty())
						{
							// If a column has more than one listing constraint, the later row
							// overwrites the earlier one. A constraint with no quoted literals
							// adds no entry.
							result.put(createName(rs.getString(1)).getName(), values.toArray());
						}
					}
				}
			}
			finally
			{
				rs.close();
			}
		}
		catch (SQLException se)
		{
			// The SQLException is wrapped with the table name so the caller gets a
			// DataSourceException. The finally block still closes the statement.
			throw new DataSourceException("Read check constraints of " + pTable + " failed!", se);
		}
		finally
		{
			closeQuietly(ps);
		}

		return result;
	}
}
