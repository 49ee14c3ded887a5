package com.obnodor.visionx.wizards.workscreen;

import com.obnodor.apps.components.NavigationTable;
import com.obnodor.rad.model.mem.ChangeableDataRow;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.util.ArrayUtil;
import com.obnodor.visionx.components.SimpleGroupPanel;
import com.obnodor.visionx.util.SharedUtil;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Map;
import jvx.rad.genui.celleditor.UILinkedCellEditor;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.model.IChangeableDataRow;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.TreePathFinder;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.condition.ICondition;
import jvx.rad.model.event.DataBookEvent;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.model.reference.ColumnMapping;
import jvx.rad.persist.ColumnMetaData;
import jvx.rad.persist.MetaData;
import jvx.rad.util.SilentAbortException;

public class WorkScreenDataPageNew extends AbstractWorkScreenDataPage
{
    private UIBorderLayout borderLayout = new UIBorderLayout();
    private NavigationTable navigationTable = new NavigationTable();
    private UIPanel panel = new UIPanel();
    private SimpleGroupPanel groupPanel2 = new SimpleGroupPanel();
    private UILabel columnNameCaption = new UILabel();
    MemDataBook columnBook;
    private MemDataBook columnBook2;
    private MemDataBook existingTableDataBook;
    
    private BigDecimal tableSort;
    
    private boolean inserting = false;
    
    private DataPageEditMode mode = null;

    /**
     * Adds or restores the sub table rows depending on the JOIN flag of the existing table.
     * 
     * @throws Throwable if an error occurs
     */
    public void doChangeSubTables() throws Throwable
    {
        if ("Y".equals(existingTableDataBook.getValue("JOIN")))
        {
            detachListeners();

            // The insert position is found by searching for the first row of the next table block
            // (TABLE_SORT one higher) and stepping back one row, so the new row lands at the end
            // of this block. For example, with tableSort 2 and the first row with TABLE_SORT 3 at
            // index 10, row 9 is selected and the insert follows it. If no later block exists, the
            // last row is used.
            int selectedRow = columnBook.searchNext(new Equals("TABLE_SORT", 
                    BigDecimal.valueOf(tableSort.intValue() + 1)));

            if (selectedRow < 0)
            {
                selectedRow = columnBook.getRowCount() - 1;
            }
            else 
            {
                selectedRow--;
            }

            columnBook.setSelectedRow(selectedRow);
            // The new row is the joined column; it belongs to the main table (TABLE_SORT 0) and
            // starts invisible, writable and nullable.
            columnBook.insert(false);

            columnBook.setValue("DISPLAYTYPE", "COLUMN");
            columnBook.setValue("NULLABLE", "Y");
            columnBook.setValue("VISIBLE", "N");
            columnBook.setValue("EXPANDED", "Y");
            columnBook.setValue("DEVELOPER", "N");
            columnBook.setValue("WRITABLE", "Y");
            columnBook.setValue("PRIMARYKEY", "N");
            columnBook.setValue("TABLE_SORT", BigDecimal.valueOf(0));
            columnBook.setValue("COLUMN_SORT", 
                    nextColumnSort(BigDecimal.valueOf(0)));
            try
            {
                // The inserting flag tells doCheckComboBoxColumns that this insert is
                // programmatic, so it neither starts LABEL editing nor aborts. The finally block
                // resets the flag even when the conversion throws.
                inserting = true;
                doConvertToTable();
            }
            finally 
            {
                inserting = false;
            }
            // Listeners are detached again before the table values are copied over, so these value
            // changes don't fire the data page handlers.
            detachListeners();

            columnBook.setValues(new String[] {"LABEL", "TABLESCHEMA", "TABLENAME"}, 
                    existingTableDataBook.getValues(new String[] {"LABEL", "TABLESCHEMA", "TABLENAME"}));
            doConvertToTable();

            columnBook.setSelectedRow(0);
        }
        else 
        {
            // The search starts at row 1, so row 0 is never matched as the sub table to remove.
            int selectedRow = columnBook.searchNext(new Equals("DISPLAYTYPE", "TABLE")
                    .and(new Equals("TABLENAME", existingTableDataBook.getValue("TABLENAME")))
                    .and(new Equals("TABLESCHEMA", existingTableDataBook.getValue("TABLESCHEMA"))), 
                    1);
            if (selectedRow >= 0)
            {
                columnBook.setSelectedRow(selectedRow);
                // A row that has no pending change throws on restore; that is ignored because
                // there is nothing to undo.
                try
                {
                    columnBook.restoreSelectedRow();
                }
                catch (Exception e) 
                {
                    // don't mind, nothing to restore...
                }
                columnBook.setSelectedRow(0);
            }
        }
    }

