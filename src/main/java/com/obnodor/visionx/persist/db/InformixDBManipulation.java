/*
 * Adapts the generic database manipulation layer to Informix. The constructor fills the inherited
 * SQL templates with Informix syntax: the data type map, user grants, constraint DDL, renames and
 * catalog queries over systables. Placeholders such as @TABLE_NAME are replaced when each
 * statement is built. A schema is treated as a database, so creating a schema or a user with
 * schema issues CREATE DATABASE and switches the session with a DATABASE statement.
 * createColumnDefinition assembles the type, default and nullability fragment for column DDL.
 * Adding or renaming a column calls close() and then open() once the inherited work finishes.
 */
package com.obnodor.visionx.persist.db;

import com.obnodor.rad.persist.jdbc.DBAccess;
import com.obnodor.rad.persist.jdbc.ForeignKey;
import com.obnodor.rad.persist.jdbc.Name;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.log.ILogger.LogLevel;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.ProductFeature;
import com.obnodor.visionx.server.object.LicenseAccess;
import com.obnodor.visionx.util.SharedUtil;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import jvx.rad.type.bean.Bean;

/**
 * The {@link InformixDBManipulation} provides all functionality, to execute and manipulate a Informix
 * database for DBAccess.
 * 
 */
public class InformixDBManipulation extends DBManipulation
{

    /** the create view sql with column names statement */
    private String sCreateViewWithColumns; 

    /** SQL create database*/
    private static String sCreateDatabase = "CREATE DATABASE @DATABASE";

    /** SQL drop database*/
    private static String sDropDatabase = "DROP DATABASE @DATABASE";
    
    /** SQL to drop user */
    protected ArrayUtil<String> auDropUser = new ArrayUtil<String>();
    
