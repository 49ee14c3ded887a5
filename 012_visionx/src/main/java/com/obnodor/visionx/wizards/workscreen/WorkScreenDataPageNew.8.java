package com.obnodor.visionx.wizards.workscreen;

import com.obnodor.apps.components.NavigationTable;
import com.obnodor.rad.model.mem.ChangeableDataRow;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.components.SimpleGroupPanel;
import com.obnodor.visionx.designer.UIDesigner;
import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Map;
import jvx.rad.genui.celleditor.UILinkedCellEditor;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.TreePathFinder;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.condition.ICondition;
import jvx.rad.model.reference.StorageReferenceDefinition;
import jvx.rad.persist.ColumnMetaData;
import jvx.rad.persist.MetaData;
import jvx.rad.remote.AbstractConnection;

public class WorkScreenDataPageNew extends AbstractWorkScreenDataPage
{
    private UIBorderLayout borderLayout = new UIBorderLayout();
    private UILabel label = new UILabel();
    private NavigationTable navigationTable = new  NavigationTable();
    private UIPanel panel = new UIPanel();

    private SimpleGroupPanel groupPanel2 = new SimpleGroupPanel();

    private IDataBook applicationBook, tableBook;

    MemDataBook columnBook;

    /** Guards the automatic insert of a new row against re-entrance. */
    private boolean inserting = false;

    private UIDesigner designer;
    
    private String defaultSchema;

    private AbstractConnection connection, connection2;

    private DataPageEditMode mode = null;

