/*
 * Turns a database table, or a query over it, into a row storage. open() reads the meta data
 * through DBAccess: columns, key, default values, allowed values and foreign keys. It keeps that
 * meta data in DBAccess's cache under a key built from every setting that shapes it, and opens one
 * DBStorage per link as a sub storage. Fetch, refetch, insert, update and delete then hand the
 * server meta data and the from clause fixed at open to DBAccess. Each returned row is padded to
 * the width of the client meta data. Settings that shape the meta data take effect only at the
 * next open, since open returns at once while the storage is open.
 */
package com.obnodor.rad.persist.jdbc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.obnodor.rad.persist.AbstractCachedStorage;
import com.obnodor.rad.server.annotation.Accessible;
import com.obnodor.util.ArrayUtil;

import jvx.rad.model.MetaDataCacheOption;
import jvx.rad.model.SortDefinition;
import jvx.rad.model.condition.ICondition;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.model.reference.StorageReferenceDefinition;
import jvx.rad.persist.DataSourceException;
import jvx.rad.persist.ISubStorage;
import jvx.rad.persist.MetaData;

/**
 * The <code>DBStorage</code> is the storage of a database table (or query): it reads the columns, primary
 * key, default values, allowed values and foreign keys of its write back table when it opens, fetches rows
 * with filter (as a parameterised where clause) and sort, and inserts, updates and deletes rows by their
 * primary key.
 * <p>
 * The tables that foreign keys refer to become sub storages, and the foreign key columns link to them; the
 * first text column of a referenced table is joined, named after the foreign key (<code>CLIENT_NAME</code> beside
 * <code>CLIENT_ID</code>), so that the row shows and picks the referenced row by it.
 */
public class DBStorage extends AbstractCachedStorage implements ISubStorage
{
	/** the prefix of a link reference's storage: the sub storage, by name, of the storage that holds the link. */
	public static final String SUBSTORAGE_PREFIX = ".subStorages.";

	/** whether storages read allowed values by default. */
	private static boolean defaultAllowedValues = true;

	/** whether storages link foreign keys by default. */
	private static boolean defaultAutoLinkReference = true;

	/** whether storages read default values by default. */
	private static boolean defaultDefaultValue = true;

	/** the database access. */
	private DBAccess dbAccess;

	/** the table rows are written to. */
	private String writebackTable;

	/** the from clause, or <code>null</code> for the write back table. */
	private String fromClause;

	/** the query columns, or <code>null</code> for all. */
	private String[] queryColumns;

	/** the columns read in addition to the query columns, or <code>null</code>. */
	private String[] additionalQueryColumns;

	/** the text before the query columns (for example <code>DISTINCT</code>), or <code>null</code>. */
	private String beforeQueryColumns;

	/** a fixed where clause of all fetches, or <code>null</code>. */
	private String whereClause;

	/** the text after the where clause (for example <code>GROUP BY</code>), or <code>null</code>. */
	private String afterWhereClause;

	/** a fixed order by clause for fetches without sort. */
	private String orderByClause;

	/** whether foreign keys create sub storages and link references. */
	private boolean autoLinkReference = defaultAutoLinkReference;

	/** whether allowed values are read from check constraints. */
	private boolean allowedValues = defaultAllowedValues;

	/** whether default values are read from the table. */
	private boolean defaultValue = defaultDefaultValue;

	/** whether fetches read only the requested rows (otherwise all rows at once). */
	private boolean lazyFetchEnabled = true;

	/** whether rows are read again after insert and update. */
	private boolean refetch = true;

	/** the meta data cache option. */
	private MetaDataCacheOption metaDataCacheOption = MetaDataCacheOption.Default;

	/** the links created by {@link #createAutomaticLinkReference(String[], String, String[])}. */
	private List<Object[]> manualLinks = new ArrayList<Object[]>();

	/** the server meta data. */
	private ServerMetaData serverMetaData;

	/** the client meta data. */
	private MetaData metaData;

	/** the sub storages. */
	private Map<String, ISubStorage> subStorages;

	/** the from clause used for fetches (with joins of manual links). */
	private String queryFromClause;

	/**
	 * Creates a new <code>DBStorage</code>. Set the database access and the write back table, then open it.
	 */
	public DBStorage()
	{
	}

	//****************************************************************
	// Static defaults
	//****************************************************************

	/**
	 * Tells whether new storages read allowed values.
	 * 
	 * @return <code>true</code> if allowed values are read by default
	 */
	public static boolean isDefaultAllowedValues()
	{
		return defaultAllowedValues;
	}

	/**
	 * Sets whether new storages read allowed values.
	 * 
	 * @param pAllowedValues <code>true</code> to read allowed values by default
	 */
	public static void setDefaultAllowedValues(boolean pAllowedValues)
	{
		// Only storages created afterwards see the change, because the instance fields copy these
		// defaults when they are initialised.
		defaultAllowedValues = pAllowedValues;
	}

	/**
	 * Tells whether new storages link foreign keys.
	 * 
	 * @return <code>true</code> if foreign keys are linked by default
	 */
	public static boolean isDefaultAutoLinkReference()
	{
		return defaultAutoLinkReference;
	}

	/**
	 * Sets whether new storages link foreign keys.
	 * 
	 * @param pAutoLinkReference <code>true</code> to link foreign keys by default
	 */
	public static void setDefaultAutoLinkReference(boolean pAutoLinkReference)
	{
		defaultAutoLinkReference = pAutoLinkReference;
	}

