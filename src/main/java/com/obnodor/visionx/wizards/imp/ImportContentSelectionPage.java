package com.obnodor.visionx.wizards.imp;

import com.obnodor.apps.util.DataBookUtil;
import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardPage;

import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.control.UITable;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IDataBook;
import jvx.rad.model.ModelException;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.ui.layout.IFormLayout.IConstraints;

/**
 * The <code>ImportContentSelectionPage</code> is responsible to show selected archive entries and 
 * to make it possible to remove entries from being imported.
 */
public class ImportContentSelectionPage extends WizardPage
{
    /**
     * Panel layout, layout.
     */
    private UIFormLayout layout = new UIFormLayout();
    
    /**
     * Label for server config and application marker adjust settings.
     */
    private UILabel label = new UILabel();

    /**
     * Table showing all available configuration entries in internal configuration file.
     */
    private UITable contentTable = new UITable();
    
    /**
     * The data book storing translated data book content.
     */
    private IDataBook contentBook;
    
    /**
     * Creates the content selection page.
     * 
     * @param pWizard the wizard
     * @throws Exception if UI generation failed
     */
    public ImportContentSelectionPage(Wizard pWizard) throws Exception
    {
        super(pWizard);
        
        setName("Content selection");
        
        label.setText("Select required content");
        
        // Caps the table size so a long content list scrolls rather than growing the page.
        contentTable.setMaximumSize(400, 250);
        
        UIButton selectAll = new UIButton("All");
        selectAll.setBackground(null);
        selectAll.setMargins(3, 8, 3, 8);
        selectAll.setImage(UIImage.getImage("CHECK_YES_SMALL"));        
        selectAll.eventAction().addListener(this, "doSelectAll");

        UIButton selectNone = new UIButton("None");
        selectNone.setBackground(null);
        selectNone.setMargins(3, 8, 3, 8);
        selectNone.setImage(UIImage.getImage("CHECK_SMALL"));
        selectNone.eventAction().addListener(this, "doSelectNone");
        
        // Overwrite bottom offset of the layout.
        layout.setAnchorConfiguration("b-2=-8");        
        setLayout(layout);

        // Line 0
        
        add(label, layout.getConstraints(0, 0));

        // Line 1
        layout.setVerticalGap(15);
        
        add(contentTable, layout.getConstraints(0, 1, -1, -2));
    
        // Line 2
        add(selectAll, layout.getLeftAlignedConstraints(0, -1));
        
        // The "None" button is placed ten pixels to the right of "All", sharing its top and bottom
        // anchors.
        IConstraints lastConstraints = layout.getConstraints(selectAll);
        add(selectNone, 
                layout.getConstraints(lastConstraints.getTopAnchor(), 
                                      layout.createAnchor(lastConstraints.getRightAnchor(), 10),
                                      lastConstraints.getBottomAnchor(), 
                                      null));        
    }
    
