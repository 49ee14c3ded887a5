/*
 * Presents the columns of one database table as in-memory rows and turns edits to those rows into
 * schema changes. loadData takes the equality values for application, connection, schema and table
 * from the condition. It then asks the DBManipulation for that connection for the column metadata
 * and builds one row per column. insert adds a column, update renames it and then changes its type
 * attributes and comment where they differ, and delete drops it. Each operation looks up its own
 * DBManipulation from APPL_ID and CONN_ID. The Y/N flags travel as strings and parseYesNo turns
 * them into Booleans.
 */
package com.obnodor.visionx.persist;

import com.obnodor.rad.model.Filter;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.persist.AbstractMemStorage;
import com.obnodor.rad.persist.jdbc.DBAccess;
import com.obnodor.rad.persist.jdbc.ServerColumnMetaData;
import com.obnodor.visionx.persist.db.DBManipulation;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.Map;

import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.condition.ICondition;
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.model.event.DataBookEvent;

/**
 * The {@link ColumnStorage} is the storage for the columns of a database table.
 */
public class ColumnStorage extends AbstractMemStorage
{
    //--------
    // public
    //--------

    @Override
    public RowDefinition getRowDefinition() throws ModelException
    {
        // A signed decimal type shared by PRECISION and SCALE, while LENGTH gets a
        // BigDecimalDataType of its own with default settings.
        BigDecimalDataType bdtPInt = new BigDecimalDataType();
        bdtPInt.setSigned(true);

        RowDefinition rowDef = new RowDefinition();
        rowDef.addColumnDefinition(new ColumnDefinition("APPL_ID", new StringDataType()));
        rowDef.addColumnDefinition(new ColumnDefinition("CONN_ID", new StringDataType()));
        rowDef.addColumnDefinition(new ColumnDefinition("TABLE_SCHEMA", new StringDataType()));
        rowDef.addColumnDefinition(new ColumnDefinition("TABLE_NAME", new StringDataType()));
        rowDef.addColumnDefinition(new ColumnDefinition("NAME", new StringDataType()));
        rowDef.addColumnDefinition(new ColumnDefinition("TYPE", new StringDataType()));
        rowDef.addColumnDefinition(new ColumnDefinition("NULLABLE", new StringDataType()));
        rowDef.addColumnDefinition(new ColumnDefinition("AUTO_INCREMENT", new StringDataType()));
        rowDef.addColumnDefinition(new ColumnDefinition("LENGTH", new BigDecimalDataType()));
        rowDef.addColumnDefinition(new ColumnDefinition("PRECISION", bdtPInt));
        rowDef.addColumnDefinition(new ColumnDefinition("SCALE", bdtPInt));
        rowDef.addColumnDefinition(new ColumnDefinition("DEFAULT_VALUE", new StringDataType()));
        rowDef.addColumnDefinition(new ColumnDefinition("COMMENT", new StringDataType()));
        // The five identity columns form the key, so a row stands for one column of one table in
        // one connection of one application.
        rowDef.setPrimaryKeyColumnNames(new String[] {"APPL_ID", "CONN_ID", "TABLE_SCHEMA", "TABLE_NAME", "NAME"});
        // The first eight columns, up to AUTO_INCREMENT, are mandatory; LENGTH, PRECISION, SCALE,
        // DEFAULT_VALUE and COMMENT may stay null, which is why update compares those five with
        // null-aware checks.
        rowDef.getColumnDefinition(0).setNullable(false);
        rowDef.getColumnDefinition(1).setNullable(false);
        rowDef.getColumnDefinition(2).setNullable(false);
        rowDef.getColumnDefinition(3).setNullable(false);
        rowDef.getColumnDefinition(4).setNullable(false);
        rowDef.getColumnDefinition(5).setNullable(false);
        rowDef.getColumnDefinition(6).setNullable(false);
        rowDef.getColumnDefinition(7).setNullable(false);

        // The default view shows all thirteen columns in the order they are defined.
        rowDef.setColumnView(null, new ColumnView(new String[] {"APPL_ID", "CONN_ID", "TABLE_SCHEMA",
                "TABLE_NAME", "NAME", "TYPE", "NULLABLE", "AUTO_INCREMENT", "LENGTH", "PRECISION", "SCALE",
                "DEFAULT_VALUE", "COMMENT"}));

        return rowDef;
    }

