/*
 * Runs a table's reads and writes against the database of whichever application a row or condition
 * names through APPL_ID and CONN_ID. open fixes where those two key columns sit in the row,
 * appending them when the table lacks them, and strips the schema from the from clause. Fetches
 * and counts take both ids from the condition, while writes and refetches take them from the row.
 * setApplicationConnection then switches the storage's database access before the superclass runs
 * the statement on the row without its last two values. The ids of the last switch are kept in
 * fields and written back into returned rows, so results depend on which call switched last.
 */
package com.obnodor.visionx.persist;

import com.obnodor.rad.model.Filter;
import com.obnodor.rad.persist.jdbc.DBStorage;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.persist.db.DBManipulation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jvx.rad.model.SortDefinition;
import jvx.rad.model.condition.CompareCondition;
import jvx.rad.model.condition.ICondition;
import jvx.rad.persist.ColumnMetaData;
import jvx.rad.persist.DataSourceException;
import jvx.rad.persist.MetaData;

/**
 * The <code>ApplicationDBStorage</code> approaches access on the application 
 * table by routing all calls to the database of the application to which it belongs.
 */
public class ApplicationDBStorage extends DBStorage 
{
	
	/** Constant for column name <i>APPL_ID</i>. */
	private static final String COL_APPLICATION_ID = "APPL_ID";
	/** Constant for column name <i>CONN_ID</i>. */
	private static final String COL_CONNECTION_ID = "CONN_ID";
	
	/** Identifier of the application. */
	private String applicationId   = null;
	/** Identifier of connection instance. */
	private String connectionId    = null;
	
	/** Target table of application dereferenced from schema name. */
	private String strippedFromClause = null;
	
	/** Index of column APPL_ID within row array. */
	private int applIdIndex;
	/** Index of column CONN_ID within row array. */
	private int connIdIndex;
	
