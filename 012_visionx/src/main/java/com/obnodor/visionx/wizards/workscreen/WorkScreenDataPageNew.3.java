package com.obnodor.visionx.wizards.workscreen;

import com.obnodor.apps.components.NavigationTable;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.components.SimpleGroupPanel;
import com.obnodor.visionx.designer.UIDesigner;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.component.UIToggleButton;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.container.UITabsetPanel;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IChangeableDataRow;
import jvx.rad.model.IDataBook;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.SortDefinition;
import jvx.rad.model.TreePathFinder;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.reference.ColumnMapping;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.model.reference.StorageReferenceDefinition;
import jvx.rad.model.ui.ICellEditor;
import jvx.rad.persist.ColumnMetaData;
import jvx.rad.persist.MetaData;
import jvx.rad.remote.AbstractConnection;
import jvx.rad.ui.celleditor.ILinkedCellEditor;

/**
 * Wizard page for defining the data of a work screen: it lists the tables that can be linked, the
 * master reference choices of a sub table, the columns of a joined table and the tables that
 * reference the selected table.
 */
public class WorkScreenDataPageNew extends AbstractWorkScreenDataPage
{
	/** The label. */
	private UILabel              label             = new UILabel();

	/** The navigation table. */
	private NavigationTable navigationTable= new NavigationTable();

	/** The more button. */
	private UIToggleButton       moreButton        = new UIToggleButton();
	
	/** The panel. */
	private UIPanel              panel             = new UIPanel();
	
	/** The group panel. */
	private SimpleGroupPanel groupPanel2       = new SimpleGroupPanel();
	
	/** The details tab set. */
	private UITabsetPanel detailsTabset     = new UITabsetPanel();

	/** The book with the connection settings (URL, user name, password). */
	private IDataBook applicationBook;
	
	/** The table book. */
	private IDataBook            tableBook;
	
	/** The book of the server storages. */
	private IDataBook storageBook;

	/** The data sources book, used to select the server data source. */
	private IDataBook dataSourceBook;
	
	/** The book of the master reference choices. */
	private MemDataBook masterTableBook;
	
	/** The link table. */
	private MemDataBook          linkTableDataBook;

	/** The columns of the joined table. */
	private MemDataBook          referencedColumnDataBook;
	
	/** The existing column definition book. */
	MemDataBook                  columnBook;
	
	/** The new column definition book. */
	private MemDataBook          columnBook2;

	/** The tables that reference the selected table. */
	private MemDataBook          existingTableDataBook;
	
	/** The designer instance. */
	private UIDesigner designer;
	
	/** The current default schema. */
	private String defaultSchema;
	
	/** The connection. */
	private AbstractConnection connection;

