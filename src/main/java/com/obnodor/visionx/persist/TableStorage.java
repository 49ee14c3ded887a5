/*
 * TableStorage lists the tables and views of a database connection as in-memory rows keyed by
 * application id, connection id, schema and name. It turns row inserts, updates and deletes into
 * view or table DDL through a DBManipulation looked up from those two ids. loadData reads the list
 * only when the condition carries equality values for APPL_ID and CONN_ID. A static block reads a
 * list of table names from an XML resource, and each row's PROJX column is marked against it.
 * getMetaData opens a temporary DBStorage on one table to collect its metadata and that of its sub
 * storages.
 */
package com.obnodor.visionx.persist;

import com.obnodor.rad.model.Filter;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.persist.AbstractMemStorage;
import com.obnodor.rad.persist.jdbc.DBAccess;
import com.obnodor.rad.persist.jdbc.DBStorage;
import com.obnodor.rad.persist.jdbc.Name;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.visionx.persist.db.DBManipulation;
import com.obnodor.visionx.persist.db.OracleDBManipulation;
import com.obnodor.visionx.server.AppManager;

import java.io.File;
import java.util.HashMap;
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
import jvx.rad.persist.ISubStorage;

/**
 * A special storage that loads all available tables and views
 * of the database connection.
 */
public class TableStorage extends AbstractMemStorage
{
	/** The row definition for the filter. */
	private static RowDefinition keyDefinition;
	
	/** the list of all common tables in all vX projects */
	private static String projxTableNames[];
	
	static {
		// These key columns are named TABLE_SCHEMA and TABLE_NAME, unlike SCHEMA and NAME in the
		// row definition returned by getRowDefinition.
		keyDefinition = new RowDefinition();
		try {
			keyDefinition.addColumnDefinition(new ColumnDefinition("APPL_ID"));
			keyDefinition.addColumnDefinition(new ColumnDefinition("CONN_ID"));
			keyDefinition.addColumnDefinition(new ColumnDefinition("TABLE_SCHEMA"));
			keyDefinition.addColumnDefinition(new ColumnDefinition("TABLE_NAME"));
		} catch (ModelException me) {
		}
		
		// A failure to read the XML is only logged, so class loading still succeeds but
		// projxTableNames is left unassigned.
		try {
	    	OracleDBManipulation ora = new OracleDBManipulation();
	    	AppManager vX = AppManager.getVisionX();
	    	projxTableNames = ora.getTablesAndViewsFromXML(new File(vX.getResourcesDir(), "/db/projx_ansi.xml"));
	    	// Names are lowercased because loadData and insert lowercase the table name before
	    	// searching, so "USERS" in the file matches a table named Users.
	    	for (int i = 0; i < projxTableNames.length; i++){
	    		projxTableNames[i] = projxTableNames[i].toLowerCase();
	    	}
		} catch (Exception e) {
			LoggerFactory.getInstance(TableStorage.class).error(e);
		}
	}
	
	//#############################################################################
	// Interface implementation
	//#############################################################################
	
	/**
	 * Gets the definition of the table itself.
	 * 
	 * @return the definition of the table itself.
	 * @see jvx.rad.persist.IStorage#getRowDefinition()
	 */
	public RowDefinition getRowDefinition() throws ModelException
	{
		RowDefinition rowDefinition;
		
		// A new definition is built on every call, so callers never share one instance.
		rowDefinition = new RowDefinition();

		rowDefinition.addColumnDefinition(new ColumnDefinition("APPL_ID", new StringDataType()));
		rowDefinition.addColumnDefinition(new ColumnDefinition("CONN_ID", new StringDataType()));
		rowDefinition.addColumnDefinition(new ColumnDefinition("SCHEMA", new StringDataType()));
		rowDefinition.addColumnDefinition(new ColumnDefinition("NAME", new StringDataType()));
		rowDefinition.addColumnDefinition(new ColumnDefinition("TYPE", new StringDataType()));
		rowDefinition.addColumnDefinition(new ColumnDefinition("COMMENT", new StringDataType()));
		rowDefinition.addColumnDefinition(new ColumnDefinition("SOURCE", new StringDataType()));
		rowDefinition.addColumnDefinition(new ColumnDefinition("ISDEFAULTSCHEMA", new StringDataType()));
		rowDefinition.addColumnDefinition(new ColumnDefinition("PROJX", new StringDataType()));
		rowDefinition.setPrimaryKeyColumnNames(new String[] {"APPL_ID", "CONN_ID", "SCHEMA", "NAME"});
		// Indices 0 to 4 are APPL_ID, CONN_ID, SCHEMA, NAME and TYPE, in the order they were
		// added; the four key columns plus TYPE must be set.
		rowDefinition.getColumnDefinition(0).setNullable(false);
		rowDefinition.getColumnDefinition(1).setNullable(false);
		rowDefinition.getColumnDefinition(2).setNullable(false);
		rowDefinition.getColumnDefinition(3).setNullable(false);
		rowDefinition.getColumnDefinition(4).setNullable(false);
		rowDefinition.setColumnView(null, new ColumnView(new String[] {"APPL_ID", "CONN_ID", "SCHEMA",
																	   "NAME", "TYPE", "COMMENT",
																	   "SOURCE", "ISDEFAULTSCHEMA", "PROJX"}));

		return rowDefinition;
	}
	
