package com.obnodor.visionx.wizards.app;

import com.obnodor.apps.components.ActionGroup;
import com.obnodor.apps.components.FilterEditor;
import com.obnodor.apps.projx.ProjX;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.visionx.AbstractVisionX;
import com.obnodor.visionx.EmbeddedApplication;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardPage;
import com.obnodor.visionx.wizards.NewWorkScreenWizard;

import java.beans.Beans;
import java.util.HashMap;

import jvx.rad.application.IApplication;
import jvx.rad.genui.UICursor;
import jvx.rad.genui.UIDimension;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.component.UIRadioButton;
import jvx.rad.genui.control.UITable;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IChangeableDataRow;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataBook.SelectionMode;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.SortDefinition;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.model.ui.ITableControl;
import jvx.rad.ui.ILayout;

/**
 * The <code>WorkScreenSelectionPage</code> lists all work screens that could be opened.
 */
public class WorkScreenSelectionPage extends WizardPage
{

    /** The key of the saved filters. */
    private static final String filterKey = "#wizards#" + WorkScreenSelectionPage.class.getName() + "#filter";
	
	/** The databook with all available work screens. */
    private MemDataBook screenBook;

    /** A group of button to open an application screen. */
    private ActionGroup actionGroup;

    /** The radio button to create a new work screen. */
    private UIRadioButton createRadio;

    /** The radio button to open an existing work screen. */
    private UIRadioButton openRadio;

    /** A table to select the work screen. */
    private UITable screenTable;

    /** The filter editor to filter the title of the screen */
    private FilterEditor titleFilter;

    /** The filter editor to filter the group of the screen */
    private FilterEditor groupFilter;
    
    /** The label of the title panel. */
    private UILabel titleLabel;

    /** The label of the group panel. */
    private UILabel groupLabel;
    
    /** A flag to signal if there is already another application screen in the project. */
    private boolean hasScreens;
    
    /**
     * Creates a new instance with the given wizard manager.
     * 
     * @param pWizard The wizard
     * @throws Exception If an exception occurs
     */
    public WorkScreenSelectionPage(Wizard pWizard) throws Exception
    {
        // The same table is registered for finish on double-click both here and again below.
        super(pWizard);
        setName("Selection");

        actionGroup = new ActionGroup();
        createRadio = new UIRadioButton();
        openRadio = new UIRadioButton();
        screenTable = new UITable();

        setFinishOnDoubleClicked(screenTable);
        
        // The work screens cached data set
        RowDefinition rowDef = new RowDefinition();
        rowDef.addColumnDefinition(new ColumnDefinition("TITLE", new StringDataType()));
        rowDef.addColumnDefinition(new ColumnDefinition("GROUP", new StringDataType()));
        rowDef.addColumnDefinition(new ColumnDefinition("CLASSNAME", new StringDataType()));
        
        rowDef.getColumnView(ITableControl.class).setColumnNames(new String[] {"TITLE", "GROUP"});
        rowDef.getColumnDefinition("TITLE").setWidth(210);
                
        screenBook = new MemDataBook(rowDef);
        screenBook.setName("screens");
        // DESELECTED means no row is preselected. This matters because any selection switches the
        // radio group to "open".
        screenBook.setSelectionMode(SelectionMode.DESELECTED);
        screenBook.open();
        screenBook.addControl(this);
            
        UILabel labelInfo = new UILabel("Open an existing or create a new Application Screen.");

        createRadio.setText("Create a new Application Screen");
        openRadio.setText("Open an existing Application Screen");
		
        titleFilter = new FilterEditor(screenBook, null);
        titleFilter.setFullTextFilterColumnNames(new String[]{"TITLE"});
        titleFilter.setSavingImmediate(true);
        titleFilter.setAutoSearch(true);
        titleFilter.eventFilterValueChanged().addListener(this, "doSaveFilter");
        
        groupFilter = new FilterEditor(screenBook, null);
        groupFilter.setFullTextFilterColumnNames(new String[]{"GROUP"});
        groupFilter.setSavingImmediate(true);
        groupFilter.setAutoSearch(true);
        groupFilter.eventFilterValueChanged().addListener(this, "doSaveFilter");
                
        titleLabel = new UILabel("Title");
        titleLabel.setForeground(VisionXUtil.COLOR_INFOBLUE);

        groupLabel = new UILabel("Group");
        groupLabel.setForeground(VisionXUtil.COLOR_INFOBLUE);

        screenTable.setDataBook(screenBook);
        
        setFinishOnDoubleClicked(screenTable);
        
        // Enable the buttons
        actionGroup.addButton(createRadio);
        actionGroup.addButton(openRadio);
        // Calling setSelectedIndex from code also fires doRadioChanged. init and doTableChanged
        // rely on this to update the next wizard.
        actionGroup.setAutoDispatchActionEventOnSetSelect(true);
        actionGroup.eventAction().addListener(this, "doRadioChanged");
		
        UIFormLayout fl = new UIFormLayout();
        setLayout((ILayout)fl);

        add(labelInfo, fl.getConstraints(0, 0, -1, 0));
		
        fl.setVerticalGap(10);
        add(createRadio, fl.getConstraints(0, 1, -1, 1));

        fl.setVerticalGap(5);
        add(openRadio, fl.getConstraints(0, 2, -1, 2));

        fl.setVerticalGap(2);
        add(screenTable, fl.getConstraints(0, 3, -1, -2));

        add(titleLabel, fl.getConstraints(0, -1));
        add(titleFilter, fl.getConstraints(1, -1, -3, -1));

        add(groupFilter, fl.getConstraints(-1, -1));
        add(groupLabel, fl.getConstraints(-2, -1));
      
        fl.getConstraints(screenTable).getBottomAnchor().setPosition(-10); 
        
        setPreferredSize(new UIDimension(400, 250));
    }
    