	/**
	 * Fills available reference definitions of the root table into the combo box to select the master combo reference definition.
	 */
	private void fillReferenceDefinitions(MetaData storageMetaData, IDataBook slaveDataBook) throws Throwable
	{
		// The books known to the designer; both loops below match them by name against the storage
		// meta data and against each other's link editors.
		IDataBook[] dataBooks = designer.getAllDataBooks();

		// These available column names are the basis for available references between root and sub tables.
		String[] columnNames = new String[0];
		
		// All outer reference definitions of the found sub tables.
        Map<String, List<StorageReferenceDefinition>> subReferenceDefinitionsMap = new HashMap<String, List<StorageReferenceDefinition>>();
		
        // The first pass collects the writable column names, which are later intersected with the
        // reference columns, and groups the outgoing link references by their referenced storage
        // name without the schema.
        int columnCount = storageMetaData.getColumnMetaDataCount();
        for (int i = 0; i < columnCount; i++)
        {
        	ColumnMetaData column = storageMetaData.getColumnMetaData(i);
        
        	if (column.isWritable())
        	{
        		columnNames = (String[])ArrayUtil.add(columnNames, column.getName());
        	}
        
	        StorageReferenceDefinition referenceDefinition = column.getLinkReference();
        	if (referenceDefinition != null)
	        {
	        	String referencedStorageName = referenceDefinition.getReferencedStorage();
	        	
	        	// For a name like "SCHEMA.ORDERS" the dot is at index 6 and the key becomes
	        	// "ORDERS"; a name without a dot stays as it is.
	        	int dotIndex = referencedStorageName.lastIndexOf('.');
	        	if (dotIndex >= 0)
	        	{
	        		// Remove the schema from the storage name.
	        		referencedStorageName = referencedStorageName.substring(dotIndex + 1);
	        	}
	        	
	        	List<StorageReferenceDefinition> referenceDefinitions = subReferenceDefinitionsMap.get(referencedStorageName);
	        	if (referenceDefinitions == null)
	        	{
	        		referenceDefinitions = new ArrayList<StorageReferenceDefinition>();
	        		subReferenceDefinitionsMap.put(referencedStorageName, referenceDefinitions);
	        	}
	        	// Each reference is kept only once per storage, so duplicate link references of
	        	// several columns don't create duplicate combo entries.
	        	if (!referenceDefinitions.contains(referenceDefinition))
	        	{
	        		referenceDefinitions.add(referenceDefinition);
	        	}
	        }
        }

        // All existing reference definitions of the found sub tables.
        Map<String, List<ReferenceDefinition>> subDatabooksReferenceDefinitionsMap = new HashMap<String, List<ReferenceDefinition>>();
        
        // Find all sub tables by reference definitions.
        for (int i = 0; i < dataBooks.length; i++)
        {
        	// The second pass finds books whose link editors point back to the slave book, i.e.
        	// the tables that use the slave as a lookup.
        	IDataBook dataBook = dataBooks[i];
        	int validColumns = dataBook.getRowDefinition().getColumnCount();
        	for (int col = 0; col < validColumns; col++)
    		{
    			ICellEditor cellEditor = dataBook.getRowDefinition().getColumnDefinition(col).getDataType().getCellEditor();
    			if (cellEditor instanceof ILinkedCellEditor)
    			{
    				ILinkedCellEditor linkEditor = (ILinkedCellEditor)cellEditor;
    				
    				ReferenceDefinition referenceDefinition = linkEditor.getLinkReference();
    				
    				// This throws a NullPointerException if a linked cell editor has no link
    				// reference or no referenced book.
    				String referencedDataBookName = referenceDefinition.getReferencedDataBook().getName();
    	        	
    	        	int dotIndex = referencedDataBookName.lastIndexOf('.');
    	        	if (dotIndex >= 0)
    	        	{
    	        		// Remove the schema from the storage name.
    	        		referencedDataBookName = referencedDataBookName.substring(dotIndex + 1);
    	        	}
    	        	
    				if (referencedDataBookName.equals(slaveDataBook.getName()))
					{
    					// A self reference of the slave book is left out of this map.
    					if (dataBook != slaveDataBook)
    					{
    						List<ReferenceDefinition> referenceDefinitions = subDatabooksReferenceDefinitionsMap.get(dataBook.getName());
    	    	        	if (referenceDefinitions == null)
    	    	        	{
    	    	        		referenceDefinitions = new ArrayList<ReferenceDefinition>();
    	    	        		subDatabooksReferenceDefinitionsMap.put(dataBook.getName(), referenceDefinitions);
    	    	        	}
    	    	        	if (!referenceDefinitions.contains(referenceDefinition))
    	    	        	{
    	    	        		referenceDefinitions.add(referenceDefinition);
    	    	        	}
    					}
					}
    			}
    		}
        }
        
    	// The master reference of the slave book decides which combo entry is preselected; with a
    	// null slave book nothing is preselected.
    	ReferenceDefinition selectedReferenceDefinition = null;
    	if (slaveDataBook != null)
    	{
    		selectedReferenceDefinition = slaveDataBook.getMasterReference();
    	}
    	
    	// The filter and the read only state are cleared first, because deleteAllRows and insert
    	// would otherwise work on a filtered view or fail on a read only book.
    	masterTableBook.setFilter(null);
    	masterTableBook.setReadOnly(false);
    	masterTableBook.deleteAllRows();
    	// The selected master entry is cleared in advance; it is set again only when a matching
    	// reference definition is found below.
    	columnBook.setValues(new String[] {"MASTER_LABEL","REFERENCEDEFINITION"}, null);
        
    	// Becomes true once the current master reference matches a generated entry; otherwise it
    	// is appended as an extra entry after the loop.
    	boolean reset = false;
        
        // Fill the combo box with the sub tables and reference definitions.
        for (int i = 0; i < dataBooks.length; i++)
        {
        	IDataBook dataBook = dataBooks[i];
        	{
        		String storageName = dataBook.getName();
        		
        		List<StorageReferenceDefinition> storageReferenceDefinitions = subReferenceDefinitionsMap.get(storageName);
        		if (storageReferenceDefinitions == null)
        		{
        			// The storage name of the meta data may differ from the book name; the member
        			// name form is tried as a fallback.
        			storageReferenceDefinitions = subReferenceDefinitionsMap.get(StringUtil.convertToMemberName(storageName));
        		}
        		// References that would make the slave book its own master, directly or through a
        		// chain, are skipped by isRecursive.
        		if (storageReferenceDefinitions != null && !isRecursive(slaveDataBook, dataBook))
        		{
        			int   count = storageReferenceDefinitions.size();
        			for (int r = 0; r < count; r++)
        			{
        				StorageReferenceDefinition storageReferenceDefinition = storageReferenceDefinitions.get(r);
                		
                		// Only the reference columns that are writable in this table are used for
                		// the join.
                		String[] joinedColumnNames = (String[])ArrayUtil.intersect(storageReferenceDefinition.getColumnNames(), columnNames);
                		String[] joinedReferencedColumnNames = null;

        	        	// An empty intersection leaves joinedReferencedColumnNames null, so the
        	        	// full column lists of the storage reference are taken below.
        	        	if (joinedColumnNames != null && joinedColumnNames.length > 0)
        	        	{
        	        		joinedReferencedColumnNames = new String[joinedColumnNames.length];
        	        		
        	        		try
	                		{
            	        		// Each joined column is mapped one by one to the matching column
            	        		// of the sub table; any lookup failure falls back to the full
            	        		// column lists.
            	        		for (int tableColumnIndex = 0; tableColumnIndex < joinedReferencedColumnNames.length; tableColumnIndex++)
            	        		{
            	        			// Map the column name from the source table to the column name of the sub table.
            	        			joinedReferencedColumnNames[tableColumnIndex] = storageReferenceDefinition.getReferencedColumnName(joinedColumnNames[tableColumnIndex]);
            	        		}
	                		}
	                		catch (Exception e)
	                		{
	                			// Invalid reference definition.
	                			joinedColumnNames = null;
	                		}
        	        	}
                		
        	        	// Add a reference definition from the table to the sub table.
        	        	ReferenceDefinition referenceDefinition = new ReferenceDefinition();
        	        	referenceDefinition.setReferencedDataBook(dataBook);
        	        	// Without a usable mapping, the original column lists of the storage
        	        	// reference are copied unchanged.
        	        	if (joinedReferencedColumnNames == null)
        	        	{
	        	        	referenceDefinition.setColumnNames(storageReferenceDefinition.getColumnNames());
	        	        	referenceDefinition.setReferencedColumnNames(storageReferenceDefinition.getReferencedColumnNames());
        	        	}
        	        	else
        	        	{
	        	        	referenceDefinition.setColumnNames(joinedColumnNames);
	        	        	referenceDefinition.setReferencedColumnNames(joinedReferencedColumnNames);
        	        	}
        	        	
        	        	// The right arrow marks a reference from this table to the sub table. In
        	        	// this plain label the closing bracket is inside formatInitCap, unlike the
        	        	// HTML label.
        	        	String label     = designer.getDisplayLabelForObject(dataBook) + " (" + StringUtil.formatInitCap(StringUtil.toString(joinedColumnNames)) + " \u21e8 " + StringUtil.formatInitCap(StringUtil.toString(joinedReferencedColumnNames) + ")");
        	        	String htmlLabel = "<html><span>" + designer.getDisplayLabelForObject(dataBook) + "</span> <span style=\"color:gray;\">(" + StringUtil.formatInitCap(StringUtil.toString(joinedColumnNames)) + " \u21e8 " + StringUtil.formatInitCap(StringUtil.toString(joinedReferencedColumnNames)) + ")</span></html>";
                		
            			masterTableBook.insert(false);
            			masterTableBook.setValue("LABEL", label);
            			masterTableBook.setValue("HTMLLABEL", htmlLabel);
            			masterTableBook.setValue("REFERENCEDEFINITION", referenceDefinition);
            			
            	    	// The match relies on ReferenceDefinition.equals, so an equal definition
            	    	// selects this entry even though it is a new instance.
            	    	if (referenceDefinition.equals(selectedReferenceDefinition))
            	    	{
            	    		reset = true;
            	    		// The selected label and definition are only written into the column
            	    		// book while the slave book is open.
            	    		if (slaveDataBook.isOpen())
            	    		{
            	    			columnBook.setValues(new String[] {"MASTER_LABEL","REFERENCEDEFINITION"}, masterTableBook.getValues(new String[] {"LABEL","REFERENCEDEFINITION"}));
            	    		}
            	    	}
        			}
        		}
        	}
        	
        	{
        		// Additionally try to load the primary key columns.
        		List<ReferenceDefinition> existingReferenceDefinitions = subDatabooksReferenceDefinitionsMap.get(dataBook.getName());
        		// The second block adds the reverse direction: tables whose link editors reference
        		// the slave book.
        		if (existingReferenceDefinitions != null && !isRecursive(slaveDataBook, dataBook))
        		{
        			int   count = existingReferenceDefinitions.size();
        			for (int r = 0; r < count; r++)
        			{
        				ReferenceDefinition existingReferenceDefinition = existingReferenceDefinitions.get(r);

        				String[] prim = storageMetaData.getPrimaryKeyColumnNames();
                		
                		String[] joinedColumnNames = null;

        	        	if (prim != null && prim.length > 0)
        	        	{
        	        		// The primary key can only be mapped when all of its columns are among
        	        		// the referenced columns of the existing link; for example, a key of
        	        		// ID with referenced columns ID and NAME maps ID to the local column.
        	        		if (ArrayUtil.containsAll(existingReferenceDefinition.getReferencedColumnNames(), prim))
		        			{
        	        			joinedColumnNames = new String[prim.length];

        	        			try
		        				{
            	        			for (int primaryKeyColumnIndex = 0; primaryKeyColumnIndex < prim.length; primaryKeyColumnIndex++)
		        					{
		        						joinedColumnNames[primaryKeyColumnIndex] = existingReferenceDefinition.getColumnName(prim[primaryKeyColumnIndex]);
		        					}
		        				}
		        				catch (Exception e)
		        				{
		        					// Invalid reference definition.
		        					joinedColumnNames = null;
		        				}
		        			}
        	        	}
        	        	
        	        	ReferenceDefinition referenceDefinition = new ReferenceDefinition();
        	        	referenceDefinition.setReferencedDataBook(dataBook);
        	        	// Without a primary key mapping the existing reference is simply inverted
        	        	// by swapping its column and referenced column lists.
        	        	if (joinedColumnNames == null)
        	        	{
	        	        	referenceDefinition.setReferencedColumnNames(existingReferenceDefinition.getColumnNames());
	        	        	referenceDefinition.setColumnNames(existingReferenceDefinition.getReferencedColumnNames());
        	        	}
        	        	else
        	        	{
	        	        	referenceDefinition.setReferencedColumnNames(joinedColumnNames);
	        	        	referenceDefinition.setColumnNames(prim);
        	        	}
        	        	
        	        	// The left arrow marks a reference from the sub table to this table's
        	        	// primary key.
        	        	String label     = designer.getDisplayLabelForObject(dataBook) + " (" + StringUtil.formatInitCap(StringUtil.toString(prim)) + " \u21e6 " + StringUtil.formatInitCap(StringUtil.toString(joinedColumnNames)) + ")";
        	        	String htmlLabel = "<html><span>" + designer.getDisplayLabelForObject(dataBook) + "</span> <span style=\"color:gray;\">(" + StringUtil.formatInitCap(StringUtil.toString(prim)) + " \u21e6 " + StringUtil.formatInitCap(StringUtil.toString(joinedColumnNames)) + ")</span></html>";
                		
            			masterTableBook.insert(false);
            			masterTableBook.setValue("LABEL", label);
            			masterTableBook.setValue("HTMLLABEL", htmlLabel);
            			masterTableBook.setValue("REFERENCEDEFINITION", referenceDefinition);

            	    	if (referenceDefinition.equals(selectedReferenceDefinition))
            	    	{
            	    		reset = true;
            	    		if (slaveDataBook.isOpen())
            	    		{
            	    			columnBook.setValues(new String[] {"MASTER_LABEL","REFERENCEDEFINITION"}, masterTableBook.getValues(new String[] {"LABEL","REFERENCEDEFINITION"}));
            	    		}
            	    	}
        			}
        		}
        	}
        }
        
        // Check for reference definitions that are not reflected in the tableBook.
        if (selectedReferenceDefinition != null && !reset)
        {
			// The current master reference matches none of the generated entries, so it is kept as
			// its own entry and inserted before the first row.
			masterTableBook.setSelectedRow(0);
        	
        	IDataBook referencedDataBook = selectedReferenceDefinition.getReferencedDataBook();
        	String[] referenceMemberNames = selectedReferenceDefinition.getColumnNames();
        	String[] referencedMemberNames = selectedReferenceDefinition.getReferencedColumnNames();

        	String[] prim = slaveDataBook.getRowDefinition().getPrimaryKeyColumnNames();
        	
        	String joinType = null;
        	// The arrow direction follows the same rule as the entries above: the left arrow when
        	// the reference columns contain the whole primary key of the slave book.
        	if (ArrayUtil.containsAll(selectedReferenceDefinition.getColumnNames(), prim))
			{
            	joinType = " \u21e6 ";
			}
        	else
        	{
        		joinType = " \u21e8 ";
        	}
        	
        	String label     = designer.getDisplayLabelForObject(referencedDataBook) + " " + StringUtil.formatInitCap(StringUtil.toString(referenceMemberNames)) + joinType + StringUtil.formatInitCap(StringUtil.toString(referencedMemberNames));
        	String htmlLabel = "<html><span>" + designer.getDisplayLabelForObject(referencedDataBook) + "</span> <span style=\"color:gray;\">" + StringUtil.formatInitCap(StringUtil.toString(referenceMemberNames)) + joinType + StringUtil.formatInitCap(StringUtil.toString(referencedMemberNames)) + "</span></html>";
        
			// insert(true) inserts before the selected row 0, so this entry comes first in the
			// list.
			masterTableBook.insert(true);
			masterTableBook.setValue("LABEL", label);
			masterTableBook.setValue("HTMLLABEL", htmlLabel);
			masterTableBook.setValue("REFERENCEDEFINITION", selectedReferenceDefinition);
			
			if (slaveDataBook.isOpen())
    		{
    			columnBook.setValues(new String[] {"MASTER_LABEL","REFERENCEDEFINITION"}, masterTableBook.getValues(new String[] {"LABEL","REFERENCEDEFINITION"}));
    		}
		}
		
		// The rows are saved before the book is made read only again, because the combo only reads
		// the saved state.
		masterTableBook.saveAllRows();
		
		masterTableBook.setReadOnly(true);
	}