	/**
	 * Tells whether new storages read default values.
	 * 
	 * @return <code>true</code> if default values are read by default
	 */
	public static boolean isDefaultDefaultValue()
	{
		return defaultDefaultValue;
	}

	/**
	 * Sets whether new storages read default values.
	 * 
	 * @param pDefaultValue <code>true</code> to read default values by default
	 */
	public static void setDefaultDefaultValue(boolean pDefaultValue)
	{
		defaultDefaultValue = pDefaultValue;
	}

	//****************************************************************
	// Configuration
	//****************************************************************

	/**
	 * Sets the database access.
	 * 
	 * @param pDBAccess the access (a {@link DBAccess})
	 */
	public void setDBAccess(IDBAccess pDBAccess)
	{
		// Null is accepted and clears the access. Any other IDBAccess implementation is rejected,
		// because the storage relies on DBAccess-only methods such as the meta data cache, quoting
		// and real names.
		if (pDBAccess != null && !(pDBAccess instanceof DBAccess))
		{
			throw new IllegalArgumentException("Unsupported database access: " + pDBAccess.getClass().getName());
		}

		dbAccess = (DBAccess)pDBAccess;
	}

	/**
	 * Gets the database access.
	 * 
	 * @return the access
	 */
	public DBAccess getDBAccess()
	{
		return dbAccess;
	}

	/**
	 * Sets the table rows are written to (<code>TABLE</code> or <code>SCHEMA.TABLE</code>).
	 * 
	 * @param pWritebackTable the table
	 */
	public void setWritebackTable(String pWritebackTable)
	{
		writebackTable = pWritebackTable;
	}

	/**
	 * Gets the table rows are written to.
	 * 
	 * @return the table
	 */
	public String getWritebackTable()
	{
		return writebackTable;
	}

	/**
	 * Gets the schema of the write back table.
	 * 
	 * @return the schema, or <code>null</code> if the table is not qualified
	 */
	public String getWritebackTableSchema()
	{
		// splitSchemaTable gives {schema, table}, so "SALES.ORDERS" yields "SALES" and "ORDERS"
		// yields null.
		return writebackTable == null ? null : DBAccess.splitSchemaTable(writebackTable)[0];
	}

	/**
	 * Sets the from clause (a table, view or join); without, rows are read from the write back table.
	 * 
	 * @param pFromClause the from clause
	 */
	public void setFromClause(String pFromClause)
	{
		fromClause = pFromClause;
	}

	/**
	 * Gets the from clause that rows are read from: the set from clause, or while open the one made from the
	 * write back table.
	 * 
	 * @return the from clause, or <code>null</code> if none is set and the storage is closed
	 */
	public String getFromClause()
	{
		// While the storage is closed, queryFromClause may be unset or left from an earlier open,
		// so only the set clause is reported then. While open, the clause derived in
		// createQueryFromClause is returned.
		return fromClause != null || !isOpen() ? fromClause : queryFromClause;
	}

	/**
	 * Sets the columns to read.
	 * 
	 * @param pQueryColumns the columns (SQL), or <code>null</code> or none for all
	 */
	public void setQueryColumns(String... pQueryColumns)
	{
		// An empty call is stored as null, so setQueryColumns() and setQueryColumns(null) both
		// mean all columns.
		queryColumns = pQueryColumns != null && pQueryColumns.length == 0 ? null : pQueryColumns;
	}

	/**
	 * Gets the columns to read.
	 * 
	 * @return the columns, or <code>null</code> for all
	 */
	public String[] getQueryColumns()
	{
		return queryColumns;
	}

	/**
	 * Sets the columns to read in addition to the query columns (or to all columns).
	 * 
	 * @param pAdditionalQueryColumns the columns (SQL), or <code>null</code> or none
	 */
	public void setAdditionalQueryColumns(String... pAdditionalQueryColumns)
	{
		// The same normalisation applies: an empty call leaves no additional columns.
		additionalQueryColumns = pAdditionalQueryColumns != null && pAdditionalQueryColumns.length == 0 ? null : pAdditionalQueryColumns;
	}

	/**
	 * Gets the columns read in addition to the query columns.
	 * 
	 * @return the columns, or <code>null</code>
	 */
	public String[] getAdditionalQueryColumns()
	{
		return additionalQueryColumns;
	}

	/**
	 * Sets the text before the query columns (for example <code>DISTINCT</code>).
	 * 
	 * @param pBeforeQueryColumns the text, or <code>null</code>
	 */
	public void setBeforeQueryColumns(String pBeforeQueryColumns)
	{
		beforeQueryColumns = pBeforeQueryColumns;
	}

	/**
	 * Gets the text before the query columns.
	 * 
	 * @return the text, or <code>null</code>
	 */
	public String getBeforeQueryColumns()
	{
		return beforeQueryColumns;
	}

	/**
	 * Sets a fixed where clause (without <code>WHERE</code>) that all fetches add to their filter.
	 * 
	 * @param pWhereClause the clause, or <code>null</code>
	 */
	public void setWhereClause(String pWhereClause)
	{
		whereClause = pWhereClause;
	}

	/**
	 * Gets the fixed where clause.
	 * 
	 * @return the clause, or <code>null</code>
	 */
	public String getWhereClause()
	{
		return whereClause;
	}

	/**
	 * Sets the text after the where clause (for example <code>GROUP BY</code>).
	 * 
	 * @param pAfterWhereClause the text, or <code>null</code>
	 */
	public void setAfterWhereClause(String pAfterWhereClause)
	{
		afterWhereClause = pAfterWhereClause;
	}

