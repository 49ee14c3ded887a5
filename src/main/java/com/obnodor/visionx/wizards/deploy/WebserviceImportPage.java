/*
 * Shows the screens of the application selected in the wizard that have both an entry in the
 * workScreens book and non-module classes, together with the actions that import a file and save
 * all data books. The constructor builds three in-memory books: a screen master and two detail
 * books keyed by SCR_ID = ID, so the action tables follow the selected screen. activatePage
 * refills these books from the wizard's shared books, but only when the selected application ID
 * differs from the last one loaded. It also sets hasActions, which gates finishing. process asks
 * the server to build the web service, and doReport turns the books into a summary report.
 */
package com.obnodor.visionx.wizards.deploy;

import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.visionx.AbstractVisionX;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardPage;

import java.util.List;

import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIGroupPanel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.control.UITable;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.io.IFileHandle;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.SortDefinition;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.condition.Like;
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.type.bean.Bean;
import jvx.rad.type.bean.IBean;

public class WebserviceImportPage extends WizardPage
{
    
    private UITable screenTable = new UITable();
    /**
     * Master list of screens; its ID column is the key that both detail books reference.
     */
    private MemDataBook screenBook;
    /**
     * Detail rows holding the names of import actions for each screen.
     */
    private MemDataBook importBook;
    /**
     * Detail rows holding the names of save actions, with the same columns as importBook.
     */
    private MemDataBook saveBook;
    /**
     * Application ID the books were last filled for; activatePage compares against it to skip
     * reloads, and init clears it.
     */
    private Object lastApplicationId;
    /**
     * Becomes true once any loaded screen has at least one import and one save action;
     * isFinishAllowed requires it.
     */
    private boolean hasActions;