    /**
     * Creates a new instance of <code>InformixDBManipulation</code>.
     */
    public InformixDBManipulation()
    {
        // Runs before any template is set, so a feature check that throws stops construction with
        // nothing configured.
        LicenseAccess.checkFeature(ProductFeature.Informix);
        
        // Maps the generic data type names to Informix column types; LongDataType maps to DECIMAL,
        // not BIGINT.
        htDataTypes.put("StringDataType", "LVARCHAR");
        htDataTypes.put("ClobDataType", "CLOB");
        htDataTypes.put("BigDecimalDataType", "DECIMAL");
        htDataTypes.put("LongDataType", "DECIMAL");
        htDataTypes.put("TimestampDataType", "DATETIME YEAR TO SECOND");
        htDataTypes.put("BooleanDataType", "BOOLEAN");
        htDataTypes.put("BinaryDataType", "BLOB");
        htDataTypes.put("BigIntDataType", "BIGINT"); //decimal(38,0) ?

        // createUser runs these grants in this order, with @USER_NAME replaced by the user name
        // stripped of quotes.
        auCreateUser.add("GRANT CONNECT TO USER @USER_NAME"); 
        auCreateUser.add("GRANT RESOURCE TO USER @USER_NAME");
        
        // No single drop-user statement is set; dropUser is overridden to run the revokes in
        // auDropUser instead.
        sDropUser = null;
        
        // dropUser runs these revokes in this order, with the name substituted exactly as given.
        auDropUser.add("REVOKE CONNECT FROM USER @USER_NAME");
        auDropUser.add("REVOKE RESOURCE FROM USER @USER_NAME");
        
        // The auto-increment suffix is empty because createColumnDefinition switches
        // auto-increment columns to the BIGSERIAL type.
        sAutoIncrement = "";
        // to avoid the visionx table
        sUniqueTableName = "visionx";
        // In Informix the CONSTRAINT name clause comes after the key column list, which is why
        // @CONSTRAINT_NAME is at the end.
        sAddPK = "ALTER TABLE @TABLE_NAME ADD CONSTRAINT PRIMARY KEY (@COLUMNS) CONSTRAINT @CONSTRAINT_NAME";
        sDropPK = "ALTER TABLE @TABLE_NAME DROP CONSTRAINT @CONSTRAINT_NAME";
        sAddUK = "ALTER TABLE @TABLE_NAME ADD CONSTRAINT UNIQUE (@COLUMNS) CONSTRAINT @CONSTRAINT_NAME";
        // Unique and foreign keys are dropped by constraint name with the same statement as
        // primary keys; dropUK drops the related indexes first.
        sDropUK = sDropPK;
        sAddFK = "ALTER TABLE @TABLE_NAME ADD CONSTRAINT FOREIGN KEY (@COLUMNS) REFERENCES @REF_TABLE_NAME (@REF_COLUMNS) CONSTRAINT @CONSTRAINT_NAME";
        sDropFK = sDropPK;
        
        // Informix renames tables and columns with RENAME statements, and a column is qualified as
        // table.column.
        sRenameTable = "RENAME TABLE @OLD_TABLE_NAME TO @NEW_TABLE_NAME";
        sRenameColumn = "RENAME COLUMN @TABLE_NAME.@OLD_COLUMN_NAME TO @NEW_COLUMN_NAME";
        
        // MODIFY takes the full column description in parentheses, not only the type.
        sModifyColumn = "ALTER TABLE @TABLE_NAME MODIFY (@COLUMN_DESCRIPTION)";
        sDropColumn = "ALTER TABLE @TABLE_NAME DROP @COLUMN_NAME";
        
        // Selects the views (tabtype 'V') owned by the current USER with tabid above 99, which
        // excludes the system catalog tables; trim removes the padding from the owner column.
        sViewsBase = "select * from (SELECT trim(owner) `SCHEMA_NAME`, tabname `VIEW_NAME` FROM (SELECT * FROM systables where owner = USER and tabid > 99 and tabtype = 'V')) x";
        sViewsOrder = " ORDER BY `SCHEMA_NAME`, `VIEW_NAME` ";
        
        // Maps tabtype 'T' and 'V' to TABLE and VIEW, and returns REMARKS and TEXT as null
        // varchars because no comments are stored; the aliases match the column names read in
        // getTablesAndViewsIntern.
        sTablesAndViewsBase = "SELECT * FROM (select trim(owner) `TABLE_SCHEM`, tabname `TABLE_NAME`, trim(CASE WHEN tabtype='V' THEN 'VIEW' WHEN tabtype='T' THEN 'TABLE' END) `TABLE_TYPE`,null::varchar `REMARKS`, null::varchar `TEXT` FROM informix.systables t WHERE owner = USER and tabid > 99 and (tabtype = 'T' or tabtype = 'V')) "; 
        sTablesAndViewOrder = " ORDER BY `TABLE_TYPE`, `TABLE_SCHEM`, `TABLE_NAME`";
        
        // The tabid filter applies only to the systables branch; the union also removes duplicate
        // owners between the two sources.
        sSelectUsers = "SELECT owner `USERNAME` FROM systables WHERE tabid > 99 union SELECT owner FROM sysobjstate";

        // Used by createView when the probe query returns no columns; the variant with column
        // names is used otherwise.
        sCreateView = "CREATE VIEW @VIEW_NAME AS @SOURCE";
        sCreateViewWithColumns = "CREATE VIEW @VIEW_NAME (@VIEW_COLUMN_NAMES) AS @SOURCE";
        
        // Both are null because createSchema and dropSchema are overridden to create and drop
        // databases.
        sCreateSchema = null;
        sDropSchema = null;
        
        // Only enabling is a template; disableTableConstraints builds one statement per foreign
        // key name instead.
        auEnableTableConstrains.add("SET CONSTRAINTS FOR @TABLE_NAME ENABLED");
    }
    
