package com.obnodor.visionx.persist.db;

import com.obnodor.rad.persist.jdbc.DBAccess;
import com.obnodor.rad.persist.jdbc.Name;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.util.xml.XmlNode;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * DBManipulation for Microsoft SQL Server
 */
public class MSSQLDBManipulation extends DBManipulation {
	
	private static String tableCommentQuery = "SELECT convert(varchar(1000), VALUE) value FROM ::fn_listextendedproperty('MS_Description', 'schema', ?, 'table', ?, default, default)";
	private static String columnCommentQuery = "SELECT convert(varchar(1000), VALUE) value FROM ::fn_listextendedproperty('MS_Description', 'schema', ?, 'table', ?, 'column', ?)";
	private static String tableCommentTemplate = "EXEC sys.sp_@ACTIONextendedproperty @name=N'MS_Description', @COMMENT @level0type=N'SCHEMA',@level0name=N'@SCHEMA_NAME', @level1type=N'TABLE',@level1name=N'@TABLE_NAME'";
	private static String columnCommentTemplate = "EXEC sys.sp_@ACTIONextendedproperty @name=N'MS_Description', @COMMENT @level0type=N'SCHEMA',@level0name=N'@SCHEMA_NAME', @level1type=N'TABLE',@level1name=N'@TABLE_NAME', @level2type=N'COLUMN',@level2name=N'@COLUMN_NAME'";
	private static String defaultSchemaQuery = "SELECT default_schema_name FROM sys.database_principals WHERE name = CURRENT_USER";
	private static String defaultConstraintQuery = "SELECT d.name CONSTRAINT_NAME, s.name schema_name, o.name table_name, c.name column_name "
		+ "FROM sys.default_constraints d, sys.all_objects o, sys.all_columns c, sys.schemas s "
		+ "WHERE d.parent_object_id = o.object_id "
		+ "  AND c.column_id = d.parent_column_id "
		+ "  AND c.object_id = o.object_id "
		+ "  AND s.name = ? AND o.name = ? AND c.name = ?";
	private static String dropConstraintTemplate = "ALTER TABLE @TABLE_NAME DROP CONSTRAINT @CONSTRAINT_NAME";