    // Wizard
    
    /**
     * Return true, when the create application screen radio button is selected.
     * 
     * @return true, when the create application screen radio button is selected, false otherwise.
     */
	@Override
	public boolean isForwardAllowed()
    {
        // "Next" leads to the create wizard only when the create radio is selected.
        return actionGroup.getSelectedIndex() == 0;
    }

    /**
     * Return true, when the create application screen radio button is selected and
     * when an existing application screen is selected.
     * 
     * @return true, when the create application screen radio button is selected and
     * when an existing application screen is selected.
     * @throws Throwable If an exception occurs.
     */
	@Override
	public boolean isFinishAllowed() throws Throwable
    {
        // Finish is allowed when creating, or when opening with a selected screen.
        return actionGroup.getSelectedIndex() == 0 || screenBook.getSelectedRow() >= 0;
    }

	/**
	 * Fills all application screen names to the screenBook. Invoked when the page becomes visible.
	 * 
	 * @throws Exception If an exception occurs.
	 */
    public void init() throws Exception
    {
		IDataRow screenRow;
		
		// The listener and the control are detached before the book is rebuilt, so the close, open
		// and inserts do not fire doTableChanged.
		screenBook.eventAfterRowSelected().removeListener(this);
		screenBook.removeControl(this);
		screenBook.close();
		screenBook.setFilter(null);
		screenBook.setReadOnly(false);
		screenBook.open();
    	
		// Get the data source with a security manager
    	IDataBook dataSourceBook = getDataBook("dataSources");
    	// Screens are listed only when a data source with a security manager exists. Without one,
    	// the book stays empty and "open" gets disabled.
    	int iRow = dataSourceBook.searchNext(new Equals("SECURITYMANAGER", "Y"));
    	if (iRow >= 0)
        {
			// The objects of the project
            RemoteDataBook databaseWorkScreenBook = (RemoteDataBook)getDataBook("dBWorkScreens");
			// The available work screens
            IDataBook workScreenBook = getDataBook("workScreens");
    		
            // The security-manager data source is selected so that the dependent screen books load
            // for it.
            dataSourceBook.setSelectedRow(iRow);
            
            databaseWorkScreenBook.fetchAll();
            workScreenBook.fetchAll();
            
            // The sort and memory settings are saved here and restored in finally. The TEXT sort
            // used for filling must not stay on the shared book.
            boolean bMemFilter = databaseWorkScreenBook.isMemFilter();
            boolean bMemSort = databaseWorkScreenBook.isMemSort();
            SortDefinition sort = databaseWorkScreenBook.getSort();

            try
            {
            	databaseWorkScreenBook.setMemFilter(true);
            	databaseWorkScreenBook.setMemSort(true);
            	databaseWorkScreenBook.setSort(new SortDefinition(new String[] {"TEXT"}));
            	
            	for (int dbRow = 0, dbCount = databaseWorkScreenBook.getRowCount(); dbRow < dbCount; dbRow++)
                {
                    screenRow = databaseWorkScreenBook.getDataRow(dbRow);
                                                            
                    // Search the work screen to check if it is available
                    iRow = workScreenBook.searchNext(new Equals("CLASSNAME", screenRow.getValueAsString("CLASSNAME")));
                    if (iRow >= 0)
                    {
                    	IChangeableDataRow workScreenRow = workScreenBook.getDataRow(iRow);
                    	
                    	screenBook.insert(false);
                    	screenBook.setValues(new String[] {"TITLE", "GROUP", "CLASSNAME"}, new Object[] {
                    			screenRow.getValue("TEXT"), 
                    			screenRow.getValueAsString("MENU_STRUCTURE"),
                    			workScreenRow.getValue("CLASSNAME")});
                    }
                }
            }
            finally
            {
            	databaseWorkScreenBook.setSort(sort);
            	databaseWorkScreenBook.setMemSort(bMemSort);
            	databaseWorkScreenBook.setMemFilter(bMemFilter);
            }
            // The rows are saved so they count as stored before the book is made read-only.
            screenBook.saveAllRows();
        }
    	
    	screenBook.setReadOnly(true);

    	screenBook.setSelectedRow(-1);
        screenBook.addControl(this);
        screenBook.eventAfterRowSelected().addListener(this, "doTableChanged");
        
        // hasScreens controls whether the open radio and the table are enabled in doRadioChanged.
        hasScreens = screenBook.getRowCount() > 0;
        
        // The filter editors are shown only when there are more than five screens.
        boolean bVisible = screenBook.getRowCount() > 5;
        
        titleLabel.setVisible(bVisible);
        titleFilter.setVisible(bVisible);
        groupLabel.setVisible(bVisible);
        groupFilter.setVisible(bVisible);
        
        // Auto search and events are switched off while the saved values are restored. Otherwise
        // each setValue would trigger a search and doSaveFilter would write back half-restored
        // values.
        titleFilter.setAutoSearch(false);
        groupFilter.setAutoSearch(false);
        titleFilter.eventFilterValueChanged().setDispatchEventsEnabled(false);
        groupFilter.eventFilterValueChanged().setDispatchEventsEnabled(false);
        
        try
        {
	        // Saved filters are stored per application ID. Each entry holds {title value, group
	        // value}.
	        HashMap<String, Object[]> hmFilter = (HashMap<String, Object[]>)getWizardManager().getVisionX().getObject(filterKey);
	        boolean bClearFilter = true;
	        
	        if (hmFilter != null)
	        {
	        	Object obj = hmFilter.get(getWizardManager().getDataBook("applications").getValueAsString("ID"));
	        	
	        	if (obj != null)
	        	{
	        		Object[] arraySavedFilter = (Object[])obj;
	        		titleFilter.setValue(arraySavedFilter[0]);
	        		groupFilter.setValue(arraySavedFilter[1]);
	        		
	        		FilterEditor.applyFilter(screenBook);
	        		
	        		bClearFilter = false;
	        	}
	        }
	        
	        if (bClearFilter)
	        {
	        	titleFilter.setValue(null);
	        	groupFilter.setValue(null);
	        }
        }
        finally
        {
            titleFilter.setAutoSearch(true);
            groupFilter.setAutoSearch(true);
            titleFilter.eventFilterValueChanged().setDispatchEventsEnabled(true);
            groupFilter.eventFilterValueChanged().setDispatchEventsEnabled(true);
        }
        
        // Selecting index 0 also clears the table selection and sets the create wizard as next,
        // through doRadioChanged.
        actionGroup.setSelectedIndex(0);
    }