	/**
	 * Loads all table and view data.
	 * 
	 * @param pDataBook the <code>MemDataBook</code>.
	 * @param pCondition the condition to filter data.
	 * @throws ModelException if the data load operation failed.
	 */
	public void loadData(MemDataBook pDataBook, ICondition pCondition) throws ModelException
	{
	   try
	   {
		   // APPL_ID and CONN_ID are taken from the equality parts of the condition; if either is
		   // absent, null is passed on to the connection lookup.
		   Map<?, ?> loadKey = Filter.getEqualsValues(pCondition);
		   String sApplId = (String)loadKey.get("APPL_ID");
		   String sConnId = (String)loadKey.get("CONN_ID");
		   
		   DBManipulation manipulation = DBManipulation.getDBManipulationFromConnection(sApplId, sConnId);
		  
		   // Without a manipulation for the ids, the data book is left as it was and no rows are
		   // added.
		   if (manipulation != null)
		   {
			   pDataBook.close();
			   pDataBook.open();
			   
			   String sDefaultSchema = manipulation.getDefaultSchema();
			   
			   // Null schema and name arguments ask for every table and view; each element is an
			   // Object array holding the schema Name, table Name, type, comment and source at
			   // indices 0 to 4.
			   List<?> list = manipulation.getTablesAndViews(null, null);
			   
			   for (int i = 0; list != null && i < list.size(); i++)
			   {
				   // insert(false) adds a row that the following setValues and setValue calls
				   // fill.
				   pDataBook.insert(false);

				   Object[] object = (Object[])list.get(i);
				   Name schemaName = (Name)object[0];
				   Name tableName = (Name)object[1];

				   String schema = (schemaName == null ? null : schemaName.getQuotedName());
				   String isDefaultSchema = "N";
				   // The row is flagged default when the default schema is known and the object
				   // either has no schema or its real name matches: with default SCOTT, a schema
				   // SCOTT gives Y, HR gives N and a missing schema gives Y.
				   if (sDefaultSchema != null && (schemaName == null ||
						   						  schemaName.getRealName() != null && sDefaultSchema.equals(schemaName.getRealName())))
				   {
					   isDefaultSchema = "Y";
				   }

				   String isProjXTable = "N";
				   if (ArrayUtil.indexOf(TableStorage.projxTableNames, tableName.getName().toLowerCase()) >= 0) {
					   isProjXTable = "Y";
				   }
				   
				   // NAME and SCHEMA hold quoted names, which is why update and delete strip
				   // quotes before looking the object up again.
				   pDataBook.setValues(new String[] {"SCHEMA", "NAME", "TYPE",
						                             "COMMENT", "SOURCE",
						                             "ISDEFAULTSCHEMA",
						                             "PROJX"},
						               new Object[] {schema, tableName.getQuotedName(), 
						   							 object[2], object[3],
						   							 object[4],
						   							 isDefaultSchema,
						   							 isProjXTable});			   	
				   // Every loaded row gets the same APPL_ID and CONN_ID from the condition,
				   // filling the rest of the primary key.
				   pDataBook.setValue("APPL_ID", sApplId);
				   pDataBook.setValue("CONN_ID", sConnId);
			   }
		   }
	   }
	   catch (Exception e)
	   {
		   // Any failure, including a cast error on a filter value, is wrapped into a
		   // ModelException.
		   throw new ModelException("loadData failed!", e);
	   }
	}