	/**
	 * Gets the text after the where clause.
	 * 
	 * @return the text, or <code>null</code>
	 */
	public String getAfterWhereClause()
	{
		return afterWhereClause;
	}

	/**
	 * Sets a fixed order by clause (without <code>ORDER BY</code>) for fetches without sort.
	 * 
	 * @param pOrderByClause the clause
	 */
	public void setOrderByClause(String pOrderByClause)
	{
		orderByClause = pOrderByClause;
	}

	/**
	 * Sets whether foreign keys create sub storages and link references.
	 * 
	 * @param pAutoLinkReference <code>true</code> to link
	 */
	public void setAutoLinkReference(boolean pAutoLinkReference)
	{
		autoLinkReference = pAutoLinkReference;
	}

	/**
	 * Sets whether allowed values are read from check constraints.
	 * 
	 * @param pAllowedValues <code>true</code> to read them
	 */
	public void setAllowedValues(boolean pAllowedValues)
	{
		allowedValues = pAllowedValues;
	}

	/**
	 * Sets whether default values are read from the table.
	 * 
	 * @param pDefaultValue <code>true</code> to read them
	 */
	public void setDefaultValue(boolean pDefaultValue)
	{
		defaultValue = pDefaultValue;
	}

	/**
	 * Sets whether fetches read only the requested rows; otherwise each fetch reads all rows.
	 * 
	 * @param pLazyFetchEnabled <code>true</code> to read the requested rows only
	 */
	public void setLazyFetchEnabled(boolean pLazyFetchEnabled)
	{
		lazyFetchEnabled = pLazyFetchEnabled;
	}

	/**
	 * Sets whether rows are read again after insert and update (to get values the database set).
	 * 
	 * @param pRefetch <code>true</code> to read rows again
	 */
	public void setRefetch(boolean pRefetch)
	{
		refetch = pRefetch;
	}

	/**
	 * Sets whether the meta data of the table is cached.
	 * 
	 * @param pOption the option; {@link MetaDataCacheOption#Off} reads the meta data at each open
	 */
	public void setMetaDataCacheOption(MetaDataCacheOption pOption)
	{
		// Null falls back to Default, so open() only ever compares a real option against Off.
		metaDataCacheOption = pOption == null ? MetaDataCacheOption.Default : pOption;
	}

	/**
	 * Links columns of this storage to another table: the columns that exist in the write back table refer
	 * to the key columns of the table, further columns are read from the table (joined by the key).
	 * 
	 * @param pColumns the columns of this storage; the first ones are the key columns of the link
	 * @param pReferencedTable the referenced table
	 * @param pReferencedColumns the columns of the referenced table, in the order of <code>pColumns</code>
	 */
	public void createAutomaticLinkReference(String[] pColumns, String pReferencedTable, String[] pReferencedColumns)
	{
		// Kept as an untyped triple {columns, table, referenced columns}, which other methods read
		// back by index 0, 1 and 2. The list also enters the meta data cache key in open(), so
		// links must be added before opening.
		manualLinks.add(new Object[] {pColumns, pReferencedTable, pReferencedColumns});
	}

	/**
	 * Gets the sub storages: the storages of the tables that foreign keys refer to, by name (a link reference names
	 * its sub storage with {@link #SUBSTORAGE_PREFIX} and the name).
	 * 
	 * @return the sub storages, or <code>null</code> if there are none
	 */
	@Accessible
	public Map<String, ISubStorage> getSubStorages()
	{
		// The map is null until an open finds links, and every open resets it first.
		return subStorages;
	}

	//****************************************************************
	// Open and meta data
	//****************************************************************

	/**
	 * Opens the storage: reads the meta data of the table and creates the sub storages.
	 * 
	 * @throws DataSourceException if the access is missing or the table can not be read
	 */
	@Override
	public void open() throws DataSourceException
	{
		// A second open is a no-op. To apply changed settings, close the storage and open it
		// again.
		if (isOpen())
		{
			return;
		}

		if (dbAccess == null)
		{
			throw new DataSourceException("The database access is missing!");
		}

		// The access is opened lazily here, because the meta data reads below need a connection.
		if (!dbAccess.isOpen())
		{
			dbAccess.open();
		}

		if (writebackTable == null && fromClause == null)
		{
			throw new DataSourceException("Neither write back table nor from clause is set!");
		}

		// Clearing this first keeps sub storages from an earlier open when the new meta data has
		// no links.
		subStorages = null;

		// The key joins the storage class with every setting that changes the derived meta data.
		// Storages configured alike therefore find each other's cached server meta data.
		String cacheKey = DBAccess.createIgnoreCaseIdentifier(getClass().getName(), writebackTable, fromClause, queryColumns, additionalQueryColumns, beforeQueryColumns,
				                                              whereClause, afterWhereClause, Boolean.valueOf(autoLinkReference),
				                                              Boolean.valueOf(allowedValues), Boolean.valueOf(defaultValue), manualLinks.toArray());

		boolean useCache = metaDataCacheOption != MetaDataCacheOption.Off;

		// With Off, the cache is neither read nor written, so each open reads the database again.
		ServerMetaData smd = useCache ? dbAccess.getCachedMetaData(cacheKey) : null;

		boolean cached = smd != null;

		Map<String, Object[]> linkTargets = new LinkedHashMap<String, Object[]>();

		if (smd == null)
		{
			// Cold path: reading the meta data also fills linkTargets and sets queryFromClause as
			// side effects.
			smd = createServerMetaData(linkTargets);

			if (useCache)
			{
				dbAccess.putCachedMetaData(cacheKey, smd);
			}
		}
		else
		{
			// Warm path: the cached meta data carries the derived from clause and the link
			// references, but not the sub storages. So the from clause is restored and the link
			// targets are rebuilt from the cached columns.
			queryFromClause = smd.getFromClause();

			Map<String, String> linkTables = new HashMap<String, String>();

			// Automatic links are computed again, which rereads the foreign keys, only to map each
			// sub storage name (index 3) to its referenced table (index 1).
			for (Object[] autoLink : createAutomaticLinks(smd.getServerColumnMetaData()))
			{
				linkTables.put((String)autoLink[3], (String)autoLink[1]);
			}

			collectLinkTargets(smd, linkTargets, linkTables);
		}

		serverMetaData = smd;

		// The sub storages are opened before this storage counts as open; if one fails, the
		// exception leaves open() before super.open().
		createSubStorages(linkTargets);

		// the client meta data is cached per application and storage class, as long as the server meta data is
		String metaDataKey = getClass().getName() + "#" + cacheKey;

		// The cached client meta data is used only when the server meta data also came from the
		// cache, so a fresh read always builds fresh client meta data.
		metaData = cached ? getCachedMetaData(metaDataKey) : null;

		if (metaData == null)
		{
			metaData = serverMetaData.createMetaData();

			if (writebackTable == null)
			{
				// Without a write back table the client sees the storage as read-only, matching
				// checkWritable on the server side.
				metaData.removeFeature(MetaData.Feature.WriteBack);
			}

			if (useCache)
			{
				putCachedMetaData(metaDataKey, metaData);
			}
		}

		resetBeanType();

		super.open();
	}