    /**
     * Opens the selected application screen.
     * 
     * @throws Throwable If an exception occurs.
     */
    public void processOpenWorkScreen() throws Throwable
    {
        if (actionGroup.getSelectedIndex() == 1 && screenBook.getSelectedRow() >= 0)
        {
            String className = screenBook.getValueAsString("CLASSNAME");
            
            if (className != null)
            {
                EmbeddedApplication embApp = getWizardManager().getVisionX().getCurrentApplication();
                
                if (embApp != null)
                {
                    IApplication iApplication = embApp.getApplication();
                    
                    if (iApplication instanceof ProjX)
                    {
                    	boolean bPreDesignTime = Beans.isDesignTime();
                    	
                    	try
                    	{
                    		((ProjX)iApplication).getLauncher().setCursor(UICursor.getPredefinedCursor(UICursor.WAIT_CURSOR));
                    	
	                    	// The design-time flag follows the designer's mode only while the
	                    	// screen opens. The earlier value is restored afterwards.
	                    	Beans.setDesignTime(getWizardManager().getDesigner().isDesignMode());
	                    	((ProjX)iApplication).openWorkScreen(className);
                    	}
                    	finally
                    	{
                    		Beans.setDesignTime(bPreDesignTime);
                    		((ProjX)iApplication).getLauncher().setCursor(null);
                    	}
                    }
                }
            }
        }
    }