	/**
	 * Loads the column information into the navigation table and prepares the converted values of the column books.
	 * 
	 * @throws Throwable if the values cannot be loaded or converted
	 */
	private void loadColumnDefinitions() throws Throwable
	{
		// Always switch to the column selection tab set.
		detailsTabset.setSelectedIndex(0);
		
		// The listener is removed during the reload so that filling the rows doesn't trigger
		// doChangeComboBoxColumns; it is added again at the end.
		columnBook2.eventValuesChanged().removeListener(this);
		// Insert and delete are enabled only for the reload and disabled again after saving, so
		// the user can only edit values.
		columnBook2.setInsertEnabled(true);
		columnBook2.setDeleteEnabled(true);

		columnBook2.setFilter(null);
		columnBook2.deleteAllRows();
		
		// Clear the current column list.
		referencedColumnDataBook.setReadOnly(false);
		referencedColumnDataBook.setFilter(null);
		referencedColumnDataBook.deleteAllRows();
		
		// The casts require the column book values to hold ColumnMapping instances, for example a
		// ReferenceDefinition.
		ColumnMapping columnMapping = (ColumnMapping)columnBook.getValue("REFERENCEDEFINITION");

		ColumnMapping searchColumnMapping = (ColumnMapping)columnBook.getValue("SEARCHCOLUMNMAPPING");

		MetaData metaData = (MetaData)columnBook.getValue("REFERENCED_METADATA");
        // If no meta data is loaded, both books remain empty, but they are still saved and
        // filtered below.
        if (metaData != null)
        {
            Object tableSort        = columnBook.getValue("TABLE_SORT");
    
            // The table row with the same TABLE_SORT is the source book whose link editors may
            // provide a search column mapping.
            int     sourceTableRowIndex = columnBook.searchNext(new Equals("DISPLAYTYPE", "TABLE").and(new Equals("TABLE_SORT", tableSort)));
            
            IDataBook     sourceDataBook   = null;
            if (sourceTableRowIndex >= 0)
            {
            	sourceDataBook = (IDataBook)columnBook.getDataRow(sourceTableRowIndex).getValue("DATABOOK");
            }
            
            Map<String,String> searchColumnMap = new HashMap<String,String>();

            // An explicit search column mapping of the row takes precedence over the ones found in
            // the cell editors of the source book.
            if (searchColumnMapping != null)
            {
            	for (String searchColumn : searchColumnMapping.getReferencedColumnNames())
            	{
            		searchColumnMap.put(searchColumn, searchColumnMapping.getColumnName(searchColumn));
            	}
            }
            else if (sourceDataBook != null)
            {
	            // A null column mapping here causes a NullPointerException, because getColumnNames
	            // is called on it directly.
	            for (String columnName : columnMapping.getColumnNames())
	            {
	            	if (sourceDataBook.getRowDefinition().containsColumnName(columnName))
	            	{
		            	ICellEditor cellEditor = sourceDataBook.getRowDefinition().getColumnDefinition(columnName).getDataType().getCellEditor();
		            	if (cellEditor instanceof ILinkedCellEditor)
		            	{
		            		searchColumnMapping = ((ILinkedCellEditor)cellEditor).getSearchColumnMapping();
		            		if (searchColumnMapping != null)
		            		{
		            			for (String searchColumn : searchColumnMapping.getReferencedColumnNames())
		                    	{
		                    		searchColumnMap.put(searchColumn, searchColumnMapping.getColumnName(searchColumn));
		                    	}
		            		}
		            	}
		            }
	            }
            }
            
            ColumnMetaData[]  columns      = metaData.getColumnMetaData();
            
            // Add the columns of the referenced table with their join state.
            int position = 0;
            for (int i = 0; i < columns.length; i++)
            {
                ColumnMetaData column = columns[i];
                
                // When the referenced columns don't contain the full primary key, the first
                // referenced column becomes the primary key. This changes the meta data object in
                // place, so it persists for later calls.
                if (!ArrayUtil.containsAll(columnMapping.getReferencedColumnNames(), metaData.getPrimaryKeyColumnNames()))
        		{
            		// The primary key is not valid for this reference definition!
        			metaData.setPrimaryKeyColumnNames(new String[] {columnMapping.getReferencedColumnNames()[0]});
        		}
                
                String name          = column.getName();
                String label         = column.getLabel();
                int    dataTypeID    = column.getDataType().getTypeIdentifier();
                String developerOnly = RowDefinition.isColumnIgnored(name) ? "Y" : "N";
                String primaryKeyString  = ArrayUtil.contains(metaData.getPrimaryKeyColumnNames(), name) ? "Y" : "N";
                // JOIN is "L" for a mapped primary key column, "Y" for any other mapped column and
                // "N" for an unmapped column.
                String mappedName = (ArrayUtil.contains(columnMapping.getReferencedColumnNames(), name) ? (("Y".equals(primaryKeyString))?"L":"Y") : "N");
                
                String joinedColumnName = null;
                BigDecimal joinedDataType = null;
                if (!"N".equals(mappedName))
                {
                	joinedColumnName = columnMapping.getColumnName(name);
                
	                if (joinedColumnName != null)
	                {
		                // The data type of the joined local column is looked up in the column row
		                // of the same table; it stays null if no such row exists.
		                int joinedColumnRowIndex = columnBook.searchNext(new Equals("COLUMNNAME", joinedColumnName).and(new Equals("TABLE_SORT", tableSort)));
		                
		                if (joinedColumnRowIndex >= 0)
		                {
		                    joinedDataType = (BigDecimal)columnBook.getDataRow(joinedColumnRowIndex).getValue("DATATYPE_TYPE_IDENTIFIER");
		                }
	                }
                }
                
                columnBook2.insert(false);
                columnBook2.setValue("LABEL", label);
                columnBook2.setValue("COLUMNNAME", name);
                columnBook2.setValue("JOINED_COLUMNNAME", joinedColumnName);
                columnBook2.setValue("JOIN", mappedName);
                columnBook2.setValue("DEVELOPER", developerOnly);
                columnBook2.setValue("PRIMARYKEY", primaryKeyString);
                // COLUMN_SORT keeps the order of the meta data, starting at 0.
                columnBook2.setValue("COLUMN_SORT", BigDecimal.valueOf(position));
                columnBook2.setValue("DATATYPE", BigDecimal.valueOf(dataTypeID));
                columnBook2.setValue("JOINED_DATATYPE", joinedDataType);
                columnBook2.setValue("SEARCH_COLUMNNAME", searchColumnMap.get(name));
                position++;
            }
            
            // The column rows of a table directly follow each other with the same TABLE_SORT, so
            // the scan stops at the first row of another table or at the end of the book.
            int     columnRowIndex = columnBook.searchNext(new Equals("DISPLAYTYPE", "COLUMN").and(new Equals("TABLE_SORT", tableSort)));
            // If no column row is found, the index -1 should return no row, so the loop below does
            // not run.
            IChangeableDataRow dataRow = columnBook.getDataRow(columnRowIndex);
            
            // Collect the existing columns of the same table.
            while (dataRow != null && CommonUtil.equals(tableSort, dataRow.getValue("TABLE_SORT")))
            {
                if ("COLUMN".equals(dataRow.getValue("DISPLAYTYPE")))
                {
                	referencedColumnDataBook.insert(false);
                	referencedColumnDataBook.setValue("COLUMNNAME", dataRow.getValue("COLUMNNAME"));
                	referencedColumnDataBook.setValue("DATATYPE", dataRow.getValue("DATATYPE_TYPE_IDENTIFIER"));
                }
                
                columnRowIndex++;
                dataRow = columnBook.getDataRow(columnRowIndex);
            }
        }

        // Update the filtered columns instance.
        referencedColumnDataBook.saveAllRows();
        referencedColumnDataBook.setReadOnly(true);
		
		columnBook2.saveAllRows();
		columnBook2.setInsertEnabled(false);
		columnBook2.setDeleteEnabled(false);
		
        // Apply the DEVELOPER filter.
		if (moreButton.isSelected())
        {
			columnBook2.setFilter(null);
        }
        else
        {
			columnBook2.setFilter(new Equals("DEVELOPER", "N"));
        }
        
		columnBook2.eventValuesChanged().addListener(this, "doChangeComboBoxColumns");
	}

