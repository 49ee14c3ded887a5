package com.obnodor.visionx.persist.db;

import com.obnodor.rad.persist.jdbc.DBAccess;
import com.obnodor.rad.persist.jdbc.Key;
import com.obnodor.rad.persist.jdbc.Name;
import com.obnodor.rad.persist.jdbc.ServerColumnMetaData;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.util.xml.XmlNode;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;

/**
 * The <code>MySQLDBManipulation</code> is the MySQL specific implementation of the <code>DBManipulation</code>.
 */
public class MySQLDBManipulation extends DBManipulation
{	
	/** the query to read the current database. */
	private static String selectDatabaseQuery = "SELECT database()";
	
	/** buffers all server variables */
	protected HashMap<Object, Object> hmpVariables = new HashMap<Object, Object>();
	
//-----------------------------------------------------------------------------------------------------------------------------------
// Constructor
//-----------------------------------------------------------------------------------------------------------------------------------

	/**
	 * Initializes a new instance of the <code>MySQLDBManipulation</code> class.
	 */
	public MySQLDBManipulation()
	{
		htDataTypes.put("StringDataType", "VARCHAR");
		htDataTypes.put("ClobDataType", "LONGTEXT");
		htDataTypes.put("BigDecimalDataType", "DECIMAL");
		htDataTypes.put("BigDecimalDataTypeFlat", "DECIMAL(38,19)");
		htDataTypes.put("LongDataType", "DECIMAL");
		htDataTypes.put("TimestampDataType", "DATETIME");
		htDataTypes.put("BooleanDataType", "CHAR(1)");
		htDataTypes.put("BinaryDataType", "LONGBLOB");
		
		sAutoIncrement = "AUTO_INCREMENT PRIMARY KEY";
		
		sCreateTable = "CREATE TABLE @TABLE_NAME (@COLUMN_DESCRIPTION_LIST) ENGINE=InnoDB";
		sRenameColumn = "ALTER TABLE @TABLE_NAME CHANGE @OLD_COLUMN_NAME @COLUMN_DESCRIPTION";
		
		sDropUK = "ALTER TABLE @TABLE_NAME DROP INDEX @CONSTRAINT_NAME";
		sDropFK = "ALTER TABLE @TABLE_NAME DROP FOREIGN KEY @CONSTRAINT_NAME";
		sSetTableComment = "ALTER TABLE @TABLE_NAME COMMENT = '@COMMENT'";
		sSetColumnComment = "ALTER TABLE @TABLE_NAME MODIFY COLUMN @COLUMN_DESCRIPTION COMMENT '@COMMENT'";
		
		auCreateUser.add("CREATE USER @USER_NAME IDENTIFIED BY '@PASSWORD'");
		auCreateUser.add("GRANT SELECT,INSERT,UPDATE,DELETE,EXECUTE,SHOW VIEW ON @SCHEMA_NAME.* to '@USER_NAME'");
		auCreateUser.add("GRANT CREATE,ALTER,REFERENCES,INDEX,CREATE VIEW,DROP ON @SCHEMA_NAME.* to '@USER_NAME'");
		auCreateUser.add("FLUSH PRIVILEGES");

		auGrantAsAdmin.add("GRANT EXECUTE, PROCESS, SELECT, SHOW DATABASES, SHOW VIEW, ALTER, CREATE, CREATE VIEW, DELETE, DROP, INDEX, INSERT, REFERENCES, TRIGGER, UPDATE, CREATE USER, RELOAD ON *.* TO '@USER_NAME' WITH GRANT OPTION");
		auGrantAsAdmin.add("FLUSH PRIVILEGES");
		
		sSelectUsers = "SELECT DISTINCT U.USER USERNAME FROM mysql.user U WHERE U.USER NOT IN ('root', ' ') AND U.USER IS NOT NULL ORDER BY U.USER";

		sViewsBase = "SELECT * " +
						 "FROM (SELECT v.table_schema schema_name " +
							        ",v.table_name view_name" +
							        ",v.view_definition text " +
							   "FROM information_schema.views v " +
							   "WHERE v.table_schema NOT IN ('information_schema', 'mysql', 'performance_schema')) x ";

		sTablesAndViewsBase = "SELECT * " +
								  "FROM (SELECT t.table_schema  table_schem " +
									        ",t.table_name " + 
									        ",'TABLE'         table_type " +
									        ",t.table_comment remarks " + 
									        ",null            text " + 
									   "FROM information_schema.tables t " + 
									   "WHERE t.table_type LIKE '%TABLE%' " + 
									   "AND t.table_schema NOT IN ('information_schema', 'mysql', 'performance_schema') " +
									   "UNION ALL " + 
									   "SELECT v.table_schema    table_schem " +
									         ",v.table_name " +
									         ",'VIEW'            table_type " + 
									         ",null              remarks " +
									         ",v.view_definition text " + 
									   "FROM information_schema.views v " + 
									   "WHERE v.table_schema NOT IN ('information_schema', 'mysql', 'performance_schema')) x ";
			
		sTablesAndViewLimit = "LIMIT 1";
		
		auEnableTableConstrains.add("SET FOREIGN_KEY_CHECKS=1");
		auDisableTableConstrains.add("SET FOREIGN_KEY_CHECKS=0");
		
		sUniqueTableName = "visionx";
	}
	
//-----------------------------------------------------------------------------------------------------------------------------------
// Interface methods
//-----------------------------------------------------------------------------------------------------------------------------------
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void open() throws Exception
	{
		// Server variables are read after the connection is open and buffered for getDefaultSchema
		// and isDefaultLowerCase.
		super.open();
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		// Clears the previous values so a reopen never keeps stale variables.
		hmpVariables.clear();
		
		try
		{
			stmt = dbAccess.getPreparedStatement("show variables");
			
			rs = stmt.executeQuery();
			
			while (rs.next())
			{
				hmpVariables.put(rs.getObject(1), rs.getObject(2));
			}
		}
		catch (Exception e)
		{
			// A failed variable read closes the connection before rethrowing, leaving dbAccess
			// null.
			dbAccess = CommonUtil.close(dbAccess);
			
			throw e;
		}
		finally
		{
			CommonUtil.close(rs, stmt);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public UserAndUrl createUser(String pUserName, String pPassword, String pSchema) throws Exception 
	{
		// The user name is unquoted here because the MySQL GRANT templates already wrap it in
		// single quotes.
		pUserName = DBAccess.removeQuotes(pUserName);
		return super.createUser(pUserName, pPassword, pSchema);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getTableComment(String pSchemaName, String pTableName) throws Exception
	{
		// Reads the SHOW CREATE TABLE script, whose table options hold the comment.
		String createScript = cacheKey(pSchemaName, pTableName);
		return extractComment(createScript);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setColumnComment(String pSchemaName, String pTableName, String pColumnName, String pComment)
		throws Exception
	{	
		ServerColumnMetaData[] scmd = getColumns(DBAccess.removeQuotes(pSchemaName), DBAccess.removeQuotes(pTableName));
		
		for (int i = 0; i < scmd.length; i++)
		{
			if (scmd[i].getQuotedName().equals(pColumnName))
			{
				String defaultValue = null;
				
				if (scmd[i].getDefaultValue() != null)
				{
					defaultValue = scmd[i].getDefaultValue().toString();
				}
				// Rebuilds the full column definition, because MODIFY COLUMN must restate the
				// type, nullability and default as well as the comment; precision is passed as
				// both precision and length.
				String cd = createColumnDefinition(pColumnName, "??", scmd[i].getDataType().getClass().getSimpleName(), null,
						scmd[i].isNullable(), null, scmd[i].isAutoIncrement() , null, new BigDecimal(scmd[i].getPrecision()), 
						null, new BigDecimal(scmd[i].getPrecision()), null, new BigDecimal(scmd[i].getScale()), null,
						defaultValue, null);
				String dt = getDataType(scmd[i].getDataType().getClass().getSimpleName());

				// Keeps the column's real SQL type where the mapped type differs, e.g. a mapped
				// DECIMAL that is stored as INT.
				if (!dt.equals(scmd[i].getSQLTypeName()))
				{
					cd = cd.replace(" " + dt, " " + scmd[i].getSQLTypeName());
				}
				
				// MODIFY COLUMN must not repeat PRIMARY KEY, so the auto increment suffix is
				// dropped from the definition.
				cd = cd.replace("PRIMARY KEY", "");
				
				// A null comment clears the comment; single quotes are doubled because the comment
				// is placed inside a quoted SQL literal.
				if (pComment == null)
				{
					pComment = "";
				}
				else
				{
					pComment = pComment.replace("'", "''");
				}

				// Called after the null check, because the truncation check reads the comment's
				// length.
				pComment = findManipulationClass(pComment);
				
				dbAccess.executeStatement(sSetColumnComment.replace("@TABLE_NAME", concatWithSchema(pSchemaName, pTableName))
														.replace("@COLUMN_DESCRIPTION", cd)
														.replace("@COMMENT", pComment));
				// Only the first column whose quoted name matches is changed; no match means no
				// statement is run.
				break;
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setTableComment(String pSchemaName, String pTableName, String pComment) throws Exception
	{
		if (pComment != null)
		{
			pComment = findManipulationClass(pComment);
		}
		
		super.setTableComment(pSchemaName, pTableName, pComment);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String createColumnDefinition(String pColumnName, String pTableName, String pDataType, Boolean pNullableOverride,
			Boolean pNullable, Boolean pAutoincrementOverride, Boolean pAutoincrement,
			BigDecimal pPrecisionOverride, BigDecimal pPrecision, BigDecimal pLengthOverride, BigDecimal pLength,
			BigDecimal pScaleOverride, BigDecimal pScale, String pDefaultTimestamp, String pDefaultValue, String pRemarks)
			throws Exception 
	{
		// if (length > 0) and (scale=0) the BigDecimal type is mapped to INTEGER
		// for changed auto increment columns the scale is removed
		if (pLength != null && pLength.intValue() > 0 && (pScale == null || (pScale != null && pScale.intValue() == 0)))
		{
			// The BigDecimal mapping is instance state, so each call resets it; a length above
			// zero with no scale, e.g. length 10 and scale 0, maps to INTEGER and drops the scale,
			// otherwise DECIMAL is restored for later calls.
			htDataTypes.put("BigDecimalDataType", "INTEGER");
			pScale = null;
		}
		else
		{
			htDataTypes.put("BigDecimalDataType", "DECIMAL");
		}
		// Runs only when the override and the current autoincrement flag differ, counting one null
		// and one non-null as different.
		if ((pAutoincrementOverride == null && pAutoincrement != null) || (pAutoincrementOverride != null && pAutoincrement == null)
				  || (pAutoincrementOverride != null && pAutoincrement != null && !pAutoincrementOverride.equals(pAutoincrement)))
		{
			if (pAutoincrement != null && pAutoincrement)
			{
				// An auto increment column is generated without a scale.
				pScale = null;
			}
			if (pAutoincrement == null || (pAutoincrement != null && !pAutoincrement))
			{
				// Turning autoincrement off replaces the table name with the marker "???" before
				// the superclass builds the definition.
				pTableName = "???";
			}
		}
		
		// A changed nullable flag also switches the table name to the marker "???".
		if ((pNullableOverride == null && pNullable != null) || (pNullableOverride != null && pNullable == null)
				  || (pNullableOverride != null && pNullable != null && !pNullableOverride.equals(pNullable)))
		{
			pTableName = "???";
		}
		
		// The comparison ignores case, so "CURRENT_TIMESTAMP" is replaced by the default timestamp
		// too.
		if (pDefaultValue != null && "current_timestamp".equals(pDefaultValue.toLowerCase()))
		{
			// current_timestamp is replaced by the default timestamp
			pDefaultValue = pDefaultTimestamp;
		}

		return super.createColumnDefinition(pColumnName, pTableName, pDataType, pNullableOverride, pNullable,
				pAutoincrementOverride, pAutoincrement, pPrecisionOverride, pPrecision, pLengthOverride, pLength,
				pScaleOverride, pScale, pDefaultTimestamp, pDefaultValue, pRemarks);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void renameColumnIntern(String pSchema, String pTable, String pOldColumnName, String pNewColumnName) throws Exception 
	{
		ServerColumnMetaData[] scmd = getColumns(DBAccess.removeQuotes(pSchema), DBAccess.removeQuotes(pTable));

		for (int i = 0; i < scmd.length; i++)
		{
			if (scmd[i].getQuotedName().equals(pOldColumnName))
			{
				String defaultValue = null;
				if (scmd[i].getDefaultValue() != null)
				{
					defaultValue = scmd[i].getDefaultValue().toString();
				}
				String cd = createColumnDefinition(pNewColumnName, "??", scmd[i].getDataType().getClass().getSimpleName(), null,
						scmd[i].isNullable(), null, scmd[i].isAutoIncrement() , null, new BigDecimal(scmd[i].getPrecision()), 
						null, new BigDecimal(scmd[i].getPrecision()), null, new BigDecimal(scmd[i].getScale()), null,
						defaultValue, null);
				String dt = getDataType(scmd[i].getDataType().getClass().getSimpleName());
				if (!dt.equals(scmd[i].getSQLTypeName()))
				{
					// retain the original SQL type if it differs from the mapped type
					cd = cd.replace(" " + dt, " " + scmd[i].getSQLTypeName());
				}
				dbAccess.executeStatement(sRenameColumn.replace("@TABLE_NAME", concatWithSchema(pSchema, pTable)).replace("@OLD_COLUMN_NAME", pOldColumnName)
					.replace("@NEW_COLUMN_NAME", pNewColumnName).replace("@COLUMN_DESCRIPTION", cd));
				break;
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addPK(String pSchema, String pTable, Key pPrimaryKey) throws Exception 
	{
		if (pPrimaryKey.getName().equals("PRIMARY"))
		{
			// if PK name is PRIMARY, we have to change this name to a plausible PK name
			pPrimaryKey = new Key(DBAccess.removeQuotes(pTable) + "_PK", pPrimaryKey.getColumns()); 
		}
		
		try
		{
			super.addPK(pSchema, pTable, pPrimaryKey);
		}
		catch (Exception e)
		{
			// If adding fails, a single-column key that is already an auto increment column counts
			// as success, because that column was created as PRIMARY KEY.
			ServerColumnMetaData[] scmd = getColumns(pSchema, pTable);
			
			for (int i = 0; pPrimaryKey.getColumns().length == 1 && i < scmd.length; i++)
			{
				if (scmd[i].isAutoIncrement())
				{
					if (pPrimaryKey.getColumns()[0].equals(scmd[i].getColumnName()))
					{
						// a single auto increment column is already the PK
						return;
					}
				}
			}				
			
			throw e;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Key getPK(String pSchema, String pTable) throws Exception 
	{
		Key primaryKey = super.getPK(pSchema, pTable);
			
		if (primaryKey != null && primaryKey.getName().equals("PRIMARY"))
		{
			// Exposes MySQL's fixed name PRIMARY as the upper-cased table name plus _PK, e.g.
			// orders becomes ORDERS_PK.
			return new Key(DBAccess.removeQuotes(pTable).toUpperCase() + "_PK", primaryKey.getColumns());
		}
		
		return primaryKey;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<Key> getPKs(String pModel) throws Exception 
	{
		List<Key> lst = new ArrayUtil();
		
		lst.add(new Key("PRIMARY", new Name[] {new Name("ID", "ID")}));
		
		return lst;
	}

	/**
	 * Gets all tables and views.
	 *
	 * @param pCatalog the catalog
	 * @param pTableTypes desired types
	 * @param pWithoutLogicalViews whether views of logical models should be ignored
	 * @return list of the tables and views
	 * @throws Exception any error
	 */
	@Override
	protected List<Object[]> getTablesAndViewsIntern(String pCatalog, String[] pTableTypes, boolean pWithoutLogicalViews) throws Exception
	{
		List<Object[]> lst = super.getTablesAndViewsIntern(pCatalog, pTableTypes, pWithoutLogicalViews);
		
		for (int i = 0; i < lst.size(); i++)
		{
			String table_remarks = (String)lst.get(i)[3];
			if (table_remarks != null)
			{
				// Older InnoDB tables append free space information to the table comment; the
				// appended part, or a remark made only of it, is removed.
				int start = table_remarks.indexOf("; InnoDB free:");
				if (start >= 0)
				{
					table_remarks = table_remarks.substring(0, start);
					lst.get(i)[3] = table_remarks;
				}
				else if (table_remarks.startsWith("InnoDB free:"))
				{
					lst.get(i)[3] = null;
				}
			}

			String source = (String)lst.get(i)[4];
			if (source != null)
			{
				String orgSqlLow = source.toLowerCase(); 
				
				// Replace isnull() in a statement by (... is null). These are MySQL's very own isnull()s:
				// ... where isnull(`PERSONENART`.`LANGUAGE_ID`) XXX
				// --> transformed into --> ... where (`PERSONENART`.`LANGUAGE_ID` is null) XXX
				// "case when" statements are not handled.
				String isnull = "isnull(";
				// The search is case sensitive and handles only the first isnull( in the view
				// source.
				int idx = source.indexOf(isnull);
				if (idx >= 0)
				{
					// assemble replacing String
					int depth = 1;
					int start = idx;
					int firstParamStart = idx + isnull.length();
					StringBuffer newParam = new StringBuffer();
					idx = firstParamStart;
					for (; idx < source.length() && depth > 0; idx++)
					{
						char chr = source.charAt(idx);
						// For a quoted part, end jumps to its closing quote so brackets inside
						// quotes don't change the depth.
						int end = idx; // defaults to the current char; set to the closing quote for quoted parts
						
						if (chr == '(')
						{
							depth++;
						}
						else if (chr == ')')
						{
							depth--;
						}
						else if (chr == '\'' || chr == '`') // quoted literal or name
						{
							end = source.indexOf(chr, idx + 1); 
						}
						
						// The closing bracket that brings the depth to zero is not appended; idx
						// then points one past it.
						if (depth > 0) // just a function parameter
						{
							newParam.append(source.substring(idx, end + 1));
							idx = end;
						}
					}
					// An empty argument, as in isnull(), leaves the source unchanged.
					if (newParam.length() > 0)
					{
						source = source.substring(0, start) + newParam + " is null " + source.substring(idx);
						// The lower-case copy is rebuilt so the join search below works on the
						// rewritten text.
						orgSqlLow = source.toLowerCase();
					}
				}
				
				// every join without an explicit join type gets a "cross" in front
				int start1 = 0;
				int start2 = 0; 
				int shifts = 0;
				do 
				{
					// Positions come from the lower-case copy, and shifts adds the length of each
					// inserted "cross " to map them into source, e.g. after one insert, position
					// 40 becomes 46 in source.
					start2 = orgSqlLow.indexOf(" join ", start1);
					if (start2 > 0)
					{
						String theBit = orgSqlLow.substring(0, start2).trim();
						if (!theBit.endsWith("inner") && !theBit.endsWith("outer") && !theBit.endsWith("cross") &&
							!theBit.endsWith("left") && !theBit.endsWith("right"))
						{
							source = source.substring(0, start2 + shifts) + " cross" + source.substring(start2 + shifts);
							// Skips past the join just handled; the value counts the inserted
							// "cross " once more, so the next search begins a few characters
							// later.
							start1 = start2 + " cross join ".length();
							shifts += "cross ".length();
						}
						else
						{
							start1 = start2 + " join ".length();
						}
					}
				}
				while (start2 > 0);

				// Backquotes are removed so the view source uses plain identifiers.
				lst.get(i)[4] = StringUtil.removeCharacters(source, new char[] {'`'});
			}
		}
		
		return lst;
	}
	
	/**
	 * This method retrieves the catalog name and the schema name of the given table.
	 *
	 * @param pRefTableName the reference table name
	 * @return a string array, where the first element represents the catalog name and second one represents the schema name
	 * @throws Exception if an error occured
	 */
	@Override
	public String[] getCatalogAndSchema(String pRefTableName) throws Exception
	{
		String[] result = new String[2];
		long start = System.currentTimeMillis();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try
		{
			stmt = dbAccess.getPreparedStatement("select TABLE_CATALOG, TABLE_SCHEMA FROM information_schema.tables WHERE TABLE_NAME = ?");
			stmt.setString(1, pRefTableName);
			rs = stmt.executeQuery();
			
			if (rs.next())
			{
				result[0] = rs.getString("TABLE_CATALOG");
				result[1] = rs.getString("TABLE_SCHEMA");
				
				// A table name found in more than one schema is ambiguous, so both values are
				// reset to null.
				if (rs.next())
				{
					result[0] = null;
					result[1] = null;
				}
			}
			
			return result;
		}
		finally
		{
			CommonUtil.close(rs, stmt);
			
			logger.debug("getCatalogAndSchema() time=" + (System.currentTimeMillis() - start));
		}
	}
	
	/**
	 * Copies column data from a source table to a target table based on a join condition.
	 * 
	 * @param pOriginSchema source schema name
	 * @param pOriginTable source table name
	 * @param pOriginColumn source column name 
	 * @param pOriginTablePrimaryKeyColumns primary key column names of the source table
	 * @param pSchema target schema name
	 * @param pTable target table name
	 * @param pColumn target column name 
	 * @param pPrimaryKeyColumns primary key column names of the target table
	 * @throws Exception any error
	 */
	@Override
	public void copyData(String pOriginSchema, String pOriginTable, String pOriginColumn, String[] pOriginTablePrimaryKeyColumns,
			String pSchema, String pTable, String pColumn, String[] pPrimaryKeyColumns) throws Exception
	{
		StringBuilder sql = new StringBuilder("UPDATE " + concatWithSchema(pSchema, pTable) + ", " + concatWithSchema(pOriginSchema, pOriginTable) + 
				" SET " + concatWithSchema(pSchema, pTable, pColumn) + " = " + concatWithSchema(pOriginSchema, pOriginTable, pOriginColumn) + " WHERE ");
		// Joins the tables column by column; both key arrays must be in the same order and the
		// target array at least as long.
		for (int i = 0; i < pOriginTablePrimaryKeyColumns.length; i++)
		{
			if (i > 0)
			{
				sql.append(" AND ");
			}
			sql.append(concatWithSchema(pOriginSchema, pOriginTable, pOriginTablePrimaryKeyColumns[i]));
			sql.append(" = ");
			sql.append(concatWithSchema(pSchema, pTable, pPrimaryKeyColumns[i]));
		}
		
		dbAccess.executeStatement(sql.toString());
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getDefaultSchema() throws Exception
	{
		if (sCachedDefaultSchema != null)
		{
			return sCachedDefaultSchema;
		}
		
		long start = System.currentTimeMillis();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try
		{
			Object obj = hmpVariables.get("lower_case_table_names");
			
			// With lower_case_table_names = 2 database() is not used and the superclass decides;
			// the value is read as a String, and a non-numeric one throws.
			if (obj == null || Integer.parseInt((String)obj) != 2)
			{
				stmt = dbAccess.getPreparedStatement(selectDatabaseQuery);
				rs = stmt.executeQuery();
				
				if (rs.next())
				{
					String name = rs.getString(1);
					
					// A missing database is treated the same whether it comes back as SQL NULL or
					// as the text "NULL".
					if (name != null && !"NULL".equals(name))
					{
						sCachedDefaultSchema = name;
						return sCachedDefaultSchema;
					}
				}
			}
			return super.getDefaultSchema();
		}
		finally
		{
			CommonUtil.close(rs, stmt);
			
			logger.debug("getDefaultSchema() time=" + (System.currentTimeMillis() - start));
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isDefaultLowerCase()
	{
		Object obj = hmpVariables.get("lower_case_table_names");
		
		if (obj == null)
		{
			return false;
		}
		
		// Values 1 and 2 make the server compare names in lower case; 0 or a missing value means
		// false.
		int value = Integer.parseInt((String)obj); 
		
		return (value == 1 || value == 2);
	}
	
//-----------------------------------------------------------------------------------------------------------------------------------
// Overridden methods
//-----------------------------------------------------------------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void formatExportView(Name pViewName, XmlNode pXmlNode)
	{
		if (!pViewName.isQuoted())
		{
			// only views with unquoted names are formatted
			pXmlNode.setNode("/source", formatView(pXmlNode.getNodeValue("/source")));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Name createUKColumnName(XmlNode pXmlNode)
	{
		// apply the configured length limit to the index column
		String limit = pXmlNode.getNodeValue("/mysql_limit");
		
		// The prefix length is added only for unquoted names, e.g. NAME with limit 50 becomes
		// NAME(50); a clone is used so the given node stays unchanged.
		if (limit != null && !Boolean.parseBoolean(pXmlNode.getNodeValue("name_quoted")))
		{
			XmlNode xClone = pXmlNode.clone();
			xClone.setValue(pXmlNode.getValue() + "(" + limit + ")");
			
			return super.createUKColumnName(xClone);
		}
		
		return super.createUKColumnName(pXmlNode);
	}
	
//-----------------------------------------------------------------------------------------------------------------------------------
// Private methods
//-----------------------------------------------------------------------------------------------------------------------------------

	/**
	 * Truncates the comment to 60 characters for MySQL versions up to 5.1.
	 *
	 * @param pComment the comment
	 * @return the comment, truncated if necessary
	 * @throws Exception if the database version can't be read
	 */
	private String findManipulationClass(String pComment) throws Exception
	{
		int major = dbAccess.getConnection().getMetaData().getDatabaseMajorVersion();
		int minor = dbAccess.getConnection().getMetaData().getDatabaseMinorVersion();
		
		// Truncates only when both major and minor are at most 5 and 1, e.g. 5.1 and 4.0 truncate
		// while 5.5 and 8.0 keep the full text.
		if (pComment.length() > 60 && (major <= 5 && minor <= 1))
		{
			return pComment.substring(0, 60);
		}
		else
		{
			return pComment;
		}
	}
	
	/**
	 * Extracts the table comment from a create table script.
	 *
	 * @param pCreateScript the create table script
	 * @return the comment or <code>null</code> if not found
	 */
	private String extractComment(String pCreateScript)
	{
		// Searches only after the last ')', so column comments inside the column list are never
		// taken for the table comment; a comment holding an escaped quote ends at that quote.
		String link = pCreateScript.substring(pCreateScript.lastIndexOf(")"));
		String cmt = "COMMENT='";
		int idx = link.indexOf(cmt);
		
		if (idx >= 0)
		{
			int end = link.indexOf("'", idx + cmt.length());
			
			if (end >= 0)
			{
				return link.substring(idx + cmt.length(), end);
			}
		}
		
		return null;
	}
	
	/**
	 * Gets the create table script of a table.
	 *
	 * @param pSchemaName the schema name
	 * @param pTableName the table name
	 * @return the create table script or <code>null</code> if not found
	 * @throws Exception the exception
	 */
	private String cacheKey(String pSchemaName, String pTableName) throws Exception
	{
		long start = System.currentTimeMillis();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try
		{
			// SHOW CREATE TABLE cannot bind the table name as a parameter, so the name is
			// concatenated into the statement.
			stmt = dbAccess.getPreparedStatement("SHOW CREATE TABLE " + concatWithSchema(pSchemaName, pTableName));
			rs = stmt.executeQuery();
			
			if (!rs.next())
			{
				return null;
			}
			
			// The second column of SHOW CREATE TABLE holds the create script.
			return rs.getString(2);
		}
		finally
		{
			CommonUtil.close(rs, stmt);
			
			logger.debug("getTableComment() time=" + (System.currentTimeMillis() - start));
		}
	}
}