    /**
     * Gets all views of the current user in the database.
     * 
     * @param pSchemaPattern a pattern to filter the resultset - <code>null</code> returns all
     * @param pTypes can be null
     * @return one entry in the list per view, at [i][0] is the schemaName and [i][1] the viewName from Type {@link Name}.<br>
     *         [i][2] is a {@link String} describing the view type (currently empty string).
     * @throws Exception if something went wrong
     * @see #createView(String, String, String)
     */
    public List<Object[]> getViews(String pSchemaPattern, String[] pTypes) throws Exception
    {
        // Start time for the debug timing logged in finally, which runs on success and on failure.
        long lStart = System.currentTimeMillis();
        
        PreparedStatement psStatement = null;
        ResultSet rs = null;
        
        try
        {
            // Hands the view query, its order clause, the aliased schema and name columns, the
            // pattern and the types to the shared statement builder.
            psStatement = createTablesAndViewsStatement(sViewsBase, sViewsOrder, "`SCHEMA_NAME`", "`VIEW_NAME`", pSchemaPattern, pTypes);
            
            rs = psStatement.executeQuery();
       
            List<Object[]> list = new ArrayUtil<Object[]>();
            
            if (pSchemaPattern == null)
            {
                getDefaultSchema();
            }
            
            while (rs.next())
            {
                // Each row becomes a pair of Name objects holding the trimmed plain name and its
                // quoted form, plus an empty view-type string.
                list.add(new Object[]{new Name(rs.getString("SCHEMA_NAME").trim(), dbAccess.quote(rs.getString("SCHEMA_NAME").trim())), 
                                      new Name(rs.getString("VIEW_NAME").trim(), dbAccess.quote(rs.getString("VIEW_NAME").trim())),
                                      ""});
            }
            
            return list;
        }
        finally
        {
            CommonUtil.close(rs, psStatement);
            
            if (logger.isEnabled(LogLevel.DEBUG))
            {
                logger.debug("getViews in ", System.currentTimeMillis() - lStart, "ms");
            }
        }
    }
    
    /** {@inheritDoc} */
    protected List<Object[]> getTablesAndViewsIntern(String pSchemaPattern,
		                                         	 String[] pTypes, boolean pFirstTableOnly) throws Exception
    {
        // Start time for the debug timing logged in finally.
        long lStart = System.currentTimeMillis();
        
        PreparedStatement psStatement = null;
        ResultSet rs = null;
        
        try
        {
            // Same builder as getViews, but over the query for tables and views and its own
            // aliases.
            psStatement = createTablesAndViewsStatement(sTablesAndViewsBase, sTablesAndViewOrder, "`TABLE_SCHEM`", "`TABLE_NAME`", pSchemaPattern, pTypes);

            rs = psStatement.executeQuery();
            
            List<Object[]> liResult = new ArrayUtil<Object[]>();
            
            if (pSchemaPattern == null)
            {
                getDefaultSchema();
            }
            
            while (rs.next())
            {
                // Skips the table named by sUniqueTableName in any letter case, so both VISIONX
                // and visionx are left out of the result.
                if (!rs.getString("TABLE_NAME").toLowerCase().equals(sUniqueTableName.toLowerCase()))
                {
                    // Row layout: schema Name, table Name, TABLE or VIEW, remarks (always null
                    // here) and a null fifth entry.
                    liResult.add(new Object[]{new Name(rs.getString("TABLE_SCHEM").trim(), dbAccess.quote(rs.getString("TABLE_SCHEM").trim())), 
                                              new Name(rs.getString("TABLE_NAME").trim(), dbAccess.quote(rs.getString("TABLE_NAME").trim())),
                                              rs.getString("TABLE_TYPE"), rs.getString("REMARKS"), null});
                    
                    // Returns after the first row that was not skipped; finally still closes the
                    // result set and statement and logs the time.
                    if (pFirstTableOnly)
                    {
                        return liResult;
                    }
                }
            }

            logger.debug(StringUtil.toString(liResult));
            
            return liResult;
        }
        finally
        {
            CommonUtil.close(rs, psStatement);
            
            if (logger.isEnabled(LogLevel.DEBUG))
            {
                logger.debug("getTablesAndViews in ", System.currentTimeMillis() - lStart, "ms");
            }
        }
    }