    /**
     * Updates the search column mapping or the joined columns of the combobox when a row of columnBook2 has changed.
     * 
     * @param pEvent - the event
     * @throws Throwable if an error occurs
     */
    public void doChangeComboBoxColumns(DataRowEvent pEvent) throws Throwable
    {
        if (pEvent.isChangedColumnName("SEARCH_COLUMNNAME"))
        {
            ArrayList<String> columnNames = new ArrayList<String>();
            ArrayList<String> searchColumnNames = new ArrayList<String>();

            // Only rows with a search column contribute, and both lists are filled together, so
            // index i in one matches index i in the other.
            for (int i = 0; i < columnBook2.getRowCount(); i++)
            {
                IDataRow row = columnBook2.getDataRow(i);
                String searchColumnName = row.getValueAsString("SEARCH_COLUMNNAME");

                if (searchColumnName != null)
                {
                    columnNames.add(row.getValueAsString("COLUMNNAME"));
                    searchColumnNames.add(searchColumnName);
                }
            }

            int length = columnNames.size();
            detachListeners();
            columnBook.setValue("SEARCHCOLUMNMAPPING", 
                    new ColumnMapping(searchColumnNames.toArray(new String[length]), 
                            columnNames.toArray(new String[length])));
            attachListeners();

            return;
        }

        ColumnMapping columnMapping = (ColumnMapping) columnBook.getValue("REFERENCEDEFINITION");
        MetaData metaData = (MetaData) columnBook.getValue("REFERENCED_METADATA");
        String[] columnNames = columnMapping.getColumnNames();
        String[] referencedColumnNames = columnMapping.getReferencedColumnNames();
        String defaultText;
        String label;

        // Without a referenced column there is nothing to join against, so the row is forced back
        // to JOIN "N".
        if (columnMapping.getReferencedColumnNames().length == 0 
                || columnMapping.getReferencedColumnNames()[0] == null)
        {
            columnBook2.setValue("JOIN", "N");
            return;
        }
        if ("Y".equals(columnBook2.getValue("PRIMARYKEY")))
        {
            if (columnBook.isInserting())
            {
                columnBook2.setValue("JOIN", "L");
                return;
            }

            // While updating, the primary key role moves to another column of the same data type
            // that is not joined yet.
            if (columnBook.isUpdating())
            {
                IDataRow originalRow = (IDataRow) columnBook.getValue("ORIGINALROW");
                BigDecimal types_type_identifier = (BigDecimal) originalRow.getValue("DATATYPE_TYPE_IDENTIFIER");
                int index = metaData.getColumnMetaDataIndex((String) columnBook2.getValue("COLUMNNAME"));
                int primaryKeyIndex = -1;

                // The scan is circular and starts just after the current column, so the nearest
                // following candidate wins. For example, with 5 columns and index 3, indexes 4, 0,
                // 1, 2 and 3 are checked in that order. The metadata index is also used as the row
                // index in columnBook2, which requires the two to be in the same order.
                for (int i = 0; primaryKeyIndex < 0 && i < metaData.getColumnMetaDataCount(); i++)
                {
                    int i1 = (index + i + 1) % metaData.getColumnMetaDataCount();
                    ColumnMetaData metaData1 = metaData.getColumnMetaData(i1);

                    if (types_type_identifier != null && types_type_identifier.intValue() == metaData1.getTypeIdentifier())
                    {
                        IDataRow row2 = columnBook2.getDataRow(i1);
                        if ("N".equals(row2.getValue("JOIN")))
                        {
                            primaryKeyIndex = i1;
                        }
                    }
                }

                // If no other column of that type is free, the current column simply keeps its key
                // role and is marked as joined.
                if (primaryKeyIndex < 0)
                {
                    columnBook2.setValue("JOIN", "L");
                    return;
                }

                // The join data is cleared on the current row before the selection moves to the
                // new key column, which then takes the original column name and type.
                columnBook2.setValue("PRIMARYKEY", "N");
                columnBook2.setValue("JOINED_COLUMNNAME", null);
                columnBook2.setValue("JOINED_DATATYPE", null);
                columnBook2.setSelectedRow(primaryKeyIndex);
                columnBook2.setValue("PRIMARYKEY", "Y");
                columnBook2.setValue("JOIN", "L");
                columnBook2.setValue("JOINED_COLUMNNAME", originalRow.getValue("COLUMNNAME"));
                columnBook2.setValue("JOINED_DATATYPE", types_type_identifier);
                referencedColumnNames[0] = (String) columnBook2.getValue("COLUMNNAME");
                metaData.setPrimaryKeyColumnNames(new String[] { referencedColumnNames[0] });

                return;
            }

            columnBook2.setValue("JOIN", "L");
            return;
        }

        detachListeners();

        String firstColumnName = columnNames[0];
        // The prefix is limited to about half the database name length. For example, a maximum of
        // 30 gives maxLength 20.
        int maxLength = SharedUtil.getMaxDBObjectNameLength(null) / 2 + 5;

        // The prefix is derived from the first mapped column name. "CUST_ID" with the referenced
        // column "ID" gives "CUST_". An exact match such as "ID" gives "ID_".
        if (firstColumnName.endsWith(referencedColumnNames[0]))
        {
            if (firstColumnName.equals(referencedColumnNames[0]))
            {
                defaultText = firstColumnName + '_';
            }
            else
            {
                defaultText = firstColumnName.substring(0, firstColumnName.length() - referencedColumnNames[0].length());
            }
            // An over-long prefix is cut and still ends in '_'. With maxLength 20, the first 19
            // characters are kept and '_' is appended.
            if (defaultText.length() > maxLength)
            {
                defaultText = defaultText.substring(0, maxLength - 1) + '_';
            }
        }
        else
        {
            // Without the suffix relation, the prefix is everything up to and including the first
            // underscore. "CUSTOMER_NO" gives "CUSTOMER_", and a name with no underscore gets '_'
            // appended.
            int index = firstColumnName.indexOf('_');
            if (index < 0)
            {
                defaultText = firstColumnName + '_';
            }
            else
            {
                defaultText = firstColumnName.substring(0, index + 1);
            }
            if (defaultText.length() > maxLength)
            {
                defaultText = defaultText.substring(0, maxLength - 1) + '_';
            }
        }

        IChangeableDataRow changedDataRow = (IChangeableDataRow) pEvent.getChangedDataRow();
        String referencedColumnName = (String) changedDataRow.getValue("COLUMNNAME");

        // we check, whether the column was a deleted column mapping before
        String columnName = (String) changedDataRow.getOriginalDataRow().getValue("JOINED_COLUMNNAME");

        if (columnName == null)
        {
            // A referenced column that was unjoined earlier reuses its old column name, so
            // re-joining it restores the same name.
            for (Map.Entry<String, String> deletedItem :
                    ((ExtendedReferenceDefinition) columnMapping).getDeletedColumnMappings().entrySet())
            {
                if (referencedColumnName.equals(deletedItem.getValue()))
                {
                    columnName = deletedItem.getKey();

                    break;
                }
            }
        }

        // in case the column was not deleted before, we build it new
        if (columnName == null)
        {
            columnName = formatSQLName(defaultText + referencedColumnName, "C");

            // The trailing characters are overwritten with a counter starting at 2 until the name
            // is not used by the mapping and is not reserved by a deleted mapping. For example,
            // "ADDR_CITY" becomes "ADDR_CIT2", then "ADDR_CIT3". Overwriting instead of appending
            // keeps the length unchanged.
            for (int counter = 1; 
                    ArrayUtil.contains(columnNames, columnName) 
                    || ((ExtendedReferenceDefinition) columnMapping).getDeletedColumnMappings().containsKey(columnName);)
            {
                counter++;
                String suffix = String.valueOf(counter);
                columnName = columnName.substring(0, columnName.length() - suffix.length()) + suffix;
            }
        }

        // When the referenced column is already mapped, its existing local column name is used;
        // otherwise the freshly built name is used.
        int index = ArrayUtil.indexOf(referencedColumnNames, referencedColumnName);
        String column2Name;

        if (index < 0)
        {
            column2Name = columnName;
        }
        else
        {
            column2Name = columnNames[index];
        }
        String leftName = (String) columnBook2.getValue("COLUMNNAME");

        if (leftName == null)
        {
            leftName = referencedColumnName;
        }
        else
        {
            leftName = leftName.toUpperCase();
        }
        columnBook2.setValue("COLUMNNAME", leftName);

        ColumnMetaData leftMetaData1 = metaData.getColumnMetaData(referencedColumnName);
        leftMetaData1.setName(leftName);
        leftMetaData1.setLabel(ColumnMetaData.getDefaultLabel(leftName));

        // This is true only when the column is not mapped yet, because only then column2Name is
        // the freshly built name.
        boolean changeColumn = columnName.equals(column2Name);

        // The local column name is rebuilt only for a new column whose referenced name was changed
        // by the user.
        boolean changeColumnName = changeColumn && !leftName.equals(referencedColumnName);
        String leftName1;

        if (changeColumnName)
        {
            leftName1 = formatSQLName(defaultText + leftName, "C");
        }
        else
        {
            leftName1 = column2Name;
        }

        // change the LABEL
        if (referencedColumnName.equals(leftName))
        {
            label = (String) columnBook2.getValue("LABEL");
        }
        else
        {
            label = ColumnMetaData.getDefaultLabel(leftName);
            columnBook2.setValue("LABEL", label);
        }

        String join = (String) columnBook2.getValue("JOIN");

        // now we remove the filter of the columnBook and search for the right position
        TreePathFinder finder = new TreePathFinder(columnBook);
        // The filter is removed so the search below sees every row. TreePathFinder records the
        // current row so it can be reselected after the filter is changed.
        ICondition filter = columnBook.getFilter();

        if (filter != null)
        {
            columnBook.setFilter(null);
        }
        finder.selectTreePath();

        // The loop walks the rows that belong to the same mapping object, compared by identity,
        // until it reaches the local column for this reference.
        IDataRow dataRow1 = columnBook.getDataRow(columnBook.getSelectedRow() + 1);

        while (dataRow1 != null && columnMapping == dataRow1.getValue("REFERENCEDEFINITION") 
                && !column2Name.equals(columnBook.getValue("COLUMNNAME")))
        {
            columnBook.setSelectedRow(columnBook.getSelectedRow() + 1);
            dataRow1 = columnBook.getDataRow(columnBook.getSelectedRow() + 1);
        }
        boolean isSameColumn = column2Name.equals(columnBook.getValue("COLUMNNAME"));
        String isNullable = (String) columnBook.getValue("NULLABLE");
        String isDeveloper = RowDefinition.isColumnIgnored(leftName1) ? "Y" : "N";
        boolean update = columnBook.isUpdateEnabled();
        // Update is enabled temporarily so the values can be written, then restored to its
        // previous state afterwards.
        columnBook.setUpdateEnabled(true);

        if ("N".equals(join))
        {
            // Column names and referenced column names are parallel arrays, so the entry is
            // removed from both.
            columnMapping.setColumnNames((String[]) ArrayUtil.remove(columnNames, column2Name));
            columnMapping.setReferencedColumnNames((String[]) ArrayUtil.remove(referencedColumnNames, referencedColumnName));

            if (isSameColumn)
            {
                boolean updating = columnBook.isUpdating();
                // newRow is true when the row was not being inserted. Only such rows are recorded
                // as deleted mappings, so their name can be reused when the column is joined
                // again.
                boolean newRow = !columnBook.isInserting();

                boolean isDeleteEnabled = columnBook.isDeleteEnabled();

                columnBook.setDeleteEnabled(true);
                columnBook.delete();
                columnBook.setDeleteEnabled(isDeleteEnabled);

                if (newRow)
                {
                    ((ExtendedReferenceDefinition) columnMapping).getDeletedColumnMappings().put(
                            (String) columnBook.getValue("COLUMNNAME"),
                            (String) columnBook2.getValue("COLUMNNAME"));
                }

                // An updated row gets its joined name stored and saved, so the original data row
                // keeps it for the deleted-mapping lookup above.
                if (updating)
                {
                    columnBook2.setValue("JOINED_COLUMNNAME", columnBook.getValue("COLUMNNAME"));
                    columnBook2.saveSelectedRow();
                }
            }

            columnBook2.setValue("JOINED_COLUMNNAME", null);
            columnBook2.setValue("JOINED_DATATYPE", null);
        }
        else
        {
            ColumnMetaData metaData2 = metaData.getColumnMetaData(leftName);
            IDataRow dataType = searchDataType(metaData2, new UILinkedCellEditor());
            columnBook2.setValue("JOINED_COLUMNNAME", leftName1);
            columnBook2.setValue("JOINED_DATATYPE", dataType.getValue("TYPE_IDENTIFIER"));
            ((ExtendedReferenceDefinition) columnMapping).getDeletedColumnMappings().remove(leftName1);

            // A new reference is appended to both arrays. An existing one is overwritten at the
            // same index in place, which keeps them aligned.
            if (index < 0)
            {
                columnMapping.setColumnNames((String[]) ArrayUtil.add(columnNames, leftName1));
                columnMapping.setReferencedColumnNames((String[]) ArrayUtil.add(referencedColumnNames, leftName));
            }
            else
            {
                columnNames[index] = leftName1;
                referencedColumnNames[index] = leftName;
            }
            if (isSameColumn)
            {
                // A row that was marked for deletion is brought back because it is joined again.
                if (columnBook.isDeleting())
                {
                    columnBook.restoreSelectedRow();
                }
                if (changeColumnName)
                {
                    columnBook.setValue("COLUMNNAME", leftName1);
                }
            }
            else
            {
                // The new row starts from the default values of an empty row, and the settings of
                // the current column are then applied on top.
                IDataRow row6 = columnBook.createDataRow(null);
                boolean oldb = columnBook.isInsertEnabled();
                columnBook.setInsertEnabled(true);
                columnBook.insert(false);
                columnBook.setInsertEnabled(oldb);
                columnBook.setValues(null, row6.getValues(null));
                columnBook.setValue("LABEL", label);
                columnBook.setValue("COLUMNNAME", leftName1);
                columnBook.setValue("DISPLAYTYPE", "COLUMN");
                columnBook.setValue("NULLABLE", isNullable);
                columnBook.setValue("VISIBLE", "N");
                columnBook.setValue("DEVELOPER", isDeveloper);
                columnBook.setValue("WRITABLE", "N");
                columnBook.setValue("VISIBLE", BigDecimal.ZERO.equals(row6.getValue("TABLE_SORT")) ? "Y" : "N");
                // The sort order is taken within the table of the row that was selected before the
                // insert.
                columnBook.setValue("COLUMN_SORT", nextColumnSort((BigDecimal) row6.getValue("TABLE_SORT")));
                columnBook.setValues(DATATYPE_COLUMNS, dataType.getValues(REFERENCED_DATATYPE_COLUMNS));
            }
        }
        columnBook.setUpdateEnabled(update);
        if (filter != null)
        {
            columnBook.setFilter(filter);
        }

        // Selection is restored only after the filter is back, so it points at the same logical
        // row.
        finder.selectTreePath();
        attachListeners();
    }

