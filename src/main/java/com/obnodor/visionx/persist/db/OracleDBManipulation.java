/*
 * Supplies Oracle-specific behaviour on top of DBManipulation: DDL type names, user-management
 * statements, and data-dictionary queries for tables, views, synonyms, procedure arguments, keys
 * and comments. Auto-increment columns are emulated by a sequence plus a BEFORE INSERT row
 * trigger. createTable, addColumn and changeColumnType create that pair, dropTable and dropColumn
 * remove it, and getAutoIncrementColumns finds it again by parsing trigger bodies. The constructor
 * fills the SQL templates. open() must run before any version-dependent call, because it reads the
 * database major version and then rewrites the view-text query and the admin grants. Names passed
 * in unquoted are upper-cased before they are matched against dictionary views.
 */
package com.obnodor.visionx.persist.db;

import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.persist.jdbc.DBAccess;
import com.obnodor.rad.persist.jdbc.ForeignKey;
import com.obnodor.rad.persist.jdbc.Key;
import com.obnodor.rad.persist.jdbc.Name;
import com.obnodor.rad.persist.jdbc.ServerColumnMetaData;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.visionx.util.SharedUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import jvx.rad.persist.DataSourceException;
import jvx.rad.type.bean.Bean;

public class OracleDBManipulation extends DBManipulation 
{
	/**
	 * Holds 0 until open() stores the real major version. Every check here is ">= 12" or ">= 18",
	 * so before open() the older code paths are taken.
	 */
	protected int dataBaseMajorVersion = 0;
	/**
	 * Null means the prefix has not been looked up yet. After the first createUser call it is
	 * never null again: it holds either the parameter value or an empty string.
	 */
	private String commonUserPrefix = null;
	
	/**
	 * Constructor
	 */
	public OracleDBManipulation() 
	{
		// The superclass is constructed first, so htDataTypes and the statement lists already
		// exist when the Oracle values are added or overwritten below.
		super();
		
		// Maps the framework's data type class names to the column types used in generated DDL.
		// Several numeric types share NUMBER, and booleans are stored as a one-character column.
		htDataTypes.put("StringDataType",		"VARCHAR2");
		htDataTypes.put("ClobDataType",		"CLOB");
		htDataTypes.put("BigDecimalDataType",		"NUMBER");
		htDataTypes.put("BigDecimalDataTypeFlat",		"NUMBER");
		htDataTypes.put("LongDataType",		"NUMBER");
		htDataTypes.put("TimestampDataType",	"DATE");
		htDataTypes.put("BooleanDataType",		"CHAR(1)");
		htDataTypes.put("BinaryDataType",	    "BLOB");
		
		// Left empty because no inline auto-increment clause is emitted in column definitions; the
		// sequence and trigger created later supply the values instead.
		sAutoIncrement = "";
		
		// The password is wrapped in double quotes, so it is used with its exact case and
		// characters. The user name is inserted as given, so an unquoted name follows the
		// database's identifier case rules.
		auCreateUser.add("CREATE USER @USER_NAME IDENTIFIED BY \"@PASSWORD\"");
		auCreateUser.add("GRANT connect to @USER_NAME");
		auCreateUser.add("GRANT resource to @USER_NAME");
		auCreateUser.add("GRANT create view to @USER_NAME");
		auCreateUser.add("GRANT unlimited tablespace to @USER_NAME");
		
		// CASCADE also drops every object the user owns, so dropping a user removes that user's
		// schema contents too.
		sDropUser = "DROP USER @USER_NAME CASCADE";
		sForceCreateView = "CREATE FORCE VIEW @VIEW_NAME AS @SOURCE";
		// Both are set to null because in this database a schema is a user, so schemas are created
		// and dropped through the user statements above.
		sCreateSchema = null;
		sDropSchema = null;
		// Finds BEFORE EACH ROW insert triggers on one table that depend on a sequence. It takes
		// two parameters, table owner then table name, which must already be in dictionary case.
		// Each result row pairs the trigger body with the name of the sequence it uses.
		sSequencesAndTriggers = "SELECT t.table_owner "
                              	 + ",t.table_name "
                              	 + ",t.owner "
                              	 + ",t.trigger_name "
                              	 + ",t.trigger_body "
                              	 + ",d.referenced_name sequence_name "
                              	 + "FROM all_triggers t "
                              	 + ",all_dependencies d "
                              	 + "WHERE t.owner = d.owner "
								 	 + "AND t.trigger_name = d.name "
								 	 + "AND d.referenced_type = 'SEQUENCE' "
								 	 + "AND t.triggering_event = 'INSERT' "
								 	 + "AND t.trigger_type ='BEFORE EACH ROW' "
								 	 + "AND t.table_owner = ? "
								 	 + "AND t.table_name = ?";

		// The same ignore list is spliced into every query below as a NOT IN list, so the
		// dictionary objects of those accounts never show up as schemas, tables, views or
		// procedures.
		String sIgnoreUserList = getIgnoreUserList();
		
		// Lists all database users except the ignored ones, sorted by name.
		sSelectUsers = 		"SELECT U.USERNAME "
			                 + "FROM ALL_USERS U "
	           			     + "WHERE U.USERNAME NOT IN (" + sIgnoreUserList +") "
	           		      	 + "ORDER BY U.USERNAME";

		// The inner query is wrapped as "x" so that callers can append a WHERE clause on its
		// column aliases.
		sViewsBase = 		"SELECT * FROM (" +
								"SELECT v.owner schema_name " +
									",view_name " +
									",null text " +
								"FROM  all_views v " +
									",all_tab_comments tc " +
								"WHERE v.view_name = tc.table_name " +
									"AND v.owner = tc.owner " +
									"AND v.owner NOT IN (" + sIgnoreUserList +")" +
								"ORDER BY schema_name, view_name" +
							") x ";

		// Combines four sources under one set of columns (schema, name, type, remarks, text):
		// tables, views, synonyms that point to tables, and synonyms that point to views. Both
		// synonym kinds are reported as VIEW. Public synonyms get a null schema. Only views carry
		// a text; open() may later rewrite the "v.text " column for newer versions.
		sTablesAndViewsBase = 				"SELECT * FROM (" + 
												"SELECT t.owner table_schem"
            							        + " ,t.table_name"
            							        + " ,'TABLE' table_type"
            							        + " ,tc.comments remarks"
                                                + " ,null text "
                                            + "FROM all_tables t join all_tab_comments tc on tc.owner = t.owner and tc.table_name = t.table_name" +
                                                                " WHERE t.owner NOT IN (" + sIgnoreUserList + ")"
                                                
                                                + " UNION ALL "

                                                + "SELECT v.owner table_schem"
                                                + " ,view_name table_name"
                                                + " ,'VIEW' table_type"
                                                + " ,tc.comments remarks"
                                                + " ,v.text "
                                            + "FROM all_views v join all_tab_comments tc on tc.owner = v.owner and tc.table_name = v.view_name" +
                                                                " WHERE v.owner NOT IN (" + sIgnoreUserList + ")"
                                                + " UNION ALL "

                                                + "SELECT case when s.owner = 'PUBLIC' then null else s.owner end table_schem"
                                                + " ,s.synonym_name table_name"
                                                + " ,'VIEW' table_type"
                                                + " ,null remarks"
                                                + " ,null text "
                                                + "FROM all_synonyms s WHERE exists (select 1 from all_tables t where s.table_owner = t.owner and s.table_name = t.table_name) AND s.table_owner NOT IN (" + sIgnoreUserList + ")"
                                                
                                                + " UNION ALL "

                                                + "SELECT case when s.owner = 'PUBLIC' then null else s.owner end table_schem"
                                                + " ,s.synonym_name table_name"
                                                + " ,'VIEW' table_type"
                                                + " ,null remarks"
                                                + " ,null text "
                                                + "FROM all_synonyms s WHERE exists (select 1 from all_views v where s.table_owner = v.owner and s.table_name = v.view_name) AND s.table_owner NOT IN (" + sIgnoreUserList + ")" +
                                            " ) x ";
		
		// Appended after the wrapped base query; rownum < 2 keeps at most one row.
		sTablesAndViewLimit = "WHERE rownum < 2";
		
		// Reads only top-level arguments (data_level = 0). The ORDER BY groups every procedure and
		// overload together, with its arguments in sequence order. getProcedures depends on this
		// ordering to find where one procedure ends. The single parameter is an owner LIKE
		// pattern, and a null parameter becomes '%' through nvl.
		sProcedureArguments = "SELECT aa.owner"
								+ ", aa.package_name"
								+ ", aa.object_name"
								+ ", aa.overload"
								+ ", aa.position"
								+ ", aa.sequence"
								+ ", aa.argument_name"
								+ ", aa.in_out"
								+ ", aa.data_type"
								+ ", aa.type_owner"
								+ ", aa.type_name"
								+ ", aa.type_subname"
							+ " FROM all_arguments aa"
							+ " WHERE aa.owner not in (" + sIgnoreUserList + ")"
								+ " AND aa.data_level = 0"
								+ " AND aa.owner like nvl(?, '%')" 
							+ " ORDER BY aa.owner, aa.package_name, aa.object_name, aa.overload, aa.sequence";
		
		// Switches the triggers of a table on and off together, which includes the auto-increment
		// triggers created by this class.
		auEnableTableConstrains.add("ALTER TABLE @TABLE_NAME ENABLE ALL TRIGGERS");
		auDisableTableConstrains.add("ALTER TABLE @TABLE_NAME DISABLE ALL TRIGGERS");
	}