    /**
     * Converts the currently selected column to a combobox.
     * 
     * @throws Throwable if conversion fails 
     */
    public void doConvertToCombobox() throws Throwable
    {
        // Pending edits are saved and listeners detached first so the following row changes do not
        // fire page logic for every single value.
        columnBook.saveEditingControls();
        detachListeners();
        
        TreePathFinder finder = new TreePathFinder(columnBook);
        // The filter is removed while rows are changed and restored at the end, so the tree
        // selection and the new detail rows are not hidden by it.
        ICondition oldFilter = columnBook.getFilter();
        
        if (oldFilter != null)
        {
            columnBook.setFilter(null);
        }        
        
        finder.selectTreePath();

        IDataRow row = (IDataRow)columnBook.getValue("ORIGINALROW");
        
        // A row without a saved original gets one now, so the column can be restored later; name
        // and data type are completed first so the copy holds a usable column definition.
        if (row == null || row.getValue("LABEL") == null)
        {
            if (columnBook.getValue("LABEL") != null && columnBook.getValue("COLUMNNAME") == null)
            {
                columnBook.setValue("COLUMNNAME", formatSQLName((String)columnBook.getValue("LABEL"), "C"));
            }

            if (columnBook.getValue("DATATYPE_TYPE_IDENTIFIER") == null)
            {
                doSetDataType();
            }

            row = columnBook.createDataRow(null);
            
            columnBook.setValue("ORIGINALROW", row);
        }

        columnBook.setValue("DISPLAYTYPE", "COMBOBOX");
        columnBook.setValue("DEVELOPER", "N");
        columnBook.setValue("WRITABLE", "N");
        columnBook.setValue("REFERENCEDEFINITION", null);
        columnBook.setValue("COLUMNNAME", null);
        columnBook.setValue("DATATYPE_NAME", null);
        columnBook.setValue("NULLABLE", null);
        columnBook.setValue("VISIBLE", null);

        // The tree path is remembered after the combobox values are set, so the combobox row is
        // selected again after the filter is restored.
        TreePathFinder finder2 = new TreePathFinder(columnBook);

        BigDecimal tableSort = (BigDecimal)row.getValue("TABLE_SORT");
        
        String label = (String)columnBook.getValue("LABEL");
        
        // Without a label no lookup table can be derived, so only an empty reference is set and
        // editing of the label starts later in the table.
        if (label == null)
        {
            columnBook.setSelectedColumn("LABEL");
            columnBook.setValue("REFERENCEDEFINITION", new ExtendedReferenceDefinition());                
            invokeLater(navigationTable, "startEditing");
        }
        else
        {
            String tableName = (String)columnBook.getValue("REFERENCED_TABLENAME"),
            		tableSchema = null;

            if (tableName == null)
            {
                tableName = formatSQLName(label, "T");
                tableSchema = defaultSchema;
            }
            else
            {
                // A qualified name such as "SALES.CUSTOMER" is split at the last dot into schema
                // "SALES" and table "CUSTOMER"; without a dot the default schema is used.
                int p = tableName.lastIndexOf(".");

                if (p >= 0)
                {
                    tableSchema = tableName.substring(0, p);
                    tableName = tableName.substring(p + 1);
                }
                else
                {
                    tableSchema = defaultSchema;
                }
            }
            
            MetaData table = new MetaData();

            if (designer.isServerClassInstanceOfDBStorage(tableSchema))
            {
            	table = (MetaData)connection2.call(tableName, "getMetaData");
            }
            else
            {
                tableSchema = formatIdentifier(tableSchema);
                tableName = formatIdentifier(tableName);
                
                if (tableBook.searchNext(new Equals("SCHEMA", tableSchema).and(new Equals("NAME", tableName))) < 0)
                {
                    ColumnMetaData idColumn = new ColumnMetaData("ID", Types.DECIMAL);

                    idColumn.setPrecision(16);
                    idColumn.setScale(0);
                    idColumn.setNullable(false);
                    idColumn.setAutoIncrement(true);
                    
                    // When the referenced table is the table of the first row in the column book,
                    // only an auto increment ID column is created, without representation columns,
                    // so the table does not reference a copy of itself.
                    if (tableName.equals(formatIdentifier((String)columnBook.getDataRow(0).getValue("TABLENAME"))))
                    {
                        table.addColumnMetaData(idColumn);
                        table.setPrimaryKeyColumnNames(new String[] {"ID"});
                        table.setRepresentationColumnNames(new String[0]);
                    }
                    else
                    {
                        // The value column is built from the original column definition and made
                        // mandatory, because it is the only representation of the new lookup
                        // table.
                        ColumnMetaData valueColumn = toColumnMetaData(row);
                        
                        valueColumn.setNullable(false);
        
                        table.addColumnMetaData(idColumn);
                        table.addColumnMetaData(valueColumn);
        
                        // Make ID column the primary key.
                        table.setPrimaryKeyColumnNames(new String[] {"ID"});
                        table.setRepresentationColumnNames(new String[] {valueColumn.getName()});
                    }

                    // A table that does not exist yet is always created in the default schema,
                    // whatever schema was given.
                    tableSchema = defaultSchema;
                }
                else
                {
                    columnBook.setValue("TABLENAME", tableName);
                    columnBook.setValue("TABLESCHEMA", tableSchema);
                    
                	// The metadata of an existing table is fetched from the server; the result map
                	// holds it under the null key.
                	Map<String, ?> map = (Map<String, ?>)connection.call("tables", "getMetaData", new Object[] {applicationBook.getValue("APPL_ID"),
                                                                                                                applicationBook.getValue("NAME"),
                                                                                                                tableSchema,
                                                                                                                tableName,
                                                                                                                Boolean.FALSE});
                    
                    table = (MetaData)map.get(null);
                }
            }
            
            String prefix = getTableShortName(tableName.toUpperCase()) + "_";
            
            // Primary key columns come first, followed by representation columns that are not also
            // key columns, so key and display columns are never duplicated in the reference.
            String[] columnNames = (String[])ArrayUtil.addAll(table.getPrimaryKeyColumnNames(), 
                                                              (String[])ArrayUtil.removeAll(table.getRepresentationColumnNames(), 
                                                                                            table.getPrimaryKeyColumnNames()));
            String[] formatNames = new String[columnNames.length];

            boolean found = false;
            
            // First try with the plain short-name prefix; stops at the first generated name that
            // already exists in the same table group, so formatNames may be only partly filled
            // when found is true.
            for (int i = 0; !found && i < formatNames.length; i++)
            {
            	formatNames[i] = formatSQLName(prefix + columnNames[i], "C");
            	
                found = columnBook.searchNext(new Equals("TABLE_SORT", tableSort).and(new Equals("COLUMNNAME", formatNames[i]))) >= 0;
            }
        
            // Each retry uses the short name plus a counter starting at 2, e.g. "CUST2_", then
            // "CUST3_", until no generated column name of this set collides with a column of the
            // same TABLE_SORT group; the loop ends only when a prefix is free.
            for (int i = 2; found; i++)
            {            
                prefix = getTableShortName(tableName.toUpperCase()) + i + "_";
                found = false;
            
                for (int j = 0; !found && j < formatNames.length; j++)
                {
                	formatNames[j] = formatSQLName(prefix + columnNames[j], "C");
            	
                    found = columnBook.searchNext(new Equals("TABLE_SORT", tableSort).and(new Equals("COLUMNNAME", formatNames[j]))) >= 0;
                }
            }

            
            ExtendedReferenceDefinition definition = new ExtendedReferenceDefinition();
            
            definition.setColumnNames(formatNames);
            definition.setReferencedColumnNames(columnNames);
            
            if (designer.isServerClassInstanceOfDBStorage(tableSchema))
            {
            	// Storage-based references are written as a getter expression, e.g. "customer"
            	// becomes "[getCustomer()]"; database tables outside the default schema are
            	// qualified with their schema.
            	tableName = "[" + StringUtil.formatMethodName("get", tableName) + "()]";
            }
            else if (!defaultSchema.equals(tableSchema))
            {
            	tableName = tableSchema + "." + tableName;
            }
            
            columnBook.setValue("REFERENCEDEFINITION", definition);
            columnBook.setValue("REFERENCED_METADATA", table);
            columnBook.setValue("REFERENCED_TABLENAME", tableName);        

            for (int i = 0; i < columnNames.length; i++)
            {
                ColumnMetaData target = table.getColumnMetaData(columnNames[i]);
                
                String columnName = formatNames[i];
                
                // Ignored columns are marked as developer columns with an init-cap label and stay
                // hidden; binary columns are also hidden, and only key columns stay writable.
                String ignored = RowDefinition.isColumnIgnored(columnName) ? "Y" : "N",
                       label2 = RowDefinition.isColumnIgnored(columnName) ? StringUtil.formatInitCap(columnName) : target.getLabel(),
                       visible = "N".equals(ignored) && target.getTypeIdentifier() != Types.BINARY ? "Y" : "N",
                       writable = ArrayUtil.contains(table.getPrimaryKeyColumnNames(), columnNames[i]) ? "Y" : "N";
                
                columnBook.insert(false);
                columnBook.setValue("LABEL", label2);
                columnBook.setValue("COLUMNNAME", columnName);
                columnBook.setValue("DISPLAYTYPE", "COLUMN");
                columnBook.setValue("NULLABLE", row.getValue("NULLABLE"));
                columnBook.setValue("VISIBLE", visible);

                columnBook.setValue("EXPANDED", "Y");
                columnBook.setValue("DEVELOPER", ignored);
                columnBook.setValue("WRITABLE", writable);
                columnBook.setValue("PRIMARYKEY", "N");
                columnBook.setValue("TABLE_SORT", tableSort);
                
                IDataRow dataType = searchDataType(target, new UILinkedCellEditor());                    
                columnBook.setValues(DATATYPE_COLUMNS, dataType.getValues(REFERENCED_DATATYPE_COLUMNS));

                columnBook.setValue("REFERENCEDEFINITION", definition);
                
                if (definition != null)
                {
                    columnBook.setValue("REFERENCED_COLUMNNAME", definition.getReferencedColumnName(columnName));
                }
                
                columnBook.setValue("COLUMN_SORT", nextColumnSort(tableSort));
            }
        }
        
        attachListeners();
        
        // In new mode an empty row is appended for the next entry; the flag prevents a nested
        // automatic insert from listeners, and a failed insert is ignored.
        if (mode == DataPageEditMode.NEW && !inserting)
        {
            try
            {
                inserting = true;
                columnBook.insert(false);
                inserting = false;
            }
            catch (Exception e)
            {
                inserting = false;
            }
        }
        
        if (oldFilter != null)
        {
            columnBook.setFilter(oldFilter);
        }
        
        finder2.selectTreePath();
    }
    
