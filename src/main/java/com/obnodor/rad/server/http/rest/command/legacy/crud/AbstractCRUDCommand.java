/*
 * Base for the CRUD commands: it finds the data book behind the requested component id and builds
 * form and cell responses from that book's selected row. The book is either the book of a table or
 * the first data book of a matching data source work screen. addFormResponse turns the selected
 * row into a FormView with values, raw values, editors and labels. createCells builds value-only
 * cells. setValues writes client values into the book, saves them and can restore the row through
 * restoreSilent when the save fails. Every value read comes from whatever row is selected in the
 * book at the time of the call.
 */
package com.obnodor.rad.server.http.rest.command.legacy.crud;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.apps.projx.screens.DataSourceWorkScreen;
import com.obnodor.mobile.api.IMobileTableControl;
import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.Util;
import com.obnodor.rad.server.http.rest.analyze.legacy.ServerUtil;
import com.obnodor.rad.server.http.rest.bean.application.ui.legacy.table.Cell;
import com.obnodor.rad.server.http.rest.bean.application.ui.legacy.table.Value;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.ComponentRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.legacy.crud.BeforeRequest;
import com.obnodor.rad.server.http.rest.bean.response.ApplicationResponse;
import com.obnodor.rad.server.http.rest.bean.response.api.legacy.FormView;
import com.obnodor.rad.server.http.rest.transfer.base.command.AbstractCommand;
import com.obnodor.rad.ui.web.impl.WebComponent;
import com.obnodor.util.ArrayUtil;

import java.util.List;

import jvx.rad.application.IWorkScreen;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IRowDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.datatype.IDataType;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.model.ui.IControl;
import jvx.rad.ui.control.ITable;
import jvx.rad.util.ExceptionHandler;
import jvx.rad.util.TranslationMap;

/**
 * A {@link AbstractCRUDCommand} implements useful methods for CRUD-Commands.
 * 
 * @see AbstractCommand
 */
public abstract class AbstractCRUDCommand extends AbstractCommand
{
    /**
     * Constructor.
     * 
     * @param pRouter
     *            the {@link AbstractCommandRouter}
     * @param pRequest
     *            the {@link ApplicationRequest}
     */
    public AbstractCRUDCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
    {
       super(pRouter, pRequest);
    }
    
    /**
     * Returns the current {@link ITable}, or <code>null</code> if the requested component is not an {@link ITable}.
     * 
     * @return {@link ITable}
     */
    protected ITable getTable()
    {
        // The request is cast to ComponentRequest for the lookup; any component that is not a
        // table, including a missing one, makes this return null.
        WebComponent comp = Util.getComponentById(getLauncher(), getRequest().cast(ComponentRequest.class));
        if (comp instanceof ITable)
        {
            return (ITable)comp;
        }
        
        return null;
    }
   
    /**
     * An easy way to get the DataBook independent if a IControl has this data book as model.
     * @return the DataBook
     */
    protected IDataBook getDataBook()
    {
        // The request is cast once and reused, both for the component lookup and for comparing
        // work screen ids.
        ComponentRequest request = getRequest().cast(ComponentRequest.class);
    	WebComponent component = Util.getComponentById(getLauncher(), request);
    	// A table short-circuits the lookup: its own book is returned and no work screen is
    	// checked.
    	if (component instanceof ITable)
    	{
        	return ((ITable)component).getDataBook();
    	}
    	IDataBook book = null;
    	
    	IWorkScreen workscreen = null;
    	// The cast requires the launcher's application to be a ProjX; any other type fails with a
    	// ClassCastException.
    	IWorkScreen[] wosc = ((ProjX)getLauncher().getApplication()).getWorkScreens();
        // The loop has no break, so if several work screens produce the requested id, the last one
        // in the array is kept.
        for (IWorkScreen iWorkScreen : wosc)
        {
            if (Util.getComponentId(iWorkScreen).equals(request.getComponentId())){
                workscreen = iWorkScreen;
            }
        }
        // instanceof is false for null, so when no work screen matches, or the match has no data
        // source, book stays null and null is returned.
        if (workscreen instanceof DataSourceWorkScreen)
        {
            DataSourceWorkScreen dswosc = (DataSourceWorkScreen)workscreen; 
            IDataBook[] books = dswosc.getDataSource().getDataBooks();
            for (IDataBook dataBook : books)
            {
                // Books whose name contains "subStorages" are skipped and the first other book in
                // array order is taken; with names ["xsubStorages", "b", "c"] the result is "b".
                if (!dataBook.getName().contains("subStorages"))
                {
                    book = dataBook;
                    break;
                }
            }
        }
        return book;    	
    }
       