	@Override
	public void open() throws Exception 
	{
		super.open();
		
        // The version is read from the live JDBC connection metadata, so open() must succeed
        // before this value means anything.
        dataBaseMajorVersion = dbAccess.getConnection().getMetaData().getDatabaseMajorVersion();
        
        // From version 12, view texts longer than 4000 characters are not selected inline. They
        // are replaced by the '-REFETCH-TEXT-' marker, which getTablesAndViewsIntern later
        // resolves one view at a time. Only the view branch contains "v.text ", so the other UNION
        // branches are not changed.
        if (dataBaseMajorVersion >= 12)
        {
            // long view texts are marked and fetched separately
            sTablesAndViewsBase = sTablesAndViewsBase.replace("v.text ", 
                                                              "case when v.text_length > 4000 then '-REFETCH-TEXT-' else v.text_vc end text ");
        }
        
        // Cleared first so that calling open() again rebuilds the list instead of appending
        // duplicate grants.
        auGrantAsAdmin.clear();
        
        // From version 18 the user-management privileges are granted with CONTAINER=ALL, which
        // applies them across all containers. Older versions receive the plain grant.
        if (dataBaseMajorVersion >= 18)
        {
            auGrantAsAdmin.add("GRANT CREATE USER TO @USER_NAME CONTAINER=ALL");
            auGrantAsAdmin.add("GRANT DROP USER TO @USER_NAME CONTAINER=ALL");
        }
        else
        {
            auGrantAsAdmin.add("GRANT CREATE USER TO @USER_NAME");
            auGrantAsAdmin.add("GRANT DROP USER TO @USER_NAME");
        }
        
        // The remaining grants use WITH ADMIN OPTION, so the grantee can pass these privileges on
        // to the users it creates.
        auGrantAsAdmin.add("GRANT create view to @USER_NAME with admin option");
        auGrantAsAdmin.add("GRANT unlimited tablespace to @USER_NAME with admin option");
        auGrantAsAdmin.add("GRANT connect to @USER_NAME with admin option");
        auGrantAsAdmin.add("GRANT resource to @USER_NAME with admin option");
	}

    /**
     * Gets database tables and views and fetches the texts of views that are too long for the base query.
     *
     * @param pSchemaPattern the schema pattern
     * @param pTypes the table types
     * @param pLimit <code>true</code> to limit the result
     * @return the tables and views
     * @throws Exception if any error occurs
     */
    @Override
    protected List<Object[]> getTablesAndViewsIntern(String pSchemaPattern, String[] pTypes, boolean pLimit) throws Exception
    {
        // Each row is expected to hold the schema Name at index 0, the object Name at index 1 and
        // the view text at index 4, as produced by the base query columns.
        List<Object[]> al = super.getTablesAndViewsIntern(pSchemaPattern, pTypes, pLimit);
        
        // The marker can only be present when open() has rewritten the query, so older versions
        // skip the refetch completely.
        if (dataBaseMajorVersion >= 12)
        {
            PreparedStatement ps = null;
            
            ResultSet rs = null;
            
            try
            {
                for (Object[] row : al)
                {
                    if ("-REFETCH-TEXT-".equals(row[4]))
                    {
                        // The refetch statement is prepared lazily on the first marked row and
                        // reused for every later one. When no text was too long, nothing extra is
                        // prepared.
                        if (ps == null)
                        {
                            ps = dbAccess.getPreparedStatement("select v.text from all_views v where v.owner = ? and v.view_name = ?");
                        }
                        
                        // The unquoted real names are bound, because the dictionary stores names
                        // without quotes.
                        ps.setString(1, ((Name)row[0]).getRealName());
                        ps.setString(2, ((Name)row[1]).getRealName());
                        
                        rs = ps.executeQuery();
                        
                        // If the view is not found, the row keeps the marker string as its text.
                        if (rs.next())
                        {
                            row[4] = rs.getString(1);
                        }
                    }
                }
            }
            finally
            {
                CommonUtil.close(rs, ps);
            }
        }
        
        return al;
    }
    
	/**
     * Creates a new user, with the common user prefix of the database, if one is required.
     *
     * @param psUserName the name of the user
	 * @param psPassword a password
	 * @param psTablespace the tablespace
	 * @return the user and url
	 * @throws Exception if an error occurs
	 */
	@Override
	public DBManipulation.UserAndUrl createUser(String psUserName, String psPassword, String psTablespace) throws Exception
	{
	    // A null user name is passed on unchanged, and no prefix is added to it.
	    String userName = psUserName;
	    
	    // The prefix is looked up once per instance and cached in commonUserPrefix; later calls
	    // reuse the cached value.
	    if (commonUserPrefix == null)
	    {
	        try
	        {
	            // Reads the COMMON_USER_PREFIX parameter. This needs read access to V$PARAMETER;
	            // without it the catch below falls back to an empty prefix.
	            List<Bean> al = dbAccess.executeQuery("select value from V$PARAMETER where upper(name) = 'COMMON_USER_PREFIX'", new Object[0]);
	            
	            if (al.size() == 1)
	            {
                    // The prefix is applied only when _ORACLE_SCRIPT is not set to TRUE. If that
                    // flag is TRUE, an empty prefix is used.
                    if (dbAccess.executeQuery("select value from V$PARAMETER where upper(name) = '_ORACLE_SCRIPT' and upper(value) = 'TRUE'", new Object[0]).size() == 0) // not in dev mode
                    {
                        // A null parameter value is turned into an empty string, so the
                        // concatenation below never yields "null" plus the name.
                        commonUserPrefix = (String)al.get(0).get("VALUE");
                        
                        if (commonUserPrefix == null)
                        {
                            commonUserPrefix = "";
                        }
                    }
                    else
                    {
                        commonUserPrefix = "";
                    }
	            }
	            else
	            {
	                commonUserPrefix = "";
	            }
	        }
	        catch (Throwable e)
	        {
                // Any failure, including a missing view or missing privileges, is only logged at
                // debug level and never reaches the caller.
                logger.debug(e);
	            
	            commonUserPrefix = ""; // assume, no RAC
	        }
	    }
	    
	    // special Oracle12c - common user prefix
	    
        if (userName != null)
        {
            // For example, a cached prefix "PRE_" turns user APP into PRE_APP before the
            // superclass builds and runs the create statements. An empty prefix leaves the name
            // unchanged.
            userName = commonUserPrefix + userName;
        }
        
        return super.createUser(userName, psPassword, psTablespace);
	}
	