	/**
	 * constructor
	 */
	public MSSQLDBManipulation() {
		// initialize the template HashTable containing the mappings between 
		// the Anwendungsplatform DataTypes and the Microsoft SQL DataTypes
		htDataTypes.put("StringDataType", "VARCHAR"); // DatenTyp f?r Strings mit variabler L?nge
		htDataTypes.put("ClobDataType", "TEXT"); // Character Large Object
		htDataTypes.put("BigDecimalDataType", "DECIMAL"); // genereller DatenTyp f?r Numbers
		// With a scale of 19, the digits left of the decimal point are limited to 19 of the 38
		// digits.
		htDataTypes.put("BigDecimalDataTypeFlat", "DECIMAL(38,19)"); // DatenTyp, bei dem die Nachkommastellen nicht als MaxNachkommastellen gewertet werden
		htDataTypes.put("LongDataType", "DECIMAL"); // Datentyp f?r Long Werte
		htDataTypes.put("TimestampDataType", "DATETIME"); // DatenTyp f?r Datum und Uhrzeit
		htDataTypes.put("BooleanDataType", "CHAR(1)"); // Datentyp f?r Booleans
		htDataTypes.put("BinaryDataType", "IMAGE"); // Datentyp f?r Bin?rdaten
		
		// IDENTITY is the SQL Server keyword for auto-increment columns.
		sAutoIncrement = "IDENTITY";
		// Tabelle umbenennen
		sRenameTable = "sp_rename '@OLD_TABLE_NAME', '@NEW_TABLE_NAME'";
		// Spalte umbenennen
		sRenameColumn = "sp_rename '@TABLE_NAME.@OLD_COLUMN_NAME', '@NEW_COLUMN_NAME', 'COLUMN'";
		// Spalte ?ndern
		sModifyColumn = "ALTER TABLE @TABLE_NAME ALTER COLUMN @COLUMN_DESCRIPTION";
		// Prim?rschl? l?schen
		sDropPK = "ALTER TABLE @TABLE_NAME DROP @CONSTRAINT_NAME";
		// User anlegen
		auCreateUser.add("CREATE LOGIN @USER_NAME WITH PASSWORD=N'@PASSWORD', CHECK_EXPIRATION=OFF, CHECK_POLICY=OFF");
		// Each login gets a database of its own name, which must already exist before this USE;
		// the user and rights are created in it and the session returns to master at the end.
		auCreateUser.add("USE @USER_NAME");
		auCreateUser.add("CREATE USER @USER_NAME FOR LOGIN @USER_NAME");
		auCreateUser.add("EXEC sp_defaultdb @USER_NAME, @USER_NAME");
		auCreateUser.add("GRANT CONTROL ON SCHEMA::dbo TO @USER_NAME");
		auCreateUser.add("GRANT CONTROL TO @USER_NAME");
		auCreateUser.add("USE master");
		// Admin-Rechte vergeben
		auGrantAsAdmin.add("USE master");
		auGrantAsAdmin.add("GRANT CREATE ANY DATABASE to @USER_NAME");
		auGrantAsAdmin.add("GRANT ALTER ANY LOGIN to @USER_NAME");
		auGrantAsAdmin.add("GRANT ALTER ANY CREDENTIAL to @USER_NAME");
		auGrantAsAdmin.add("USE @USER_NAME");
		auGrantAsAdmin.add("GRANT ALTER ANY USER to @USER_NAME");
		auGrantAsAdmin.add("USE master");
		// Schema anlegen/l?schen
		sCreateSchema = "CREATE SCHEMA @SCHEMA_NAME";
		sDropSchema = "DROP SCHEMA @SCHEMA_NAME";
		// Liste der User
		sSelectUsers =    
			"SELECT U.NAME USERNAME" +
			" FROM SYS.SERVER_PRINCIPALS U" + 
			" WHERE U.TYPE_DESC = 'SQL_LOGIN'" + 
			" AND U.NAME NOT IN ('##MS_PolicyEventProcessingLogin##', '##MS_PolicyTsqlExecutionLogin##')" + 
			"ORDER BY U.NAME";
		// Liste der Views
		sViewsBase = "SELECT * FROM (SELECT t.TABLE_SCHEMA schema_name ,t.TABLE_NAME   view_name ,(select VIEW_DEFINITION from INFORMATION_SCHEMA.VIEWS v where v.TABLE_SCHEMA = t.TABLE_SCHEMA and v.TABLE_NAME = t.TABLE_NAME) text FROM INFORMATION_SCHEMA.TABLES t WHERE t.TABLE_TYPE='VIEW') x ";
		// The binary collation makes the view order case-sensitive and independent of the server
		// collation.
		sViewsOrder = " ORDER BY SCHEMA_NAME, VIEW_NAME COLLATE SQL_Latin1_General_Cp437_BIN";
		sTablesAndViewsBase = "SELECT * FROM (SELECT TABLE_SCHEMA table_schem "
			+ ",TABLE_NAME table_name "
			+ ",CASE WHEN TABLE_TYPE='VIEW' THEN 'VIEW' ELSE 'TABLE' END table_type "
			+ ",null remarks "
			+ ",case when TABLE_TYPE='VIEW' then (select VIEW_DEFINITION from INFORMATION_SCHEMA.VIEWS v "
			+ "  where v.TABLE_SCHEMA = t.TABLE_SCHEMA and v.TABLE_NAME = t.TABLE_NAME) end text "
			+ "FROM INFORMATION_SCHEMA.TABLES t) x ";
		// The binary collation makes the name order case-sensitive and independent of the server
		// collation.
		sTablesAndViewOrder = " ORDER BY TABLE_TYPE, TABLE_SCHEM, TABLE_NAME COLLATE SQL_Latin1_General_Cp437_BIN";
		// Tabellenbedingungen wieder hinzuf?gen in MSSQL
		auEnableTableConstrains.add("ALTER TABLE @TABLE_NAME CHECK CONSTRAINT ALL");
		// Tabellenbedingungen entfernen in MSSQL
		auDisableTableConstrains.add("ALTER TABLE @TABLE_NAME NOCHECK CONSTRAINT ALL");
	}