	/**
	 * Loads the existing sub tables into the navigation table.
	 * 
	 * @throws Throwable if any problem occurs
	 */
	private void loadSubTables(String tableSchema, String tableName) throws Throwable
	{
		// The listener is removed during the reload so that filling the rows doesn't trigger
		// doChangeSubTables.
		existingTableDataBook.eventValuesChanged().removeListener(this);

		existingTableDataBook.setFilter(null);
		existingTableDataBook.setInsertEnabled(true);
		existingTableDataBook.setDeleteEnabled(true);
		existingTableDataBook.deleteAllRows();
		
		if (tableName != null)
		{
			if (tableSchema == null)
			{
				// Take the default schema name if no other is set.
				tableSchema = defaultSchema;
			}

			// The server returns each referencing table as a schema and table name pair, at index
			// 0 and 1, using the connection data of the application book.
			List<String[]> referencedByTables = (List<String[]>)connection.call("database", "getReferencedByTables", new Object[] {applicationBook.getValue("URL"), applicationBook.getValue("USERNAME"), applicationBook.getValue("PASSWORD"), null, tableSchema, tableName});
			
			if (referencedByTables != null)
			{
				// Add each referencing table with its schema.
				for (int j = 0; j < referencedByTables.size(); j++)
				{
					String[] tableAndColumn = referencedByTables.get(j);
			
					existingTableDataBook.insert(false);
					existingTableDataBook.setValue("LABEL", StringUtil.formatInitCap(tableAndColumn[1]));
					existingTableDataBook.setValue("TABLESCHEMA", tableAndColumn[0]);
					existingTableDataBook.setValue("TABLENAME", tableAndColumn[1]);
					// Every new entry starts as not joined; updateJoinFlags sets the real state.
					existingTableDataBook.setValue("JOIN", "N");
				}

				// The first row is selected, which can only work when the server returned at least
				// one table.
				existingTableDataBook.setSelectedRow(0);
			}
		}
		
		existingTableDataBook.saveAllRows();
		existingTableDataBook.setInsertEnabled(false);
		existingTableDataBook.setDeleteEnabled(false);
		
		existingTableDataBook.eventValuesChanged().addListener(this, "doChangeSubTables");
	}
	