    public WebserviceImportPage(Wizard pvWizard) throws Exception
    {
        super(pvWizard);
        
        setName("Parameter overview");

        RowDefinition rowDefinition = new RowDefinition();
        rowDefinition.addColumnDefinition(new ColumnDefinition("ID", new BigDecimalDataType()));
        rowDefinition.addColumnDefinition(new ColumnDefinition("GROUP", new StringDataType()));
        rowDefinition.addColumnDefinition(new ColumnDefinition("TITLE", new StringDataType()));
        rowDefinition.addColumnDefinition(new ColumnDefinition("TEXT", new StringDataType()));
        rowDefinition.addColumnDefinition(new ColumnDefinition("SCREENNAME", new StringDataType()));
        rowDefinition.addColumnDefinition(new ColumnDefinition("CLASSNAME", new StringDataType()));

        // Only TITLE and GROUP appear in the screen table; CLASSNAME stays hidden there but is
        // shown by the editor below.
        rowDefinition.getColumnView(null).setColumnNames(new String [] {"TITLE", "GROUP"});
        rowDefinition.getColumnDefinition("TITLE").setWidth(450);
        rowDefinition.getColumnDefinition("GROUP").setWidth(150);
        rowDefinition.getColumnDefinition("TITLE").setReadOnly(true);
        rowDefinition.getColumnDefinition("GROUP").setReadOnly(true);

        screenBook = new MemDataBook(rowDefinition);
        screenBook.setName("screens");
        screenBook.open();
        screenBook.addControl(this);

        rowDefinition = new RowDefinition();
        rowDefinition.addColumnDefinition(new ColumnDefinition("SCR_ID", new BigDecimalDataType()));
        rowDefinition.addColumnDefinition(new ColumnDefinition("ACTION", new StringDataType()));

        importBook = new MemDataBook(rowDefinition);
        // The master reference filters importBook to the rows whose SCR_ID equals the ID of the
        // selected screenBook row, so the import table changes with the screen selection.
        importBook.setMasterReference(new ReferenceDefinition(new String [] {"SCR_ID"}, screenBook, new String [] {"ID"}));
        importBook.setName("import");
        importBook.open();
        importBook.addControl(this);

        saveBook = new MemDataBook(rowDefinition);
        // Same master link as importBook, so the save table also follows the selected screen.
        saveBook.setMasterReference(new ReferenceDefinition(new String [] {"SCR_ID"}, screenBook, new String [] {"ID"}));
        saveBook.setName("save");
        saveBook.open();
        saveBook.addControl(this);

        // Read-only display of the application name from the wizard's shared applications book.
        UIEditor conName = new UIEditor(getDataBook("applications"), "NAME");
        conName.setEnabled(false);

        UIEditor classname = new UIEditor(screenBook, "CLASSNAME");
        classname.setEnabled(false);

        UITable importTable = new UITable();
        importTable.setDataBook(importBook);
        importTable.setTableHeaderVisible(false);
        importTable.setPreferredSize(0, 42);
        importTable.setShowSelection(false);
        importTable.setShowFocusRect(false);

        UITable saveTable = new UITable();
        saveTable.setDataBook(saveBook);
        saveTable.setTableHeaderVisible(false);
        saveTable.setPreferredSize(0, 42);
        saveTable.setShowSelection(false);
        saveTable.setShowFocusRect(false);

        UIFormLayout inputLayout = new UIFormLayout();
        UIGroupPanel inputPanel  = new UIGroupPanel("Parameter");
        inputPanel.setBackground(null);
        inputPanel.setLayout(inputLayout);

        UILabel lblImport = new UILabel("Import Action(s)");
        lblImport.setVerticalAlignment(UILabel.ALIGN_TOP);
        UILabel lblSave = new UILabel("Save Action(s)");
        lblSave.setVerticalAlignment(UILabel.ALIGN_TOP);
        
        UIButton btnReport = new UIButton("Summary");
        btnReport.setImage(UIImage.getImage("/com/obnodor/visionx/images/16x16/doc.png"));
        btnReport.setImageTextGap(10);
        // Clicking Summary invokes doReport by name.
        btnReport.eventAction().addListener(this, "doReport");
        
        inputPanel.add(new UILabel("Application"), inputLayout.getConstraints(0, 0));
        inputPanel.add(conName, inputLayout.getConstraints(1, 0, -1, 0));
        inputPanel.add(new UILabel("Screen"), inputLayout.getConstraints(0, 1));
        inputPanel.add(classname, inputLayout.getConstraints(1, 1, -1, 1));
        inputPanel.add(lblImport, inputLayout.getConstraints(0, 2));
        inputPanel.add(importTable, inputLayout.getConstraints(1, 2, -1, 2));
        inputPanel.add(lblSave, inputLayout.getConstraints(0, 3));
        inputPanel.add(saveTable, inputLayout.getConstraints(1, 3, -1, 3));
        
        UIFormLayout formLayout = new UIFormLayout();
        setLayout(formLayout);

        // Negative form-layout indices count from the end, so the screen table spans from row 1 to
        // the third-last row, the parameter panel takes the second-last row and the button the
        // last.
        add(new UILabel("Select a screen to see all service parameters."), formLayout.getConstraints(0, 0, -1, 0));
        formLayout.setVerticalGap(8);
        add(screenTable, formLayout.getConstraints(0, 1, -1, -3));
        add(inputPanel, formLayout.getConstraints(0, -2, -1, -2));
        inputLayout.setVerticalGap(12);
        add(btnReport, formLayout.getRightAlignedConstraints(-1, -1));

        screenTable.setPreferredSize(500, 90);
        screenTable.setDataBook(screenBook);
    }

    @Override
    public boolean isFinishAllowed() throws Exception
    {
        // Finishing needs this page to be active and at least one screen with both kinds of
        // action.
        return isActivated() && hasActions;
    }