	/**
	 * delete the database user and its login
	 * 
	 * @param userName
	 * 	User-Name
	 * @throws Exception
	 * 	if a Exception occurs
	 */
	@Override
	public void dropUser(String userName) throws Exception {
		// DROP USER runs in the current database; the finally block still tries DROP LOGIN, and an
		// exception from it replaces one from DROP USER.
		try {
			dbAccess.executeStatement("DROP USER " + dbAccess.translateQuotes(userName));
		} finally {
			// the login is dropped even if dropping the user failed
			findManipulationClass(userName);
		}
	}

	@Override
	public void setTableComment(String currentSchema, String tableName, String tableComment) throws Exception {
		// an empty comment drops the extended property, otherwise it is added or, if it exists, updated
		if (StringUtil.isEmpty(tableComment)) {
			// Dropping a comment that does not exist raises an error, which is only logged so that
			// clearing a comment never fails the caller.
			try {
				dbAccess.executeStatement(tableCommentTemplate.replace("@ACTION", "drop")
					.replace("@SCHEMA_NAME", DBAccess.removeQuotes(currentSchema)).replace("@TABLE_NAME", DBAccess.removeQuotes(tableName))
					.replace("@COMMENT", ""));
			} catch (Exception exe) {
				logger.error("Drop table comment failed: ", exe);
			}
		} else {
			// Single quotes are doubled because the comment is embedded in an N'...' literal; for
			// example "it's" becomes "it''s".
			String comment = tableComment.replace("'", "''");
			// The trailing comma is required because the template continues with the level
			// parameters right after @COMMENT; the drop call replaces @COMMENT with an empty
			// string instead.
			comment = " @value=N'" + comment + "' , ";
			try {
				dbAccess.executeStatement(tableCommentTemplate.replace("@ACTION", "add")
					.replace("@SCHEMA_NAME", DBAccess.removeQuotes(currentSchema)).replace("@TABLE_NAME", DBAccess.removeQuotes(tableName))
					.replace("@COMMENT", comment));
			} catch (Exception exe) {
				// The add procedure fails when the property already exists, so the update is tried
				// as a fallback; a failure of both is only logged, never thrown.
				try {
					dbAccess.executeStatement(tableCommentTemplate.replace("@ACTION", "update")
						.replace("@SCHEMA_NAME", DBAccess.removeQuotes(currentSchema)).replace("@TABLE_NAME", DBAccess.removeQuotes(tableName))
						.replace("@COMMENT", comment));
				} catch (Exception exe2) {
					logger.error("Set table comment failed: ", exe2);
				}
			}
		}
	}

	/**
	 * return the comment for the table
	 * @param currentSchema 
	 *		the user-name of the manipulated database
	 * @param tableName 
	 *		the table name
	 * @return
	 * 		the comment
	 */
	@Override
	public String getTableComment(String currentSchema, String tableName) throws Exception {
		long sTime = System.currentTimeMillis();
		java.sql.PreparedStatement pst = null;
		java.sql.ResultSet rs = null;
		try {
			pst = dbAccess.getPreparedStatement(tableCommentQuery);
			// As in getColumnComment, quotes are removed from the names so that they match the
			// catalog entry.
			pst.setString(1, DBAccess.removeQuotes(currentSchema));
			pst.setString(2, DBAccess.removeQuotes(tableName));
			rs = pst.executeQuery();
			if (rs.next()) {
				// Only the first row is read; with no MS_Description property the result is null.
				return rs.getString("VALUE");
			} else {
				return null;
			}
		} finally {
			CommonUtil.close(rs, pst);
			logger.debug("getTableComment() time=", System.currentTimeMillis() - sTime);
		}
	}