	/**
	 * Updates the "JOIN" flags according to the entries in the column instance.
	 * 
	 * @throws ModelException if an add or remove operation fails
	 */
	private void updateJoinFlags() throws ModelException
	{
		// The listener is removed because changing JOIN would otherwise trigger doChangeSubTables
		// for each row.
		existingTableDataBook.eventValuesChanged().removeListener(this);
		// The selection is restored after the loop, which moves the selected row to visit each
		// entry.
		int selectedRow = existingTableDataBook.getSelectedRow();

		int rowCount = existingTableDataBook.getRowCount();
		for (int i = 0; i < rowCount; i++)
		{
			existingTableDataBook.setSelectedRow(i);
	        // The search starts at row 1, so row 0 of the column book is never taken into account.
	        int   rowIndex = columnBook.searchNext(new Equals("DISPLAYTYPE", "TABLE").and(
            						new Equals("TABLENAME", existingTableDataBook.getValue("TABLENAME"))).and(
            						new Equals("TABLESCHEMA", existingTableDataBook.getValue("TABLESCHEMA"))), 1);
	    	// A table counts as joined when a TABLE row with the same name and schema exists.
	    	existingTableDataBook.setValue("JOIN", (rowIndex < 0 ? "N" : "Y"));
		}
		
		existingTableDataBook.setSelectedRow(selectedRow);
		existingTableDataBook.eventValuesChanged().addListener(this, "doChangeSubTables");
	}