	/**
	 * Creates the from clause for fetches: the from clause or write back table, joined with the tables of
	 * links that bring further columns (as a derived table, so that filters and sort use the plain
	 * column names).
	 * 
	 * @param pLinks the links (columns, referenced table, referenced columns)
	 * @param pTableColumns the columns of the write back table
	 * @return the from clause
	 */
	private String createQueryFromClause(List<Object[]> pLinks, ServerColumnMetaData[] pTableColumns)
	{
		// The set from clause takes precedence. If it is set, manual links are not joined, and
		// their extra columns appear only if that clause already provides them.
		String from = fromClause != null ? fromClause : writebackTable;

		if (pLinks.isEmpty() || fromClause != null)
		{
			return from;
		}

		// m.* keeps every write back table column under its own name, and each link then adds its
		// brought-in columns under the link's names.
		StringBuilder select = new StringBuilder("m.*");
		StringBuilder joins = new StringBuilder(writebackTable).append(" m");

		int joinIndex = 0;

		for (Object[] link : pLinks)
		{
			String[] columns = (String[])link[0];
			String table = (String)link[1];
			String[] refColumns = (String[])link[2];

			// Aliases are r1, r2, … in link order. The index also advances for links that end up
			// adding no join, so aliases may skip numbers.
			String alias = "r" + (++joinIndex);

			StringBuilder on = new StringBuilder();
			boolean extra = false;

			// Columns are paired by position, and pairs beyond the shorter array are ignored.
			for (int i = 0; i < columns.length && i < refColumns.length; i++)
			{
				// A link column that exists in the write back table is a key column and goes into
				// the ON condition; any other link column is brought in from the referenced table.
				// For example, {CLIENT_ID, CLIENT_NAME} to CLIENT {ID, NAME} gives ON
				// m."CLIENT_ID" = r1."ID" and selects r1."NAME" AS "CLIENT_NAME".
				boolean inTable = findColumn(pTableColumns, columns[i]) != null;

				if (inTable)
				{
					if (on.length() > 0)
					{
						on.append(" AND ");
					}
					on.append("m.").append(dbAccess.quote(dbAccess.getRealName(columns[i]))).append(" = ").append(alias).append('.').append(dbAccess.quote(dbAccess.getRealName(refColumns[i])));
				}
				else
				{
					select.append(", ").append(alias).append('.').append(dbAccess.quote(dbAccess.getRealName(refColumns[i]))).append(" AS ").append(dbAccess.quote(dbAccess.getRealName(columns[i])));
					extra = true;
				}
			}

			// A link whose columns all exist in the table adds nothing beyond m.*, so it gets no
			// join. A join also needs at least one key column for its ON condition.
			if (extra && on.length() > 0)
			{
				joins.append(" LEFT JOIN ").append(table).append(' ').append(alias).append(" ON ").append(on);
			}
		}

		// The whole query is wrapped as derived table v, so filters, sort and later meta data
		// reads use plain names such as CLIENT_NAME without aliases.
		return "(SELECT " + select + " FROM " + joins + ") v";
	}

	/**
	 * Finds a column by its application name.
	 * 
	 * @param pColumns the columns
	 * @param pName the name
	 * @return the column, or <code>null</code>
	 */
	private static ServerColumnMetaData findColumn(ServerColumnMetaData[] pColumns, String pName)
	{
		for (ServerColumnMetaData column : pColumns)
		{
			// Quotes are stripped from the searched name and case is ignored, so both
			// "\"CLIENT_ID\"" and "client_id" find the column CLIENT_ID.
			if (column.getName().equalsIgnoreCase(DBAccess.removeQuotes(pName)))
			{
				return column;
			}
		}

		return null;
	}