    //------------------------------------------------------------------------------------------------------------------
    // Implementation
    //------------------------------------------------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public void loadData(MemDataBook pMemDataBook, ICondition pCondition) throws ModelException
    {
        try
        {
            // filter for APPL_ID, CONN_ID, TABLE_SCHEMA and TABLE_NAME
            Map<String, Object> fieldMap = Filter.getEqualsValues(pCondition);
            // A field that the condition does not fix with an equality has no entry in the map, so
            // its variable is null.
            String applId     = (String)fieldMap.get("APPL_ID");
            String connId     = (String)fieldMap.get("CONN_ID");
            String schemName  = (String)fieldMap.get("TABLE_SCHEMA");
            String tableName  = (String)fieldMap.get("TABLE_NAME");
            // The lookup runs before the book is emptied, so if it throws, the catch below wraps
            // the exception and the rows from the previous load stay.
            DBManipulation dbMan = DBManipulation.getDBManipulationFromConnection(applId, connId);

            // go to 0 entry
            pMemDataBook.close();
            pMemDataBook.open();

            // Without a TABLE_NAME value the book stays empty after the reset above.
            if (tableName != null)
            {
                // Quotes are stripped for the metadata and comment lookups, while the rows keep
                // the schema and table names exactly as they came in the condition.
                String schemNameUnquoted = DBAccess.removeQuotes(schemName);
                String tableNameUnquoted = DBAccess.removeQuotes(tableName);

                ServerColumnMetaData[] dbTableColumns = null;

                try
                {
                    // A failing metadata read is only logged at debug level; dbTableColumns then
                    // stays null and the loop adds no rows.
                    dbTableColumns = dbMan.getColumns(schemNameUnquoted, tableNameUnquoted);
                }
                catch (Exception ex)
                {
                    debug(ex);
                }
                
                // add a row for each column of the table
                for (int i = 0; ((dbTableColumns != null) && (i < dbTableColumns.length)); i++)
                {
                    // Each table column gets a fresh row, filled by the setValues and setValue
                    // calls that follow.
                    pMemDataBook.insert(false);

                    Integer length = null;
                    Integer precision = null;
                    Integer scale = null;
                    // DECIMAL columns report precision and scale; any other type reports its
                    // precision as LENGTH, e.g. a VARCHAR(50) gives LENGTH 50, while DECIMAL(10,2)
                    // gives PRECISION 10 and SCALE 2 with LENGTH null.
                    if (dbTableColumns[i].getTypeIdentifier() == Types.DECIMAL)
                    {
                        precision = dbTableColumns[i].getPrecision();
                        scale     = dbTableColumns[i].getScale();
                    }
                    else
                    {
                        length = dbTableColumns[i].getPrecision();
                    }
                    // TYPE holds the simple class name of the data type object from the metadata,
                    // and insert and update pass this text back to DBManipulation.
                    String typeName = dbTableColumns[i].getDataType().getClass().getSimpleName();
                    // Flags are stored as 'Y' or 'N', the form that parseYesNo reads back.
                    String nullable = "N";
                    if (dbTableColumns[i].isNullable())  nullable = "Y";
                    String autoIncr = "N";
                    if (dbTableColumns[i].isAutoIncrement()) autoIncr = "Y";
                    String comment = null;
                    // The comment is looked up once per column, with the real, unquoted column
                    // name.
                    comment = dbMan.getColumnComment(schemNameUnquoted, tableNameUnquoted, dbTableColumns[i].getColumnName().getRealName());
                    // NAME is stored in quoted form, unlike TABLE_SCHEMA and TABLE_NAME, which
                    // keep the form given in the condition.
                    pMemDataBook.setValues(new String[] {"CONN_ID", "TABLE_SCHEMA", "TABLE_NAME", "NAME", "TYPE", "NULLABLE", "AUTO_INCREMENT",
                                                         "LENGTH", "PRECISION", "SCALE", "DEFAULT_VALUE", "COMMENT"},
                                           new Object[] {connId, 
                    		                             schemName, 
                    		                             tableName, 
                                                         dbTableColumns[i].getColumnName().getQuotedName(), 
                                                         typeName, 
                                                         nullable, 
                                                         autoIncr,
                                                         length, 
                                                         precision, 
                                                         scale, 
                                                         dbTableColumns[i].getDefaultValue(), 
                                                         comment});
                    // APPL_ID is not in the array above and is set on its own, so every row
                    // carries the application from the condition.
                    pMemDataBook.setValue("APPL_ID", applId);
                    pMemDataBook.setValue("CONN_ID", connId);
                }
            }
        }
        catch (Exception ex)
        {
            // Any failure, including a failed connection lookup or comment read, surfaces as a
            // ModelException with the cause attached.
            throw new ModelException("loadData failed!", ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void insert(DataBookEvent pDataBookEvent) throws ModelException
    {
        // The values are read from the changed book's current row, the row that was just inserted.
        IDataRow row = pDataBookEvent.getChangedDataBook();

        String schemaName   = (String)row.getValue("TABLE_SCHEMA");
        String tableName    = (String)row.getValue("TABLE_NAME");
        String columnName   = (String)row.getValue("NAME");

        try
        {
            // The connection comes from the row's own APPL_ID and CONN_ID, so rows of different
            // connections each reach their own database.
            DBManipulation dbMan = DBManipulation.getDBManipulationFromConnection((String)row.getValue("APPL_ID"), (String)row.getValue("CONN_ID"));

            // Any text other than exactly 'Y', null included, becomes FALSE.
            Boolean nullable = parseYesNo(row.getValueAsString("NULLABLE"));
            Boolean autoIncr = parseYesNo(row.getValueAsString("AUTO_INCREMENT"));

            // add the column to the db
            dbMan.addColumn(schemaName,
                            tableName,
                            columnName,
                            (String)row.getValue("TYPE"),
                            nullable,
                            autoIncr,
                            (BigDecimal)row.getValue("LENGTH"),
                            (BigDecimal)row.getValue("PRECISION"),
                            (BigDecimal)row.getValue("SCALE"),
                            (String)row.getValue("DEFAULT_VALUE"));
            // The comment is written in a second call once the column exists; if addColumn throws,
            // this call is never reached.
            dbMan.setColumnComment(schemaName, tableName, columnName, (String)row.getValue("COMMENT"));
        }
        catch (Exception ex)
        {
            throw new ModelException("insert failed!", ex);
        }

    }

    /**
     * The row(s) fires an update event. Perform the corresponding update operation on the data source.
     * 
     * @param pDataBookEvent the data book event including the changed row
     * @exception ModelException if the update could not be performed
     */
    @Override
    public void update(DataBookEvent pDataBookEvent) throws ModelException
    {
        // Work on the original data row
        IDataRow orowChange = pDataBookEvent.getOriginalDataRow();
        // The original row gives the column as it is stored in the database, and the changed row
        // gives its new values.
        IDataRow crowChange = pDataBookEvent.getChangedDataBook();

        try
        {
            DBManipulation dbMan = DBManipulation.getDBManipulationFromConnection((String)crowChange.getValue("APPL_ID"), (String)crowChange.getValue("CONN_ID"));
            // Schema and table come from the original row, so edits to them are not applied and
            // the column is addressed in the table it was loaded from.
            String schemaName = (String)orowChange.getValue("TABLE_SCHEMA");
            String tableName  = (String)orowChange.getValue("TABLE_NAME");

            // rename the column
            String orgColumnName = (String)orowChange.getValue("NAME");
            String colColumnName = (String)crowChange.getValue("NAME");

            // The rename runs first, which is why changeColumnType and setColumnComment below are
            // given the new name colColumnName.
            if (!orgColumnName.equals(colColumnName))
            {
                dbMan.renameColumn(schemaName, tableName, orgColumnName, colColumnName);
            }

            // check now if type related values must be changed
            String orgColumnType = (String)orowChange.getValue("TYPE");
            Boolean orgNullable  = parseYesNo(orowChange.getValueAsString("NULLABLE"));
            Boolean orgAutoIncr  = parseYesNo(orowChange.getValueAsString("AUTO_INCREMENT"));
            BigDecimal orgLength = (BigDecimal)orowChange.getValue("LENGTH");
            BigDecimal orgPrecis = (BigDecimal)orowChange.getValue("PRECISION");
            BigDecimal orgScale  = (BigDecimal)orowChange.getValue("SCALE");
            String orgDefVal     = (String)orowChange.getValue("DEFAULT_VALUE");

            String colColumnType = (String)crowChange.getValue("TYPE");
            Boolean colNullable  = parseYesNo(crowChange.getValueAsString("NULLABLE"));
            Boolean colAutoIncr  = parseYesNo(crowChange.getValueAsString("AUTO_INCREMENT"));
            BigDecimal colLength = (BigDecimal)crowChange.getValue("LENGTH");
            BigDecimal colPrecis = (BigDecimal)crowChange.getValue("PRECISION");
            BigDecimal colScale  = (BigDecimal)crowChange.getValue("SCALE");
            String colDefVal     = (String)crowChange.getValue("DEFAULT_VALUE");

            // Each nullable value counts as changed when exactly one side is null or both are set
            // and differ, e.g. LENGTH 50 to null or 50 to 100; TYPE, NULLABLE and AUTO_INCREMENT
            // are mandatory and compared directly. Any single difference sends all old and new
            // values to DBManipulation in one call.
            if (  (!orgColumnType.equals(colColumnType))
               || (!orgNullable.equals(colNullable))
               || (!orgAutoIncr.equals(colAutoIncr))
               || (  (orgLength == null)
                  && (colLength != null))
               || (  (orgLength != null)
                  && (colLength == null))
               || (  (orgLength != null)
                  && (colLength != null)
                  && (!orgLength.equals(colLength)))
               || (  (orgPrecis == null)
                  && (colPrecis != null))
               || (  (orgPrecis != null)
                  && (colPrecis == null))
               || (  (orgPrecis != null)
                  && (colPrecis != null)
                  && (!orgPrecis.equals(colPrecis)))
               || (  (orgScale == null)
                  && (colScale != null))
               || (  (orgScale != null)
                  && (colScale == null))
               || (  (orgScale != null)
                  && (colScale != null)
                  && (!orgScale.equals(colScale)))
               || (  (orgDefVal == null)
                  && (colDefVal != null))
               || (  (orgDefVal != null)
                  && (colDefVal == null))
               || (  (orgDefVal != null)
                  && (colDefVal != null)
                  && (!orgDefVal.equals(colDefVal)))
               )
            {
                dbMan.changeColumnType(schemaName,
                                       tableName,
                                       colColumnName,
                                       orgColumnType,
                                       colColumnType,
                                       orgNullable,
                                       colNullable,
                                       orgAutoIncr,
                                       colAutoIncr,
                                       orgLength,
                                       colLength,
                                       orgPrecis,
                                       colPrecis,
                                       orgScale,
                                       colScale,
                                       orgDefVal,
                                       colDefVal);
            }

            String orgComment = (String)orowChange.getValue("COMMENT");
            String colComment = (String)crowChange.getValue("COMMENT");

            // The comment gets the same null-aware test but is handled apart from the type, so
            // editing only the comment triggers only setColumnComment.
            if (  (  (orgComment == null)
                  && (colComment != null))
               || (  (orgComment != null)
                  && (colComment == null))
               || (  (orgComment != null)
                  && (colComment != null) && (!orgComment.equals(colComment)))
               )
            {
                dbMan.setColumnComment(schemaName, tableName, colColumnName, colComment);
            }
        }
        catch (Exception ex)
        {
            throw new ModelException("update failed!", ex);
        }
    }

    /**
     * The row(s) fires a delete event. Perform the corresponding delete operation on the data source.
     * 
     * @param pDataBookEvent the data book event including the row to delete
     * @exception ModelException if the deletion could not be performed
     */
    @Override
    public void delete(DataBookEvent pDataBookEvent) throws ModelException
    {
        // The original row is used so the column is dropped under the name it had when loaded,
        // even if the row was edited before deletion.
        IDataRow row = pDataBookEvent.getOriginalDataRow();

        try
        {
            DBManipulation dbMan = DBManipulation.getDBManipulationFromConnection((String)row.getValue("APPL_ID"), (String)row.getValue("CONN_ID"));

            dbMan.dropColumn((String)row.getValue("TABLE_SCHEMA"),
                             (String)row.getValue("TABLE_NAME"),
                             (String)row.getValue("NAME"));
        }
        catch (Exception ex)
        {
            throw new ModelException("delete failed!", ex);
        }
    }

    /**
     * Parse yes/no field.
     * @param pInfo the info string
     * @return Boolean TRUE, FALSE
     */
    private Boolean parseYesNo(String pInfo)
    {
        // The match is exact and case-sensitive: 'y', 'N', empty text and null all give FALSE.
        if ("Y".equals(pInfo))
        {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

}
