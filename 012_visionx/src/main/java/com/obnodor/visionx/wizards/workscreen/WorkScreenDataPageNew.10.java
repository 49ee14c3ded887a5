package com.obnodor.visionx.wizards.workscreen;
import com.obnodor.apps.projx.ProjX;
import com.obnodor.apps.projx.screens.DataSourceWorkScreen;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.rad.model.remote.RemoteDataSource;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.AbstractVisionX;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.designer.SimpleJavaSource;
import com.obnodor.visionx.designer.UIDesigner;
import java.beans.Beans;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import jvx.rad.genui.container.UIGroupPanel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.model.IChangeableDataRow;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.reference.ColumnMapping;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.model.reference.StorageReferenceDefinition;
import jvx.rad.model.ui.ICellEditor;
import jvx.rad.persist.ColumnMetaData;
import jvx.rad.persist.MetaData;
import jvx.rad.remote.AbstractConnection;
import jvx.rad.remote.SubConnection;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.celleditor.ILinkedCellEditor;
import jvx.rad.ui.component.ILabel;
import jvx.rad.ui.control.IEditor;

/**
 * Wizard page for the data of a work screen.
 */
public class WorkScreenDataPageNew extends AbstractWorkScreenDataPage
{
	/** the main panel. */
	private UIPanel mainPanel = new UIPanel();

	/** the group panel. */
	UIGroupPanel groupPanel = new UIGroupPanel();

	/** the application book. */
	private IDataBook applicationBook;

	/** the storageBook. */
	private IDataBook storageBook;

	/** the data source book. */
	private IDataBook dataSourceBook;

	/** the property book. */
	private IDataBook propertyBook;

	/** the MemDataBook for the column data. */
	MemDataBook columnBook;

	/** the designer. */
	private UIDesigner designer;

	/** the default schema. */
	private String defaultSchema;

	/** the connection for the meta data calls. */
	private AbstractConnection connection;

	/** the connection of the work screen data source. */
	private AbstractConnection connection2;