	@Override
	public void setColumnComment(String currentSchema, String tableName, String columnName, String columnComment) throws Exception {
		// an empty comment drops the extended property, otherwise it is added or, if it exists, updated
		if (StringUtil.isEmpty(columnComment)) {
			// Dropping a comment that does not exist raises an error, which is only logged so that
			// clearing a comment never fails the caller.
			try {
				dbAccess.executeStatement(columnCommentTemplate.replace("@ACTION", "drop")
					.replace("@SCHEMA_NAME", DBAccess.removeQuotes(currentSchema)).replace("@TABLE_NAME", DBAccess.removeQuotes(tableName))
					.replace("@COLUMN_NAME", DBAccess.removeQuotes(columnName)).replace("@COMMENT", ""));
			} catch (Exception exe) {
				logger.debug("Drop column comment failed: ", exe);
			}
		} else {
			// Single quotes are doubled because the comment is embedded in an N'...' literal; for
			// example "it's" becomes "it''s".
			String comment = columnComment.replace("'", "''");
			comment = " @value=N'" + comment + "' , ";
			try {
				dbAccess.executeStatement(columnCommentTemplate.replace("@ACTION", "add")
					.replace("@SCHEMA_NAME", DBAccess.removeQuotes(currentSchema)).replace("@TABLE_NAME", DBAccess.removeQuotes(tableName))
					.replace("@COLUMN_NAME", DBAccess.removeQuotes(columnName)).replace("@COMMENT", comment));
			} catch (Exception exe) {
				// The add procedure fails when the property already exists, so the update is tried
				// as a fallback; a failure of both is only logged, never thrown.
				try {
					dbAccess.executeStatement(columnCommentTemplate.replace("@ACTION", "update")
						.replace("@SCHEMA_NAME", DBAccess.removeQuotes(currentSchema)).replace("@TABLE_NAME", DBAccess.removeQuotes(tableName))
						.replace("@COLUMN_NAME", DBAccess.removeQuotes(columnName)).replace("@COMMENT", comment));
				} catch (Exception exe2) {
					logger.error("Set column comment failed: ", exe2);
				}
			}
		}
	}

	/**
	 * return the comment for the column
	 * @param currentSchema 
	 *		the user-name of the manipulated database
	 * @param tableName 
	 *		the table name
	 * @param columnName 
	 *		the column name
	 * @return
	 * 		the comment
	 */
	@Override
	public String getColumnComment(String currentSchema, String tableName, String columnName) throws Exception {
		long sTime = System.currentTimeMillis();
		java.sql.PreparedStatement pst = null;
		java.sql.ResultSet rs = null;
		try {
			pst = dbAccess.getPreparedStatement(columnCommentQuery);
			pst.setString(1, DBAccess.removeQuotes(currentSchema));
			pst.setString(2, DBAccess.removeQuotes(tableName));
			pst.setString(3, DBAccess.removeQuotes(columnName));
			rs = pst.executeQuery();
			if (rs.next()) {
				return rs.getString("VALUE");
			} else {
				return null;
			}
		} finally {
			CommonUtil.close(rs, pst);
			logger.debug("getTableComment() time=", System.currentTimeMillis() - sTime);
		}
	}

	/**
	 * return the default Schema of the current user
	 * @return 
	 * 		the SchemaName for the logged in user or the default schema of the database
	 */
	@Override
	public String getDefaultSchema() throws Exception {
		// The default schema is cached after the first successful lookup; a fallback from super is
		// not cached and is looked up again on the next call.
		if (sCachedDefaultSchema != null) {
			return sCachedDefaultSchema;
		}
		long sTime = System.currentTimeMillis();
		java.sql.PreparedStatement pst = null;
		java.sql.ResultSet rs = null;
		try {
			pst = dbAccess.getPreparedStatement(defaultSchemaQuery);
			rs = pst.executeQuery();
			if (rs.next()) {
				String defaultSchemaVal = rs.getString(1);
				// The principal may have no default schema; both SQL NULL and the literal text
				// "NULL" fall back to the superclass result.
				if (defaultSchemaVal != null && !"NULL".equals(defaultSchemaVal)) {
					sCachedDefaultSchema = defaultSchemaVal;
					return sCachedDefaultSchema;
				}
			}
			return super.getDefaultSchema();
		} finally {
			CommonUtil.close(rs, pst);
			logger.debug("getDefaultSchema() time=", System.currentTimeMillis() - sTime);
		}
	}
	
