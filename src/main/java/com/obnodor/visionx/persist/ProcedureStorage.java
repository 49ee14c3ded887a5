/*
 * Lists the stored procedures of one database connection as rows of an in-memory data book that
 * cannot be changed. getRowDefinition sets up nine columns, and loadData fills them. loadData
 * takes APPL_ID and CONN_ID from the filter's equality values and uses them to find a
 * DBManipulation. It then adds one row per procedure, with the two ids placed in front of that
 * procedure's values. Insert, update and delete always throw ModelException.
 */
package com.obnodor.visionx.persist;

import com.obnodor.rad.model.Filter;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.persist.AbstractMemStorage;
import com.obnodor.util.ArrayUtil;
import com.obnodor.visionx.persist.db.DBManipulation;

import java.util.List;
import java.util.Map;

import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.condition.ICondition;
import jvx.rad.model.datatype.ObjectDataType;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.model.event.DataBookEvent;

/**
 * Read only storage to get the procedures of a database connection.
 */
public class ProcedureStorage extends AbstractMemStorage
{

	//~ Methods --------------------------------------------------------------------------
	
	@Override
	public RowDefinition getRowDefinition() throws ModelException
	{
		RowDefinition rowDefinition = new RowDefinition();

		rowDefinition.addColumnDefinition(new ColumnDefinition("APPL_ID", new StringDataType()));
		rowDefinition.addColumnDefinition(new ColumnDefinition("CONN_ID", new StringDataType()));
		rowDefinition.addColumnDefinition(new ColumnDefinition("PROCEDURE"));
		rowDefinition.addColumnDefinition(new ColumnDefinition("PARAMETER_NAMES", new ObjectDataType()));
		rowDefinition.addColumnDefinition(new ColumnDefinition("PARAMETER_IN_OUT", new ObjectDataType()));
		rowDefinition.addColumnDefinition(new ColumnDefinition("PARAMETER_TYPES", new ObjectDataType()));
		rowDefinition.addColumnDefinition(new ColumnDefinition("PARAMETER_TYPE_NAMES", new ObjectDataType()));
		rowDefinition.addColumnDefinition(new ColumnDefinition("RETURN_TYPE"));
		rowDefinition.addColumnDefinition(new ColumnDefinition("RETURN_TYPE_NAME"));

		// PARAMETER_NAMES is part of the key, so two rows with the same procedure name are told
		// apart by their parameter names.
		rowDefinition.setPrimaryKeyColumnNames(new String[] {"APPL_ID", "CONN_ID", "PROCEDURE", "PARAMETER_NAMES"});
		// Indexes 0, 1 and 2 refer to APPL_ID, CONN_ID and PROCEDURE only because of the order in
		// which the columns were added above; reordering the additions changes which columns
		// become non-nullable.
		rowDefinition.getColumnDefinition(0).setNullable(false);
		rowDefinition.getColumnDefinition(1).setNullable(false);
		rowDefinition.getColumnDefinition(2).setNullable(false);

		// loadData writes APPL_ID and CONN_ID first and then a procedure's array, so each array
		// from getProcedures has to supply the remaining seven columns in this order.
		rowDefinition.setColumnView(null, new ColumnView(new String[] {"APPL_ID", "CONN_ID", "PROCEDURE", "PARAMETER_NAMES", "PARAMETER_IN_OUT", "PARAMETER_TYPES", "PARAMETER_TYPE_NAMES", "RETURN_TYPE", "RETURN_TYPE_NAME"}));

		return rowDefinition;
	}

	@Override
	public void loadData(MemDataBook dataBook, ICondition filter) throws ModelException
	{
		try 
		{
			Map<String, Object> mapEqualsValues = Filter.getEqualsValues(filter);

			// Without an equality condition on APPL_ID or CONN_ID in the filter, the id here is
			// null and is still passed on to the lookup and into every row.
			String applicationId  = (String)mapEqualsValues.get("APPL_ID");
			String connectionId  = (String)mapEqualsValues.get("CONN_ID");

			Object[] keys = new Object[]{applicationId, connectionId};

			// get the db manipulation 
			DBManipulation dbManipulation = DBManipulation.getDBManipulationFromConnection(applicationId, connectionId);

			// If no DBManipulation exists for the id pair, the book is neither reopened nor
			// filled, and no error is raised.
			if (dbManipulation != null)
			{
				dataBook.close();
				dataBook.open();

				// get the procedures 
				List<Object[]> lstProcedures = dbManipulation.getProcedures(null);
				
				if (lstProcedures != null)
				{
					for (int i=0; i<lstProcedures.size(); i++)
					{
						dataBook.insert(false);
						// With keys {"app", "conn"} and a seven-value procedure array, addAll
						// yields nine values, one for each column.
						dataBook.setValues(null, ArrayUtil.addAll(keys, lstProcedures.get(i)));
					}
				}
			}
	    }
        catch (Exception e)
        {
    		// Every failure, including the lookup, is logged and then rethrown wrapped in a
    		// ModelException.
    		debug(new Object[] {e});
            throw new ModelException("loadData failed!", e);
        }
	}

	/**
	 * This is a read only storage, an exception will be thrown if user tries to insert data.
	 */
	@Override
	public void insert(DataBookEvent event) throws ModelException
	{
		throw new ModelException("Insert is not supported!");
	}

	/**
	 * This is a read only storage, an exception will be thrown if user tries to update the data.
	 */
	@Override
	public void update(DataBookEvent event) throws ModelException
	{
		throw new ModelException("Update is not supported!");
	}

	/**
	 * This is a read only storage, an exception will be thrown if user tries to delete the data.
	 */
	@Override
	public void delete(DataBookEvent event) throws ModelException
	{
		throw new ModelException("Delete is not supported!");
	}
}