	/**
	 * Reads the server meta data of the table or query.
	 * 
	 * @param pLinkTargets gets the links to other tables (sub storage name to link)
	 * @return the meta data
	 * @throws DataSourceException if the table can not be read
	 */
	private ServerMetaData createServerMetaData(Map<String, Object[]> pLinkTargets) throws DataSourceException
	{
		// The table's own columns are read separately from the query's. Link key columns,
		// writability and auto increment are judged against the table, not against a view or join.
		ServerColumnMetaData[] writebackColumns = writebackTable != null ? dbAccess.getColumnMetaData(writebackTable, null, null, null, null) : null;

		List<Object[]> autoLinks = createAutomaticLinks(writebackColumns);

		List<Object[]> links = new ArrayList<Object[]>(autoLinks);
		// Manual links come after the automatic ones, so their joins get the higher aliases.
		links.addAll(manualLinks);

		queryFromClause = createQueryFromClause(links, writebackColumns);

		// The query's meta data is what the client sees, including joined link columns and
		// additional query columns.
		ServerColumnMetaData[] columns = dbAccess.getColumnMetaData(queryFromClause, withAdditionalColumns(queryColumns), beforeQueryColumns, whereClause, afterWhereClause);

		ServerMetaData smd = new ServerMetaData();
		smd.setFromClause(queryFromClause);

		for (ServerColumnMetaData column : columns)
		{
			smd.addServerColumnMetaData(column);
		}

		// A storage built only on a from clause is read-only. It gets no key, default values,
		// allowed values or links, and returns early.
		if (writebackTable == null)
		{
			for (ServerColumnMetaData column : columns)
			{
				column.setWritable(false);
			}

			return smd;
		}

		String[] schemaTable = DBAccess.splitSchemaTable(writebackTable);

		String schema = schemaTable[0];
		String table = schemaTable[1];

		// When the query is the plain table, its columns already are the table columns; otherwise
		// they are matched against the separately read table columns.
		ServerColumnMetaData[] tableColumns = queryFromClause.equals(writebackTable) ? columns : writebackColumns;

		// only columns of the write back table are written; the database fills them where it fills the table's column (a view's reports no auto increment)
		for (ServerColumnMetaData column : columns)
		{
			ServerColumnMetaData tableColumn = findColumn(tableColumns, column.getName());

			if (tableColumn == null)
			{
				// Joined and computed columns have no table column, so they are never written
				// back.
				column.setWritable(false);
			}
			else if (tableColumn.isAutoIncrement())
			{
				column.setAutoIncrement(true);
			}
		}

		// The key is chosen in order: the primary key, else the first unique key, else all table
		// columns (below).
		Key pk = dbAccess.getPrimaryKey(null, schema, table);

		if (pk == null)
		{
			List<Key> uks = dbAccess.getUniqueKeys(null, schema, table);

			if (!uks.isEmpty())
			{
				pk = uks.get(0);
			}
		}

		if (pk != null)
		{
			smd.setPrimaryKeyColumnNames(pk.getColumns());
		}
		else
		{
			// without key, the row is found by all its values
			Name[] names = new Name[tableColumns.length];

			for (int i = 0; i < names.length; i++)
			{
				names[i] = tableColumns[i].getColumnName();
			}

			smd.setPrimaryKeyColumnNames(names);
		}

		if (defaultValue)
		{
			Map<String, Object> defaults = dbAccess.getDefaultValues(null, schema, table);

			for (Map.Entry<String, Object> entry : defaults.entrySet())
			{
				ServerColumnMetaData column = smd.getServerColumnMetaData(entry.getKey());

				// Only writable columns present in the query take a default. A CURRENT_TIMESTAMP
				// default is not copied, so such a column gets no default value here.
				if (column != null && column.isWritable() && !"CURRENT_TIMESTAMP".equals(entry.getValue()))
				{
					column.setDefaultValue(entry.getValue());
				}
			}
		}

		if (allowedValues)
		{
			Map<String, Object[]> values = dbAccess.getAllowedValues(null, schema, table);

			for (Map.Entry<String, Object[]> entry : values.entrySet())
			{
				ServerColumnMetaData column = smd.getServerColumnMetaData(entry.getKey());

				// Allowed values for table columns that the query doesn't read are dropped.
				if (column != null)
				{
					column.setAllowedValues(entry.getValue());
				}
			}
		}

		for (Object[] autoLink : autoLinks)
		{
			String[] fkColumns = (String[])autoLink[0];
			String[] pkColumns = (String[])autoLink[2];

			// a joined column that the query doesn't read (a set from clause or query columns) is no part of the link
			for (int i = fkColumns.length - 1; i >= 0; i--)
			{
				// The loop runs backwards so that removing index i doesn't shift the indices still
				// to be checked. A pair is dropped only when its column is in neither the query
				// nor the table, so key columns stay even if unread.
				if (smd.getServerColumnMetaData(fkColumns[i]) == null && findColumn(writebackColumns, fkColumns[i]) == null)
				{
					fkColumns = ArrayUtil.remove(fkColumns, i);
					pkColumns = ArrayUtil.remove(pkColumns, i);
				}
			}

			String name = (String)autoLink[3];

			// The reference names its storage ".subStorages." plus the sub storage name, which
			// resolves to an entry of getSubStorages.
			StorageReferenceDefinition link = new StorageReferenceDefinition(fkColumns, SUBSTORAGE_PREFIX + name, pkColumns);

			for (String fkColumn : fkColumns)
			{
				ServerColumnMetaData column = smd.getServerColumnMetaData(fkColumn);

				if (column != null)
				{
					column.setLinkReference(link);
				}
			}

			pLinkTargets.put(name, new Object[] {autoLink[1], link});
		}

		for (Object[] link : manualLinks)
		{
			String[] linkColumns = (String[])link[0];
			String[] refColumns = (String[])link[2];

			// A manual link is named after its table, lowercased, with "_" appended while the name
			// is taken. If the automatic link "client" exists, two manual links to CLIENT become
			// "client_" and "client__". findLinkedTable depends on this naming in this exact
			// order.
			String name = manualLinkName(pLinkTargets, link);

			StorageReferenceDefinition ref = new StorageReferenceDefinition(linkColumns, SUBSTORAGE_PREFIX + name, refColumns);

			for (String column : linkColumns)
			{
				// Manual link columns may be given quoted, so quotes are removed before the
				// lookup.
				ServerColumnMetaData scmd = smd.getServerColumnMetaData(DBAccess.removeQuotes(column));

				if (scmd != null)
				{
					scmd.setLinkReference(ref);
				}
			}

			pLinkTargets.put(name, new Object[] {link[1], ref});
		}

		return smd;
	}

