/*
 * Exposes the primary, unique and foreign keys of one database table as in-memory rows, and turns
 * row inserts and deletes into key changes in the database. getRowDefinition defines ten string
 * columns, identified by application id, connection id, schema, table and constraint name.
 * loadData takes the equality values from the filter condition, reads the keys through the
 * matching DBManipulation and fills the MemDataBook with them. insert and delete read the row,
 * pick the DBManipulation for its APPL_ID and CONN_ID, and act on its TYPE. update always throws,
 * so a key is changed by deleting it and inserting it again.
 */
package com.obnodor.visionx.persist;

import com.obnodor.rad.model.Filter;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.persist.AbstractMemStorage;
import com.obnodor.rad.persist.jdbc.DBAccess;
import com.obnodor.rad.persist.jdbc.ForeignKey;
import com.obnodor.rad.persist.jdbc.Key;
import com.obnodor.rad.persist.jdbc.Name;
import com.obnodor.visionx.persist.db.DBManipulation;

import java.util.List;
import java.util.Map;

import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.condition.ICondition;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.model.event.DataBookEvent;

/**
 * {@link IStorage} implementation for reading, inserting and deleting database keys.
 */
public class KeyStorage extends AbstractMemStorage
{
	
	/**
	 * Gets the {@link RowDefinition} for a new created {@link IDataBook}
	 */
	public RowDefinition getRowDefinition() throws ModelException
	{
		RowDefinition rowDefinition;
		
// Columns
		rowDefinition = new RowDefinition();
		
		// used appl id
		rowDefinition.addColumnDefinition(new ColumnDefinition("APPL_ID", new StringDataType()));
		// used conn id
		rowDefinition.addColumnDefinition(new ColumnDefinition("CONN_ID", new StringDataType()));
		// table schema
		rowDefinition.addColumnDefinition(new ColumnDefinition("TABLE_SCHEMA", new StringDataType()));
		// table name
		rowDefinition.addColumnDefinition(new ColumnDefinition("TABLE_NAME", new StringDataType()));
		// constraint name
		rowDefinition.addColumnDefinition(new ColumnDefinition("CONSTRAINT_NAME", new StringDataType()));
		// type of key (PK, UK, FK)
		rowDefinition.addColumnDefinition(new ColumnDefinition("TYPE", new StringDataType()));
		// columns for key
		rowDefinition.addColumnDefinition(new ColumnDefinition("COLUMNS", new StringDataType()));
		// ref table schema
		rowDefinition.addColumnDefinition(new ColumnDefinition("REF_TABLE_SCHEMA", new StringDataType()));
		// ref table name
		rowDefinition.addColumnDefinition(new ColumnDefinition("REF_TABLE_NAME", new StringDataType()));
		// ref columns for foreign key
		rowDefinition.addColumnDefinition(new ColumnDefinition("REF_COLUMNS", new StringDataType()));
		// The row key spans five columns, so keys with the same constraint name on different
		// tables, connections or applications are kept as separate rows.
		rowDefinition.setPrimaryKeyColumnNames(new String[]{"APPL_ID", "CONN_ID", "TABLE_SCHEMA", "TABLE_NAME", "CONSTRAINT_NAME"});
		
		// set not nullable
		rowDefinition.getColumnDefinition(0).setNullable(false);
		rowDefinition.getColumnDefinition(1).setNullable(false);
		rowDefinition.getColumnDefinition(2).setNullable(false);
		rowDefinition.getColumnDefinition(3).setNullable(false);
		rowDefinition.getColumnDefinition(4).setNullable(false);
		rowDefinition.getColumnDefinition(5).setNullable(false);
		// Indexes 0 to 6 run from APPL_ID to COLUMNS. The three REF_ columns stay nullable because
		// only FK rows fill them.
		rowDefinition.getColumnDefinition(6).setNullable(false);
		
// Column view
		rowDefinition.setColumnView(null, new ColumnView(
				new String[]{"APPL_ID", "CONN_ID", "TABLE_SCHEMA", "TABLE_NAME", "CONSTRAINT_NAME", "TYPE", "COLUMNS", 
						     "REF_TABLE_NAME", "REF_TABLE_SCHEMA", "REF_COLUMNS"}));
		
		return rowDefinition;
	}

