package com.obnodor.rad.server.http.rest.analyze.legacy;

import com.obnodor.apps.components.FilterEditor;
import com.obnodor.apps.projx.screens.DataSourceWorkScreen;
import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.rad.server.http.rest.ApplicationResource;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.Util;
import com.obnodor.rad.server.http.rest.bean.application.ui.legacy.ActionItem;
import com.obnodor.rad.server.http.rest.bean.application.ui.legacy.table.Cell;
import com.obnodor.rad.server.http.rest.bean.application.ui.legacy.table.DetailTable;
import com.obnodor.rad.server.http.rest.bean.application.ui.legacy.table.Table;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.response.ApplicationResponse;
import com.obnodor.rad.server.http.rest.bean.response.api.ScreenView;
import com.obnodor.rad.server.http.rest.bean.response.api.legacy.screen.ComplexTableScreen;
import com.obnodor.rad.server.http.rest.bean.response.api.legacy.screen.OfflineScreenView;
import com.obnodor.rad.server.http.rest.bean.response.api.legacy.screen.SimpleFormScreen;
import com.obnodor.rad.server.http.rest.bean.response.api.legacy.screen.SimpleTableScreen;
import com.obnodor.util.ArrayUtil;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

import jvx.rad.application.IWorkScreen;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IRowDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.datatype.IDataType;
import jvx.rad.model.ui.IControl;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.component.IButton;
import jvx.rad.ui.container.ITabsetPanel;
import jvx.rad.ui.control.IEditor;
import jvx.rad.ui.control.ITable;
import jvx.rad.ui.control.ITree;

/**
 * Combines all {@link IComponent}s to be displayed on a {@link IWorkScreen} and their corresponding {@link IDataBook}s to 
 * one of these screen views:  {@link SimpleTableScreen}, {@link ComplexTableScreen} or {@link SimpleFormScreen}.
 * 
 * See {@link ScreenView} for more information.
 *
 */