    /**
     * React on the selection change.
     * 
     * @throws Exception If an exception occurs.
     */
    public void doRadioChanged() throws Exception
    {
        if (actionGroup.getSelectedIndex() >= 0)
        {
            openRadio.setEnabled(hasScreens);
            screenTable.setEnabled(hasScreens);
            
            if (actionGroup.getSelectedIndex() == 0)
            {
                setNextWizard(getWizardManager().getWizard(NewWorkScreenWizard.class));
                // Choosing "create" clears the table selection. doTableChanged then keeps the
                // radio at index 0.
                screenBook.setSelectedRow(-1);
            }
            else
            {
                setNextWizard(null);
            }
                
            notifyRepaint();
        }
    }
           
    /**
     * Select the existing application screen radio button when any selection occured in the table.
     * 
     * @throws ModelException If an exception occurs.
     */
    public void doTableChanged() throws ModelException
    {
        // The radio group follows the table selection. The index checks avoid firing redundant
        // action events.
        if (screenBook.getSelectedRow() >= 0)
        {
            if (actionGroup.getSelectedIndex() != 1)
            {
                actionGroup.setSelectedIndex(1);
            }
        }
        else
        {
            if (actionGroup.getSelectedIndex() != 0)
            {
                actionGroup.setSelectedIndex(0);
            }
        }
    }

	/**
	 * Saves the current filter.
	 * 
	 * @throws Exception If an exception occurs.
	 */
	public void doSaveFilter() throws Exception
	{
        String sID = getWizardManager().getDataBook("applications").getValueAsString("ID");
        
        AbstractVisionX visionx = getWizardManager().getVisionX();
        
        Object[] arraySavedFilter = null;
        
        HashMap<String, Object[]> hmFilter = (HashMap<String, Object[]>)visionx.getObject(filterKey);
        
        if (hmFilter == null)
        {
        	hmFilter = new HashMap<String, Object[]>();
        	visionx.putObject(filterKey, hmFilter);
        }
        else
        {
        	// An existing array is changed in place. A new one is stored only the first time for
        	// this application ID.
        	arraySavedFilter = hmFilter.get(sID);
        }
		
		if (arraySavedFilter == null)
		{
			hmFilter.put(sID, new Object[] {titleFilter.getValue(), groupFilter.getValue()});
		}
		else
		{
			arraySavedFilter[0] = titleFilter.getValue();
			arraySavedFilter[1] = groupFilter.getValue();
		}
	}

}   // WorkScreenSelectionPage