	/**
	 * Intercepts the creating of a new row.
	 * 
	 * @param pEvent the DataBookEvent with the event data.
	 * @throws ModelException if the insert operation failed.
	 */
	public void insert(DataBookEvent pEvent) throws ModelException
	{		
		IDataRow dataRow = pEvent.getChangedDataBook();
		
		String sSchemaName = (String)dataRow.getValue("SCHEMA");
		String sTableName = (String)dataRow.getValue("NAME");
		
		try
		{
			DBManipulation manipulation = DBManipulation.getDBManipulationFromConnection((String)dataRow.getValue("APPL_ID"), 
																						 (String)dataRow.getValue("CONN_ID"));
			
			// Only a VIEW row creates something in the database, built from its SOURCE; for any
			// other type nothing is created and only the two flag columns are computed.
			if (dataRow.getValue("TYPE").equals("VIEW"))
			{
				manipulation.createView(sSchemaName, sTableName, (String)dataRow.getValue("SOURCE"));
			}
			else
			{
				String sDefaultSchema = manipulation.getDefaultSchema();
				String isDefaultSchema = "N";
				
				// Unlike loadData, the SCHEMA string as stored in the row is compared directly:
				// default SCOTT and SCHEMA SCOTT give Y.
				if (sDefaultSchema != null && sSchemaName != null && sSchemaName != null &&
					sDefaultSchema.equals(sSchemaName))
				{
					isDefaultSchema = "Y";
				}

				String isProjXTable = "N";
				// The table name is lowercased to match the lowercased names loaded in the static
				// block.
				if (ArrayUtil.indexOf(TableStorage.projxTableNames, sTableName.toLowerCase()) >= 0) {
					isProjXTable = "Y";
				}
				
			   dataRow.setValues(new String[]{"ISDEFAULTSCHEMA", "PROJX"}, new Object[]{isDefaultSchema, isProjXTable});
			}			
		}
		catch (Exception e)
		{
			throw new ModelException("insert failed!", e);
		}
	}

	/**
	 * Intercepts the updating of a row.
	 * 
	 * @param pEvent the DataBookEvent with the event data.
	 * @throws jvx.rad.model.ModelException if the data update operation failed.
	 */
	public void update(DataBookEvent pEvent) throws ModelException
	{
		List<?> list;
		
		IDataRow delDataRow = pEvent.getOriginalDataRow();
		IDataRow dataRow = pEvent.getChangedDataBook();
		
		// A change of SCHEMA or TYPE is rejected before any database work is done.
		if (!delDataRow.getValue("SCHEMA").equals(dataRow.getValue("SCHEMA")) ||
			!delDataRow.getValue("TYPE").equals(dataRow.getValue("TYPE")))
		{
			throw new ModelException("Updating of SCHEMA or TYPE is not supported!"); 
		}
		
		String sOrigSchemaName = (String)delDataRow.getValue("SCHEMA");
		String sOrigTableName = (String)delDataRow.getValue("NAME");
				
		String sNewTableName = (String)dataRow.getValue("NAME");
		
		String sTableSyntax = null; 
		
		try
		{
			String sConnName = (String)dataRow.getValue("CONN_ID");
			DBManipulation manipulation = DBManipulation.getDBManipulationFromConnection((String)delDataRow.getValue("APPL_ID"), sConnName);
			// The original object is looked up with quotes removed; if it no longer exists, the
			// update returns without changing anything.
			list = manipulation.getTablesAndViews(DBAccess.removeQuotes(sOrigSchemaName),
												 new String[] {DBAccess.removeQuotes(sOrigTableName)});
		
			if (list == null || list.size() < 1)
			{
				return;
			}
			
			// A view is dropped and recreated in its original schema, but only when its name or
			// source changed.
			if (dataRow.getValue("TYPE").equals("VIEW"))
			{
				String origSource = (String)delDataRow.getValue("SOURCE");
				String newSource = (String)dataRow.getValue("SOURCE");
				if (!sOrigTableName.equals(sNewTableName) || !origSource.equals(newSource))
				{
					manipulation.dropView(sOrigSchemaName, sOrigTableName);	
					manipulation.createView(sOrigSchemaName, sNewTableName, newSource);					
				}
			}
			else
			{
				// The table is renamed first, so the comment below is set on the new name;
				// reversing the order would target a table that no longer exists.
				if (!sOrigTableName.equals(sNewTableName))
				{
					manipulation.renameTable(sOrigSchemaName, sOrigTableName, sNewTableName);
				}
				
				String origComment = (String)delDataRow.getValue("COMMENT");
				String newComment = (String)dataRow.getValue("COMMENT");
				
				// This is a null-aware comparison: an original null and a new "x" sets the
				// comment, while two nulls or equal strings leave it unchanged.
				if ((origComment == null && newComment != null) ||
				    (origComment != null && newComment == null) ||
				    (origComment != null && newComment != null && !origComment.equals(newComment)))
				{
					manipulation.setTableComment(sOrigSchemaName, sNewTableName, newComment);					
				}
			}
		}
		catch (Exception e)
		{
			throw new ModelException("update failed!", e);
		}
	}