    /** {@inheritDoc} */
    public void setTableComment(String pSchemaName, String pTableName, String pComment) throws Exception
    {
        // no tablecomments in informix...
    }
    
    /** {@inheritDoc} */
    public void setColumnComment(String pSchemaName, String pTableName, String pColumnName, String pComment) throws Exception
    {
        // no columncomments in informix...
    }
    
    /** {@inheritDoc} */
    public void dropUser(String pUserName) throws Exception
    {
    	// Runs each revoke separately; a failing statement throws and the remaining revokes are
    	// not run.
    	for (String sDropUser : auDropUser)
    	{
    		dbAccess.executeStatement(sDropUser.replace("@USER_NAME", pUserName));
    	}        
    }

    /** {@inheritDoc} */
    protected boolean isDefaultLowerCase()
    {
    	// Informix is always in lowercase
        return true; 
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void createView(String pSchemaName, String pViewName, String pSelectStatement) throws Exception
    {
        // A null source is rejected before any database call is made.
        if (pSelectStatement == null)
        {
            throw new Exception("No Source - CREATE VIEW not possible!");
        }
        
        // Quotes are translated once, and the result is used both for the probe query and for the
        // view source.
        String sQuery = dbAccess.translateQuotes(pSelectStatement);
        
        // select without rows, to get the column names of the view source
        String sNewQuery = "SELECT * FROM (" + sQuery + ") where 1=2;";

        // The condition 1=2 returns no rows, so only the column metadata is read; for example, the
        // source select a, b from t yields the names a and b.
        ResultSet rs = dbAccess.getConnection().createStatement().executeQuery(sNewQuery);
        
        List<String> list = new ArrayList<String>();;
        
        // JDBC column indexes start at 1, so the loop runs from 1 through the column count.
        int iCol = rs.getMetaData().getColumnCount();
        
        for (int i = 1; i <= iCol; i++)
        {
            list.add(rs.getMetaData().getColumnName(i));
        }
        
        sNewQuery = "";
        
        // With no column names found, the view is created without a column list.
        if (list.isEmpty())
        {
            sNewQuery = sCreateView.replace("@VIEW_NAME", concatWithSchema(pSchemaName, pViewName))
                                   .replace("@SOURCE", sQuery);
        }
        else
        {
            // Joins the names with commas and no spaces, for example a,b, and places them in the
            // column list of the view.
            String sColumns = String.join(",", list);
            
            sNewQuery = sCreateViewWithColumns.replace("@VIEW_NAME", concatWithSchema(pSchemaName, pViewName))
                                              .replace("@SOURCE", sQuery)
                                              .replace("@VIEW_COLUMN_NAMES", sColumns);
        }

        // Cached metadata is cleared after the view exists, so later lookups can see it.
        dbAccess.executeStatement(sNewQuery);
        
        dbAccess.clearOwnMetaData();
    }
    
    /** {@inheritDoc} */
    public void copyData(String pSourceSchema, String pSourceTable, String pSourceColumn, String[] psaSourceRefColumns, String pTargetSchema, String pTargetTable, String pTargetColumn, String[] psaRTargetRefColumns) throws Exception
    {
        StringBuilder sbSql = new StringBuilder();
        
        // Updates the target table (alias t) from the source table (alias f) through a MERGE
        // statement.
        sbSql.append("MERGE INTO " + concatWithSchema(pTargetSchema, pTargetTable));
        sbSql.append(" AS t USING " + concatWithSchema(pSourceSchema, pSourceTable));
        sbSql.append(" AS f ON ");
        
        // Pairs the key columns by index, so psaRTargetRefColumns needs at least as many entries
        // as the source array; for example, {id, ver} and {pid, pver} give f.id = t.pid AND f.ver
        // = t.pver.
        for (int i = 0; i < psaSourceRefColumns.length; i++)
        {
        	if (i > 0)
        	{
        		sbSql.append(" AND ");
        	}
        	
        	sbSql.append("f.");
        	sbSql.append(psaSourceRefColumns[i]);
        	
        	sbSql.append(" = t.");
        	sbSql.append(psaRTargetRefColumns[i]);
        }
        
        // Only matched rows are updated, copying one source column into one target column; target
        // rows with no match keep their values, and nothing is inserted.
        sbSql.append(" WHEN MATCHED THEN UPDATE SET (t." + pTargetColumn + ") = (f." + pSourceColumn + ")");

        dbAccess.executeStatement(sbSql.toString());
    }
    
    /** {@inheritDoc} */
    @Override
    public void dropSchema(String pSchemaName) throws Exception
    {
        // A schema is a database here, so dropping it drops the whole database.
        dropDatabase(pSchemaName);
    }    
    
    /** {@inheritDoc} */
    @Override
    public void createSchema(String pSchemaName) throws Exception
    {
        // A schema is a database here, so creating it creates a new database.
        createDatabase(pSchemaName);
    }    

    /** {@inheritDoc} */
    @Override
    public void dropUserAndSchema(String pName) throws Exception
    {
        try
        {
            // The name is lowercased to match createUserAndSchema; any exception is only logged at
            // debug level, so callers never see a failure.
            super.dropUserAndSchema(pName.toLowerCase());
        }
        catch (Exception ex)
        {
            logger.debug(ex);
        }
    }    
    
    /** {@inheritDoc} */
    @Override
    public UserAndUrl createUserAndSchema(String pName, String pPassword) throws Exception
    {
        // Lowercased so the database name, user name and URL all match Informix's lowercase names.
        pName = pName.toLowerCase();
        
        // The current database is saved first because createUser switches the session into the new
        // database.
        String strCurrDatabase = getCurrentDatabase();
        
        // The database must exist before createUser issues its DATABASE statement.
        createDatabase(pName);
        
        UserAndUrl userAndUrl = createUser(pName, pPassword, "");
        
        // Switches the session back to the database that was current before the new one was
        // created.
        findManipulationClass(strCurrDatabase);
        
        // Replaces the URL with one built from the base URL and the user name stripped of quotes.
        userAndUrl.setUrl(SharedUtil.getJdbcUrl(getUrl(), DBAccess.removeQuotes(userAndUrl.getUserName())));
        
        return userAndUrl;
    }    
    
    /** {@inheritDoc} */
    @Override
    public UserAndUrl createUser(String pName, String pPassword, String pDB) throws Exception
    {
        // Quotes are stripped so the grants and the URL use the plain name.
        pName = DBAccess.removeQuotes(pName);
        
        // Switches to the database named after the user, so the CONNECT and RESOURCE grants apply
        // inside that database.
        findManipulationClass(pName);
        
        for (String sCreateUser : auCreateUser)
        {
        	dbAccess.executeStatement(sCreateUser.replace("@USER_NAME", pName));
        }
        
        // The returned URL combines the base URL with the unquoted user name.
        return new UserAndUrl(this, pName, SharedUtil.getJdbcUrl(getUrl(), pName));
    }    
    
    /**
     * Switches the connection to the given database.
     * 
     * @param pUserName the database name
     * @throws Exception if there was an exception
     */
    private void findManipulationClass(String pUserName) throws Exception
    {
        // The DATABASE statement changes the current database of this session; the name is
        // concatenated without quoting.
        dbAccess.executeStatement("DATABASE " + pUserName);
    }
    
    /**
     * Gets the current Database
     * 
     * @return the database name
     * @throws Exception if there was an exception
     */
    private String getCurrentDatabase() throws Exception
    {
        // dbinfo('dbname') gives the current database name, and tabid=1 limits the query to a
        // single catalog row, so one value comes back.
        List<Bean> liData = dbAccess.executeQuery("select dbinfo('dbname') from systables where tabid=1");
        
        // Reads the first column of the first row.
        return (String)liData.get(0).get(0);
    }
    
    /**
     * Creates a database.
     * 
     * @param pDatabase Database.
     * @throws Exception if there was an exception
     */
    protected void createDatabase(String pDatabase) throws Exception
    {
        // The name is lowercased, so Sales and sales refer to the same database.
        String strSql = sCreateDatabase.replace("@DATABASE", pDatabase.toLowerCase());

        dbAccess.executeStatement(strSql);
    }    
    
    /**
     * Drops a database.
     * 
     * @param pDatabase Database.
     * @throws Exception if there was an exception
     */
    protected void dropDatabase(String pDatabase) throws Exception
    {
    	// Calls close with the lowercased name before the DROP statement runs.
    	close(pDatabase.toLowerCase());
    	
        String strSql = sDropDatabase.replace("@DATABASE", pDatabase.toLowerCase());
        
        dbAccess.executeStatement(strSql);
    }     

    /**
     * Disables constraints.
     * 
     * @param pSchema Schema.
     * @param pTableName The table which owns the constraints
     * @throws Exception if there was an exception
     */
    @Override
	public void disableTableConstraints(String pSchema, String pTableName) throws Exception
    {
    	// Only the table's foreign keys are disabled, one statement per constraint name; with no
    	// foreign keys, nothing is executed.
    	String  strOneSql = "SET CONSTRAINTS @CONSTRAINT_NAME DISABLED";
    	List<ForeignKey> liFKs = getFKs(pSchema, pTableName);
    	
    	for (int i = 0; i < liFKs.size(); i++)
    	{
    		dbAccess.executeStatement(strOneSql.replace("@CONSTRAINT_NAME", liFKs.get(i).getFKName()));
    	}
    }

    /**
	 * {@inheritDoc}
	 */
    @Override
	protected void renameColumnIntern(String pSchema, String pTableName, String pColumnName,
			String pNewColumnName) throws Exception
	{
    	// The inherited rename runs first; if it throws, the connection is not reopened.
    	super.renameColumnIntern(pSchema, pTableName, pColumnName, pNewColumnName);
    	
    	//close and re-open the connection
    	close();       	
    	// The reopen follows the close, so later calls run on a newly opened connection.
    	open();
	}

    /**
	 * {@inheritDoc}
	 */
    @Override
    public void addColumn(String pSchemaName, String pTableName, String pColumnName, String pColumnType, 
            Boolean pIsAutoIncrement, Boolean pIsNullable, BigDecimal pSize, BigDecimal pPrecision, BigDecimal pScale,
            String pDefaultValue) throws Exception
    {
    	// The inherited add runs first; if it throws, the connection is not closed and reopened.
    	super.addColumn(pSchemaName, pTableName, pColumnName, pColumnType, pIsAutoIncrement, pIsNullable, pSize, pPrecision, pScale, pDefaultValue);
    	
    	//close and re-open the connection
    	close();        	
    	// Reopened after close, as in renameColumnIntern.
    	open();
    }
    
    /**
	 * {@inheritDoc}
	 */
    @Override
    public String createColumnDefinition(String pPrefix, String pOldType, String pNewType, 
            Boolean pOldNullable, Boolean pNewNullable, 
            Boolean pOldAutoIncrement, Boolean pNewAutoIncrement,
            BigDecimal pOldSize, BigDecimal pNewSize,
            BigDecimal pOldPrecision, BigDecimal pNewPrecision,
            BigDecimal pOldScale, BigDecimal pNewScale,
            String pOldDefault, String pNewDefault,
            String pAlterPartIfTypeChanged) throws Exception
    {
       	// Builds the fragment as: prefix, then the type only when type, size, precision or scale
       	// changed, then DEFAULT when the default changed, then NULL or NOT NULL when nullability
       	// changed.
       	StringBuffer sb = new StringBuffer();
       	
       	// A null prefix is simply left out.
       	if (pPrefix != null)
       	{
       		sb.append(pPrefix);
       	}

       	//if new is autoincrement and old was not, swap to bigserial
        if (((pOldAutoIncrement == null) && Boolean.TRUE.equals(pNewAutoIncrement)) || 
            (Boolean.FALSE.equals(pOldAutoIncrement) && Boolean.TRUE.equals(pNewAutoIncrement)))
        {
            // Setting the old type to ??? forces the type-changed branch; for example, old FALSE
            // and new TRUE emit BIGSERIAL through pAlterPartIfTypeChanged.
            pOldType = "???";
            
        	pAlterPartIfTypeChanged = "BIGSERIAL";
        	pNewType = "BIGSERIAL";
        }
        
        //if old was true and new is not, swap to decimal
        if (Boolean.TRUE.equals(pOldAutoIncrement) && (pNewAutoIncrement == null || Boolean.FALSE.equals(pNewAutoIncrement)))
        {
        	// Losing auto-increment switches the column back to DECIMAL, again by forcing the
        	// type-changed branch.
        	pOldType = "???";
            pAlterPartIfTypeChanged = "DECIMAL";
            pNewType = "DECIMAL";
        }

        //oldTypeCheck with != --> TimestampDataType(10) always != TimestampDataType(23) so scaling couldn't work
        if (!pOldType.equals(pNewType) ||
                (pOldSize == null && pNewSize != null) ||
                (pOldSize != null && pNewSize == null) ||
                (pOldSize != null && pNewSize != null && !pOldSize.equals(pNewSize)) ||
                (pOldPrecision == null && pNewPrecision != null) ||
                (pOldPrecision != null && pNewPrecision == null) ||
                (pOldPrecision != null && pNewPrecision != null && !pOldPrecision.equals(pNewPrecision)) ||
                (pOldScale == null && pNewScale != null) ||
                (pOldScale != null && pNewScale == null) ||
                (pOldScale != null && pNewScale != null && !pOldScale.equals(pNewScale))
            )
        {
       		// The leading space separates the type from the prefix; the final trim removes it when
       		// there is no prefix.
       		sb.append(" ");
       		
        	// A BigDecimal with a scale but no precision is rejected; for example, scale 2 with a
        	// null precision throws.
        	if (pNewType.equals("BigDecimalDataType"))
        	{
        		// if scale is set, precision cannot be null
        		if (pNewPrecision == null && pNewScale != null)
        		{
        		    throw new Exception("For BigDecimalDataType's is a precision mandatory, if a scale is used!");
        		}
        	}
        	else
        	// recreate type
        	if (pNewType.equals("StringDataType"))
        	{
        		// A size above iMaxStringDataTypeLen, or no size at all, turns a string into
        		// ClobDataType, so no (size) suffix is added later.
        		if (pNewSize != null && pNewSize.intValue() > iMaxStringDataTypeLen)
        		{ 
        			//use clob with max str len !
        			pNewSize = null;
        		}
        		
        		if (pNewSize == null)
        		{
        			pNewType = "ClobDataType";
        		}
        	}
        	
           	// An explicit alter part, such as BIGSERIAL, is used before any mapping rule.
           	if (pAlterPartIfTypeChanged != null)
           	{
           		sb.append(pAlterPartIfTypeChanged);
           	}
           	else
        	if (pNewType.equals("BigDecimalDataType") && (pNewScale == null || pNewScale.intValue() == 0))
        	{
        		//bigdecimal without scale -> bigint
        		pNewType = "BigIntDataType";
        		// A null or zero scale maps a BigDecimal to the BIGINT entry; because pNewType
        		// changes, no precision suffix is added, so precision 10 with scale 0 gives
        		// BIGINT.
        		sb.append(getDataType("BigIntDataType"));
        	}
        	else
        	if (pNewType.equals("BigDecimalDataType") && 
        		((pNewPrecision == null && pNewScale == null) || 
        	    (pNewPrecision != null && pNewScale != null && pNewPrecision.intValue() == 0 && pNewScale.intValue() == -1)))
        	{
        		//bigdecimal without scale -> numeric without precision
        		sb.append(getDataType("BigDecimalDataTypeFlat"));
        	}
        	else
        	if (pNewType.equals("TimestampDataType") && pNewScale != null && pNewScale.intValue() > 0)
        	{
        		//timestamp with scale
        		sb.append(getScaledTimestampDataType(pNewScale.intValue()));
        	}
        	else
        	{
           		// Every other type uses its mapped name from the data type table.
           		sb.append(getDataType(pNewType));
        	}
           	
        	// Precision is appended only while the type is still BigDecimalDataType: precision 10
        	// with scale 2 gives (10,2), while precision 0 with scale -1 adds no parentheses.
        	if (pNewType.equals("BigDecimalDataType"))
        	{
        	    // if scale is not set, we always add the precision but ... 
        	    if (pNewPrecision != null && (pNewScale != null && !(pNewPrecision.intValue() == 0 && pNewScale.intValue() == -1) || pNewScale == null))
        	    {
            		sb.append("(");
            		
        		    // ... precision 0, with scale -1 = numeric without precision!
    	        	if (pNewPrecision != null)
    	        	{
    	        		sb.append(pNewPrecision);
    	        		
    	        		if (pNewScale != null)
    	        		{
    	        		    sb.append(",");
    	                	sb.append(pNewScale);
    	        		}
    	        	}
    	
            		sb.append(")");
        	    }
        	}

           	// Strings that kept their size get it in parentheses; for example, size 100 appends
           	// (100) to the mapped type.
           	if (pNewType.equals("StringDataType"))
        	{
           		sb.append("(");
           		sb.append(pNewSize);
           		sb.append(")");
        	}
        }
               
        // Any change to the default is written; a removed default becomes DEFAULT NULL.
        if ((pOldDefault == null && pNewDefault != null) || (pOldDefault != null && pNewDefault == null) || (pOldDefault != null && pNewDefault != null && !pOldDefault.equals(pNewDefault)))
        {
        	sb.append(" DEFAULT ");
        	
        	if (pNewDefault != null)
        	{
        		sb.append(pNewDefault);
        	}
        	else
        	{
        		sb.append("NULL");
        	}
        }               
       
        // A change to NOT NULL always writes NOT NULL; a change to nullable writes NULL only when
        // the old value was known, so old null with new TRUE adds nothing.
        if ((pOldNullable == null && pNewNullable != null) || 
        	(pOldNullable != null && pNewNullable == null) || 
        	(pOldNullable != null && pNewNullable != null && !pOldNullable.equals(pNewNullable)))
        {
        	if (Boolean.FALSE.equals(pNewNullable))
        	{
        		sb.append(" NOT NULL");
        	}
        	else
        	if (pOldNullable != null)
        	{
        		sb.append(" NULL");
        	}
        }
        
        // Trimming drops the leading space, and an unchanged column yields the prefix alone or an
        // empty string.
        return sb.toString().trim();
    }

    /**
     * {@inheritDoc}
     */ 
	@Override
	public void setUsername(String pUsername)
	{
		// Quotes are stripped before the name is stored, matching the unquoted names used by
		// createUser.
		super.setUsername(DBAccess.removeQuotes(pUsername));
	}
	
    /**
     * {@inheritDoc}
     */
	@Override
	public void dropUK(String pSchemaName, String pTableName, String pUKName) throws Exception
	{
		//drop the indexes of the constraint first
        
        String sGetIndexName = "select idxname from informix.sysconstraints  where constrname = ?";
        // Looks up the index names recorded for this constraint name in sysconstraints.
        List<Bean> lstGetIndexName = dbAccess.executeQuery(sGetIndexName, pUKName);
        for (Bean bean : lstGetIndexName)
        {
            // Each index is dropped before the constraint, with its name concatenated without
            // quoting.
            String subst = "drop index " + bean.get(0);
            dbAccess.executeStatement(subst);  
        }
        
        // The constraint is then dropped with the shared drop-by-name template.
        String sStatement = sDropUK.replace("@TABLE_NAME", concatWithSchema(pSchemaName, pTableName))
                                       .replace("@CONSTRAINT_NAME", pUKName);

        dbAccess.executeStatement(sStatement);
        
        // Clears cached metadata so later lookups no longer see the dropped key.
        dbAccess.clearOwnMetaData();
	}
    
	
}