	/**
	 * Creates the links of the foreign keys of the write back table, if foreign keys are linked: the foreign key
	 * columns refer to the key of the referenced table, and the first text column of that table that is no key
	 * column is joined, named after the first foreign key column without its <code>_ID</code> ending and that
	 * column (<code>CLIENT_NAME</code> for <code>CLIENT_ID</code> and <code>NAME</code>), unless the write back
	 * table has a column of that name. A foreign key whose columns a manual link links gets no link of its own.
	 * 
	 * @param pTableColumns the columns of the write back table
	 * @return the links (columns, referenced table, referenced columns, sub storage name)
	 * @throws DataSourceException if the foreign keys or the columns of a referenced table can not be read
	 */
	private List<Object[]> createAutomaticLinks(ServerColumnMetaData[] pTableColumns) throws DataSourceException
	{
		List<Object[]> links = new ArrayList<Object[]>();

		// With linking off or no write back table there are no automatic links, and the cache path
		// then maps no table names.
		if (!autoLinkReference || writebackTable == null)
		{
			return links;
		}

		String[] schemaTable = DBAccess.splitSchemaTable(writebackTable);

		Map<String, Integer> names = new HashMap<String, Integer>();

		for (ForeignKey fk : dbAccess.getForeignKeys(null, schemaTable[0], schemaTable[1]))
		{
			String referencedTable = fk.getPKTable().getQuotedName();

			// The schema is put before the referenced table only when the write back table itself
			// is qualified and the foreign key reports a schema.
			if (schemaTable[0] != null && fk.getPKSchema() != null)
			{
				referencedTable = fk.getPKSchema().getQuotedName() + "." + referencedTable;
			}

			String[] fkColumns = toNames(fk.getFKColumns());
			String[] pkColumns = toNames(fk.getPKColumns());

			boolean linked = false;

			// a foreign key that a manual link links gets no link of its own
			for (Object[] link : manualLinks)
			{
				// The foreign key is skipped if any manual link's columns include all of its
				// columns, so the manual link replaces it.
				linked |= ArrayUtil.containsAll((String[])link[0], fkColumns);
			}

			if (linked)
			{
				continue;
			}

			// The check is case-insensitive: CLIENT_ID and client_id both give prefix CLIENT (or
			// client). A column without the ending is used whole, so OWNER gives OWNER_NAME.
			String prefix = fkColumns[0].toUpperCase().endsWith("_ID") ? fkColumns[0].substring(0, fkColumns[0].length() - 3) : fkColumns[0];

			// Each foreign key reads the referenced table's columns once more.
			for (ServerColumnMetaData column : dbAccess.getColumnMetaData(referencedTable, null, null, null, null))
			{
				// Only the first text column that is not a key column counts. If the write back
				// table already has a column of the joined name, the loop still stops there and no
				// display column is added.
				if (column.getDataType() instanceof StringDataType && !ArrayUtil.contains(pkColumns, column.getName()))
				{
					if (findColumn(pTableColumns, prefix + "_" + column.getName()) == null)
					{
						fkColumns = ArrayUtil.add(fkColumns, prefix + "_" + column.getName());
						pkColumns = ArrayUtil.add(pkColumns, column.getName());
					}

					break;
				}
			}

			// Sub storages are named after the referenced table, lowercased. A second and third
			// foreign key to CLIENT give "client1" and "client2".
			links.add(new Object[] {fkColumns, referencedTable, pkColumns, uniqueName(names, fk.getPKTable().getRealName().toLowerCase())});
		}

		return links;
	}

	/**
	 * Gets the sub storages of cached meta data from the link references of its columns.
	 * 
	 * @param pMetaData the meta data
	 * @param pLinkTargets gets the links (sub storage name to link)
	 * @param pLinkTables the referenced tables of the automatic links by sub storage name
	 */
	private void collectLinkTargets(ServerMetaData pMetaData, Map<String, Object[]> pLinkTargets, Map<String, String> pLinkTables)
	{
		for (ServerColumnMetaData column : pMetaData.getServerColumnMetaData())
		{
			StorageReferenceDefinition link = column.getLinkReference();

			// The name is the referenced storage without the prefix; for example
			// ".subStorages.client" gives "client". The first column carrying a given name decides
			// its entry.
			String name = link == null ? null : link.getReferencedStorage().substring(SUBSTORAGE_PREFIX.length());

			if (link != null && !pLinkTargets.containsKey(name))
			{
				String table = findLinkedTable(name, pLinkTables);

				pLinkTargets.put(name, new Object[] {table, link});
			}
		}
	}