    /**
     * Converts the currently selected column to a user defined combobox.
     * 
     * @throws Throwable if conversion fails 
     */
    public void doUserDefinedCombobox() throws Throwable
    {
        columnBook.saveEditingControls();
        
        detachListeners();
        
        TreePathFinder finder1 = new TreePathFinder(columnBook);
        ICondition filter = columnBook.getFilter();
        
        if (filter != null)
        {
        	columnBook.setFilter(null);
        }        
        
        finder1.selectTreePath();

        IDataRow row = (IDataRow)columnBook.getValue("ORIGINALROW");
        
        // A row that already is a combobox must first lose its generated detail rows before it is
        // converted to a user defined combobox.
        boolean isColumnCombobox = "COMBOBOX".equals(columnBook.getValue("DISPLAYTYPE"));
        
        if (isColumnCombobox)
        {
            StorageReferenceDefinition definition = 
                (StorageReferenceDefinition)columnBook.getValue("REFERENCEDEFINITION");
            
            ArrayList<IDataRow> rows = new ArrayList<IDataRow>();
            rows.add(columnBook.getOriginalDataRow());

            int selectedRow = columnBook.getSelectedRow();
            columnBook.setSelectedRow(selectedRow + 1);
            
            // The detail rows created for a combobox share the very same reference definition
            // instance, so identity comparison finds exactly the rows that belong to this
            // combobox; they are collected and deleted while the selection stays just below the
            // combobox row.
            while (columnBook.getValue("REFERENCEDEFINITION") == definition)
            {
                rows.add(columnBook.getDataRow(columnBook.getSelectedRow()));
                columnBook.delete();
                // A delete may only mark the row, so it is saved to really remove it before
                // selecting the next row at the same position.
                if (columnBook.isDeleting())
                {
                	columnBook.saveSelectedRow();
                }
                columnBook.setSelectedRow(selectedRow + 1);
            }
            
            columnBook.setSelectedRow(selectedRow);
            
            if (row == null)
            {
                // The first entry is the combobox row itself, so index 1 is the first detail
                // column row; its copy becomes the saved original, and the full list is kept
                // inside it for a later restore.
                row = ((IDataRow)rows.get(1)).createDataRow(null);
                row.setValue("ORIGINALROW", rows);
                columnBook.setValue("ORIGINALROW", row);
            }
        }
        else if (row == null)
        {
            // A plain column gets a saved original, and its label and name are cleared so the user
            // has to enter the combobox label.
            row = columnBook.createDataRow(null);
            columnBook.setValue("ORIGINALROW", row);
            columnBook.setValue("LABEL", null);
            columnBook.setValue("COLUMNNAME", null);
        }

        columnBook.setValue("DISPLAYTYPE", "COMBOBOX");
        columnBook.setValue("DEVELOPER", "N");
        columnBook.setValue("WRITABLE", "N");
        columnBook.setValue("REFERENCEDEFINITION", null);
        columnBook.setValue("COLUMNNAME", null);
        columnBook.setValue("DATATYPE_NAME", null);
        columnBook.setValue("NULLABLE", null);
        columnBook.setValue("PRIMARYKEY", "N");

        TreePathFinder finder2 = new TreePathFinder(columnBook);

        BigDecimal tableSort = (BigDecimal)row.getValue("TABLE_SORT");
        
        String label = (String)columnBook.getValue("LABEL");
        
        ExtendedReferenceDefinition definition = new ExtendedReferenceDefinition();
        
        columnBook.setValue("REFERENCEDEFINITION", definition);

        if (label == null)
        {
            columnBook.setSelectedColumn("LABEL");
            invokeLater(navigationTable, "startEditing");
            
            // Without a label only the own column name is known, so the reference holds just that
            // until the user enters a label.
            definition.setColumnNames(new String[] {(String)row.getValue("COLUMNNAME")});
        }
        else
        {
            String tableName = (String)columnBook.getValue("REFERENCED_TABLENAME"),
            		tableSchema = null;

            if (tableName == null)
            {
                tableName = formatSQLName(label, "T");
                tableSchema = defaultSchema;
            }
            else
            {
                int p = tableName.lastIndexOf(".");
                
                if (p >= 0)
                {
                    tableSchema = tableName.substring(0, p);
                    tableName = tableName.substring(p + 1);
                }
                else
                {
                    tableSchema = defaultSchema;
                }
            }
        
            MetaData table = new MetaData();

            if (designer.isServerClassInstanceOfISubStorage(tableSchema))
            {
            	table = (MetaData)connection2.call(tableName, "getMetaData");
            }
            else
            {
                tableSchema = formatIdentifier(tableSchema);
                tableName = formatIdentifier(tableName);
                
                if (tableBook.searchNext(new Equals("SCHEMA", tableSchema).and(new Equals("NAME", tableName))) >= 0)
                {
                    columnBook.setValue("TABLENAME", tableName);
                    columnBook.setValue("TABLESCHEMA", tableSchema);
                    
                	Map<String, ?> map = (Map<String, ?>)connection.call("tables", "getMetaData", new Object[] {applicationBook.getValue("APPL_ID"),
                                                                                                                applicationBook.getValue("NAME"),
                                                                                                                tableSchema,
                                                                                                                tableName,
                                                                                                                Boolean.FALSE});
                    
                    table = (MetaData)map.get(null);
                }
            }
        
            BigDecimal type = (BigDecimal)row.getValue("DATATYPE_TYPE_IDENTIFIER");
            
            String primaryKey = null, representation = null, any = null;
            
            // Looks for a column with the same type identifier as the original column, preferring
            // a primary key column, then the first representation column, then any other column;
            // the search stops once a key column is found.
            for (int i = 0; primaryKey == null && i < table.getColumnMetaDataCount(); i++)
            {
                ColumnMetaData column = table.getColumnMetaData(i);
                
                if (type != null && type.intValue() == column.getTypeIdentifier())
                {
                    String columnName = column.getName();
                    
                    if (ArrayUtil.contains(table.getPrimaryKeyColumnNames(), columnName))
                    {
                        primaryKey = columnName;
                    }
                    else if (representation == null && ArrayUtil.contains(table.getRepresentationColumnNames(), columnName))
                    {
                        representation = columnName;
                    }
                    else if (any == null)
                    {
                        any = columnName;
                    }
                }
            }
        
            // Without a matching key column, the representation column or any type-compatible
            // column is used as the key; if none matches, the key stays null and the metadata
            // keeps its own key columns.
            if (primaryKey == null)
            {
                if (representation == null)
                {
                    primaryKey = any;
                }
                else
                {
                    primaryKey = representation;
                }
            }

            if (primaryKey != null)
            {
                table.setPrimaryKeyColumnNames(new String[] {primaryKey});
            }
            
            definition.setColumnNames(new String[] {(String)row.getValue("COLUMNNAME")});
            definition.setReferencedColumnNames(new String[] {primaryKey});
            
            if (designer.isServerClassInstanceOfISubStorage(tableSchema))
            {
            	tableName = "[" + StringUtil.formatMethodName("get", tableName) + "()]";
            }
            else if (!defaultSchema.equals(tableSchema))
            {
            	tableName = tableSchema + "." + tableName;
            }
            
            columnBook.setValue("REFERENCED_METADATA", table);
            columnBook.setValue("REFERENCED_TABLENAME", tableName);        
        }

        boolean isColumnModified;
        
        if (isColumnCombobox)
        {
            ArrayList<?> rows = (ArrayList<?>)row.getValue("ORIGINALROW");
            // For a combobox the modification state is taken from the first detail row collected
            // before deletion, because the combobox row itself was just replaced.
            isColumnModified = ((ChangeableDataRow)rows.get(1)).isUpdating();
        }
        else
        {
            isColumnModified = !(columnBook.getOriginalDataRow().equals(row));
        }

        // The converted column is inserted as a new row below and filled with the saved original
        // values, then the combobox specific values are overwritten.
        columnBook.insert(false);
        columnBook.setValues(null, row.getValues(null));
        
        columnBook.setValue("DATATYPE_NAME", translate("Combobox"));
        columnBook.setValue("DATATYPE_CELLEDITOR", null);
        columnBook.setValue("DATATYPE_CELLEDITORNAME", translate("Combobox Editor"));
        
        columnBook.setValue("EXPANDED", "Y");
        columnBook.setValue("REFERENCEDEFINITION", definition);
        columnBook.setValue("COLUMN_SORT", nextColumnSort(tableSort));
        
        columnBook.saveSelectedRow();
        
        // Only rows that differed from the original are put into update mode again, so an
        // unchanged column is not reported as modified.
        if (isColumnModified)
        {
        	columnBook.update();
        }
        
        attachListeners();

        if (mode == DataPageEditMode.NEW && !inserting)
        {
            try
            {
                inserting = true;
                columnBook.insert(false);
                inserting = false;
            }
            catch (Exception e)
            {
                inserting = false;
            }
        }
        
        if (filter != null)
        {
            columnBook.setFilter(filter);
        }
        
        finder2.selectTreePath();
    }
}