    /**
     * Adds the response of a CRUD-Form.
     * 
     * @param pResponse
     *            all {@link ApplicationResponse}s which should be send to the client
     * @throws ModelException
     *             if accessing the model fails
     */
    protected void addFormResponse(List<ApplicationResponse> pResponse) throws ModelException
    {
    	//get additional values from request to pass it to the form
        BeforeRequest request = getRequest().cast(BeforeRequest.class);
        
        // This uses getTable rather than getDataBook, so the form is only built for table
        // components.
        ITable table = getTable();
        IDataBook book = table.getDataBook();
        IRowDefinition rowDef = book.getRowDefinition();
        
        // Columns chosen by the client take priority; only a null list falls back to the book's
        // overview columns.
        List<String> liVisibleColumns = request.getColumnNames();
        
        if (liVisibleColumns == null)
        {
        	liVisibleColumns = ServerUtil.getOverviewColumns(book);
        }
        
        FormView form = new FormView();
        form.setComponentId(request.getComponentId());
        // The primary key columns are sent to the client separately from the cells, so it can
        // identify the row.
        ArrayUtil<String> liPrimaryKeyColumns = new ArrayUtil<String>(book.getRowDefinition().getPrimaryKeyColumnNames());
        form.setPrimaryKeyColumns(liPrimaryKeyColumns);
        
        if (liVisibleColumns != null && !liVisibleColumns.isEmpty())
        {
        	form.setVisibleColumns(liVisibleColumns);
        }
        
        ArrayUtil<String> liColumns;
        
        // The cell columns are the visible columns in their given order, followed by each key
        // column not already present; visible [NAME, ID] with keys [ID, VER] gives [NAME, ID,
        // VER].
        if (!liVisibleColumns.isEmpty())
        {
            liColumns = new ArrayUtil<String>(liVisibleColumns);
            
            if (liPrimaryKeyColumns != null)
            {
                for (String sColumn : liPrimaryKeyColumns)
                {
                    if (!liColumns.contains(sColumn))
                    {
                        liColumns.add(sColumn);
                    }
                }
            }
        }
        else if (!liPrimaryKeyColumns.isEmpty())
        {
            // With no visible columns the form shows only the key columns.
            liColumns = new ArrayUtil<String>(liPrimaryKeyColumns);
        }
        else
        {
            // With neither visible nor key columns, the form is sent without cells or labels.
            liColumns = null;
        }
        
        if (liColumns != null)
        {
            // All pk-columns and visible columns.
            String[] sColumns = liColumns.toArray(new String[liColumns.size()]);

            // Cells and labels are parallel lists: index i of each describes column sColumns[i].
            List<Cell> liCells = new ArrayUtil<Cell>();
            List<String> liLabels = new ArrayUtil<String>();
            
            // The book's bound controls are passed to isEditable for each column.
            IControl[] controls = book.getControls();
            TranslationMap tmap = table.getTranslation();
            
            MobileLauncher launcher = getLauncher();
            
            for (int i = 0; i < sColumns.length; i++)
            {
            	// Every column name must exist in the row definition, because its definition
            	// supplies the data type, nullability and label.
            	ColumnDefinition coldef = rowDef.getColumnDefinition(sColumns[i]);
            	IDataType dataType = coldef.getDataType();
            	
                // The display value and the raw value are both taken from the book's currently
                // selected row.
                Cell cell = new Cell(sColumns[i], ServerUtil.formatFormValue(launcher, book, sColumns[i], dataType));
                cell.setRawValue(ServerUtil.formatRawValue(book, sColumns[i], dataType));
                cell.setEditable(ServerUtil.isEditable(coldef, controls));
                cell.setNullable(coldef.isNullable());
                cell.setDataTypeIdentifier(dataType.getTypeIdentifier());
                cell.setCellEditor(ServerUtil.createCellEditor(launcher, book, sColumns[i], dataType, true));
                                
                liCells.add(cell);
                
                // The label is translated through the table's translation map when it has one;
                // otherwise the untranslated label is used.
                if (tmap != null)
                {
                    liLabels.add(tmap.translate(book.getRowDefinition().getColumnDefinition(sColumns[i]).getLabel()));
                }
                else
                {
                    liLabels.add(book.getRowDefinition().getColumnDefinition(sColumns[i]).getLabel());
                }
            }
            form.setCells(liCells);
            form.setLabels(liLabels);
        }
        // The form is added in every case, even when it carries no cells.
        pResponse.add(form);
    }
    