    /**
     * Gets called when a combobox need to be checked.
     * 
     * @param pEvent - event
     * @throws ModelException if an error occurs
     */
    public void doCheckComboBoxColumns(DataBookEvent pEvent) throws ModelException
    {
        ColumnMapping referenceDefinition = 
                (ColumnMapping) this.columnBook.getValue("REFERENCEDEFINITION");
        BigDecimal tableSort = (BigDecimal) this.columnBook.getValue("TABLE_SORT");
        boolean isColumn = "COLUMN".equals(this.columnBook.getValue("DISPLAYTYPE"));
        boolean isTable = "TABLE".equals(this.columnBook.getValue("DISPLAYTYPE"));
        IDataRow originalRow = (IDataRow) this.columnBook.getValue("ORIGINALROW");

        // A new column needs a label first. SilentAbortException cancels the pending change
        // without an error message. During a programmatic insert, only the abort is done and no
        // editing is started.
        if (this.mode == DataPageEditMode.NEW && this.columnBook.getValue("LABEL") == null && isColumn)
        {
            // a new column without label: start editing the LABEL column

            if (!inserting)
            {
                this.columnBook.setSelectedColumn("LABEL");
                invokeLater(this.navigationTable, "startEditing");
            }

            throw new SilentAbortException();
        }

        // Rows of the main table (TABLE_SORT 0) and primary key columns without a reference can
        // never be deleted or inserted.
        if ((pEvent.getChangedType() == DataBookEvent.ChangedType.BEFORE_DELETING 
                || this.columnBook.isInserting())
                    && ((isTable && BigDecimal.valueOf(0).equals(tableSort)) 
                            || ("Y".equals(columnBook.getValue("PRIMARYKEY")) 
                                    && columnBook.getValue("REFERENCEDEFINITION") == null)))
        {
            // the main table and primary key columns without reference are neither deleted nor inserted

            throw new SilentAbortException();
        }

        // An ORIGINALROW marks a row that replaces earlier rows. Those earlier rows are rebuilt
        // here, and the triggering change is always aborted at the end.
        if (originalRow != null)
        {
            this.detachListeners();

            if (isTable)
            {
                TreePathFinder finder = new TreePathFinder(this.columnBook);
                ICondition filter = this.columnBook.getFilter();

                if (filter != null)
                {
                    this.columnBook.setFilter(null);
                }
                finder.selectTreePath();

                int selectedRow = this.columnBook.getSelectedRow();

                // Every row of this table block is removed. The same index is selected again each
                // time, because the removed row drops out and the next one moves up. Inserted rows
                // are restored; other rows are deleted and saved.
                while (tableSort.equals(this.columnBook.getValue("TABLE_SORT")))
                {
                    if (this.columnBook.isInserting())
                    {
                        this.columnBook.restoreSelectedRow();
                    }
                    else
                    {
                        this.columnBook.delete();
                        this.columnBook.saveSelectedRow();
                    }
                    this.columnBook.setSelectedRow(selectedRow);
                }

                // The original row is reinserted at the end of the block it came from, using the
                // same next-block search as in doChangeSubTables.
                selectedRow = this.columnBook.searchNext(new Equals(
                        "TABLE_SORT", 
                        BigDecimal.valueOf(((BigDecimal) originalRow.getValue("TABLE_SORT")).intValue() + 1)));

                if (selectedRow < 0)
                {
                    selectedRow = this.columnBook.getRowCount() - 1;
                }
                else
                {
                    selectedRow--;
                }

                this.columnBook.setSelectedRow(selectedRow);

                // A row without a label is an unfinished insert, so the new row goes before it.
                if (this.columnBook.getValue("LABEL") == null)
                {
                    this.columnBook.setSelectedRow(selectedRow - 1);
                }

                // An original row without a label is only restored during a programmatic insert.
                if (originalRow.getValue("LABEL") != null || inserting)
                {
                    this.columnBook.insert(false);
                    this.columnBook.setValues(null, originalRow.getValues(null));
                }

                finder = new TreePathFinder(this.columnBook);
                this.attachListeners();

                if (filter != null)
                {
                    this.columnBook.setFilter(filter);
                }
                finder.selectTreePath();

                if (this.columnBook.getSelectedRow() < 0)
                {
                    this.columnBook.setSelectedRow(this.columnBook.getRowCount() - 1);
                }

                this.updateJoinFlags();
            }
            else
            {
                // A list in ORIGINALROW means one row stands for several original rows, which are
                // replayed below.
                boolean multiple = originalRow.getValue("ORIGINALROW") instanceof ArrayList;

                if (!multiple)
                {
                    this.columnBook.setValues(null, originalRow.getValues(null));

                    // If the restored values equal the original, the row is saved so it no longer
                    // counts as changed.
                    if (this.columnBook.equals(this.columnBook.getOriginalDataRow()))
                    {
                        this.columnBook.saveSelectedRow();
                    }
                }

                TreePathFinder finder = new TreePathFinder(this.columnBook);
                ICondition filter = this.columnBook.getFilter();

                if (filter != null)
                {
                    this.columnBook.setFilter(null);
                }
                finder.selectTreePath();

                int selectedRow = this.columnBook.getSelectedRow();

                if (this.columnBook.getValue("LABEL") == null && !inserting)
                {
                    if (this.columnBook.isInserting())
                    {
                        this.columnBook.restoreSelectedRow();
                    }
                    else
                    {
                        this.columnBook.delete();
                        this.columnBook.saveSelectedRow();
                    }
                }
                else 
                {
                    selectedRow++;
                }

                this.columnBook.setSelectedRow(selectedRow);

                // The rows following the current row with the same mapping object are the joined
                // columns. Pending inserts are dropped, and only the column matching the original
                // name is deleted.
                while ((this.columnBook.getSelectedRow() >= 0) 
                        && (this.columnBook.getValue("REFERENCEDEFINITION") == referenceDefinition))
                {
                    if (this.columnBook.isInserting())
                    {
                        this.columnBook.restoreSelectedRow();
                    }
                    else
                    {
                        if (originalRow.getValue("COLUMNNAME") != null 
                                && originalRow.getValue("COLUMNNAME").equals(this.columnBook.getValue("COLUMNNAME")))
                        {
                            this.columnBook.delete();
                            this.columnBook.saveSelectedRow();
                        }
                        else 
                        {
                            selectedRow++;
                        }
                    }

                    this.columnBook.setSelectedRow(selectedRow);
                }

                if (multiple)
                {
                    ArrayList originalRows = (ArrayList) originalRow.getValue("ORIGINALROW");

                    finder.selectTreePath();
                    // The first original row overwrites the current row; the rest are inserted
                    // after it.
                    this.columnBook.setValues(null, ((IDataRow) originalRows.get(0)).getValues(null));
                    this.columnBook.saveSelectedRow();

                    int length = originalRows.size();

                    for (int i = 1; i < length; i++)
                    {
                        ChangeableDataRow dataRow2 = (ChangeableDataRow) originalRows.get(i);

                        this.columnBook.insert(false);

                        // For an updated row, the original values are saved first and the new
                        // values are set afterwards, so it stays a pending update. Deleted rows
                        // are saved and then deleted, and unchanged rows are saved. Inserted rows
                        // stay pending inserts.
                        if (dataRow2.isUpdating())
                        {
                            this.columnBook.setValues(null, dataRow2.getOriginalDataRow().getValues(null));
                            this.columnBook.saveSelectedRow();
                        }
                        this.columnBook.setValues(null, dataRow2.getValues(null));
                        if (dataRow2.isDeleting())
                        {
                            this.columnBook.saveSelectedRow();
                            this.columnBook.delete();
                        }
                        else if (!dataRow2.isInserting() && !dataRow2.isUpdating())
                        {
                            this.columnBook.saveSelectedRow();
                        }
                    }
                }

                this.attachListeners();

                if (filter != null)
                {
                    this.columnBook.setFilter(filter);
                }
                finder.selectTreePath();

                if (this.columnBook.getSelectedRow() < 0)
                {
                    this.columnBook.setSelectedRow(this.columnBook.getRowCount() - 1);
                }
            }

            // In NEW mode, an empty row is offered again for the next entry. The flag keeps the
            // resulting check from aborting, and a failed insert is ignored after the flag is
            // reset.
            if (this.mode == DataPageEditMode.NEW && !this.inserting)
            {
                try
                {
                    this.inserting = true;
                    this.columnBook.insert(false);
                    this.inserting = false;
                }
                catch (Exception e)
                {
                    this.inserting = false;
                }
            }

            throw new SilentAbortException();
        }

        if (referenceDefinition != null && isColumn)
        {
            String[] columnNames = referenceDefinition.getColumnNames();
            String[] referencedColumnNames = referenceDefinition.getReferencedColumnNames();
            String columnName = (String) this.columnBook.getValue("COLUMNNAME");

            // Restoring a deleted joined column adds its pair back to both arrays of the mapping.
            if (this.columnBook.isDeleting()
                    && pEvent.getChangedType() == DataBookEvent.ChangedType.BEFORE_RESTORE)
            {
                String referencedColumnName = (String) this.columnBook.getValue("REFERENCED_COLUMNNAME");
    
                referenceDefinition.setColumnNames((String[]) ArrayUtil.add(columnNames, columnName));
                referenceDefinition.setReferencedColumnNames((String[]) ArrayUtil.add(referencedColumnNames, referencedColumnName));
            }
            else if ((this.columnBook.isInserting()
                    && pEvent.getChangedType() == DataBookEvent.ChangedType.BEFORE_RESTORE) 
                    || (!this.columnBook.isDeleting() 
                            && pEvent.getChangedType() == DataBookEvent.ChangedType.BEFORE_DELETING))
            {
                IChangeableDataRow previous = this.columnBook.getDataRow(this.columnBook.getSelectedRow() - 1);

                // A writable column cannot be removed on its own. It may only go when the row
                // before it is a combobox that is being deleted.
                if ("Y".equals(this.columnBook.getValue("WRITABLE")) && 
                        (!previous.isDeleting() || !"COMBOBOX".equals(previous.getValue("DISPLAYTYPE"))))
                {
                    throw new SilentAbortException();
                }

                int index = ArrayUtil.indexOf(columnNames, columnName);
    
                // The entry is removed from both arrays at the same index, so they stay parallel.
                referenceDefinition.setColumnNames((String[]) ArrayUtil.remove(columnNames, index));
                referenceDefinition.setReferencedColumnNames((String[]) ArrayUtil.remove(referencedColumnNames, index));
            }
            else if (this.columnBook.isUpdating()
                    && pEvent.getChangedType() == DataBookEvent.ChangedType.BEFORE_RESTORE)
            {
                // Undoing an update puts the original column name back into the mapping.
                int index = ArrayUtil.indexOf(columnNames, (String) this.columnBook.getValue("COLUMNNAME"));

                if (index >= 0)
                {
                    columnNames[index] = (String) this.columnBook.getOriginalDataRow().getValue("COLUMNNAME");
                }
            }
        }
    }

}