	/**
	 * Finds the table of a linked sub storage name: a manual link's table, or the referenced table of the
	 * automatic link of that name.
	 * 
	 * @param pName the sub storage name
	 * @param pLinkTables the referenced tables of the automatic links by sub storage name
	 * @return the table
	 */
	private String findLinkedTable(String pName, Map<String, String> pLinkTables)
	{
		// The manual names are replayed in list order, starting from the automatic names as
		// createServerMetaData does, so each name resolves to the same table as when the cache was
		// filled.
		Map<String, String> tables = new HashMap<String, String>(pLinkTables);

		for (Object[] link : manualLinks)
		{
			String name = manualLinkName(tables, link);

			if (pName.equals(name))
			{
				return (String)link[1];
			}

			tables.put(name, (String)link[1]);
		}

		// A name that no manual link claims belongs to an automatic link, whose table came from
		// the recomputed foreign keys.
		return tables.get(pName);
	}

	/**
	 * Gets the sub storage name of a manual link: its table's name, with <code>_</code> added while the name
	 * is used.
	 * 
	 * @param pNames the used names
	 * @param pLink the manual link (columns, referenced table, referenced columns)
	 * @return the name
	 */
	private static String manualLinkName(Map<String, ?> pNames, Object[] pLink)
	{
		// Schema and quotes are removed, so "SALES"."CLIENT" gives "client".
		String name = DBAccess.removeQuotes(DBAccess.splitSchemaTable((String)pLink[1])[1]).toLowerCase();

		while (pNames.containsKey(name))
		{
			name = name + "_";
		}

		return name;
	}

	/**
	 * Makes a sub storage name unique.
	 * 
	 * @param pNames the used names and their counts
	 * @param pName the wanted name
	 * @return the unique name
	 */
	private static String uniqueName(Map<String, Integer> pNames, String pName)
	{
		Integer count = pNames.get(pName);

		// The stored count is the next suffix to use: the first request returns the name and
		// records 1, the second returns name+"1" and records 2.
		pNames.put(pName, Integer.valueOf(count == null ? 1 : count.intValue() + 1));

		return count == null ? pName : pName + count;
	}

	/**
	 * Gets the application names of columns.
	 * 
	 * @param pNames the names
	 * @return the application names
	 */
	private static String[] toNames(Name[] pNames)
	{
		String[] result = new String[pNames.length];

		for (int i = 0; i < result.length; i++)
		{
			result[i] = pNames[i].getName();
		}

		return result;
	}

	/**
	 * Creates and opens the sub storages of the links.
	 * 
	 * @param pLinkTargets sub storage name to link (table, reference)
	 * @throws DataSourceException if a sub storage can not be opened
	 */
	private void createSubStorages(Map<String, Object[]> pLinkTargets) throws DataSourceException
	{
		if (pLinkTargets.isEmpty())
		{
			return;
		}

		subStorages = new LinkedHashMap<String, ISubStorage>();

		for (Map.Entry<String, Object[]> entry : pLinkTargets.entrySet())
		{
			// Each sub storage shares this storage's access and its caching, default-value and
			// allowed-value settings.
			DBStorage sub = new DBStorage();

			sub.setDBAccess(dbAccess);
			sub.setWritebackTable((String)entry.getValue()[0]);
			// Sub storages never link their own foreign keys, so the chain stops one level deep.
			sub.setAutoLinkReference(false);
			sub.setAllowedValues(allowedValues);
			sub.setDefaultValue(defaultValue);
			sub.setMetaDataCacheOption(metaDataCacheOption);

			sub.open();

			// A LinkedHashMap keeps the sub storages in the order the links were found.
			subStorages.put(entry.getKey(), sub);
		}
	}

	/**
	 * Gets the client meta data: columns, primary key and link references.
	 * 
	 * @return the meta data
	 * @throws DataSourceException if the storage is not open
	 */
	@Override
	public MetaData getMetaData() throws DataSourceException
	{
		checkOpen();

		return metaData;
	}