public class WorkScreenAnalyzer extends com.obnodor.rad.server.http.rest.transfer.partial.analyze.WorkScreenAnalyzer
{
    /**
     * Creates a new instance of <code>WorkScreenAnalyzer</code> for combining all {@link IComponent}s to be displayed on a {@link IWorkScreen} 
     * and their corresponding {@link IDataBook}s to screen views.
     *
     * @param pResource the application resource
     * @param pRequest the application request
     */
    public WorkScreenAnalyzer(ApplicationResource pResource, ApplicationRequest pRequest)
    {
        super(pResource, pRequest);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected ScreenView createView(MobileLauncher pLauncher, IWorkScreen pScreen)
    throws Exception
    {
        ComponentGroup compGroup = new ComponentGroup();
        ScreenView view = null;
        
        // The whole component tree is collected first; the screen type is then chosen only from
        // the counts of tables, trees and editors.
        searchComponents((IContainer)pScreen, compGroup);

        /*
         * Only one table, if it is the only one it must be the active table
         */
        if (compGroup.tables.size() == 1 && compGroup.trees.isEmpty())
        {
            /*
             * If no editors are on the screen it must be a simple table
             */
            if (compGroup.editors.isEmpty())
            {
                view = createSimpleTableScreen(pLauncher, pScreen, compGroup.tables.get(0));
            }
            else
            {
                // A screen whose editors are all FilterEditors still counts as a plain table
                // screen, because filters edit no row values.
                boolean bOnlyFilter = true;
                
                int i = 0;
                int anz = compGroup.editors.size();
                
                while (i < anz && bOnlyFilter)
                {
                    if (!(compGroup.editors.get(i) instanceof FilterEditor))
                    {
                        bOnlyFilter = false;
                    }
                    
                    i++;
                }
                
                if (bOnlyFilter)
                {
                    view = createSimpleTableScreen(pLauncher, pScreen, compGroup.tables.get(0));
                }
                else
                {
                    view = createSimpleTableScreen(pLauncher, pScreen, compGroup);
                }
            }
        }
        else if (compGroup.tables.size() >= 1)
        {
            // Any screen with a tree, or with two or more tables, becomes a complex table screen.
            view = createComplexTableScreen(pLauncher, pScreen, compGroup);
        }
        /*
         * DataSourceScreen and only editors on screen must a simple form
         */
        else if (pScreen instanceof DataSourceWorkScreen && compGroup.tables.isEmpty() && !compGroup.editors.isEmpty())
        {
            view = createSimpleFormScreen(pLauncher, pScreen, compGroup);
        }
        
        // A screen matching none of the branches above leaves view null and gets no view, offline
        // as online.
        if (isOffline() && view != null)
        {
            OfflineScreenView oview = new OfflineScreenView();
            // The offline id is prefixed with the screen class name, e.g. "a.b.MyScreen:S1", which
            // separates equal component ids on different screens.
            oview.setComponentId(pScreen.getClass().getName() + ":" + view.getComponentId());
            oview.setScreenViewName(view.getName());
            
            List<Table> liTables = null;
            
            if (view instanceof ComplexTableScreen)
            {
                liTables = ((ComplexTableScreen)view).getTables();
                
                prepareOfflineTables(getLauncher(), liTables);
            }
            else if (view instanceof SimpleTableScreen)
            {
                liTables = new ArrayUtil<Table>();
                liTables.add(((SimpleTableScreen)view).getTable());
                
                prepareOfflineTables(getLauncher(), liTables);
            }
            else if (view instanceof SimpleFormScreen)
            {
                // A form screen carries no tables, so liTables stays null and only its cells and
                // actions are copied.
                oview.setCells(((SimpleFormScreen)view).getCells());
                oview.setActionItems(((SimpleFormScreen)view).getActionItems());
            }
            
            oview.setTables(liTables);
            return oview;
        }
        else
        {
            return view;
        }
    }

	/**
	 * {@inheritDoc}
	 */
    @Override
	protected void addAdditionalResponse(List<ApplicationResponse> pResponse, IWorkScreen[] pWorkScreen) throws ModelException
	{
	}
    
    /**
     * Returns whether to add row data in table.
     * 
     * @return <code>true</code> to add row data, <code>false</code> otherwise
     */
    private boolean isAddData()
    {
        // Row data and cell editor data are exclusive: online views carry rows, offline views
        // carry editor data, and the rows are filled separately by prepareOfflineTables.
        return !isOffline();
    }
    
    /**
     * Returns whether to add cell editor data in table.
     * 
     * @return <code>true</code> to add cell editor data, <code>false</code> otherwise
     */
    private boolean isAddCellEditorData()
    {
        return isOffline();
    }
    
	/**
	 * Searches for {@link IComponent}s (tables, trees, buttons, editors) in the given {@link IContainer} and adds them to the
	 * provided {@link ComponentGroup}.
	 * If a {@link ITabsetPanel} is found while the group is still empty, only its first tab is analyzed.
	 * 
	 * @param pContainer the container to be analyzed
	 * @param pGroup the component group to which found components are added
	 */
    private void searchComponents(IContainer pContainer, ComponentGroup pGroup)
    {
    	int anz = pContainer.getComponentCount();
    	
    	for (int i = 0; i < anz; i++)
    	{
    		IComponent comp = pContainer.getComponent(i);
    		
    		if (comp instanceof IContainer)
    		{
				if (comp instanceof ITabsetPanel)
				{
					// Only the first tab of a tabset is scanned while nothing has been found yet,
					// so the other tabs do not change the screen type; once components exist, the
					// tabset is scanned like any other container.
					if (pGroup.isEmpty())
					{
						searchComponents((IContainer)((ITabsetPanel)comp).getComponent(0), pGroup);
					}
					else
					{
						searchComponents((IContainer)comp, pGroup);
					}
				}
				else
				{
					searchComponents((IContainer)comp, pGroup);
				}
    		}
    		else if (comp instanceof ITable)
    		{
    			pGroup.tables.add((ITable)comp);
    		}
    		else if (comp instanceof ITree)
    		{
    			pGroup.trees.add((ITree)comp);
    		}
    		else if (comp instanceof IEditor)
    		{
    			pGroup.editors.add((IEditor)comp);
    		}
    		else if (comp instanceof IButton)
    		{
    			pGroup.buttons.add((IButton)comp);
    		}
    	}
    }
    
    /**
     * Create {@link SimpleTableScreen}.
     * 
     * @param pLauncher the abstract launcher
     * @param pScreen the workscreen
     * @param pTable the table
     * @return new screen
     * @throws ModelException if the {@link SimpleTableScreen} can't be created
     */
	private SimpleTableScreen createSimpleTableScreen(MobileLauncher pLauncher, IWorkScreen pScreen, ITable pTable)	
	throws ModelException
	{
        SimpleTableScreen view = new SimpleTableScreen();

        view.setComponentId(Util.getComponentId(pScreen));
        view.setTable(ServerUtil.createTable(pLauncher, pTable, isAddData(), isAddCellEditorData()));
	    
	    return view;
	}

	/**
	 * Create {@link SimpleTableScreen}.
	 * 
     * @param pLauncher the abstract launcher
	 * @param pScreen the workscreen
	 * @param pCompGroup the component group
	 * @return new screen
	 * @throws ModelException if the {@link SimpleTableScreen} can't be created
	 */
    private SimpleTableScreen createSimpleTableScreen(MobileLauncher pLauncher, IWorkScreen pScreen, ComponentGroup pCompGroup)
    throws ModelException
    {
        SimpleTableScreen view = new SimpleTableScreen();

        view.setComponentId(Util.getComponentId(pScreen));
        view.setTable(ServerUtil.createTable(pLauncher, pCompGroup.tables.get(0), isAddData(), isAddCellEditorData()));
        
        return view;
    }

    /**
     * Create {@link ComplexTableScreen}.
     * 
     * @param pLauncher the abstract launcher
     * @param pScreen the workscreen
     * @param pGroup the component group
	 * @return new screen
	 * @throws ModelException if the {@link ComplexTableScreen} can't be created
     */
    private ComplexTableScreen createComplexTableScreen(MobileLauncher pLauncher, IWorkScreen pScreen, ComponentGroup pGroup)
    throws ModelException
    {
        List<ITable> tables = pGroup.tables;
        
        ComplexTableScreen view = new ComplexTableScreen();
        view.setComponentId(Util.getComponentId(pScreen));
        
        int anz = tables.size();
        
        for (int i = 0; i < anz; i++)
        {
            ITable tblCurrent = tables.get(i);
            
            // Only master tables (no master reference) are added at the top level; detail tables
            // are expected to be reached through their masters.
            if (tblCurrent.getDataBook().getMasterReference() == null)
            {
                view.addTable(ServerUtil.createTable(pLauncher, pGroup.tables.get(i), isAddData(), isAddCellEditorData()));
            }
        }

        return view;
    }
    
    /**
     * Create {@link SimpleFormScreen}.
     * 
     * @param pLauncher the abstract launcher
     * @param pScreen the workscreen
     * @param pCompGroup the component group
     * @return new screen
     * @throws ModelException if the {@link SimpleFormScreen} can't be created
     */
    private SimpleFormScreen createSimpleFormScreen(MobileLauncher pLauncher, IWorkScreen pScreen, ComponentGroup pCompGroup)
    throws ModelException
    {
        SimpleFormScreen view = new SimpleFormScreen();        
        view.setComponentId(Util.getComponentId(pScreen));
        
        DataRow row = (DataRow)pCompGroup.editors.get(0).getDataRow();
        IRowDefinition rowDef = row.getRowDefinition();
        
        List<String> liVisibleColumns = new ArrayList<String>();
        
        // fill list of visible columns from editors
        for (IEditor editor : pCompGroup.editors)
        {
            liVisibleColumns.add(editor.getColumnName());
        }

        List<ActionItem> liActions = new ArrayUtil<ActionItem>();
        // A null value keeps the default set below, which shows every action as a button; only an
        // explicit setting overrides it.
        Boolean bShowAsButton = (Boolean)((DataSourceWorkScreen)pScreen).getObject("Mobile.showActionAsButton");
        
        ServerUtil.convertToActionItems(pCompGroup.buttons, liActions);

        // show all actions as buttons by default
        for (ActionItem actionItem : liActions)
        {
            actionItem.setShowActionAsButton(true);
        }
        
        if (bShowAsButton != null)
        {
            // use the configured value of the screen
            for (ActionItem actionItem : liActions)
            {
                actionItem.setShowActionAsButton(bShowAsButton);
            }
        }
        
        // The list is created above, so it is never null and this block always runs.
        if (liVisibleColumns != null)
        {
            String[] sColumns = liVisibleColumns.toArray(new String[liVisibleColumns.size()]);
            
            List<Cell> liCells = new ArrayUtil<Cell>();
            List<String> liLabels = new ArrayUtil<String>();
                        
            // The controls of the row are read once and passed to isEditable, which decides
            // editability for each cell.
            IControl[] controls = row.getControls();
            Cell cell;
            ColumnDefinition coldef;
            IDataType dataType;
            
            MobileLauncher launcher = getLauncher();
            
            for (int i = 0; i < sColumns.length; i++)
            {
                coldef = rowDef.getColumnDefinition(sColumns[i]);
                dataType = coldef.getDataType();
                
                // The cell carries both the formatted display value and the raw value, so offline
                // clients can show and edit it.
                cell = new Cell(sColumns[i], ServerUtil.formatFormValue(launcher, row, sColumns[i], dataType));
                cell.setRawValue(ServerUtil.formatRawValue(row, sColumns[i], dataType));
                cell.setEditable(ServerUtil.isEditable(coldef, controls));
                cell.setNullable(coldef.isNullable());
                cell.setDataTypeIdentifier(dataType.getTypeIdentifier());
                cell.setCellEditor(ServerUtil.createCellEditor(launcher, row, sColumns[i], dataType, true));
                
                liCells.add(cell);
                liLabels.add(row.getRowDefinition().getColumnDefinition(sColumns[i]).getLabel());
            }
            
            view.setCells(liCells);
            view.setLabels(liLabels);
            view.setVisibleColumns(liVisibleColumns);
            view.setActionItems(liActions);
            view.setComponentId(Util.getComponentId(pScreen));
        }
        
        return view;
    }

    /**
     * Fills the given tables and their detail tables with all rows for offline usage and replaces the list content
     * with all filled tables.
     * 
     * @param pLauncher the launcher
     * @param pTables the tables to prepare
     * @throws ModelException if reading the data fails
     */
    private void prepareOfflineTables(MobileLauncher pLauncher, List<Table> pTables) throws ModelException
    {
        IdentityHashMap<Table, IDataBook> hmpBooks = new IdentityHashMap<Table, IDataBook>();
        IdentityHashMap<DetailTable, Table> hmpUIs = new IdentityHashMap<DetailTable, Table>();
        IdentityHashMap<Table, ServerUtil.RowCreator> hmpFormatter = new IdentityHashMap<Table, ServerUtil.RowCreator>();
        List<Table> liTableOrder = new ArrayUtil<Table>();
        
        for (Table table : pTables)
        {
            fillOfflineTables(pLauncher, table, hmpBooks, hmpUIs, hmpFormatter, liTableOrder);
        }
        
        // The list is refilled from liTableOrder, so it holds every master and detail table found,
        // each only once and in discovery order.
        pTables.clear();
        
        IDataBook book;
        for (Table table : liTableOrder)
        {
            book = hmpBooks.get(table);
            
            // The DESELECTED handling is always overwritten by the check below: a table with rows
            // selects row 0, an empty table selects -1.
            switch (book.getSelectionMode())
            {
                case DESELECTED:
                    table.setSelectedRow(-1);
                    break;
            }

            if (!table.getRows().isEmpty())
            {
                table.setSelectedRow(0);
            }
            else
            {
                table.setSelectedRow(-1);
            }
            
            pTables.add(table);
        }
    }
    
    /**
     * Adds all rows of the table's databook to the table and recursively fills its detail tables.
     * 
     * @param pLauncher the launcher
     * @param pTable the table to fill
     * @param pBooks the databooks per table
     * @param pDetailTables the created tables per detail table
     * @param pRowCreator the row creators per table
     * @param pTableOrder the order in which tables were found
     * @throws ModelException if reading the data fails
     */
    private void fillOfflineTables(MobileLauncher pLauncher, Table pTable, IdentityHashMap<Table, IDataBook> pBooks, IdentityHashMap<DetailTable, Table> pDetailTables, IdentityHashMap<Table, ServerUtil.RowCreator> pRowCreator, List<Table> pTableOrder) throws ModelException
    {
        IDataBook book = pBooks.get(pTable);
        if (book == null)
        {
            // The databook is resolved only the first time a table is seen; later visits reuse the
            // cached book and leave the table order unchanged.
            book = ((ITable)ServerUtil.getComponentById(pLauncher, pTable, true)).getDataBook();
            pBooks.put(pTable, book);
            pTableOrder.add(pTable);
        }
        
        ServerUtil.RowCreator rowCreator = pRowCreator.get(pTable);
        if (rowCreator == null)
        {
            // The row creator is cached per table, so repeated visits from master rows do not
            // rebuild it.
            rowCreator = ServerUtil.createRowCreator(pLauncher, book, pTable.getCells());
            rowCreator.setDataOption(ServerUtil.DataOption.Medium);
            pRowCreator.put(pTable, rowCreator);
        }
        
        for (int i = 0; i < book.getRowCount(); i++)
        {
            // Selecting each master row moves dependent detail books to that row's data, so the
            // recursive call below reads the details of this row.
            book.setSelectedRow(i);
            
            // Details are filled once per master row, so their rows for all masters pile up in one
            // shared Table.
            pTable.addRow(rowCreator.createRow(book));
            
            List<DetailTable> liDetailTables = pTable.getDetailTables();
            
            if (liDetailTables != null)
            {
                Table tblDetail;
                ITable itblDetail;
                
                for (DetailTable detail : liDetailTables)
                {
                    tblDetail = pDetailTables.get(detail);
                    
                    if (tblDetail == null)
                    {
                        itblDetail = (ITable)ServerUtil.getComponentById(pLauncher, detail, true);
                        // Detail tables are created without row data but with cell editor data;
                        // their rows come from the recursive fill.
                        tblDetail = ServerUtil.createTable(pLauncher, itblDetail, false, true);
                        
                        // Identity maps key the tables by instance rather than equals, so each
                        // detail bean maps to exactly one created Table.
                        pDetailTables.put(detail, tblDetail);
                    }
                    
                    fillOfflineTables(pLauncher, tblDetail, pBooks, pDetailTables, pRowCreator, pTableOrder);
                }
            }
        }
    }
    
	/**
	 * The <code>ComponentGroup</code> is a simple helper class for collecting {@link IComponent}s on a {@link IWorkScreen} by their types.
	 *
	 */
    static class ComponentGroup
    {
    	/**
    	 * The list of tables.
    	 */
    	List<ITable> tables;
    	/**
    	 * The list of trees.
    	 */
    	List<ITree> trees;
    	/**
    	 * The list of editors.
    	 */
    	List<IEditor> editors;
    	/**
    	 * The list of buttons.
    	 */
    	List<IButton> buttons;
    	
    	/**
    	 * Creates a new instance of <code>ComponentGroup</code>.
    	 */
    	public ComponentGroup()
    	{
    		tables  = new ArrayList<ITable>();
    		trees   = new ArrayList<ITree>();
    		editors = new ArrayList<IEditor>();
    		buttons = new ArrayList<IButton>();
    	}

		/**
		 * Checks if this compontent group is empty.
		 * 
		 * @return <code>true</code> if this compontent group is empty
		 */
		public boolean isEmpty()
		{
			// A group counts as empty only when all four lists are empty; searchComponents uses
			// this to decide whether to scan only the first tab of a tabset.
			return tables.isEmpty() && trees.isEmpty() && editors.isEmpty() && buttons.isEmpty();
		}
    }
}