	/**
	 * Create the links and the corresponding storage and property (createAutomaticLinkReference).
	 * 
	 * @param pStorageName the name of the storage
	 * @param pSchemaName the name of the schema
	 * @param pTableName the name of the table
	 * @throws Throwable if something or anything goes wrong.
	 */
	private void updateStorageAndLinks(String pStorageName, String pSchemaName, String pTableName) throws Throwable
	{
		// delete old links and insert new (rebuild)
		columnBook.setSelectedRow(0); 					// avoid BookRowSelectedEvent for cell

		int iRow = storageBook.searchNext(new Equals("NAME", pStorageName));

		if (iRow < 0)
		{
			storageBook.insert(false);

			storageBook.setValues(new String[] { "NAME",

					"TYPE",

					"DESCRIPTION",

					"INITIALIZER" },

					new Object[] { pStorageName,

							"com.obnodor.rad.persist.jdbc.DBStorage",

							"Gets the " + pTableName + " database storage.\n" + "@throws Exception if the DBStorage couldn't initialized.\n" + "@return the " + pStorageName + " DBStorage.",

							"new DBStorage()" });

			storageBook.saveSelectedRow();

			String sgetDBAccess = "getDBAccess()";

			// Without the security manager the access method carries the converted application
			// name as suffix.
			if ("N".equals(applicationBook.getValue("SECURITYMANAGER")))
			{
				sgetDBAccess = "getDBAccess" + StringUtil.convertToName(applicationBook.getValueAsString("NAME")) + "()";
			}

			propertyBook.insert(false);

			String sWritebackTable = pTableName;

			// The schema only becomes part of the writeback table when it differs from the default
			// schema; otherwise it is cleared so the later meta data call uses no schema.
			if (pSchemaName != null && !pSchemaName.equals(defaultSchema))
			{
				sWritebackTable = pSchemaName + "." + sWritebackTable;
			}
			else
			{
				pSchemaName = null;
			}

			propertyBook.setValues(new String[] { "PROPERTY_NAME", "PROPERTY_VALUE1" }, new Object[] { "writebackTable", "\"" + sWritebackTable + "\"" });
			propertyBook.saveSelectedRow();

			propertyBook.insert(false);
			propertyBook.setValues(new String[] { "PROPERTY_NAME", "PROPERTY_VALUE1" }, new Object[] { "dBAccess", sgetDBAccess });
			propertyBook.saveSelectedRow();

		}
		else
		{
			storageBook.setSelectedRow(iRow);

			// An existing storage needs no new properties, but the schema is still normalized the
			// same way for the meta data call.
			if (pSchemaName != null)
			{
				if (pSchemaName.equals(defaultSchema))
				{
					pSchemaName = null;
				}
			}
		}

		// ------------------------------
		// remove invalid link references
		// ------------------------------
		List<StorageReferenceDefinition> listRefDefs = new ArrayList<StorageReferenceDefinition>();

		if (StringUtil.isEmpty(pTableName) == false)
		{
			// retrieve the meta data for current project-table
			Map table2MetaData = (Map) connection.call("tables", "getMetaData", 
					new Object[] { applicationBook.getValue("APPL_ID"), 
					               applicationBook.getValue("NAME"), 
					               pSchemaName, 
					               pTableName, null });

			// The null key holds the meta data of the requested table itself; referenced storages
			// are looked up by their storage name.
			ColumnMetaData[] columnMetaDatas = ((MetaData) table2MetaData.get(null)).getColumnMetaData();
			ColumnMetaData columnMetaData;
			StorageReferenceDefinition refDef;
			for (int i = 0; i < columnMetaDatas.length; i++)
			{
				columnMetaData = columnMetaDatas[i];
				if (columnMetaData.getLinkReference() != null && listRefDefs.contains(columnMetaData.getLinkReference()) == false)
				{
					listRefDefs.add(columnMetaData.getLinkReference());
				}
			}

			int size = listRefDefs.size();
			for (int i = 0; i < size; i++)
			{
				refDef = listRefDefs.get(i);

				String[] localColumnNames = refDef.getColumnNames();
				String[] columnNames = refDef.getReferencedColumnNames();

				MetaData ms = (MetaData) table2MetaData.get(refDef.getReferencedStorage());
				String s = (String) table2MetaData.get(refDef.getReferencedStorage() + ".writebackTable");
				// A writeback table in the default schema is reduced to the bare table name, e.g.
				// "S.T" becomes "T" when the default schema is "S", so it can be compared with the
				// referenced table names.
				if (s != null && s.startsWith(defaultSchema + "."))
				{
					s = s.substring(defaultSchema.length() + 1);
				}

				ColumnMetaData[] cmds = ms.getColumnMetaData();
				for (int j = 0; j < cmds.length; j++)
				{
					// Referenced columns that are not writable are dropped from both column arrays
					// at the same index, so local and referenced names stay paired one to one.
					if (cmds[j].isWritable() == false)
					{
						int idx = ArrayUtil.indexOf(columnNames, cmds[j].getName());
						if (idx >= 0)
						{
							localColumnNames = (String[]) ArrayUtil.remove(localColumnNames, idx);
							columnNames = (String[]) ArrayUtil.remove(columnNames, idx);
						}
					}
				}

				refDef.setColumnNames(localColumnNames);
				refDef.setReferencedColumnNames(columnNames);

				refDef.setReferencedStorage(s);
			}
		}

		// ----------------------------------
		// create links where necessary
		// ----------------------------------
		List<String> listTarget = new ArrayList<String>();
		List<String> listSource = new ArrayList<String>();

		SimpleJavaSource src = new SimpleJavaSource();

		int iRowcount = columnBook.getRowCount();

		// Row 0 is skipped here too, matching the earlier selection of row 0, so the cell of that
		// row never receives a row-selected event during the rebuild.
		for (int l = 1; l < iRowcount; l++) // skip first row to avoid BookRowSelectedEvent
		{
			columnBook.setSelectedRow(l);

			if ("COMBOBOX".equals(columnBook.getValue("DISPLAYTYPE")))
			{
				if (columnBook.isDeleting() == false)
				{
					boolean linkExists = false;

					StorageReferenceDefinition srefdef = (StorageReferenceDefinition) columnBook.getValue("REFERENCEDEFINITION");
					String refTable = columnBook.getValueAsString("REFERENCED_TABLENAME");
					// Bracketed names and names quoted with backticks keep their case; all other
					// table names are upper-cased before they are compared with referenced
					// storages.
					if (refTable.startsWith("[") == false && refTable.contains("`") == false)
					{
						refTable = refTable.toUpperCase();
					}

					MetaData md = (MetaData) columnBook.getValue("REFERENCED_METADATA");

					String[] currentRefDefCols = srefdef.getColumnNames();
					String[] currentRefDefColRefs = srefdef.getReferencedColumnNames();

					StorageReferenceDefinition refdef = null;

					// An empty, non-null set of representation columns counts as an existing link,
					// so no automatic link reference is generated for this combobox.
					if (md.getRepresentationColumnNames() != null && md.getRepresentationColumnNames().length == 0)
					{
						linkExists = true;
					}

					int j = 0;
					int size = listRefDefs.size();
					while (!linkExists && j < size)
					{
						refdef = listRefDefs.get(j);

						// Column sets are compared with containsAll in both directions, so order
						// does not matter but both sides must hold the same names; the storage is
						// compared ignoring case.
						linkExists = ArrayUtil.containsAll(refdef.getColumnNames(), currentRefDefCols)
								&& ArrayUtil.containsAll(currentRefDefCols, refdef.getColumnNames())
								&& ArrayUtil.containsAll(refdef.getReferencedColumnNames(), currentRefDefColRefs)
								&& ArrayUtil.containsAll(currentRefDefColRefs, refdef.getReferencedColumnNames())
								&& refTable.equalsIgnoreCase(refdef.getReferencedStorage());

						j++;
					}

					if (linkExists == false)
					{
						// link doesn't exist, so create it
						String sTable;
						// A bracketed name is written without the brackets and without string
						// quoting, e.g. "[X]" becomes X, while other names go through
						// getValueSource.
						if (refTable.startsWith("["))
						{
							sTable = refTable.substring(1);
							if (sTable.endsWith("]"))
							{
								sTable = sTable.substring(0, sTable.length() - 1);
							}
						}
						else
						{
							sTable = src.getValueSource(refTable);
						}

						listSource.add(src.getValueSource(currentRefDefCols));
						listTarget.add(sTable + ", " + src.getValueSource(currentRefDefColRefs));

						debug(src.getValueSource(currentRefDefCols) + " | " + src.getValueSource(refTable) + ", " + src.getValueSource(currentRefDefColRefs));
					}
				}
			}
		}

		propertyBook.fetchAll();

		String sourcevalue;

		// Walks backwards because deleting a row shifts the indices of the rows after it; a
		// forward loop would skip the row that follows each deleted one.
		for (int l = propertyBook.getRowCount() - 1; l >= 0; l--)
		{
			propertyBook.setSelectedRow(l);

			if ("createAutomaticLinkReference".equals(propertyBook.getValue("PROPERTY_NAME")))
			{
				sourcevalue = (String) propertyBook.getValue("PROPERTY_VALUE1");

				// A matching source is removed from both lists after its target is updated, so
				// whatever is left in listSource afterwards is exactly the set of links that still
				// needs an insert.
				int index = VisionXUtil.indexOfIgnoreWhiteSpace(listSource, sourcevalue);
				if (index >= 0)
				{
					// only change the targets
					propertyBook.setValue("PROPERTY_VALUE2", listTarget.get(index));
					debug("update before: " + propertyBook.createDataRow(null));
					propertyBook.saveSelectedRow();
					debug("update after: " + propertyBook.createDataRow(null));

					// listSource and listTarget are kept index-aligned; removing from only one of
					// them would pair later sources with the wrong targets.
					listSource.remove(index);
					listTarget.remove(index);
				}
				else
				{
					// delete the references which doesn't exists
					IDataRow dr = propertyBook.createDataRow(null);
					debug("delete before: " + dr);
					propertyBook.delete();
					propertyBook.saveSelectedRow();
					debug("delete after: " + dr);
				}
			}
		}

		int size = listSource.size();
		for (int i = 0; i < size; i++)
		{
			propertyBook.insert(false);
			propertyBook.setValue("PROPERTY_NAME", "createAutomaticLinkReference");
			propertyBook.setValue("PROPERTY_VALUE1", listSource.get(i));
			propertyBook.setValue("PROPERTY_VALUE2", listTarget.get(i));
			debug("insert: " + propertyBook.createDataRow(null));
			propertyBook.saveSelectedRow();
			debug("insert2: " + propertyBook.createDataRow(null));
		}
	}