	/**
	 * Gets the server meta data.
	 * 
	 * @return the meta data, or <code>null</code> if not open
	 */
	public ServerMetaData getServerMetaData()
	{
		return serverMetaData;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close()
	{
		if (subStorages != null)
		{
			// The cast holds because createSubStorages only ever puts DBStorage instances into the
			// map.
			for (ISubStorage sub : subStorages.values())
			{
				((DBStorage)sub).close();
			}
		}

		super.close();
	}

	//****************************************************************
	// Rows
	//****************************************************************

	/**
	 * Gets the columns to select: the query columns, or the columns of the meta data.
	 * 
	 * @return the columns (SQL)
	 */
	private String[] getSelectColumns()
	{
		if (queryColumns != null)
		{
			// Explicit query columns are sent as given, followed by any additional columns.
			return withAdditionalColumns(queryColumns);
		}

		ServerColumnMetaData[] columns = serverMetaData.getServerColumnMetaData();

		// the additional columns are the last ones of the meta data
		String[] result = new String[columns.length - (additionalQueryColumns != null ? additionalQueryColumns.length : 0)];

		for (int i = 0; i < result.length; i++)
		{
			result[i] = columns[i].getQuotedName();
		}

		return withAdditionalColumns(result);
	}

	/**
	 * Gets columns followed by the additional query columns.
	 * 
	 * @param pColumns the columns, or <code>null</code> for all
	 * @return the columns and the additional query columns, or <code>null</code> for all
	 */
	private String[] withAdditionalColumns(String[] pColumns)
	{
		if (additionalQueryColumns == null)
		{
			return pColumns;
		}

		// "*" stands for all columns when only additional columns are set, giving for example
		// {"*", "A+B AS SUM_AB"}.
		String[] columns = pColumns != null ? pColumns : new String[] {"*"};

		String[] result = Arrays.copyOf(columns, columns.length + additionalQueryColumns.length);

		System.arraycopy(additionalQueryColumns, 0, result, columns.length, additionalQueryColumns.length);

		return result;
	}

	/**
	 * Gets the from clause of fetches.
	 * 
	 * @return the from clause
	 */
	private String getQueryFrom()
	{
		if (fromClause != null)
		{
			return fromClause;
		}

		return queryFromClause;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getEstimatedRowCount(ICondition pFilter) throws DataSourceException
	{
		checkOpen();

		// The count uses the filter and the fixed where clause but not afterWhereClause, so with
		// GROUP BY it counts underlying rows rather than groups.
		return dbAccess.getRowCount(serverMetaData, getQueryFrom(), createFilter(pFilter), whereClause);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected List<Object[]> executeFetch(ICondition pFilter, SortDefinition pSort, int pFromRow, int pMinimumRowCount) throws DataSourceException
	{
		String after = afterWhereClause;

		// The fixed order applies only when no sort is requested and the clause isn't blank. It
		// goes after afterWhereClause, so "GROUP BY A" becomes "GROUP BY A ORDER BY A".
		if (pSort == null && orderByClause != null && orderByClause.trim().length() > 0)
		{
			after = (after != null ? after + " " : "") + "ORDER BY " + orderByClause;
		}

		int fromRow = pFromRow;
		int count = pMinimumRowCount;

		if (!lazyFetchEnabled)
		{
			// Without lazy fetch, the first request (row 0) reads every row at once with count -1.
			// Any later request is answered with a list holding a single null, without querying
			// again.
			if (fromRow > 0)
			{
				List<Object[]> end = new ArrayList<Object[]>();
				end.add(null);

				return end;
			}

			count = -1;
		}

		// The query is built from the fixed parts computed at open plus the caller's filter, sort
		// and row window.
		List<Object[]> rows = dbAccess.fetch(serverMetaData, beforeQueryColumns, getSelectColumns(), getQueryFrom(), pFilter, whereClause, after, pSort, fromRow, count);

		for (int i = 0; i < rows.size(); i++)
		{
			// Rows are padded in place, so each has one slot per client column.
			rows.set(i, fitToMetaData(rows.get(i)));
		}

		return rows;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Object[] executeRefetchRow(Object[] pDataRow) throws DataSourceException
	{
		// The row is reread through the query's from clause, so joined link columns are filled as
		// well.
		return fitToMetaData(dbAccess.refetchRow(getQueryFrom(), serverMetaData, pDataRow));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Object[] executeInsert(Object[] pDataRow) throws DataSourceException
	{
		checkWritable();

		// Values are written to the table only. If the refetch finds no row, the written row is
		// returned instead, so the result is never null because of a failed refetch.
		Object[] row = dbAccess.insert(writebackTable, serverMetaData, pDataRow);

		if (refetch)
		{
			Object[] current = dbAccess.refetchRow(getQueryFrom(), serverMetaData, row);

			if (current != null)
			{
				return fitToMetaData(current);
			}
		}

		return fitToMetaData(row);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Object[] executeUpdate(Object[] pOldDataRow, Object[] pNewDataRow) throws DataSourceException
	{
		checkWritable();

		// As for insert: the refetch brings back joined columns and values the database set, and
		// the written row is the fallback.
		Object[] row = dbAccess.update(writebackTable, serverMetaData, pOldDataRow, pNewDataRow);

		if (refetch)
		{
			Object[] current = dbAccess.refetchRow(getQueryFrom(), serverMetaData, row);

			if (current != null)
			{
				return fitToMetaData(current);
			}
		}

		return fitToMetaData(row);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void executeDelete(Object[] pDeleteDataRow) throws DataSourceException
	{
		checkWritable();

		// Deletion works from the key columns set at open, which may be all table columns when
		// there is no key.
		dbAccess.delete(writebackTable, serverMetaData, pDeleteDataRow);
	}

	/**
	 * Gets a row with a value for each column of the meta data: a storage may add columns to its
	 * meta data that the database doesn't deliver, and fills them in the row.
	 * 
	 * @param pRow the row from the database, or <code>null</code>
	 * @return the row, lengthened to the columns of the meta data if needed
	 */
	private Object[] fitToMetaData(Object[] pRow)
	{
		// Rows shorter than the client meta data are padded with nulls. Longer rows and null are
		// returned unchanged.
		int count = metaData.getColumnMetaData().length;

		if (pRow != null && pRow.length < count)
		{
			return Arrays.copyOf(pRow, count);
		}

		return pRow;
	}

	/**
	 * Fails if the storage has no write back table.
	 * 
	 * @throws DataSourceException without write back table
	 */
	private void checkWritable() throws DataSourceException
	{
		// Only a from clause was set, so there is no table to write to.
		if (writebackTable == null)
		{
			throw new DataSourceException("The storage has no write back table!");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		// Falls back to the from clause for read-only storages, and shows "null" if neither is
		// set.
		return "DBStorage[" + (writebackTable != null ? writebackTable : fromClause) + "]";
	}
}