	/**
	 * Loads the primary, unique and foreign keys of the table given by the condition.
	 */
	public void loadData(MemDataBook aDataBook, ICondition aCondition)
			throws ModelException 
	{
		try
		{
			// Only equality comparisons in the condition are used. A name missing from the
			// condition is read as null.
			Map<String, Object> equalValues = Filter.getEqualsValues(aCondition);
			String applId    = (String)equalValues.get("APPL_ID");
			String connId    = (String)equalValues.get("CONN_ID");
			String tableSchema = (String)equalValues.get("TABLE_SCHEMA");
			String tableName = (String)equalValues.get("TABLE_NAME");
			
			// The DBManipulation is looked up before the book is closed, so a failed lookup throws
			// while the book still holds its old rows.
			DBManipulation dbManipulation = DBManipulation.getDBManipulationFromConnection(applId, connId);
			
			// The book is reopened before any row is added. If the condition has no TABLE_NAME,
			// the book stays open with no rows added.
			aDataBook.close();
			aDataBook.open();
			
			if (tableName != null)
			{
				// unquoted names are used for the lookup, the stored rows keep the given names
				String unquotedSchema = DBAccess.removeQuotes(tableSchema);
				String unquotedTable = DBAccess.removeQuotes(tableName);
				
				// read primary key:
				Key key = dbManipulation.getPK(unquotedSchema, unquotedTable);

				// A null key means the table has no primary key, so no PK row is added.
				if (key!=null)
				{
					aDataBook.insert(false);
					aDataBook.setValues(new String[]{"CONN_ID", "TABLE_SCHEMA", "TABLE_NAME", "CONSTRAINT_NAME", "TYPE", "COLUMNS"},
							  new Object[]{connId, tableSchema, tableName, key.getName(), "PK", DBManipulation.convertColumnListToString(key.getColumns())});
					// APPL_ID is not in the setValues name list above, so it is set here. CONN_ID
					// ends up with the same value either way.
					aDataBook.setValue("APPL_ID", applId);
					aDataBook.setValue("CONN_ID", connId);
					
				}
				
				// read unique keys:
				List uKeys = dbManipulation.getUKs(unquotedSchema, unquotedTable);
				// The null check sits in the loop condition, so a null list is handled like an
				// empty one and adds no rows.
				for (int i = 0; uKeys!=null && i < uKeys.size(); i++)
				{
					aDataBook.insert(false);
					aDataBook.setValues(new String[]{"CONN_ID", "TABLE_SCHEMA", "TABLE_NAME", "CONSTRAINT_NAME", "TYPE", "COLUMNS"},
							  new Object[]{connId, tableSchema, tableName, ((Key)uKeys.get(i)).getName(), "UK", 
										   DBManipulation.convertColumnListToString(((Key)uKeys.get(i)).getColumns())});
					aDataBook.setValue("APPL_ID", applId);
					aDataBook.setValue("CONN_ID", connId);
					
				}
				
				// read foreign keys:
				List fKeys = dbManipulation.getFKs(unquotedSchema, unquotedTable);
				for (int i = 0; fKeys!=null && i < fKeys.size(); i++)
				{
					aDataBook.insert(false);
					// The referenced table and schema are stored in their quoted form. insert
					// later splits them with removeQuotes into the plain and the stored text.
					aDataBook.setValues(new String[]{"CONN_ID", "TABLE_SCHEMA", "TABLE_NAME", "CONSTRAINT_NAME", "TYPE", "COLUMNS", "REF_TABLE_NAME", "REF_TABLE_SCHEMA", "REF_COLUMNS"},
							  new Object[]{connId, tableSchema, tableName, ((ForeignKey)fKeys.get(i)).getFKName(), "FK", 
										   DBManipulation.convertColumnListToString(((ForeignKey)fKeys.get(i)).getFKColumns()), 
										   ((ForeignKey)fKeys.get(i)).getPKTable().getQuotedName(),
										   ((ForeignKey)fKeys.get(i)).getPKSchema().getQuotedName(),
										   DBManipulation.convertColumnListToString(((ForeignKey)fKeys.get(i)).getPKColumns())});
					aDataBook.setValue("APPL_ID", applId);
					aDataBook.setValue("CONN_ID", connId);
					
				}
				
			}
				
		}
		catch (Exception e) 
		{
			// Every failure, including a ClassCastException from a filter value that is not a
			// String, reaches the caller as a ModelException that keeps the cause.
			throw new ModelException("loadData failed!", e);
		}


	}