    /**
     * {@inheritDoc}
     */
    public void activatePage() throws Throwable
    {
        String dataName = (String)getWizardData("IMPORT_DATAFILE");

        String contentName;
        
        if (contentBook != null)
            contentName = contentBook.getName();
        else
            contentName = null;
        
        // Create internal content data book to show selected content
        // and managing restore settings.
        if (!CommonUtil.equals(dataName, contentName))
        {
            if (contentBook != null)
            {
                contentBook.removeControl(this);
                contentBook.close();
            }
            
            contentBook = new RemoteDataBook();
            contentBook.getRowDefinition().addColumnDefinition(new ColumnDefinition("CONTENT_TRANSLATED"));
            contentBook.setDataSource(getDataBook("applications").getDataSource());
            // The book's name is the server-side data file name, which is what identifies the
            // archive content on the server.
            contentBook.setName(dataName);
            contentBook.setInsertEnabled(false);
            contentBook.setDeleteEnabled(false);
            
            contentBook.open();
                            
            // Set the visible columns according to the import type.
            doImportTypeChanged("IMPORT_SELECTED_TYPE", null, getWizardData("IMPORT_SELECTED_TYPE"));
            
            // Fetch all content rows and listen for selection changes.
            contentBook.fetchAll();
            // The listener is added after fetchAll so loading rows does not trigger selection
            // handling.
            contentBook.eventValuesChanged().addListener(this, "doSelectionChanged");
            
            translate(contentBook, new String[] {"CONTENT"}, new String[] {"CONTENT_TRANSLATED"});
    
            contentBook.getRowDefinition().getColumnDefinition("CONTENT_TRANSLATED").setLabel("Content");
            contentBook.getRowDefinition().getColumnDefinition("CONTENT_TRANSLATED").setWidth(360);
            contentBook.getRowDefinition().getColumnDefinition("CONTENT_TRANSLATED").setReadOnly(true);
            
            contentBook.addControl(this);
            
            contentTable.setDataBook(contentBook);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void finishPage() throws Throwable
    {
        // Explicitily save content book, even when user hasn't enter a line.
        contentBook.saveAllRows();
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean isForwardAllowed() throws Exception
    {
        // Allow "forward" only if at least a single content entry
        // has been selected.
        
        // If no content book is available, simply allow continuation.
        if (contentBook != null)
        {
            int rowCount = contentBook.getRowCount();
            
            for (int i = 0; i < rowCount; i++)
                if (!"N".equals(contentBook.getDataRow(i).getValueAsString("SELECTED")))
                    return true;
            
            return false;
        }
        
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isFinishAllowed() throws Exception
    {
        return isForwardAllowed();
    }
    
    /**
     * Register page in import type changed event.
     */
    public void init()
    {
        // Column visibility follows later type changes on the first page without reactivating this
        // page.
        getWizardManager().eventWizardData("IMPORT_SELECTED_TYPE").addListener(this, "doImportTypeChanged");
    }
    
    /**
     * Updates table data appropriately when selection was changed
     * 
     * @param pDataEvent event object describing the change
     * @throws ModelException if operation failed
     */
    public void doSelectionChanged(DataRowEvent pDataEvent) throws ModelException
    {
        if (pDataEvent.isChangedColumnName("SELECTED"))
        {
            // While importing as a new application, the server configuration
            // entry follows the selection of the database entry.
            if ("IMPORT_TYPE_NEW".equals(getWizardData("IMPORT_SELECTED_TYPE")) &&
                "DATABASE".equals(pDataEvent.getChangedDataRow().getValueAsString("ID")))
            {
                // For a new application, the server configuration row is tied to the database row.
                Equals fSrvApp = new Equals("ID", "SERVERAPPCONFIG");
                
                int iRow = contentBook.searchNext(fSrvApp);
                
                if (iRow >= 0)
                {
                    // Selection is saved and restored because setValues acts on the selected row,
                    // and the user's current row must remain selected.
                    DataBookUtil.storeSelection(contentBook);
                    
                    try
                    {
                        if ("Y".equals(pDataEvent.getChangedDataRow().getValueAsString("SELECTED")))
                        {
                            // When server app file was restored, set according columns to "Y",
                            // transfer old datasource into import datasource again so that 
                            // import code imports the datasource.
                            contentBook.setSelectedRow(iRow);
                            contentBook.setValues(new String[] {"SELECTED", "CAN_CHANGE"}, new String[] {"Y", "N"});
                            // Reselecting the database restores the datasource that was set aside
                            // when the configuration was deselected; without one, it is kept.
                            if (getWizardData("OLD_DATASOURCE") != null)
                            {
                                setWizardData("IMPORT_DATASOURCE", getWizardData("OLD_DATASOURCE"));
                                setWizardData("OLD_DATASOURCE", null);
                            }
                        }
                        else
                        {
                            // Otherwise the server configuration may be changed.
                            contentBook.setSelectedRow(iRow);
                            contentBook.setValue("CAN_CHANGE", "Y");
                        }
                    }
                    finally
                    {
                        DataBookUtil.restoreSelection(contentBook);
                    }
                }
            }
            
            if (!"Y".equals(pDataEvent.getChangedDataRow().getValueAsString("CAN_CHANGE")))
            {
                // Rows that cannot change revert to their previous SELECTED value, so the user
                // cannot toggle them.
                pDataEvent.getChangedDataRow().setValue("SELECTED", pDataEvent.getOriginalDataRow().getValue("SELECTED"));
            }
            else
            {
                // Reset a forced selection.
                if ("Y!".equals(pDataEvent.getChangedDataRow().getValue("SELECTED")))
                    pDataEvent.getChangedDataRow().setValue("SELECTED", "N");
            }
                
            if ("Y".equals(pDataEvent.getChangedDataRow().getValueAsString("CAN_CHANGE")))
            {
                if ("SERVERAPPCONFIG".equals(pDataEvent.getChangedDataRow().getValueAsString("ID")))
                {
                    if (!"Y".equals(pDataEvent.getChangedDataRow().getValueAsString("SELECTED")))
                    {
                        // Deselecting the server configuration keeps its datasource in
                        // OLD_DATASOURCE so it can be restored on reselection.
                        setWizardData("OLD_DATASOURCE", getWizardData("IMPORT_DATASOURCE"));
                        setWizardData("IMPORT_DATASOURCE", null);
                    }
                    else
                    {
                        setWizardData("IMPORT_DATASOURCE", getWizardData("OLD_DATASOURCE"));
                        setWizardData("OLD_DATASOURCE", null);
                    }
                }
                else if ("DATABASE".equals(pDataEvent.getChangedDataRow().getValueAsString("ID")))
                {
                    if (!"Y".equals(pDataEvent.getChangedDataRow().getValueAsString("SELECTED")))
                        setWizardData("IMPORT_DATABASE", "N");
                    else
                        setWizardData("IMPORT_DATABASE", "Y");
                }
            }
        }        
        else if (pDataEvent.isChangedColumnName("CLEANUP"))
        {
            // "N!" marks a cleanup value that is locked; once locked it stays "N!", and a user
            // change to "N!" becomes "Y".
            if ("N!".equals(pDataEvent.getOriginalDataRow().getValue("CLEANUP")))
                pDataEvent.getChangedDataRow().setValue("CLEANUP", "N!");
            else if ("N!".equals(pDataEvent.getChangedDataRow().getValue("CLEANUP")))
                pDataEvent.getChangedDataRow().setValue("CLEANUP", "Y");
        }
    }
    
    /**
     * Selects all content rows.
     * 
     * @throws ModelException if selection failed
     */
    public void doSelectAll() throws ModelException
    {
        int selRow = contentBook.getSelectedRow();
        try
        {
            int rowCount = contentBook.getRowCount();
            
            for (int i = 0; i < rowCount; i++)
            {
                contentBook.setSelectedRow(i);
                contentBook.setValue("SELECTED", "Y");
            }
        }
        finally
        {
            // The previously selected row is restored even if a setValue fails midway.
            contentBook.setSelectedRow(selRow);
        }
    }
    
    /**
     * Deselects all content rows.
     * 
     * @throws ModelException if deselection failed 
     */
    public void doSelectNone() throws ModelException
    {
        int selRow = contentBook.getSelectedRow();
        try
        {
            int rowCount = contentBook.getRowCount();
            
            for (int i = 0; i < rowCount; i++)
            {
                contentBook.setSelectedRow(i);
                contentBook.setValue("SELECTED", "N");
            }
        }
        finally
        {
            contentBook.setSelectedRow(selRow);
        }
    }

    /**
     * Changes the visible columns based on import type. The cleanup column is only
     * shown when importing into an existing application.
     * 
     * @param pDataName the name of changed wizard data
     * @param pOldValue the old value
     * @param pNewValue the change value
     */
    public void doImportTypeChanged(String pDataName, Object pOldValue, Object pNewValue)
    {
        if (contentBook != null)
        {
            // Uses reference equality with the literal; it holds only when the value is the same
            // interned string, as when set from a literal in ImportAppSelectionPage.
            if ("IMPORT_TYPE_EXISTING" == pNewValue)
                contentBook.getRowDefinition().getColumnView(null).setColumnNames(new String[] {"SELECTED", "CLEANUP", "CONTENT_TRANSLATED"});
            else
                contentBook.getRowDefinition().getColumnView(null).setColumnNames(new String[] {"SELECTED", "CONTENT_TRANSLATED"});
        }
    }
}