	/**
	 * Intercepts the deletion of a row.
	 * 
	 * @param pEvent the DataBookEvent with the event data.
	 * @throws ModelException if the deletion failed.
	 */
	public void delete(DataBookEvent pEvent) throws ModelException
	{		
		IDataRow delDataRow = pEvent.getOriginalDataRow();
		
		String sSchemaName = (String)delDataRow.getValue("SCHEMA");
		String sTableName = (String)delDataRow.getValue("NAME");
		
		List<?> list;
	
		try
		{
			DBManipulation manipulation = DBManipulation.getDBManipulationFromConnection((String)delDataRow.getValue("APPL_ID"),
					 																	  (String)delDataRow.getValue("CONN_ID"));
		
			// The object is dropped only if the connection still lists it; an empty result returns
			// quietly.
			list = manipulation.getTablesAndViews(DBAccess.removeQuotes(sSchemaName),
								  				 new String[] {DBAccess.removeQuotes(sTableName)});
		
			if (list == null || list.size() < 1)
			{
				return;
			}

			if (delDataRow.getValue("TYPE").equals("VIEW"))
			{
				manipulation.dropView(sSchemaName, sTableName);
			}
			else
			{
				manipulation.dropTable(sSchemaName, sTableName);
			}
		}
		catch (Exception e)
		{
			throw new ModelException("delete failed!", e);
		}
	} 
	
	/**
	 * Loads table meta data for the given connection.
	 * 
	 * @param pApplicationName the application
	 * @param pConnectionName the connection
	 * @param pSchemaName the schema
	 * @param pTableName the table
	 * @param pAutoLink specifies, if references should be auto-linked.
	 * @return the meta data of the table and its sub storages
	 * @throws Exception if something was wrong or no database manipulation is available
	 */
	public Map<String, Object> getMetaData(String pApplicationName, String pConnectionName, String pSchemaName, String pTableName, Boolean pAutoLink) throws Exception
	{
		DBManipulation manipulation = DBManipulation.getDBManipulationFromConnection(pApplicationName, pConnectionName);
		
		if (manipulation != null)
		{
			DBStorage storage = new DBStorage();
			storage.setDBAccess(manipulation.getDBAccess());
			// The writeback table is the qualified name when a schema is given, for example HR and
			// EMP give HR.EMP, and the bare table name otherwise.
			storage.setWritebackTable(pSchemaName == null ? pTableName : pSchemaName + "." + pTableName);

			// A null pAutoLink leaves the storage's own auto-link setting in place.
			if (pAutoLink != null)
			{
				storage.setAutoLinkReference(pAutoLink.booleanValue());
			}

			// The storage must be open before metadata and sub storages are read; the finally
			// block closes it even when collecting fails.
			storage.open();

			try
			{
				Map<String, Object> mpMetaData = new HashMap<String, Object>();

				// The null key holds the main table's metadata; each sub storage is stored under
				// ".subStorages." plus its key, for example ".subStorages.dept".
				mpMetaData.put(null, storage.getMetaData());

				Map<String, ISubStorage> mpSubStorage = storage.getSubStorages();

				if (mpSubStorage != null)
				{
					for (Map.Entry<String, ISubStorage> entry : mpSubStorage.entrySet())
					{
						ISubStorage subStorage = entry.getValue();

						mpMetaData.put(".subStorages." + entry.getKey(), subStorage.getMetaData());

						if (subStorage instanceof DBStorage)
						{
							// For DBStorage sub storages, the writeback table is stored under the
							// same key with ".writebackTable" appended.
							mpMetaData.put(".subStorages." + entry.getKey() + ".writebackTable", ((DBStorage)subStorage).getWritebackTable());
						}
					}
				}

				return mpMetaData;
			}
			finally
			{
				storage.close();				
			}
		}

		// This is reached only when no manipulation exists for the application and connection.
		throw new Exception("Getting MetaData failed!");
	} 
}