	/**
	 * Creates the key described by the changed row in the database.
	 */
	public void insert(DataBookEvent aDataBookEvent) throws ModelException 
	{
		// For an insert, the changed data book holds the values of the new row.
		IDataRow affectedDataRow = aDataBookEvent.getChangedDataBook();
		String tableSchema = (String)affectedDataRow.getValue("TABLE_SCHEMA");
		String tableName  = (String)affectedDataRow.getValue("TABLE_NAME");
		String constraintName = (String)affectedDataRow.getValue("CONSTRAINT_NAME");
		String type       = (String)affectedDataRow.getValue("TYPE");
		Key newKey;
		
		try
		{
			String applId   = (String)affectedDataRow.getValue("APPL_ID");
			String connId   = (String)affectedDataRow.getValue("CONN_ID");
			DBManipulation dbManipulation  = DBManipulation.getDBManipulationFromConnection(applId, connId);
		
			// primary keys:
			if ("PK".equals(type))
			{
				// The comma-free COLUMNS text of the row is turned into a column list for the new
				// key.
				newKey = new Key(constraintName, DBManipulation.convertStringToColumnList((String)affectedDataRow.getValue("COLUMNS")));
				dbManipulation.addPK(tableSchema, tableName, newKey);

				// read identifier again:
				newKey = dbManipulation.getPK(tableSchema, tableName);
				// The primary key is read back after it is created, and its name is written into
				// the row, so the row shows the name the database reports. UK and FK rows keep the
				// name they were given.
				aDataBookEvent.getChangedDataBook().setValue("CONSTRAINT_NAME", newKey.getName());
			}
			else if ("UK".equals(type))
			{
				newKey = new Key(constraintName, DBManipulation.convertStringToColumnList((String)affectedDataRow.getValue("COLUMNS")));
				dbManipulation.addUK(tableSchema, tableName, newKey);
			}
			else if ("FK".equals(type))
			{

				// Only REF_TABLE_NAME and REF_COLUMNS are checked. REF_TABLE_SCHEMA goes on to
				// removeQuotes as it is.
				if (affectedDataRow.getValue("REF_TABLE_NAME")!=null && affectedDataRow.getValue("REF_COLUMNS")!=null)
				{

					// Each Name gets the unquoted text first and the text as stored in the row
					// second.
					ForeignKey newForeignKey = new ForeignKey(new Name(DBAccess.removeQuotes((String)affectedDataRow.getValue("REF_TABLE_NAME")), 
																 (String)affectedDataRow.getValue("REF_TABLE_NAME")),
															  null,
															  new Name(DBAccess.removeQuotes((String)affectedDataRow.getValue("REF_TABLE_SCHEMA")), 
																		(String)affectedDataRow.getValue("REF_TABLE_SCHEMA")));
					
					newForeignKey.setPKColumns(DBManipulation.convertStringToColumnList((String)affectedDataRow.getValue("REF_COLUMNS")));
					newForeignKey.setFKColumns(DBManipulation.convertStringToColumnList((String)affectedDataRow.getValue("COLUMNS")));
					newForeignKey.setFKName(constraintName);
				
					dbManipulation.addFK(tableSchema, tableName, newForeignKey);
				
				}
				else
				{
					// This exception is thrown inside the try block, so the caller sees "insert
					// failed!" with this message as its cause.
					throw new ModelException("REF_TABLE_NAME, REF_COLUMNS has to be filled for a ForeignKey! - insert not possible!");
				}
			}
			else
			{
				// A TYPE that is null or anything other than PK, UK or FK ends here and is also
				// wrapped by the catch below.
				throw new ModelException("Empty or unknown Key type! - insert not possible!");
			}

		}
		catch (Exception e)
		{
			throw new ModelException("insert failed!", e);
		}
	}

	/**
	 * Updating keys is not supported.
	 */
	public void update(DataBookEvent aDataBookEvent) throws ModelException 
	{
		// don't implement functionality, because key change is not really supported!
		throw new ModelException("Updating key is not supported - use delete/insert instead!");
	}

	/**
	 * Drops the key described by the original row from the database.
	 */
	public void delete(DataBookEvent aDataBookEvent) throws ModelException 
	{
		// The original row is used, so the constraint to drop is the one the row described before
		// any edits.
		IDataRow affectedDataRow = aDataBookEvent.getOriginalDataRow();
		String tableSchema       = (String)affectedDataRow.getValue("TABLE_SCHEMA");
		String tableName        = (String)affectedDataRow.getValue("TABLE_NAME");
		String constraintName      = (String)affectedDataRow.getValue("CONSTRAINT_NAME");
		String type              = (String)affectedDataRow.getValue("TYPE");
		
		try
		{
			String applId   = (String)affectedDataRow.getValue("APPL_ID");
			String connId   = (String)affectedDataRow.getValue("CONN_ID");
			DBManipulation dbManipulation  = DBManipulation.getDBManipulationFromConnection(applId, connId);
		
			if ("PK".equals(type))
			{
				// Dropping needs only the table and the constraint name, so the COLUMNS and REF_
				// values play no part in delete.
				dbManipulation.dropPK(tableSchema, tableName, constraintName);
			}
			else if ("UK".equals(type))
			{
				dbManipulation.dropUK(tableSchema, tableName, constraintName);
			}
			else if ("FK".equals(type))
			{
				dbManipulation.dropFK(tableSchema, tableName, constraintName);
			}
			else
			{
				// Like in insert, this message becomes the cause of the "delete failed!" exception
				// raised by the catch below.
				throw new ModelException("Empty or unknown Key type! - delete not possible!");
			}
		}
		catch (Exception e)
		{
			// Any failure from the lookup or the drop calls is passed on wrapped, with its cause
			// kept.
			throw new ModelException("delete failed!", e);
		}
	}

}