	/**
	 * Creates a {@link SubConnection} from the connection of the current ProjX application.
	 * 
	 * @param pConnectionId the connection id
	 * @return the new SubConnection
	 * @throws Throwable if anything goes wrong.
	 */
	public SubConnection createSubConnection(String pConnectionId) throws Throwable
	{
		AbstractVisionX visionX = getWizardManager().getVisionX();

		// The sub connection is derived from the connection of the current application; it is
		// returned already opened and the caller owns it.
		SubConnection subconn = ((ProjX) visionX.getCurrentApplication().getApplication()).getConnection()
				.createSubConnection(pConnectionId);

		visionX.setAdditionalDefaultConnectionProperties(subconn);

		subconn.open();

		return subconn;
	}

	/**
	 * Create or update the model for the new remote databook.
	 * 
	 * @param pID the id of the databook
	 * @param pDatabook the old databook
	 * @param pReference the master reference
	 * @param pDeletecascade indicates if deleting rows in the master detail relation deletes the detail rows
	 * @param pInsert indicates if inserting rows is allowed
	 * @param pUpdate indicates if editing rows is allowed
	 * @param pDelete indicates if deleting rows is allowed
	 * @param pReadonly indicates if the databook is read only
	 * @param pHMColumnInDatabook the map of column names for labels and values
	 * @return the RemoteDataBook
	 * @throws Throwable if something or anything goes wrong
	 */
	public RemoteDataBook createOrUpdateRemoteDataBook(String pID, RemoteDataBook pDatabook, ReferenceDefinition pReference, boolean pDeletecascade, boolean pInsert, boolean pUpdate, boolean pDelete, boolean pReadonly, Map<String, String> pHMColumnInDatabook) throws Throwable
	{
		SimpleJavaSource instances = (SimpleJavaSource) rdbWorkScreens.getValue("INSTANCES");

		DataSourceWorkScreen ws = null;
		if (instances == null)
		{
			// the screen is not opened -> create it

			boolean designTime = Beans.isDesignTime();

			// The design-time flag is global, so the previous value is always restored in finally,
			// even when loading the screen fails.
			try
			{
				Beans.setDesignTime(true);

				SubConnection subconn = createSubConnection(dataSourceBook.getValueAsString("CLASSNAME"));

				ws = (DataSourceWorkScreen) designer.loadWorkScreen(null, rdbWorkScreens.getValueAsString("CLASSNAME"), subconn, null);

				// INSTANCES is read again because loading the work screen is expected to fill it;
				// it was null before.
				instances = (SimpleJavaSource) rdbWorkScreens.getValue("INSTANCES");
			}
			finally
			{
				Beans.setDesignTime(designTime);
			}
		}
		else
		{
			// instances are available
			ws = (DataSourceWorkScreen) instances.getFieldValue("this");

			// An already open screen reuses the connection remembered from an earlier call; it is
			// reopened before it is replaced below with the connection of the data source.
			connection2.reopen();
		}

		RemoteDataSource ds = (RemoteDataSource) ws.getDataSource();

		connection2 = ds.getConnection();

		// A new databook must be opened before its master reference is checked, since that check
		// works on the opened book.
		if (pDatabook == null)
		{
			pDatabook = new RemoteDataBook();
			pDatabook.setDataSource(ds);
			pDatabook.setName(pID);
			pDatabook.open();

			checkAndCorrectMasterReference(pDatabook, pReference);
		}
		else
		{
			reloadRemoteDataBook(pDatabook, pReference, pHMColumnInDatabook);
		}

		// First, set all the attributes.
		IChangeableDataRow dataRow;
		int rows = columnBook.getRowCount();
		for (int l = 1; l < rows; l++)
		{
			dataRow = columnBook.getDataRow(l);

			// only columns which are part of the databook
			if ("COLUMN".equals(dataRow.getValue("DISPLAYTYPE")) && pDatabook.getRowDefinition().getColumnDefinitionIndex((String) dataRow.getValue("COLUMNNAME")) >= 0)
			{
				String sColumnname = (String) dataRow.getValue("COLUMNNAME");
				// Without an original row the column was not renamed, so the current name is used
				// to find the editor.
				String sColumnnameOld = dataRow.getOriginalDataRow() == null ? sColumnname : (String) dataRow.getOriginalDataRow().getValue("COLUMNNAME");

				String sLabel = (String) dataRow.getValue("LABEL");
				sLabel = (String) CommonUtil.nvl(sLabel, "");

				String sLabelOld = dataRow.getOriginalDataRow() == null ? "" : (String) dataRow.getOriginalDataRow().getValue("LABEL");
				sLabelOld = (String) CommonUtil.nvl(sLabelOld, "");

				// only if changes in label: try to replace the label
				if (sLabel.equals(sLabelOld) == false)
				{
					// set new label
					pDatabook.getRowDefinition().getColumnDefinition(sColumnname).setLabel(sLabel);

					String sfields[] = instances.getFieldNames();

					for (int i = 0; i < sfields.length; i++)
					{
						Object field = instances.getFieldValue(sfields[i]);

						if (field instanceof ILabel)
						{
							ILabel label = (ILabel) field;
							IContainer panel = label.getParent();
							// A label is only changed when it still shows the old text and the
							// next component in the same panel is an editor bound to this databook
							// and the old column name.
							if (panel != null && sLabelOld.equals(label.getText()))
							{
								int n = panel.indexOf(label);
								if (n >= 0 && n < panel.getComponentCount() - 1)
								{
									IComponent field2 = panel.getComponent(n + 1);

									if (field2 instanceof IEditor)
									{
										IEditor editor = (IEditor) field2;

										if (pDatabook == editor.getDataRow() && sColumnnameOld.equals(editor.getColumnName()))
										{
											label.setText(sLabel);
											designer.saveComponentChangesWithoutBackup(label);
										}
									}
								}
							}
						}
					}
				}

				if (dataRow.getValue("DATATYPE_CELLEDITOR") != null)
				{
					try
					{
						// A cell editor source that fails to run is only logged; the column then
						// keeps the cell editor it had.
						Object oCellEditor = instances.execute((String) dataRow.getValue("DATATYPE_CELLEDITOR"));
						if (oCellEditor instanceof ICellEditor)
						{
							pDatabook.getRowDefinition().getColumnDefinition(sColumnname).getDataType().setCellEditor((ICellEditor) oCellEditor);
						}
					}
					catch (Exception e)
					{
						debug("CellEditor source could not be created!", e);
					}
				}
				else
				{
					// No cell editor source means any previous cell editor is removed.
					pDatabook.getRowDefinition().getColumnDefinition(sColumnname).getDataType().setCellEditor(null);
				}
			}
		}

		// Set the search column mapping of the linked cell editors of all combobox columns.

		int rowcount = columnBook.getRowCount();
		for (int i = 1; i < rowcount; i++)
		{
			dataRow = columnBook.getDataRow(i);
			if ("COMBOBOX".equals(dataRow.getValue("DISPLAYTYPE")))
			{
				ColumnMapping searchColumnMapping = (ColumnMapping) dataRow.getValue("SEARCHCOLUMNMAPPING");
				if (searchColumnMapping != null)
				{
					if (searchColumnMapping.getColumnNames().length == 0)
					{
						searchColumnMapping = null; // an empty search column mapping will "clear" the search
						// -> search the whole (detail) databook again
					}

					// set the referenced columnmapping for all related columns
					ColumnMapping referenceDefinition = (ColumnMapping) dataRow.getValue("REFERENCEDEFINITION");
					String references[] = referenceDefinition.getColumnNames();
					ICellEditor cellEditor;
					for (String sReferenceColumnname : references)
					{
						// Ignored columns are skipped because they have no column definition in
						// the databook.
						if (RowDefinition.isColumnIgnored(sReferenceColumnname) == false)
						{
							cellEditor = pDatabook.getRowDefinition().getColumnDefinition(sReferenceColumnname).getDataType().getCellEditor();
							if (cellEditor instanceof ILinkedCellEditor)
							{
								((ILinkedCellEditor) cellEditor).setSearchColumnMapping(searchColumnMapping);
							}
						}
					}
				}
			}
		}

		pDatabook.setDeleteCascade(pDeletecascade);

		pDatabook.setInsertEnabled(pInsert);

		pDatabook.setUpdateEnabled(pUpdate);

		pDatabook.setDeleteEnabled(pDelete);

		pDatabook.setReadOnly(pReadonly);

		// cleanup
		cleanupEditors(pDatabook, pHMColumnInDatabook, instances, designer);

		designer.createOrUpdateModel(pDatabook);

		return pDatabook;
	}   // createOrUpdateRemoteDataBook

}