    /**
     * Creates a List of {@link Cell}s. The cells contains every column of the primary keys, the
     * visible columns and the columns of the specified cells.
     * 
     * @param pCells
     *            the specified cells
     * @return the cells
     */
    protected List<Cell> createCells(List<Cell> pCells) throws ModelException
    {
    	// Resolving through getDataBook lets this overload serve work screens as well as tables.
    	IDataBook book = getDataBook();
    	return createCells(book, pCells);
    }
    
    protected List<Cell> createCells(IDataBook pBook, List<Cell> pCells) throws ModelException
    {
        // The column order is: primary key columns first, then master reference columns, then the
        // columns of the IMobileTableControl column view, then any extra columns from the given
        // cells.
        String[] sPKColumns = pBook.getRowDefinition().getPrimaryKeyColumnNames();
        String[] sVisibleColumns = pBook.getRowDefinition().getColumnView(IMobileTableControl.class).getColumnNames();
        ArrayUtil<String> liColumns =  new ArrayUtil<String>(sPKColumns);
        
        // A master reference exists only for a detail book; its link columns are then included.
        ReferenceDefinition refdef = pBook.getMasterReference();
        
        if (refdef != null)
        {
            liColumns.merge(refdef.getColumnNames());
        }
        
        liColumns.merge(sVisibleColumns);
        
        // A null list yields only the key, reference and view columns.
        if (pCells != null)
        {
            for (Cell cell : pCells)
            {
                // A column already in the list is not added again, so a cell for a key column adds
                // nothing.
                if (liColumns.indexOf(cell.getColumnName()) < 0)
                {
                    liColumns.add(cell.getColumnName());
                }
            }
        }

        List<Cell> liCells = new ArrayUtil<Cell>();
        MobileLauncher launcher = getLauncher();
        
        for (String sColumn : liColumns)
        {
        	// Unlike the form cells, these carry only the formatted and raw values, with no
        	// editor, flags or labels.
        	IDataType dataType = pBook.getRowDefinition().getColumnDefinition(sColumn).getDataType();
        	Cell cell = new Cell(sColumn, ServerUtil.formatFormValue(launcher, pBook, sColumn, dataType));
            cell.setRawValue(ServerUtil.formatRawValue(pBook, sColumn, dataType));
            
            liCells.add(cell);
        }
        
        return liCells;
    }
    
    /**
     * Sets the values specified by the values {@link List}.
     * 
     * @param pValues
     *            The values to set to the {@link IDataBook}.
     * @param pRestoreOnError
     *            true if the new values should be restored on an error.
     * @throws ModelException
     *             If an error occurs while invoking.
     */
    protected void setValues(List<? extends Value> pValues, boolean pRestoreOnError) throws ModelException
    {
        IDataBook book = getDataBook();
        
        MobileLauncher launcher = getLauncher();
        
        for (Value value : pValues)
        {
    		// All values are applied in list order before a single save, so the row is saved once
    		// with every change.
    		ServerUtil.setValue(launcher, book, value);
        }

        // Saves the new data row.
        try
        {
            book.saveSelectedRow();
        }
        catch (ModelException me)
        {
            // Restore the old data row.
            if (pRestoreOnError)
            {
                // With the flag false, the failed values stay in the selected row.
                restoreSilent(book);
            }
            
            // The failure is reported through ExceptionHandler.raise and then rethrown, so the
            // caller stops as well.
            ExceptionHandler.raise(me);
            throw me;
        }
    }
    
    /**
     * Tries to restore the selected row.
     * 
     * @param pBook
     *            the book to restore.
     */
    protected void restoreSilent(IDataBook pBook)
    {
        try
        {
            pBook.restoreSelectedRow();
        }
        catch (ModelException me)
        {
            // A failure to restore is only logged at debug level and swallowed, so the save error
            // remains the one reported.
            debug(me);
        }
    }
    
}