	/**
	 * CREATE or MODIFY COLUMN
	 */
	@Override
	public String createColumnDefinition(String tableName, String columnName, String dataType, Boolean nullable, 
		Boolean prevNullable, Boolean unique, Boolean prevUnique, BigDecimal size,
		BigDecimal actualSize, BigDecimal fractionalDigits,
		BigDecimal actualFractionalDigits, BigDecimal totalDigits, BigDecimal actualTotalDigits, 
		String defaultValue, String prevDefaultValue, String columnComment) throws Exception {
		
		// The unique flag counts as changed when exactly one of the two values is null or both are
		// set and differ.
		if ((unique == null && prevUnique != null) || (unique != null && prevUnique == null) || 
				(unique != null && prevUnique != null &&  !unique.equals(prevUnique))) {
			// Only a change towards unique, from null or false, replaces the column name; dropping
			// uniqueness keeps the name.
			if (prevUnique == null || !(prevUnique.booleanValue())) {
				// a changed unique flag that was not set before marks the column name as invalid
				columnName = "???";
			}
		}
		
		// a changed nullable flag marks the column name as invalid
		if ((nullable == null && prevNullable != null) || (nullable != null && prevNullable == null) || 
				(nullable != null && prevNullable != null && !nullable.equals(prevNullable))) {
			columnName = "???";
		}
		
		return super.createColumnDefinition(tableName, columnName, dataType, nullable, prevNullable, unique, prevUnique, size,
				actualSize, fractionalDigits, actualFractionalDigits, totalDigits, actualTotalDigits, defaultValue, 
				prevDefaultValue, columnComment);
	}
	
	
	/**
	 * Formate the view definition
	 */
	@Override
	protected void formatExportView(Name viewName, XmlNode viewNode) {
		String source = viewNode.getNodeValue("/source");
		
		if (!StringUtil.isEmpty(source)) {
			// Tabs and line breaks are mapped to spaces on a lowered copy of the same length, so
			// the index found is valid in the original source; the result keeps the original case
			// from "select" onward.
			int selectStart = source.toLowerCase()
				.replace('\t', ' ').replace('\r',' ').replace('\n',' ').indexOf("select ");
			
			// A source without "select " followed by a space is left unchanged.
			if (selectStart >= 0) {
				source = source.substring(selectStart);
				viewNode.setNode("/source", source);
			}
		}
	}
	