    /**
     * Gets the comment of a column.
     * 
     * @param pSchemaName The schema name
     * @param pTableName The table name
     * @param pColumnName The column/field name
     * @return The comment of the specified column/field
     * @throws Exception if the operation failed
     */
    @Override
    public String getColumnComment(String pSchemaName, String pTableName, String pColumnName) throws Exception 
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        
        try 
        {
            // unquoted names are stored in upper case
            String schemaName = DBAccess.removeQuotes(pSchemaName);
            // If removing quotes changed nothing, the name was unquoted and is upper-cased to
            // match the dictionary; emp becomes EMP. A quoted name keeps its exact case.
            if (schemaName.equals(pSchemaName)) {
                schemaName = schemaName.toUpperCase();
            }

            String tableName = DBAccess.removeQuotes(pTableName);
            if (tableName.equals(pTableName)) {
                tableName = tableName.toUpperCase();
            }

            String columnName = DBAccess.removeQuotes(pColumnName);
            if (columnName.equals(pColumnName)) {
                columnName = columnName.toUpperCase();
            }
            // All three parameters are bound in the order owner, table, column. The result is the
            // first matching comment, or null when no row exists.
            ps = dbAccess.getPreparedStatement(columnCommentQuery);
            ps.setString(1, schemaName);
            ps.setString(2, tableName);
            ps.setString(3, columnName);
            rs = ps.executeQuery();
            if (rs.next()) 
            {
                return rs.getString("REMARKS");
            } 
            else 
            {
                return null;
            }
        }
        finally 
        {
            CommonUtil.close(rs, ps);
        }
    }

    /**
     * Drops an existing table in the database.
     * 
     * @param pSchema The schema name
     * @param pTabName The table name
     */

    @Override
    public void dropTable(String pSchema, String pTabName) throws Exception 
    {
        // The sequence and trigger pairs are removed only for primary-key columns, and before the
        // table itself is dropped. A failure for one column is logged and ignored, so the table
        // drop still runs.
        Key pk=getPK(pSchema,pTabName);
        if (pk!=null) {
            Name[] columnNames = pk.getColumns();
            if (columnNames!=null) {
                
                for(int i=0;i<columnNames.length;i++) {
                    try {
                        dropTriggerAndSequence(pSchema,pTabName, columnNames[i].getRealName());
                    } catch (Exception e) {
                        logger.debug(e);
                    }
                }
            }
        }
        super.dropTable(pSchema, pTabName);
    }

    /**
     * Creates a new table in the database.
     * 
     * @param pSchema The schema name
     * @param pTabName The table name
     * @param pColumns The description of the new table
     * @throws Exception if the table can't be created
     */
    @Override
    public void createTable(String pSchema, String pTabName, MemDataBook pColumns) throws Exception {
        // The table is created first because the trigger needs an existing table, and
        // startValueQuery reads MAX from it.
        super.createTable(pSchema, pTabName, pColumns);
        // This moves the selected row of the caller's MemDataBook, so afterwards the last row is
        // selected.
        for(int i=0; i<pColumns.getRowCount();i++) {
            pColumns.setSelectedRow(i);
            // The AUTO_INCREMENT value is unboxed directly, so every row must hold a non-null
            // Boolean there.
            if (((Boolean)pColumns.getValue("AUTO_INCREMENT")).booleanValue()) {
                createTriggerAndSequence(pSchema,pTabName,(String)pColumns.getValue("NAME"));
            }
        }
    }

    /**
     * Creates a new table in the database.
     * 
     * @param pSchema The schema name
     * @param pTabName The table name
     * @param pColNodes The description of the new table
     * @param ignoreIdCol <code>true</code> if no column named ID should be created
     * @throws Exception if the table can't be created
     */
    @Override
    public void createTable(String pSchema, String pTabName, List<XmlNode> pColNodes, boolean ignoreIdCol) throws Exception 
    {
    	super.createTable(pSchema, pTabName, pColNodes, ignoreIdCol);
    	
    	// Column names are taken with the same lower-case setting as the database, so the trigger
    	// refers to the column name the table was created with.
    	boolean bLowercase = isLowerCaseDatabase();
    	for(int i=0; i<pColNodes.size();i++) {
            XmlNode col = pColNodes.get(i);
            // Boolean.valueOf is true only for the text "true" in any case. A missing or different
            // auto_increment value counts as false.
            if (Boolean.valueOf(col.getNodeValue("auto_increment")).booleanValue()) {
                createTriggerAndSequence(pSchema,pTabName,getXmlNodeName(col, bLowercase));
            }
        }
    }

    /**
     * Adds a column to an existing table and creates a trigger and sequence for auto increment.
     * 
     * @param pSchema The schema name
     * @param pTabName The table name
     * @param pColName  The name of the new column
     * @param pColType The new SQL data type of the column
     * @param pNotNull NOT NULL by <code>true</code>
     * @param pAutoIncrement <code>true</code> if the column should increment its value for each inserted row.
     * @param pSize The size of the column
     * @param pPrecision The precision of the column (for decimal values)
     * @param pScale The scale of the column (for decimal values)
     * @param pDefault The default value of the column
     * @throws Exception if the column can't be added
     */
    @Override
    public void addColumn(String pSchema, String pTabName, String pColName,
            String pColType, Boolean pNotNull, Boolean pAutoIncrement,
            BigDecimal pSize, BigDecimal pPrecision, BigDecimal pScale,
            String pDefault) throws Exception {
        // The superclass adds the column first. pAutoIncrement must not be null, because it is
        // unboxed below.
        super.addColumn(pSchema, pTabName, pColName, pColType, pNotNull, pAutoIncrement,
                pSize, pPrecision, pScale, pDefault);
        if (pAutoIncrement.booleanValue()) {
            createTriggerAndSequence(pSchema, pTabName, pColName);
        }
    }

    /**
     * Changes the type of an existing column and creates a trigger and sequence for auto increment.
     * 
     * @param pSchema The schema name
     * @param pTabName The table name
     * @param pColName  The column name
     * @param pOldColType The former SQL data type of the column
     * @param pColType The new SQL data type of the column
     * @param pOldNotNull The former NOT NULL attribute of the column
     * @param pNotNull NOT NULL by <code>true</code>
     * @param pOldAutoIncrement The former auto increment attribute of the column
     * @param pAutoIncrement <code>true</code> if the column should increment its value for each inserted row.
     * @param pOldSize The former size of the column
     * @param pSize The new size of the column
     * @param pOldPrecision The former precision of the column(for decimal values)
     * @param pPrecision An extra information for the SQL type: decimal: The total length of the number
     * @param pOldScale The former scale of the column (for decimal values)
     * @param pScale An extra information for the SQL type: decimal: The number of decimal places
     * @param pOldDefault The former default value of the column
     * @param pDefault The new default value of the column
     * @throws Exception if the column can't be changed
     */
    @Override
    public void changeColumnType(String pSchema, String pTabName,
            String pColName, String pOldColType, String pColType,
            Boolean pOldNotNull, Boolean pNotNull, Boolean pOldAutoIncrement,
            Boolean pAutoIncrement, BigDecimal pOldSize, BigDecimal pSize,
            BigDecimal pOldPrecision, BigDecimal pPrecision, BigDecimal pOldScale,
            BigDecimal pScale, String pOldDefault, String pDefault)
            throws Exception {
        // The superclass is called only when some attribute really changed. Null-safe comparisons
        // are used for size, precision, scale and default, so null to null counts as equal. Type,
        // not-null and auto-increment must be non-null, because equals is called on them.
        if (!pOldColType.equals(pColType) || !pOldNotNull.equals(pNotNull) 
                || !pOldAutoIncrement.equals(pAutoIncrement)
                || (pOldSize == null && pSize != null) || (pOldSize != null && pSize == null)
                || (pOldSize != null && pSize != null && !pOldSize.equals(pSize))
                || (pOldPrecision == null && pPrecision != null) || (pOldPrecision != null && pPrecision == null)
                || (pOldPrecision != null && pPrecision != null && !pOldPrecision.equals(pPrecision))
                || (pOldScale == null && pScale != null) || (pOldScale != null && pScale == null)
                || (pOldScale != null && pScale != null && !pOldScale.equals(pScale))
                || (pOldDefault == null && pDefault != null) || (pOldDefault != null && pDefault == null)
                || (pOldDefault != null && pDefault != null && !pOldDefault.equals(pDefault))
                ) {
            // FALSE is passed for both auto-increment flags, so the superclass never handles auto
            // increment. The trigger and sequence pair below handles it instead.
            super.changeColumnType(pSchema, pTabName, pColName, pOldColType, pColType,
                    pOldNotNull, pNotNull, Boolean.FALSE, Boolean.FALSE, 
                    pOldSize, pSize, pOldPrecision, pPrecision, pOldScale, pScale,
                    pOldDefault, pDefault);
        }

        // The pair is touched only when the flag actually flips: false to true creates it, true to
        // false drops it. An unchanged flag leaves an existing pair alone.
        if (pOldAutoIncrement.booleanValue() != pAutoIncrement.booleanValue()) {
            if (pAutoIncrement.booleanValue()) {
                createTriggerAndSequence(pSchema, pTabName, pColName);
            } else {
                dropTriggerAndSequence(pSchema, pTabName, pColName);
            }
        }
    }

    /**
     * Drops a column, trigger and sequence.
     * 
     * @param pSchema The schema name
     * @param pTabName The table name
     * @param pColName  The column name
     * @throws Exception if the column can't be dropped
     */
    @Override
    public void dropColumn(String pSchema, String pTabName, String pColName)
            throws Exception {
        // The column is dropped before its pair, so if dropping the column fails, the exception
        // leaves the trigger and sequence in place.
        super.dropColumn(pSchema, pTabName, pColName);
        dropTriggerAndSequence(pSchema, pTabName, pColName);
    }
    
    // Supports overloaded procedures
    @Override
    public List<Object[]> getProcedures(String psSchemaPattern) throws Exception
    {
        // Builds one entry per procedure or overload: {name, argNames, argInOut, argTypes,
        // argTypeNames, returnType, returnTypeName}. The four argument arrays have equal length,
        // or are all null when there are no arguments. Type names combine type owner, type name
        // and subname.
        PreparedStatement ps = null;
        
        ResultSet rs = null;
        
        try
        {
            long start = System.currentTimeMillis();
            
            List<Object[]> al = new ArrayUtil();
            
            ps = dbAccess.getPreparedStatement(sProcedureArguments);
            // The owner parameter is bound to null, so nvl turns it into '%' and every non-ignored
            // owner is read. psSchemaPattern only appears in the log and error messages.
            ps.setString(1, null);
            
            rs = ps.executeQuery();
            
            String defaultSchema = getDefaultSchema();
            
            String fullName;
            String lastProcedureName = null;
            String procedureName = null;
            
            List<String> argNames = new ArrayUtil();
            List<String> argInOut = new ArrayUtil();
            List<String> argTypes = new ArrayUtil();
            List<String> argTypenames = new ArrayUtil();
            
            String type = null;
            String typeName = null;
            
            String owner;
            String packageName;
            String objectName;
            String overload;
            String typeOwner;
            String typeSubname;
            
            int position;
            int sequence;
            
            String s;
            
            while (rs.next())
            {
                // same name procedure like current procedure name?
                
                // we expect a return type only at position = 0
                
                // we expect at first the procedure itself (SEQUENCE == 0)
                
                owner = rs.getString("OWNER");
                
                // Owners equal to the default schema are set to null before names are joined, so
                // procedures of the current user are named without their schema.
                if (defaultSchema.equals(owner))
                {
                    // save memory, store ref only
                    
                    owner = null;
                }
                
                packageName = rs.getString("PACKAGE_NAME");
                objectName = rs.getString("OBJECT_NAME");
                overload = rs.getString("OVERLOAD");
                
                fullName = concatWithSchema(owner, packageName, objectName);
                
                // concat overload info for overloaded procs

                s = concatWithSchema(fullName, overload);
                
                // A new key means the previous procedure's rows are complete, because the query is
                // sorted by owner, package, object, overload and sequence. The collected arguments
                // are emitted and the collectors are reset.
                if (!s.equals(lastProcedureName))
                {
                    if (lastProcedureName != null)
                    {
                        Object[] oa = new Object[]{procedureName, null, null, null, null, type, typeName};
                        
                        int size = argNames.size();

                        if (size > 0)
                        {
                            oa[1] = argNames.toArray(new String[size]);
                            oa[2] = argInOut.toArray(new String[size]);
                            oa[3] = argTypes.toArray(new String[size]);
                            oa[4] = argTypenames.toArray(new String[size]);
                        }

                        al.add(oa);
                        
                        type = null;
                        typeName = null;
                     
                        argNames.clear();
                        argInOut.clear();
                        argTypes.clear();
                        argTypenames.clear();
                    }

                    lastProcedureName = s;
                }
                
                // The name of the row being read is always stored, so after the loop it still
                // names the last group, which is emitted separately below.
                procedureName = fullName;
                
                position = rs.getInt("POSITION");
                sequence = rs.getInt("SEQUENCE");
                
                String argumentName = rs.getString("ARGUMENT_NAME");
                String inOut = rs.getString("IN_OUT");
                String dataType = rs.getString("DATA_TYPE");
                
                typeOwner = rs.getString("TYPE_OWNER");
                
                if (defaultSchema.equals(typeOwner))
                {
                    typeOwner = null;
                }
                
                String typeNamePart = rs.getString("TYPE_NAME");
                typeSubname = rs.getString("TYPE_SUBNAME");
                
                String tName = concatWithSchema(typeOwner, typeNamePart, typeSubname);
                
                // Rows with sequence 0 are skipped, so they add neither arguments nor a return
                // type.
                if (sequence > 0) // only if procedure/function
                {
                    // Position 0 is the return value of a function, so it fills the return type
                    // instead of the argument lists. A procedure with no such row keeps a null
                    // return type.
                    if (position == 0)
                    { 
                        type = getSqlTypeName(dataType);
                        typeName = tName;
                    }
                    else
                    {
                        argNames.add(argumentName);
                        argInOut.add(inOut);
                        argTypes.add(getSqlTypeName(dataType));
                        argTypenames.add(tName);
                    }
                }
            }
            
            // Emits the final group, which the key-change check above never reaches. If the query
            // returned no rows, procedureName is still null and the list stays empty.
            if (procedureName != null)
            {
                Object[] oa = new Object[]{procedureName, null, null, null, null, type, typeName};
                
                int size = argNames.size();

                if (size > 0)
                {
                    oa[1] = argNames.toArray(new String[size]);
                    oa[2] = argInOut.toArray(new String[size]);
                    oa[3] = argTypes.toArray(new String[size]);
                    oa[4] = argTypenames.toArray(new String[size]);
                }

                al.add(oa);
            }
            
            logger.debug("getProcedures(", psSchemaPattern, ") in ", Long.valueOf(System.currentTimeMillis() - start), "ms");
            
            return al;
        }
        catch (java.sql.SQLException pSqlEx)
        {
            // Only SQL errors are wrapped, with the pattern added to the message; other exceptions
            // pass through unchanged.
            throw new DataSourceException("Procedures couldn't determined from database! - " + psSchemaPattern, pSqlEx);
        }
        finally
        {
            CommonUtil.close(rs, ps);
        }
    }
    
    @Override
    public ServerColumnMetaData[] getColumns(String schemaName, String tableName) throws Exception
    {
        ServerColumnMetaData[] cols = super.getColumns(schemaName, tableName);
        // The auto-increment names come from lower-cased trigger bodies, so each column name is
        // lower-cased before comparison. Columns without a matching trigger keep the flag the
        // superclass gave them.
        String[] colsNames = getAutoIncrementColumns(schemaName, tableName);
        for(int i=0; colsNames !=null && i<colsNames.length; i++) {
            for(int m=0; m<cols.length; m++) {
                if (cols[m].getName().toLowerCase().equals(colsNames[i])) {
                    cols[m].setAutoIncrement(true);
                }
            }
        }
        return cols;
    }

    @Override
    public void enableTableConstraints(String pSchema, String pTabName) throws Exception {
        // The placeholders are consumed by replace, so the template is reset after every foreign
        // key. The foreign keys are enabled before the superclass statements run;
        // disableTableConstraints uses the opposite order.
        String sStat = "ALTER TABLE @TABLE_NAME ENABLE CONSTRAINT @CONSTRAINT_NAME";
        List<ForeignKey> fks = this.getFKs(pSchema, pTabName);
        for(int i=0; i<fks.size(); i++) {
            sStat = sStat.replace("@TABLE_NAME", concatWithSchema(pSchema, pTabName));
            sStat = sStat.replace("@CONSTRAINT_NAME", fks.get(i).getFKName());
            dbAccess.executeStatement(sStat);
            sStat = "ALTER TABLE @TABLE_NAME ENABLE CONSTRAINT @CONSTRAINT_NAME";
        }
        super.enableTableConstraints(pSchema, pTabName);
        
    }

    @Override
    public void disableTableConstraints(String pSchema, String pTabName) throws Exception {
        // Here the superclass statements run first, then each foreign key of the table is disabled
        // by name.
        super.disableTableConstraints(pSchema, pTabName);
        String sStat = "ALTER TABLE @TABLE_NAME DISABLE CONSTRAINT @CONSTRAINT_NAME";
        List<ForeignKey> fks = this.getFKs(pSchema, pTabName);
        for(int i=0; i<fks.size(); i++) {
            sStat = sStat.replace("@TABLE_NAME", concatWithSchema(pSchema, pTabName));
            sStat = sStat.replace("@CONSTRAINT_NAME", fks.get(i).getFKName());
            dbAccess.executeStatement(sStat);
            sStat = "ALTER TABLE @TABLE_NAME DISABLE CONSTRAINT @CONSTRAINT_NAME";
        }
    }

    @Override
    public void setAutoIncrementToMaxValue(String schemaName, String tableName) throws Exception {
        // For every auto-increment column, each sequence found through the table's triggers is
        // dropped and recreated so it starts one past the current maximum of that column.
        String[] autoIncrementsColumns = this.getAutoIncrementColumns(schemaName, tableName);
        for(int i=0; autoIncrementsColumns!=null && i<autoIncrementsColumns.length; i++) {
            PreparedStatement ps = null;
            ResultSet rs = null;
            PreparedStatement ps2 = null;
            ResultSet rs2 = null;

            try
            {
                
                // Unquoted names are upper-cased for the dictionary query, while the original
                // names are kept for the SQL that reads the table data.
                String schemaToFetch = DBAccess.removeQuotes(schemaName);
                if (schemaToFetch.equals(schemaName)) {
                    schemaToFetch = schemaToFetch.toUpperCase();
                }
                String tableToFetch = DBAccess.removeQuotes(tableName);
                if (tableToFetch.equals(tableName)) {
                    tableToFetch = tableToFetch.toUpperCase();
                }

                
                ps = dbAccess.getPreparedStatement(sSequencesAndTriggers);
                ps.setString(1, schemaToFetch);
                ps.setString(2, tableToFetch);
                rs = ps.executeQuery();

                while (rs.next())
                {
                    // A new statement and result set are created for every trigger row, and only
                    // the last pair is closed in the finally block.
                    ps2 = dbAccess.getPreparedStatement(startValueQuery.replace("@COLUMN_NAME", autoIncrementsColumns[i]).replace("@TABLE_NAME", concatWithSchema(schemaName, tableName)));
                    rs2 = ps2.executeQuery();
                    if (rs2.next()) {
                        String startValue = rs2.getString("START_VALUE");
                        
                        String sequenceName = rs.getString("SEQUENCE_NAME");
                        // The sequence is dropped and recreated, not altered, because the start
                        // value is only set through createSequenceSql. For example, if the
                        // column's maximum is 41, it restarts at 42. The trigger references the
                        // sequence by name, so it keeps working once the sequence exists again.
                        dbAccess.executeStatement("DROP SEQUENCE " + sequenceName);
                        dbAccess.executeStatement(createSequenceSql.replace("@SEQUENCE_NAME", sequenceName).replace("@START_VALUE", startValue));
                    }
                }
            }
            finally
            {
                CommonUtil.close(rs, ps, rs2, ps2);
            }
        }
        
        
    }

    @Override
    public String getDefaultSchema() throws Exception
    {
        // The first non-null result is cached in sCachedDefaultSchema and returned on every later
        // call without a query.
        if (sCachedDefaultSchema != null)
        {
            return sCachedDefaultSchema;
        }
        
        long start = System.currentTimeMillis();
        
        PreparedStatement ps = null;
        ResultSet rs = null;
        
        try
        {
            ps = dbAccess.getPreparedStatement(currentUserQuery);
            rs = ps.executeQuery();
            
            if (rs.next())
            {
                String schema = rs.getString(1);
                
                // A null value and the literal text "NULL" both mean no usable schema. In that
                // case the superclass value is returned and nothing is cached here.
                if (schema != null && !"NULL".equals(schema))
                {
                    sCachedDefaultSchema = schema;
                    
                    return sCachedDefaultSchema;
                }
            }
            
            return super.getDefaultSchema();
        }
        finally
        {
            CommonUtil.close(rs, ps);
            logger.debug("getDefaultSchema() time=" + (System.currentTimeMillis() - start));
        }
    }

    @Override
    public void compileInvalidObjects() throws Exception
    {
        // Reads the current user's invalid objects. Packages sort first, then package bodies,
        // procedures, functions, triggers and everything else, each group by name, so dependencies
        // tend to be compiled before the objects that use them.
        String query = "SELECT object_type, object_name "
                        + " FROM user_objects"
                        + " WHERE status = 'INVALID' ORDER BY decode(object_type, 'PACKAGE', 1, 'PACKAGE BODY', 2, 'PROCEDURE', 3, 'FUNCTION', 4, 'TRIGGER', 5, 6), object_name";
        
        List<Bean> alLast = null;
        
        List<Bean> al = dbAccess.executeQuery(query);
        
        List<Bean> alIgnore = new ArrayList<>();

        // Passes repeat while invalid objects remain and the list differs from the previous pass,
        // compared with List.equals. A pass that fixes nothing ends the loop, so objects that
        // cannot compile do not make it run forever.
        while (al.size() > 0 && !al.equals(alLast))
        {
            for (Bean bean : al)
            {
                String objectType = (String)bean.get("OBJECT_TYPE");
             
                String objectName = (String)bean.get("OBJECT_NAME");
                
                long start = System.currentTimeMillis();
                
                try
                {
                    logger.info("Compile: ", objectName, "TYPE = ", objectType);
                    
                    // Package bodies need their own COMPILE BODY form. Every other type is
                    // compiled with ALTER followed by its type and name.
                    if ("PACKAGE BODY".equals(objectType))
                    {
                        dbAccess.executeStatement("ALTER PACKAGE " + objectName + " COMPILE BODY");
                    }
                    else
                    {
                        dbAccess.executeStatement("ALTER " + objectType + " " + objectName + " COMPILE");
                    }
                }
                catch (java.sql.SQLException pEx)
                {
                    // Compile errors are logged and the next object is tried, so one broken object
                    // does not stop the pass.
                    logger.error(pEx);
                }
                
                // An object whose compile took more than 20 seconds goes on the ignore list, so
                // later passes skip it even if it stays invalid.
                if (System.currentTimeMillis() - start > 20000L)
                {
                    // problem object? Hangs app!
                    
                    alIgnore.add(bean);
                }
            }
            
            alLast = al;
            
            // The list is read again after each pass because compiling can make dependent objects
            // valid or invalid. Ignored objects are then removed from it.
            al = dbAccess.executeQuery(query);
            
            al.removeAll(alIgnore);
        }
    }
    
    /////////////// PRIVATE ///////////////////////////////////

	private static String columnCommentQuery = "SELECT comments remarks " 
													 + "FROM all_col_comments " 
													 + "WHERE owner = ? " 
													 + "AND table_name = ? " 
													 + "AND column_name = ?";
	/**
	 * Set in the constructor and shared by setAutoIncrementToMaxValue, dropTriggerAndSequence and
	 * getAutoIncrementColumns, which all bind owner then table name.
	 */
	protected String sSequencesAndTriggers;
	/**
	 * Gives the next free value for a column: an empty table yields 1, and a maximum of 41 yields
	 * 42. The column and table are inserted as text, not bound as parameters.
	 */
	private static String startValueQuery = "SELECT NVL(MAX(@COLUMN_NAME), 0) + 1 start_value FROM @TABLE_NAME "; 
	/**
	 * NOCACHE and ORDER hand out numbers strictly in order without preallocating a cache. The
	 * start value comes from startValueQuery.
	 */
	private static String createSequenceSql = "CREATE SEQUENCE @SEQUENCE_NAME MINVALUE 0 MAXVALUE 9999999999999999 START WITH @START_VALUE INCREMENT BY 1 NOCACHE ORDER ";
	/**
	 * The trigger fills the column from the sequence only when the insert left it null, so
	 * explicitly given values are kept. Its name is TR_ plus the possibly shortened table name
	 * plus _BR_I. getAutoIncrementColumns parses the SELECT ... INTO :NEW.column FROM DUAL form.
	 */
	private static String createTriggerSql = "CREATE TRIGGER TR_@TABLE_NAME_BR_I BEFORE INSERT ON @QUOTED_TABLE_NAME FOR EACH ROW \n" +
			"BEGIN \n" +
			"  IF :NEW.@COLUMN_NAME IS NULL THEN \n" +
			"    SELECT @SEQUENCE_NAME.NEXTVAL INTO :NEW.@COLUMN_NAME FROM DUAL; \n" +
			"  END IF; \n" +
			"END; \n";
	/**
	 * Must be given the same table name that was used when the trigger was created, or the trigger
	 * name will not match.
	 */
	private static String dropTriggerSql = "DROP TRIGGER TR_@TABLE_NAME_BR_I ";
    private static String dropSequenceSql = "DROP SEQUENCE @SEQUENCE_NAME ";
	private static String currentUserQuery = "SELECT USER FROM DUAL";
    /**
     * Lists the tables whose foreign keys (type R) reference the primary key (type P) of the given
     * table. The parameters are table name first, then owner.
     */
    private static String referencedByTablesQuery = "SELECT f.owner       fktable_schem "
                                                        + ",f.table_name  fktable_name "
    	                                                + "FROM all_constraints p"
    	                                                + ", all_constraints f " 
    													+ "WHERE p.table_name = ? "
    													+ "AND p.owner = ? " 
    													+ "AND f.constraint_type = 'R' "
    													+ "AND p.owner = f.r_owner "
    													+ "AND p.constraint_name = f.r_constraint_name "
    													+ "AND p.constraint_type = 'P' ";
    /**
     * Returns every primary-key constraint name of one owner, across all of its tables.
     */
    private static String primaryKeyNameQuery = "SELECT  CONSTRAINT_NAME" 
													 + " FROM all_constraints" 
													 + " WHERE owner = ?"
													 + " AND constraint_type = 'P'";

    /**
     * Gives the columns of one constraint in key order. The parameters are owner, then constraint
     * name.
     */
    private static String primaryKeyColumnsQuery = "SELECT cols.column_name"
														 + " FROM all_cons_columns cols"
														 + " WHERE cols.owner = ?"
														 + " AND cols.constraint_name = ?"
														 + " ORDER BY POSITION";
	
    protected String sProcedureArguments;
    
    /**
     * Creates the sequence and trigger that emulate auto increment for one column. The table must
     * already exist and contain the column, because the start value is read from it.
     */
    private void createTriggerAndSequence(String pSchema, String pTabName, String pColumnName) throws Exception {
    	long t = System.currentTimeMillis();
    	
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            String tabName = DBAccess.removeQuotes(pTabName);
            String columnName = DBAccess.removeQuotes(pColumnName);
            // Five characters are reserved for the "SEQ_" prefix and the "_" separator in the
            // sequence name, and four more for the table part. If the limit were 30: maxTabColLen
            // is 25 and maxTableSize is 21. A 24-character table becomes 21 characters, and a
            // 10-character column becomes 4, giving a 30-character sequence name.
            int maxTabColLen = SharedUtil.getMaxDBObjectNameLength(null) - 5;
            int maxTableSize = maxTabColLen - 4; 
            
            // shorten the names to fit into the sequence and trigger names
            if ((tabName.length() + columnName.length()) > maxTabColLen || tabName.length() > maxTableSize ) {
                    if (tabName.length() > maxTableSize) {
                        tabName = tabName.substring(0,maxTableSize);
                    }
                    if (columnName.length() > (maxTabColLen - tabName.length())) {
                        columnName = columnName.substring(0,(maxTabColLen - tabName.length()));
                    }
            }
            // This name must be computed exactly as in dropTriggerAndSequence, since the drop
            // finds the pair by rebuilding the same names.
            String sequName = "SEQ_" + tabName + "_" + columnName;
            
            // MAX is read on the original, possibly quoted column and table names. The sequence
            // then starts after any existing values, so rows already present do not collide with
            // new ones.
            ps = dbAccess.getPreparedStatement(startValueQuery.replace("@COLUMN_NAME", pColumnName).replace("@TABLE_NAME", concatWithSchema(pSchema, pTabName)));
            rs = ps.executeQuery();
            if (rs.next()) {
                String startValue = rs.getString("START_VALUE");
                boolean create = false;
                while (!create) {
                    try {
                        try {
                            // A failing CREATE SEQUENCE, for example because a sequence with that
                            // name already exists, is only logged, and the trigger is still
                            // created against that name.
                            dbAccess.executeStatement(createSequenceSql.replace("@SEQUENCE_NAME", sequName).replace("@START_VALUE", startValue));
                        } catch (SQLException e) {
                            logger.debug(e);
                        }
                        // The original column and table names go into the trigger body, while the
                        // shortened unquoted table name only forms the trigger name.
                        dbAccess.executeStatement(createTriggerSql.replace("@COLUMN_NAME", pColumnName).replace("@TABLE_NAME", tabName).replace("@SEQUENCE_NAME", sequName).replace("@QUOTED_TABLE_NAME", pTabName));
                        create = true;
                    } catch (SQLException e) {
                        logger.debug(e);
                        // retry with a shorter trigger name
                        if (tabName.length() > 1) {
                            tabName = tabName.substring(0,tabName.length()-1);
                        } else {
                            throw e;
                        }
                    }
                }
            }
            logger.debug("createTriggerAndSequence() time=" + (System.currentTimeMillis() - t));
        }
        finally
        {
            CommonUtil.close(rs,ps);
        }
    }

    /**
     * Removes the trigger and sequence pair only if the table has a sequence-based insert trigger
     * whose body matches the text createTriggerAndSequence would generate, so other triggers are
     * never dropped.
     */
    public void dropTriggerAndSequence(String pSchema, String pTabName, String pColumnName) throws Exception
    {
        long t = System.currentTimeMillis();
        
        String tabName = DBAccess.removeQuotes(pTabName);
        String columnName = DBAccess.removeQuotes(pColumnName);
        // The shortening is the same as in createTriggerAndSequence, so the same sequence and
        // trigger names result.
        int maxTabColLen = SharedUtil.getMaxDBObjectNameLength(null) - 5;
        int maxTableSize = maxTabColLen - 4; 
        
        if ((tabName.length() + columnName.length()) > maxTabColLen || tabName.length() > maxTableSize ) {
                if (tabName.length() > maxTableSize) {
                    tabName = tabName.substring(0,maxTableSize);
                }
                if (columnName.length() > (maxTabColLen - tabName.length())) {
                    columnName = columnName.substring(0,(maxTabColLen - tabName.length()));
                }
        }
        String sequName = "SEQ_" + tabName + "_" + columnName;
        
        // The statement is rebuilt in lower case. The dictionary's TRIGGER_BODY holds only the
        // block after the trigger header, so comparing with endsWith matches on the generated body
        // and ignores the header.
        String trigger = createTriggerSql.replace("@COLUMN_NAME", pColumnName).replace("@TABLE_NAME", tabName).replace("@SEQUENCE_NAME", sequName).replace("@QUOTED_TABLE_NAME", concatWithSchema(pSchema, tabName)).toLowerCase();
        
        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            // unquoted names are stored in upper case
            String schemaToFetch = pSchema;
            // A null schema is bound as null; otherwise unquoted names are upper-cased for the
            // dictionary lookup.
            if (pSchema != null) {
                schemaToFetch = DBAccess.removeQuotes(pSchema);
                if (schemaToFetch.equals(pSchema)) {
                    schemaToFetch = schemaToFetch.toUpperCase();
                }
            }
            String tableToFetch = DBAccess.removeQuotes(pTabName);
            if (tableToFetch.equals(pTabName)) {
                tableToFetch = tableToFetch.toUpperCase();
            }
            ps = dbAccess.getPreparedStatement(sSequencesAndTriggers);
            ps.setString(1, schemaToFetch);
            ps.setString(2, tableToFetch);
            rs = ps.executeQuery();
            while (rs.next())
            {
                String body = rs.getString("TRIGGER_BODY").toLowerCase();
                // Matching is case-insensitive because both sides are lower-cased, but whitespace
                // must be identical, since nothing is removed here.
                if (trigger.endsWith(body)) {
                    dbAccess.executeStatement(dropTriggerSql.replace("@TABLE_NAME", tabName));
                    dbAccess.executeStatement(dropSequenceSql.replace("@SEQUENCE_NAME", sequName));
                }
            }
            logger.debug("dropTriggerAndSequence() time=" + (System.currentTimeMillis() - t));
        }
        finally
        {
            CommonUtil.close(rs, ps);
        }
    }

    /**
     * Finds auto-increment columns by parsing sequence-based insert triggers. Each body is
     * lower-cased and stripped of all whitespace. For example, "select seq_t_id.nextval into
     * :new.id from dual" becomes "selectseq_t_id.nextvalinto:new.idfromdual", and the text between
     * the pattern and "fromdual" gives the column "id".
     */
    public String[] getAutoIncrementColumns(String pSchema, String pTabName) throws Exception 
    {    	
        long t = System.currentTimeMillis();
        
        List<String> result = new ArrayUtil();
        
        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            String schemaToFetch = DBAccess.removeQuotes(pSchema);
            if (schemaToFetch.equals(pSchema)) {
                schemaToFetch = schemaToFetch.toUpperCase();
            }
            String tableToFetch = DBAccess.removeQuotes(pTabName);
            if (tableToFetch.equals(pTabName)) {
                tableToFetch = tableToFetch.toUpperCase();
            }
            ps = dbAccess.getPreparedStatement(sSequencesAndTriggers);
            ps.setString(1, schemaToFetch);
            ps.setString(2, tableToFetch);
            rs = ps.executeQuery();
            while (rs.next())
            {
                String body = rs.getString("TRIGGER_BODY").toLowerCase();
                
                body = StringUtil.removeCharacters(body, new char[] { ' ', '\t', '\r', '\n'});
                
                String nextValMore = rs.getString("SEQUENCE_NAME").toLowerCase();
                int idx = 0;
                // The pattern includes the sequence name from the dependency row, so only a SELECT
                // from the sequence the trigger depends on counts.
                String pattern = "select"+nextValMore + "." + "nextval" + "into" + ":" + "new.";
                Key pk = null;
                // The search stops as soon as one column has been collected. This also applies to
                // later trigger rows, so at most one column name is returned.
                while (idx >= 0 && result.size() <= 0) {
                    idx = body.indexOf(pattern, idx +1);
                    if (idx >= 0) {
                        String trimmedBody = body.substring(idx+pattern.length());
                        int idxF = trimmedBody.indexOf("fromdual");
                        if (idxF >= 0) {
                            // Any quotes around the column name are removed, so a quoted column is
                            // compared by its bare text.
                            String colName = getDBAccess().removeDBSpecificQuotes(trimmedBody.substring(0, idxF));
                            // The primary key is read only when a candidate is found, and at most
                            // once per trigger row.
                            if (pk == null) pk = this.getPK(pSchema, pTabName);
                            boolean syncColumn = false;
                            if (pk != null)  {
                                Name[] pkCols = pk.getColumns();
                                for (int m = 0; m < pkCols.length && !syncColumn; m++)
                                {
                                    if (pkCols[m].getName().toLowerCase().equals(colName)) {
                                        syncColumn = true;
                                    }
                                }
                            } 
                            // A found column is accepted if the table has no primary key, or if
                            // the column is part of it. A sequence-filled column outside an
                            // existing primary key is not reported.
                            if ((pk == null || syncColumn)) {
                                result.add(colName);
                            }                            
                        }
                    }
                    
                }
            }
            logger.debug("getAutoIncrementColumns() time=" + (System.currentTimeMillis() - t));
        }
        finally
        {
        	CommonUtil.close(rs, ps);
        }
        // The names are lower-case because they come from the lower-cased trigger body.
        return result.toArray(new String[result.size()]);
     
    }
    
    @Override
    public List<Name[]> getReferencedByTables(String psColCatalog, String psSchemName, String psTableName)
    		throws Exception
    {
    	PreparedStatement ps = null;
    	ResultSet rs = null;
    	
    	try
    	{
	        List<Name[]> result = new ArrayUtil();
	        
	        long t = System.currentTimeMillis();
	        
	        ps = dbAccess.getPreparedStatement(referencedByTablesQuery);
	        // The names are bound exactly as given, without upper-casing unquoted names, so
	        // callers must pass them in dictionary case.
	        ps.setString(1, psTableName);
	        ps.setString(2, psSchemName);
	        
	        rs = ps.executeQuery();
	        
	        while (rs.next())
	        {
	        	Name schema = null;
	        	
	        	// Each referencing table becomes a pair of Names, schema and table, holding the
	        	// trimmed real name and its quoted form. A null owner gives a null schema Name.
	        	if (rs.getString("FKTABLE_SCHEM") != null)
	        	{
	        		schema = new Name(rs.getString("FKTABLE_SCHEM").trim(), dbAccess.quote(rs.getString("FKTABLE_SCHEM").trim()));
	        	}
	        	
		        result.add(new Name[]{schema , new Name(rs.getString("FKTABLE_NAME").trim(), dbAccess.quote(rs.getString("FKTABLE_NAME").trim()))});
	        }
	        
            logger.debug("getReferencedByTables(", psTableName, ") in ", (System.currentTimeMillis() - t), "ms");
	        
	        return result;
    	}
        catch (java.sql.SQLException pSqlEx)
        {
            // Only SQL errors are wrapped, and the table name is added to the message.
            throw new DataSourceException("Referenced by tables couldn't be determined from database! - " + psTableName, pSqlEx);
        }
        finally
        {
        	CommonUtil.close(rs, ps);
        }
    }
    
    /**
     * Gets all PKs from a schema.
     * 
     * @param pSchema The schema name
     * @return the PKs of all tables of the specified schema
     * @throws Exception if the PKs can't be fetched from the database
     */
    @Override
    public List<Key> getPKs(String pSchema) throws Exception {
        
        PreparedStatement ps = null;
        PreparedStatement ps2 = null;
        ResultSet rs2 = null;
        ResultSet rs = null;
        try 
        {
            long t = System.currentTimeMillis();
            List<Key> alKeys = new ArrayUtil();
            Key currentKey = null;
            
            String pkName = null;
            // The schema is bound as given, without upper-casing. The result covers every primary
            // key of that schema, not one table.
            ps = dbAccess.getPreparedStatement(primaryKeyNameQuery);
            ps.setString(1, pSchema);

            rs = ps.executeQuery();
            
            // A single column statement is prepared once and reused for every constraint; only the
            // constraint name is rebound each time.
            ps2 = dbAccess.getPreparedStatement(primaryKeyColumnsQuery);
            ps2.setString(1, pSchema);
            List<Name> alKeyColumns;            
            
            while (rs.next()) 
            {
                pkName = rs.getString("CONSTRAINT_NAME").trim();
                
                alKeyColumns = new ArrayUtil();
                
                ps2.setString(2, pkName);
                rs2 = ps2.executeQuery();
                
                while (rs2.next()) 
                {
                    alKeyColumns.add(new Name(rs2.getString("COLUMN_NAME"), dbAccess.quote(rs2.getString("COLUMN_NAME"))));
                }
                
                // Each column result set is closed before the next query, so only one stays open
                // at a time. The last one is closed again in the finally block.
                CommonUtil.close(rs2);
                
                // Each key holds the constraint name and its columns in position order, each
                // column as a real-name and quoted-name pair.
                currentKey = new Key(pkName, 
                                     alKeyColumns.toArray(new Name[alKeyColumns.size()]));
                
                alKeys.add(currentKey);
            }
            
            logger.debug("getPKs(", pSchema, ") in ", (System.currentTimeMillis() - t), "ms");

            return alKeys;
        } 
        catch (java.sql.SQLException pSqlEx) 
        {
            throw new DataSourceException("PKs couldn't be determined from database! - " + pSchema, pSqlEx);
        }
        finally 
        {
            CommonUtil.close(rs2, ps2, rs, ps);
        }
    }// getPKs

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getConstantIgnoreUserList()
    {
        // The names are single-quoted and comma-separated so the string can be placed directly
        // inside a NOT IN (...) list of the constructor queries. The leading and trailing entries
        // must stay without an extra comma, or the SQL becomes invalid.
        return     "'SYS','SYSTEM'"
                + ",'CTXSYS','MDSYS','XDB','HR','DBSNMP','OUTLN','TSMSYS','DIP','ANONYMOUS'"
                + ",'SYSBACKUP','SYSDG','SYSKM','SYSRAC','GSMUSER','REMOTE_SCHEDULER_AGENT','ORACLE_OCM','SYS$UMF','GSMCATUSER','GGSYS','SI_INFORMTN_SCHEMA','MDDATA','DVF'"

                + ",'ORDS_PUBLIC_USER'"
        
                + ",'EXFSYS','SYSMAN','WMSYS','OLAPSYS','ORDSYS','ORDPLUGINS','LBACSYS','DVSYS','XS$NULL'"

                + ",'APPQOSSYS','AUDSYS','DBSFWUSER','DBSNMP','OJVMSYS','ORDDATA','ORDSTEST','GSMADMIN_INTERNAL'"

                + ",'FLOWS_030200','FLOWS_030100','FLOWS_030000','FLOWS_020200','FLOWS_020100','FLOWS_020000','FLOWS_010600','FLOWS_010500','FLOWS_FILES'"

                + ",'APEX_190200','APEX_190100','APEX_050100','APEX_050000','APEX_040200','APEX_040100','APEX_040000','APEX_030200','APEX_PUBLIC_USER','APEX_LISTENER','APEX_REST_PUBLIC_USER','APEX_INSTANCE_ADMIN_USER'";
    }

}