    @Override
    public void activatePage() throws Throwable
    {
        super.activatePage();
        
        // ID of the application currently selected in the shared books; compared below to decide
        // whether to reload.
        Object id = getDataBook("applications").getValue("ID");
        
        // Revisiting the page with the same application keeps the loaded lists and selection as
        // they are.
        if (!CommonUtil.equals(id, lastApplicationId))
        {
            setErrorMessage(null);
            hasActions = false;
            
            // Closing and reopening the in-memory books empties them before they are refilled.
            screenBook.close();
            screenBook.open();
            
            importBook.close();
            importBook.open();
            
            saveBook.close();
            saveBook.open();
            
            // A previous load leaves the detail books read-only, so editing is switched back on
            // here so that rows can be inserted.
            importBook.setInsertEnabled(true);
            importBook.setUpdateEnabled(true);
            importBook.setDeleteEnabled(true);
            saveBook.setInsertEnabled(true);
            saveBook.setUpdateEnabled(true);
            saveBook.setDeleteEnabled(true);
            
            IDataBook dsBook = getDataBook("dataSources");
            // Looks for the first data source flagged SECURITYMANAGER = "Y"; if there is none, the
            // books stay empty, hasActions stays false and no error message is set.
            int dsRow = dsBook.searchNext(new Equals("SECURITYMANAGER", "Y"));
            
            if (dsRow >= 0)
            {
                RemoteDataBook dbScreenBook = (RemoteDataBook)getDataBook("dBWorkScreens");
                IDataBook      menuBook     = getDataBook("workScreens");
                IDataBook      actionBook   = getDataBook("workScreenActions");
                
                dsBook.setSelectedRow(dsRow);

                dbScreenBook.fetchAll();
                menuBook.fetchAll();
                
                // The current filter and sort settings are saved here and restored in the outer
                // finally block, so this page leaves the shared book as it found it.
                boolean       memFilter  = dbScreenBook.isMemFilter();
                boolean       memSort    = dbScreenBook.isMemSort();
                boolean       filter     = false;
                SortDefinition sort       = dbScreenBook.getSort();
                // Wildcard patterns that match action source text containing a call to
                // ProjXUtil.importFile( or to saveAllDataBooks().
                Like           importLike = new Like("SOURCE", "*ProjXUtil.importFile(*");
                Like           saveLike   = new Like("SOURCE", "*saveAllDataBooks()*");
                
                try
                {
                    // With memory sorting on, the fetched screens are ordered by TEXT, so screens
                    // are inserted in that order.
                    dbScreenBook.setMemFilter(true);
                    dbScreenBook.setMemSort(true);
                    dbScreenBook.setSort(new SortDefinition(new String [] {"TEXT"}));
                    
                    try
                    {
                        for (int row = 0, cnt = dbScreenBook.getRowCount(); row < cnt; row++)
                        {
                            IDataRow dataRow = dbScreenBook.getDataRow(row);
                            
                            // Module classes are skipped, and a screen is listed only if
                            // workScreens has a row with the same CLASSNAME.
                            if (!VisionXUtil.isModuleClass(dataRow.getValueAsString("CLASSNAME")))
                            {
                                int rowMenu = menuBook.searchNext(new Equals("CLASSNAME", dataRow.getValueAsString("CLASSNAME")));
                                
                                if (rowMenu >= 0)
                                {
                                    menuBook.setSelectedRow(rowMenu);                
                                
                                    // insert(false) adds the new row after the current one, which
                                    // keeps the rows in the TEXT order of the loop.
                                    screenBook.insert(false);
                                    screenBook.setValues(new String[] {"ID", "GROUP", "TITLE", "TEXT", "SCREENNAME", "CLASSNAME"}, 
                                                         new Object[] {dataRow.getValue("ID"), dataRow.getValueAsString("MENU_STRUCTURE"), 
                                                                       dataRow.getValueAsString("TEXT"), menuBook.getValueAsString("DESCRIPTION"), 
                                                                       menuBook.getValueAsString("NAME"), menuBook.getValueAsString("CLASSNAME")});
                                    
                                    // The flag is set before the first setFilter, so the finally
                                    // block clears the filter only if this loop changed it.
                                    filter = true;
                                    actionBook.setFilter(importLike);
                                    // Each action whose source matches the import pattern becomes
                                    // one importBook row that carries the screen ID and the action
                                    // name.
                                    actionBook.fetchAll();
    
                                    for (int actRow = 0, actCnt = actionBook.getRowCount(); actRow < actCnt; actRow++)
                                    {
                                        importBook.insert(false);
                                        importBook.setValues(new String[] {"SCR_ID", "ACTION"}, 
                                                             new Object[] {dataRow.getValue("ID"), actionBook.getDataRow(actRow).getValueAsString("NAME")});
                                    }
                                    
                                    // The inserted rows are stored before the filter switches to
                                    // the save pattern.
                                    importBook.saveAllRows();
    
                                    actionBook.setFilter(saveLike);
                                    actionBook.fetchAll();
                                    
                                    for (int actRow = 0, actCnt = actionBook.getRowCount(); actRow < actCnt; actRow++)
                                    {
                                        saveBook.insert(false);
                                        saveBook.setValues(new String[] {"SCR_ID", "ACTION"}, 
                                                           new Object[] {dataRow.getValue("ID"), actionBook.getDataRow(actRow).getValueAsString("NAME")});
                                    }
    
                                    saveBook.saveAllRows();
                                    
                                    // Counts cover only the current screen's detail rows. For
                                    // example, a screen with 2 import and 0 save actions adds
                                    // false, while one with 1 and 1 adds true, and the OR keeps
                                    // any earlier true.
                                    hasActions |= importBook.getRowCount() > 0 && saveBook.getRowCount() > 0;  
                                }
                            }
                        }                 
                    }
                    finally
                    {
                        if (filter)
                        {
                            actionBook.setFilter(null);
                        }
                    }
                }
                finally
                {
                    // Restored in reverse order of setting, even when the loop throws.
                    dbScreenBook.setSort(sort);
                    dbScreenBook.setMemSort(memSort);
                    dbScreenBook.setMemFilter(memFilter);
                }
                
                // Selecting the first screen makes the detail tables show its actions at once.
                screenBook.saveAllRows();
                screenBook.setSelectedRow(0);
                
                // Actions are listed alphabetically and then made read-only, so the tables only
                // display results.
                sort = new SortDefinition(new String [] {"ACTION"});
                
                importBook.setSort(sort);
                saveBook.setSort(sort);
                
                importBook.setInsertEnabled(false);
                importBook.setUpdateEnabled(false);
                importBook.setDeleteEnabled(false);
                // No action row is selected, which matches the tables that hide selection.
                importBook.setSelectedRow(-1);
                saveBook.setInsertEnabled(false);
                saveBook.setUpdateEnabled(false);
                saveBook.setDeleteEnabled(false);
                saveBook.setSelectedRow(-1);
                
                // Set only when a security-manager data source exists but no screen qualifies.
                if (!hasActions)
                {
                    setErrorMessage("Application contains no screens with import and save action!");
                }
            }
            
            // Stored even when no data source was found, so activating again with the same
            // application does not retry the load.
            lastApplicationId = id;
        }
    }
    