	/**
	 * Spalte l?schen. Ein Default-Constraint der Spalte wird zuerst entfernt.
	 */
	@Override
	public void dropColumn(String currentSchema, String tableName, String columnName) throws Exception {
		// default constraints
		// hier wird einzeln der Constraintname  zur Spalte gesucht und dann dropped
		PreparedStatement pst = null;
		ResultSet rs = null;
		try {
			pst = dbAccess.getPreparedStatement(defaultConstraintQuery);
			pst.setString(1, DBAccess.removeQuotes(currentSchema));
			pst.setString(2, DBAccess.removeQuotes(tableName));
			pst.setString(3, DBAccess.removeQuotes(columnName));
			rs = pst.executeQuery();
			// Only the first matching default constraint is dropped; it must go before the column,
			// because SQL Server refuses to drop a column that is still bound to a default
			// constraint.
			if (rs.next()) {
				dbAccess.executeStatement(dropConstraintTemplate
					.replace("@TABLE_NAME", concatWithSchema(currentSchema, tableName))
					.replace("@CONSTRAINT_NAME", rs.getString("CONSTRAINT_NAME")));
			}
		} finally {
			// The statement is closed before the column is dropped, and a failure in the
			// constraint lookup skips the drop entirely.
			CommonUtil.close(rs, pst);
		}
		
		// drop column
		dbAccess.executeStatement(sDropColumn.replace("@TABLE_NAME", concatWithSchema(currentSchema, tableName))
			.replace("@COLUMN_NAME", columnName));
		
		// clear meta data
		dbAccess.clearOwnMetaData();
	}
	
	
	/**
	 * Daten kopieren - per UPDATE ... FROM, verkn?pft ?ber die Schl?sselspalten
	 */
	@Override
	public void copyData(String sourcetableSchema, String sourceTableName, String sourceTableColumnName, String[] sourceTableKeyColNames, 
			String targetTableSchema, String targetTableName, String targetTableColumnName, String[] targetTableKeyColNames) throws Exception {
		// The source table gets the alias f, so sourceTableColumnName and the source key names
		// must be plain column names without a table prefix.
		StringBuilder sbSQL = new StringBuilder("UPDATE " + concatWithSchema(targetTableSchema, targetTableName) + " SET "
			 + concatWithSchema(targetTableSchema, targetTableName, targetTableColumnName) + " = f." + sourceTableColumnName + " FROM " 
			 + concatWithSchema(sourcetableSchema, sourceTableName) + " f WHERE ");
		
		// Key columns are paired by index, so targetTableKeyColNames must be at least as long as
		// sourceTableKeyColNames; with no keys the statement ends in "WHERE " and is invalid.
		for (int i = 0; i < sourceTableKeyColNames.length; ++i) {
			if (i > 0) {
				sbSQL.append(" AND ");
			}
			sbSQL.append("f.");
			sbSQL.append(sourceTableKeyColNames[i]);
			sbSQL.append(" = ");
			sbSQL.append(concatWithSchema(targetTableSchema, targetTableName, targetTableKeyColNames[i]));
		}
		
		dbAccess.executeStatement(sbSQL.toString());
	}
	
	
	/**
	 * Drop the schema
	 * @param schemaName schema to drop
	 */
	@Override
	public void dropSchema(String schemaName) throws Exception {
		dropDatabase(schemaName);
	}

	/**
	 * Drop the user and schema
	 * @param userName user (and schema) to drop
	 */
	@Override
	public void dropUserAndSchema(String userName) throws Exception {

		// Schemas are databases here; the login is dropped after the database, and if dropping the
		// database fails, the login is still dropped.
		try {
			dropDatabase(userName);
			findManipulationClass(userName);
		} catch (Exception e) {
			logger.debug(e);
			try{
				findManipulationClass(userName);
			} catch (Exception e2){
				// The original exception from dropping the database is rethrown only when dropping
				// the login fails as well; otherwise it is only logged.
				throw e;
			}
		}
	}

	/**
	 * create the schema
	 * @param schemaName schema to create
	 */
	@Override
	public void createSchema(String schemaName) throws Exception {
		createDatabase(schemaName);
	}	

	/**
	 * Get the specific datatype for a scaled TimestampDataType
	 * @param scale size of fraction of a second
	 * @return new specific datatype
	 */
	@Override
	protected String getScaledTimestampDataType(final int scale) {
		// The scale is the number of fractional second digits, for example a scale of 3 gives
		// DATETIME2(3).
		return "DATETIME2(" + scale + ")";
	}
	
	/**
	 * Create the schema
	 * 
	 * @param newDatabaseName
	 * 			  neuer Datenbankname
	 * @throws Exception
	 */
	protected void createDatabase(String newDatabaseName) throws Exception {
		dbAccess.executeStatement("CREATE DATABASE " + newDatabaseName);
	}

	/**
	 * Drop the schema
	 * 
	 * @param databaseName
	 * 			DB, to drop
	 * @throws Exception
	 */
	protected void dropDatabase(String databaseName) throws Exception {
		// Open connections to the database are closed first, because SQL Server refuses to drop a
		// database that is in use.
		close(databaseName);
		dbAccess.executeStatement("DROP DATABASE " + databaseName);
	}
    
	/**
	 * Drops the login with the given name
	 * 
	 * @param DBName 
	 * -login to drop
	 * @throws Exception 
	 */
	private void findManipulationClass(String DBName) throws Exception {
		// Despite its name, this drops the server login; translateQuotes is applied to the name
		// before it is appended to the statement.
		dbAccess.executeStatement("DROP LOGIN " + dbAccess.translateQuotes(DBName));
	}
}