	/**
	 * Creates the book of the tables, views and server storages that can be linked.
	 * 
	 * @throws ModelException if the book cannot be filled
	 */
	protected void initLinkTables() throws ModelException
	{
		// Copies the list view with all available tables on the server.
		linkTableDataBook = copyDataBook(tableBook, new ColumnDefinition("LABEL"), new ColumnDefinition("SORT"));
		// Only the label and the type icon column are shown in the list.
		linkTableDataBook.getRowDefinition().getColumnView(null).setColumnNames(new String[] {"LABEL", "PROJX"});
		linkTableDataBook.getRowDefinition().getColumnDefinition("PROJX").getDataType().setCellEditor(tableTypeEditor);
		linkTableDataBook.getRowDefinition().getColumnDefinition("PROJX").setWidth(30);
		
		for (int i = 0; i < linkTableDataBook.getRowCount(); i++)
		{
			linkTableDataBook.setSelectedRow(i);

			// Creates a nice label with a schema if not the default one is used.
			String tableName = StringUtil.formatInitCap(StringUtil.convertMemberNameToText(StringUtil.convertToMemberName(StringUtil.formatInitCap(linkTableDataBook.getValueAsString("NAME")))));
			String tableSchema = linkTableDataBook.getValueAsString("SCHEMA");
			String isDefaultSchema = linkTableDataBook.getValueAsString("ISDEFAULTSCHEMA");

			// Creates the label of the table.
			String label, sort;
			// Tables of the default schema get sort "0" and no schema prefix; the schema found
			// here is also kept as defaultSchema for loadSubTables.
			if ("Y".equals(isDefaultSchema))
			{
				if (tableSchema == null)
				{
					label = tableName;
					sort  = "1";
				}
				else
				{
					defaultSchema = tableSchema;
					label = tableName;
					sort  = "0";
				}
			}
			else
			{
				// In case of a non default schema.
				label = tableSchema + "." + tableName;
				sort  = "1";
			}

			// Adds the label and the sort attribute which indicates a default schema to get a real sort.
			linkTableDataBook.setValues(new String[] {"LABEL","SORT"}, new Object[] {label, sort});
			
			// Maps the type and the project flag to the value of the type column.
			String projx = linkTableDataBook.getValueAsString("PROJX");
			if ("TABLE".equals(linkTableDataBook.getValueAsString("TYPE")))
			{
				if ("Y".equals(projx))
				{
					linkTableDataBook.setValue("PROJX", "2ST");
				}
				else
				{
					linkTableDataBook.setValue("PROJX", "0T");
				}
			}
			else
			{
				// Views.
				if ("Y".equals(projx))
				{
					linkTableDataBook.setValue("PROJX", "3SV");
				}
				else
				{
					linkTableDataBook.setValue("PROJX", "1V");
				}
			}
		}

		// Remembers the current tree path of the data sources.
		TreePathFinder finder = new TreePathFinder(dataSourceBook);
		
		dataSourceBook.setSelectedRow(dataSourceBook.searchNext(new Equals("TYPE", "S")));
		
		// Adds the server storages.
		storageBook.setSelectedRow(0);
		// The loop ends when the index runs past the last row and the selection falls below 0.
		while (storageBook.getSelectedRow() >= 0)
		{
			if (designer.isServerClassInstanceOfDBStorage(storageBook.getValueAsString("TYPE")))
			{
				linkTableDataBook.insert(false);
				// The storage columns are written into different link columns: CLASSNAME goes to
				// CONN_ID, TYPE to SCHEMA and FIELD_TYPE to TYPE.
				linkTableDataBook.setValues(new String[] {"APPL_ID", "CONN_ID", "SCHEMA", "NAME", "TYPE", "COMMENT"}, storageBook.getValues(new String[] {"APPL_ID", "CLASSNAME", "TYPE", "NAME", "FIELD_TYPE", "DESCRIPTION"}));
				// Storages get sort "3", so they come after all tables and views, and the "4" code
				// puts them last in the type order.
				linkTableDataBook.setValues(new String[] {"SORT", "LABEL", "PROJX"}, new Object[] {"3", storageBook.getValue("NAME"), "4??"});
			}
			storageBook.setSelectedRow(storageBook.getSelectedRow() + 1);
		}

		// Restores the remembered tree path.
		finder.selectTreePath();
		
		// The sort is applied only after all rows have been added, so the indexes used in the loop
		// above don't shift.
		linkTableDataBook.setSort(new SortDefinition(new String[] {"SORT","SCHEMA","PROJX","NAME"}));
	}
}