    /** {@inheritDoc} */
    public void init() throws Throwable
    {
        // Clearing the ID makes the next activatePage reload, unless the new ID also compares
        // equal to null.
        lastApplicationId = null;

        if (screenBook.isOpen())
        {
            screenBook.close();
        }
    }

    /**
     * Asks the server's deployment object to create the web service for the application name and
     * the DEPLOY_FEATURE wizard value, then passes the returned file to the launcher to be saved.
     */
    public void process() throws Throwable
    {
        AbstractVisionX visionX = getWizardManager().getVisionX();
        IFileHandle     handle  = (IFileHandle)visionX.getConnection().call("deployment", 
                                                                            "createWebService", 
                                                                            new Object [] {(String)getDataBook("applications").getValue("NAME"), 
                                                                                           getWizardData("DEPLOY_FEATURE")});
        
        visionX.getLauncher().saveFileHandle(handle);
    }
    
    /**
     * Builds the bean for the summary report, with APPNAME, TITLE and SERVICES. SERVICES holds one
     * bean per screen, each with SCREENTITLE and a PARAMS list of NAME/VALUE beans in a fixed
     * order: applicationName, userName, password, screenName, importAction, saveAction,
     * dataHandler.
     */
    private IBean buildReportBean() throws Exception
    {
        IDataBook dbApplications = getDataBook("applications");
        String applicationName = getDataBook("applications").getValueAsString("NAME");
        
        IBean bean = new Bean();
        bean.put("APPNAME",     applicationName);
        bean.put("TITLE",       dbApplications.getValue("TITLE"));
        
        List screenList = new ArrayUtil();

        // Walking the screens moves the selection, so the user's row is remembered here and
        // restored in finally.
        int selectedRow = screenBook.getSelectedRow();
        
        try
        {
            int rowCount = screenBook.getRowCount();
            for (int i = 0; i < rowCount; i++)
            {
                // Selecting row i makes the detail books show that screen's actions through the
                // master reference.
                screenBook.setSelectedRow(i);
                IBean screenBean = new Bean();
                screenBean.put("SCREENTITLE", screenBook.getValueAsString("TITLE"));
                
                List paramList = new ArrayUtil();

                IBean tmpBean = new Bean();
                tmpBean.put("NAME", "applicationName");
                tmpBean.put("VALUE", applicationName);
                paramList.add(tmpBean);

                tmpBean = new Bean();
                tmpBean.put("NAME", "userName");
                // Credentials are not known here, so translated placeholder text is shown in their
                // place.
                tmpBean.put("VALUE", translate("<Username>"));
                paramList.add(tmpBean);

                tmpBean = new Bean();
                tmpBean.put("NAME", "password");
                tmpBean.put("VALUE", translate("<Password>"));
                paramList.add(tmpBean);

                tmpBean = new Bean();
                tmpBean.put("NAME",  "screenName");
                tmpBean.put("VALUE", screenBook.getValueAsString("CLASSNAME"));
                paramList.add(tmpBean);

                // Joins action names with commas in their ACTION sort order. For example, rows
                // "loadData" and "readFile" give "loadData, readFile", and no rows give an empty
                // string.
                StringBuilder sbBuffer = new StringBuilder();

                int cntRows = importBook.getRowCount();
                for (int cnt = 0; cnt < cntRows; cnt++) 
                {
                    if (cnt > 0) 
                    {
                        sbBuffer.append(", ");
                    }
                    sbBuffer.append(importBook.getDataRow(cnt).getValueAsString("ACTION"));
                }
                
                tmpBean = new Bean();
                tmpBean.put("NAME",  "importAction");
                tmpBean.put("VALUE", sbBuffer.toString());
                paramList.add(tmpBean);

                // The builder is emptied so that it can be reused for the save actions.
                sbBuffer.setLength(0);

                cntRows = saveBook.getRowCount();
                for (int cnt = 0; cnt < cntRows; cnt++) 
                {
                    if (cnt > 0) 
                    {
                        sbBuffer.append(", ");
                    }
                    sbBuffer.append(saveBook.getDataRow(cnt).getValueAsString("ACTION"));
                }
                
                tmpBean = new Bean();
                tmpBean.put("NAME",  "saveAction");
                tmpBean.put("VALUE", sbBuffer.toString());
                paramList.add(tmpBean);

                tmpBean = new Bean();
                tmpBean.put("NAME",  "dataHandler");
                tmpBean.put("VALUE", translate("<Binary data>"));
                paramList.add(tmpBean);

                screenBean.put("PARAMS", paramList);
                screenList.add(screenBean);
            }
            
            // SERVICES is added only after every screen has been processed.
            bean.put("SERVICES", screenList);
        }
        finally
        {
            screenBook.setSelectedRow(selectedRow);
        }
        
        return bean;
    }
    
    /**
     * Handler for the Summary button: the server's rtfReport object creates the web-service
     * summary from the bean, and the launcher saves the returned file.
     */
    public void doReport() throws Throwable
    {
        AbstractVisionX visionX = getWizardManager().getVisionX();
        IFileHandle     handle  = (IFileHandle)visionX.getConnection().call("rtfReport", 
                                                                            "createWebServiceSummary", 
                                                                            new Object []{buildReportBean()});
        
        visionX.getLauncher().saveFileHandle(handle);
    }
    
}   // WebserviceImportPage