	/**
	 * Creates a new instance of <code>ApplicationDBStorage</code>.
	 */
	public ApplicationDBStorage() 
	{
		super();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected List<Object[]> executeFetch(ICondition pCondition,
			SortDefinition pSortDefinition, int pFetchIndex, int pFetchSize)
			throws DataSourceException 
	{
		List<Object[]> liReturn = null;
		try
		{
			// The key conditions are removed and used to switch the database before the fetch; if
			// either is missing the switch fails and ends in the catch below.
			liReturn = super.executeFetch(removeKeyConditions(pCondition), pSortDefinition, pFetchIndex, pFetchSize);
		}
		catch (DataSourceException dse)
		{
			error(dse);
			// A failed fetch is logged and answered with one null entry, which setKeyValuesInRows
			// skips.
			liReturn = new ArrayUtil<Object[]>();
			liReturn.add(null);	//value simulate a proper fetch
		}
		
		// Every returned row gets the ids the fetch was switched to.
		return setKeyValuesInRows(liReturn);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Object[] executeRefetchRow(Object[] pRow)
			throws DataSourceException 
	{
		// The row's own ids choose the database, then the statement runs without the two key
		// values.
		setApplicationConnection((String)pRow[applIdIndex], (String)pRow[connIdIndex]);
		Object[] oaReturn = super.executeRefetchRow(stripKeyColumns(pRow));
		
		setKeyValues(oaReturn);
		return oaReturn;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getEstimatedRowCount(ICondition pCondition)
			throws DataSourceException 
	{	
		// Unlike executeFetch, a missing or failing key condition is thrown to the caller here.
		return super.getEstimatedRowCount(removeKeyConditions(pCondition));
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Object[] executeInsert(Object[] pRow)
			throws DataSourceException 
	{
		setApplicationConnection((String)pRow[applIdIndex], (String)pRow[connIdIndex]);
		Object[] oaReturn = super.executeInsert(stripKeyColumns(pRow));
		
		setKeyValues(oaReturn);
		return oaReturn;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Object[] executeUpdate(Object[] pOldRow, Object[] pNewRow)
			throws DataSourceException 
	{
		// Both rows are sent stripped; the old row's ids pick the database.
		setApplicationConnection((String)pOldRow[applIdIndex], (String)pOldRow[connIdIndex]);
		Object[] oaReturn = super.executeUpdate(stripKeyColumns(pOldRow), 
				                                stripKeyColumns(pNewRow));
		setKeyValues(oaReturn);
		return oaReturn;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void executeDelete(Object[] pRow) throws DataSourceException 
	{
		setApplicationConnection((String)pRow[applIdIndex], (String)pRow[connIdIndex]);
		
		super.executeDelete(stripKeyColumns(pRow));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void open() throws DataSourceException {
		super.open();
		
		MetaData meta = getMetaData();
		
		// Without explicit query columns all columns from the metadata are queried.
		if (getQueryColumns() == null)
		{
			setQueryColumns(meta.getColumnNames());
		}

		//find key indices
		applIdIndex = meta.getColumnMetaDataIndex(COL_APPLICATION_ID);
		
		//if the table has no key columns, add APPL_ID and CONN_ID at the end
		if (applIdIndex < 0)
		{
			// E.g. a table with 3 columns gets APPL_ID at index 3 and CONN_ID at 4, each with
			// precision 100.
			applIdIndex = meta.getColumnNames().length;
			ColumnMetaData cmd = new ColumnMetaData(COL_APPLICATION_ID); 
			cmd.setPrecision(100); 
			meta.addColumnMetaData(cmd);
			
			connIdIndex = applIdIndex + 1;
			cmd = new ColumnMetaData(COL_CONNECTION_ID); 
			cmd.setPrecision(100); 
			meta.addColumnMetaData(cmd);
		}
		else
		{
			// When the table has APPL_ID, CONN_ID is looked up by name.
			connIdIndex = meta.getColumnMetaDataIndex(COL_CONNECTION_ID);
		}
		
		// strip the schema name from the from clause
		String sSchema = getWritebackTableSchema();
		
		if (sSchema != null)
		{
			// E.g. schema 'App' removes 'App.', 'APP.' and 'app.' from the from clause, turning
			// 'app.customers' into 'customers'.
			sSchema += ".";
			strippedFromClause = StringUtil.replace(getFromClause(), sSchema, "");
			strippedFromClause = StringUtil.replace(strippedFromClause, sSchema.toUpperCase(), "");
			strippedFromClause = StringUtil.replace(strippedFromClause, sSchema.toLowerCase(), "");
		}
		
		setFromClause(strippedFromClause);
	}
	
	/**
	 * Strips key columns from current array. Otherwise those key columns will be added, which we do not want.
	 * @param pRow the row to be stripped
	 * @return the stripped values array.
	 */
	private Object[] stripKeyColumns(Object[] pRow) 
	{
		// Drops the last two values, e.g. a row of 5 becomes its first 3; this relies on the key
		// columns being last.
		return ArrayUtil.truncate(pRow, pRow.length - 2);
	}
		
	/**
	 * Sets current application and connection id as value of key columns for given row list.
	 * @param pRows the rows
	 * @return the modified row list
	 */
	private List<Object[]> setKeyValuesInRows(List<Object[]> pRows) 
	{
		Object[] row;
		
		for (int i = 0; i < pRows.size(); i++) 
		{
			row = pRows.get(i);
			
			// Null entries, such as the one added after a failed fetch, are left as they are.
			if (row != null)
			{
				setKeyValues(row);
			}
		}
		
		return pRows;
	}

	/**
	 * Sets current application and connection id as value of key columns for given row.
	 * @param pRow the row
	 */
	private void setKeyValues(Object[] pRow) 
	{
		// Writes into the given array, so callers get their own row back with the ids filled in.
		pRow[applIdIndex] = applicationId; 
		pRow[connIdIndex] = connectionId;
	}
	
	/**
	 * Initializes instance variables with current application id.
	 * @param pApplicationId identifier of application
	 * @param pConnectorId connection identifier
	 * @throws DataSourceException If an error occurs.
	 */
	private void setApplicationConnection(String pApplicationId, String pConnectorId) throws DataSourceException
	{
		try
		{
			// The ids are stored before the lookup, so they stay set even when no DBManipulation
			// is found.
			this.applicationId = pApplicationId;
			this.connectionId = pConnectorId;
			
			// The manipulation registered for this application and connection supplies the
			// database access used by all following superclass calls.
			DBManipulation manipulation = DBManipulation.getDBManipulationFromConnection(applicationId, connectionId);
			
			if (manipulation == null)
			{
				throw new Exception("DBManipulation was not found [application = '" + applicationId + "', connection = '" + connectionId + "']!");
			}
			
			setDBAccess(manipulation.getDBAccess());
		}
		catch (Exception e)
		{
			throw new DataSourceException(e.getLocalizedMessage(), e);
		}
	}
	
	/**
	 * Removes <i>APPL_ID</i> and <i>CONN_ID</i> conditions from current condition.
	 * 
	 * @param pCondition current condition set
	 * @return cleared current condition
	 * @throws DataSourceException if the change of the connection failed
	 */
	private ICondition removeKeyConditions(ICondition pCondition) throws DataSourceException
	{
		try
		{
			Set<String>                 lpsKeyColumns = new HashSet<String>();
			Map<String, ICondition> lhmConditions = new HashMap<String, ICondition>();
			
			lpsKeyColumns.add(COL_APPLICATION_ID);
			lpsKeyColumns.add(COL_CONNECTION_ID);
			
			// The APPL_ID and CONN_ID parts are moved into the map and the remaining condition is
			// returned for the actual query.
			pCondition = Filter.findAndCreateReducedCondition(pCondition, lpsKeyColumns, lhmConditions, false);

			// If either id has no compare condition, the map returns null and the resulting
			// exception is wrapped below, so fetches and counts need both.
			setApplicationConnection(
					(String)((CompareCondition)lhmConditions.get(COL_APPLICATION_ID)).getValue(), 
					(String)((CompareCondition)lhmConditions.get(COL_CONNECTION_ID)).getValue());
		}
		catch (Exception e)
		{
			// A DataSourceException from the switch is passed on unchanged; anything else is
			// wrapped.
			if (e instanceof DataSourceException)
			{
				throw (DataSourceException)e;
			}
			
			throw new DataSourceException(e);
		}
		
		return pCondition;
	}

}
