package com.obnodor.visionx.api;

import java.io.InputStream;
import java.sql.Connection;
import java.util.List;

/**
 * The {@link IDBConnector} gives add-ons and modules access to the database of an application.
 */
public interface IDBConnector
{
	/**
	 * Gets the JDBC connection.
	 * 
	 * @return the connection
	 * @throws Exception if the connection is not available
	 */
	public Connection getConnection() throws Exception;
	
	/**
	 * Executes a database function.
	 * 
	 * @param pName the function name
	 * @param pReturnType the SQL type of the result ({@link java.sql.Types})
	 * @param pParams the parameters
	 * @return the result
	 * @throws Exception if the call fails
	 */
	public Object executeFunction(String pName, int pReturnType, Object... pParams) throws Exception;
	
	/**
	 * Executes a database procedure.
	 * 
	 * @param pName the procedure name
	 * @param pParams the parameters
	 * @throws Exception if the call fails
	 */
	public void executeProcedure(String pName, Object... pParams) throws Exception;
	
	/**
	 * Executes a statement without parameters.
	 * 
	 * @param pSql the statement
	 * @throws Exception if the statement fails
	 */
	public void executeStatement(String pSql) throws Exception;
	
	/**
	 * Executes a statement with parameters and returns the values of the first column of all rows.
	 * 
	 * @param pSql the statement
	 * @param pParams the parameters
	 * @return the values, or an empty list
	 * @throws Exception if the statement fails
	 */
	public List<Object> executeSqlAll(String pSql, Object... pParams) throws Exception;
	
	/**
	 * Executes a query with parameters and returns the first value.
	 * 
	 * @param pSql the query
	 * @param pParams the parameters
	 * @return the first value or <code>null</code>
	 * @throws Exception if the query fails
	 */
	public Object executeSqlFirst(String pSql, Object... pParams) throws Exception;
	
	/**
	 * Gets whether a view exists.
	 * 
	 * @param pView the view name
	 * @return <code>true</code> if it exists
	 * @throws Exception if the check fails
	 */
	public boolean hasView(String pView) throws Exception;
	
	/**
	 * Gets whether a table exists.
	 * 
	 * @param pTable the table name
	 * @return <code>true</code> if it exists
	 * @throws Exception if the check fails
	 */
	public boolean hasTable(String pTable) throws Exception;
	
	/**
	 * Gets the table name as the database stores it.
	 * 
	 * @param pTable the table name
	 * @return the real table name
	 * @throws Exception if the lookup fails
	 */
	public String getRealTableName(String pTable) throws Exception;
	
	/**
	 * Formats a column name as the database expects it.
	 * 
	 * @param pColumn the column name
	 * @return the formatted name
	 */
	public String formatColumnName(String pColumn);
	
	/**
	 * Imports a database structure (xml).
	 * 
	 * @param pXml the structure
	 * @throws Exception if the import fails
	 */
	public void importStructureXml(InputStream pXml) throws Exception;
	
	/**
	 * Imports data (xml).
	 * 
	 * @param pXml the data
	 * @throws Exception if the import fails
	 */
	public void importData(InputStream pXml) throws Exception;
	
}	// IDBConnector
