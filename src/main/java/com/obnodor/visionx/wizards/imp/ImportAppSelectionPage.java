package com.obnodor.visionx.wizards.imp;

import com.obnodor.apps.components.ActionGroup;
import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.util.ThreadHandler;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.util.type.StringUtil.TextType;
import com.obnodor.visionx.AbstractVisionX;
import com.obnodor.visionx.DropManager;
import com.obnodor.visionx.EmbeddedApplication;
import com.obnodor.visionx.VisionX;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardPage;
import com.obnodor.visionx.wizards.WizardUtil;

import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.component.UIRadioButton;
import jvx.rad.genui.component.UITextField;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.control.UITable;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.io.IFileHandle;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IDataBook;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.condition.LikeIgnoreCase;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.type.bean.IBean;
import jvx.rad.ui.component.IToggleActionComponent;
import jvx.rad.ui.event.UIActionEvent;

/**
 * The <code>ImportAppSelectionPage</code> is responsible to upload an application archive as
 * well as selecting the import mode, which is the basic page in import wizard.
 */
public class ImportAppSelectionPage extends WizardPage
{
    /**
     * Standard panel layout.
     */
    private UIFormLayout layout = new UIFormLayout();
    
    /**
     * Label for archive upload.
     */
    private UILabel archiveLabel = new UILabel();
    
    /**
     * Label for in import mode selection step.
     */
    private UILabel selectApplicationLabel = new UILabel();
    
    /**
     * Table showing all available applications.
     */
    private UITable applicationTable = new UITable();
    
    /**
     * Readonly file name field to show uploaded archive file.
     */
    private UITextField fileNameField = new UITextField();

    /**
     * Rado button for creating an import as a new application.
     */
    private UIRadioButton importNewRadio;

    /**
     * Rado button for adding application data to an existing application.
     */
    private UIRadioButton changeExistingRadio;

    /**
     * The application data book.
     */
    IDataBook applicationBook;

    /**
     * The archive internal application name.
     */
    private DataRow nameRow;
    
    /**
     * Editor bound to the NAME column of nameRow; it saves immediately, so every keystroke reaches
     * doChangeAppName.
     */
    private UIEditor nameEditor;
    
    private UILabel nameLabel;
    
    /**
     * The search button for file uploads.
     */
    private UIButton searchButton;
    
    /**
     * Handle to uploaded archive file
     */
    private IFileHandle uploadedFile = null;
    
    /**
     * Groups the two radios so exactly one is selected; index 0 is "new", index 1 is "change
     * existing".
     */
    private ActionGroup typeGroup;
    
    /**
     * The application name as selected in apps.
     */
    String applicationName;
    
    /**
     * Flag for checking whether application contains errors
     */
    private boolean importSucceeded = true;
    
    /**
     * Creates the application selection and import page of the import wizard.
     * 
     * @param pWizard the wizard
     * @throws Exception if building the UI failed
     */
    public ImportAppSelectionPage(Wizard pWizard) throws Exception
    {
        super(pWizard);
        
        setName("Configure Import");
        
        archiveLabel.setText("Application archive");
        selectApplicationLabel.setText("Select Application");
        
        fileNameField.setEnabled(false);
        fileNameField.setColumns(15);
        
        searchButton = new UIButton("Search...");
        searchButton.setBackground(null);
        searchButton.eventAction().addListener(this, "doUpload");
        
        importNewRadio = new UIRadioButton("Import as new application");
        
        changeExistingRadio = new UIRadioButton("Change an existing application");
        
        typeGroup = new ActionGroup(new IToggleActionComponent[] {importNewRadio, changeExistingRadio});
        // Setting the selected index programmatically also fires doRadioChanged, so code that
        // calls setSelectedIndex gets updateControls and validation for free.
        typeGroup.setAutoDispatchActionEventOnSetSelect(true);
        typeGroup.eventAction().addListener(this, "doRadioChanged");

        applicationTable.setPreferredSize(0, 190);
        
        RowDefinition roiLocal = new RowDefinition();
        roiLocal.addColumnDefinition(new ColumnDefinition("NAME"));
        
        nameRow = new DataRow(roiLocal);
        // Any NAME change, typed or set in code, is normalized and validated by doChangeAppName.
        nameRow.eventValuesChanged().addListener(this, "doChangeAppName");

        nameRow.addControl(this);
        
        nameLabel = new UILabel("Application name");
        nameEditor = new UIEditor();
        nameEditor.setDataRow(nameRow);
        nameEditor.setColumnName("NAME");
        
        nameEditor.setSavingImmediate(true);
        
        setLayout(layout);
        
        // Line 1

        add(archiveLabel, layout.getConstraints(0, 0));
        add(fileNameField, layout.getConstraints(1, 0));
        add(searchButton, layout.getVCenterConstraints(2, 0));
        
        // Line 2

        layout.setVerticalGap(20);
        
        add(importNewRadio, layout.getConstraints(0, 1, -1, 1));

        // Line 3

        layout.setVerticalGap(5);
        
        add(nameLabel, layout.getConstraints(0, 2));
        add(nameEditor, layout.getConstraints(1, 2));
        
        // Line 4
        layout.setVerticalGap(10);

        add(changeExistingRadio, layout.getConstraints(0, 3, -1, 3));
        
        // Line 5
        layout.setVerticalGap(2);

        add(applicationTable, layout.getConstraints(0, 4, -1, -1));
    }

    /**
     * {@inheritDoc}
     */
    public void activatePage() throws Throwable
    {
        AbstractVisionX app = getWizardManager().getVisionX();

        // Configure drag/drop support for zip archives.
        if (getWizardData("EXTERNAL_FILEHANDLE") == null && app instanceof VisionX)
        {
            // Set up drop manager for archive drops.
            DropManager dropManager = ((VisionX)app).getDropManager();
            // Both the page and the file field accept dropped zip files, routed to doAfterUpload
            // like a file chosen by dialog.
            dropManager.addTarget(this, this, "doAfterUpload", "zip");
            dropManager.addTarget(fileNameField, this, "doAfterUpload", "zip");
        }

        importSucceeded = true;
        
        searchButton.setEnabled(true);
        
        // Do not reset the import table if data file has already been imported.
        // Import table is scrolled to last import app. Any refresh will reset
        // this selection.
        if (getWizardData("IMPORT_DATAFILE") == null)
        {
            // The previous copy still holds this page as a control and listener; detaching before
            // close keeps stale books from calling back into the page.
            if (applicationBook != null)
            {
                applicationBook.removeControl(this);
                applicationBook.eventAfterRowSelected().removeListener(this);
                applicationBook.close();
            }
                
            // A copy of "applications" is used, so the filter, read-only flag and column view
            // below do not alter the shared book.
            applicationBook = copyDataBook(getDataBook("applications"));
            // Only rows with LOCKED = "N" can be chosen as a target for "change existing".
            applicationBook.setFilter(new Equals("LOCKED", "N"));
            applicationBook.setReadOnly(true);
            applicationBook.eventAfterRowSelected().addListener(this, "doTableChanged");
            applicationBook.addControl(this);
        
            applicationBook.getRowDefinition().getColumnView(null).addColumnNames(0, new String[] {"NAME"});
            applicationBook.getRowDefinition().getColumnDefinition("TITLE").setWidth(300);
            
            applicationTable.setDataBook(applicationBook);
            
            fileNameField.setText(null);
            nameRow.setValue("NAME", null);
            // Resetting to index 0 dispatches doRadioChanged, which needs applicationBook already
            // set up above.
            typeGroup.setSelectedIndex(0);
            uploadedFile = null;
            
            updateControls();
            
            if (getWizardData("EXTERNAL_FILEHANDLE") != null)
            {
                searchButton.setEnabled(false);
                // An externally supplied archive is uploaded on a separate thread; the search
                // button stays disabled so a second upload cannot start alongside it.
                ThreadHandler.start(new ExternalUploadRunnable(this));
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void cancelPage() throws Throwable
    {
        AbstractVisionX app = getWizardManager().getVisionX();
        
        // If drag/drop has been configured, it has to be removed now.
        if (app instanceof VisionX)
            ((VisionX)app).getDropManager().removeAllTargets();
    
        super.cancelPage();
    }

    /**
     * {@inheritDoc}
     */
    public void finishPage() throws Throwable
    {
        AbstractVisionX app = getWizardManager().getVisionX();

        // If drag/drop has been configured, it has to be removed now.
        if (app instanceof VisionX)
            ((VisionX)app).getDropManager().removeAllTargets();
        
        super.finishPage();
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean isFinishAllowed() throws Exception
    {
        // Finish not allowed if insert radio is selected, but no valid name is entered
        // or if change is selected but no table row.
        // And finish is only allowed if archive has been uploaded.
        return ((importNewRadio.isSelected() && nameRow.getValue("NAME") != null) ||
                (changeExistingRadio.isEnabled() && changeExistingRadio.isSelected() && applicationBook.getSelectedRow() >= 0)) &&
                getWizardData("IMPORT_DATAFILE") != null;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isForwardAllowed() throws Exception
    {
        // Forward is allowed if... 
        //   * "change existing" is selected
        //   * "new" is selected and ...
        //     * wizard has more pages
        //     * finish is allowed
        return (changeExistingRadio.isSelected() || !getWizard().isLastWizardPage(this)) &&
        		isFinishAllowed();
    }
    
    /**
     * Initializes the application name from the wizard data.
     */
    public void init()
    {
    	applicationName = (String) getWizardData("APPLICATION_NAME");
    }
    
    /**
     * Imports the uploaded archiv file into the application
     * 
     * @throws Throwable if import failed
     */
    public void processImport() throws Throwable
    {
        AbstractVisionX app = getWizardManager().getVisionX();

        // Scroll to application after the import.
        String selectedId = (String)getWizardData("APPLICATION_NAME");
        
        try
        {
            // The result is cast to Boolean and unboxed, so a null return throws a
            // NullPointerException here; the finally block still reloads the applications.
            importSucceeded = (Boolean)app.getConnection().call("repository", "importArchive", new Object[] {selectedId, uploadedFile, (String)getWizardData("IMPORT_DATAFILE")});
        }
        finally
        {
            // Always reload applications.
            IDataBook dbApplications = getDataBook("applications");
            dbApplications.reload();
            
            // Scroll to selected app.
            int selectedRow = dbApplications.searchNext(new Equals("ID", selectedId));
            // A negative result means the imported id was not found after reload; then nothing is
            // selected or scrolled.
            if (selectedRow >= 0)
            {
                dbApplications.setSelectedRow(selectedRow);
                
                // Reloads connections
                getDataBook("dataSources").reload();
    
                // Selected app imported. Scroll to.
                if (app instanceof VisionX)
                    ((VisionX)app).scrollToApplication(selectedId);
            }
        }
    }

    /**
     * Removes the temporary zip file created on the server.
     * 
     * @throws Throwable if operation failed
     */
    public void processCleanup() throws Throwable
    {
        AbstractVisionX app = getWizardManager().getVisionX();
        
        // Passes the server-side data name and config name returned by checkImport; both are null
        // if no upload succeeded.
        app.getConnection().call("repository", "cleanup", new Object[] {(String)getWizardData("IMPORT_DATAFILE"), (String)getWizardData("IMPORT_DATASOURCE")});
    }
    
    /**
     * Checks for successfull import and reloads all cached books.
     * 
     * @throws Throwable if check failed
     */
    public void processCheckImport() throws Throwable
    {
        AbstractVisionX app = getWizardManager().getVisionX();

        // Inform user about archives with errors.
        if (!importSucceeded)
        {
            app.showInformation(null, "Application was imported but has errors!");
        }
        
        for (String bookName : EmbeddedApplication.RELOAD_BOOKS)
        {
            getDataBook(bookName).reload();
        } 
    }
    
    /**
     * Updates the component's state based on archiv selection.
     * 
     * @throws ModelException if selection failed
     */
    private void updateControls() throws ModelException
    {
        // Applications available, or import as new application has been selected.
        boolean appsAvailable = applicationBook.getRowCount() > 0;
        // A database-only archive cannot become a new application, so "new" is disabled and only
        // "change existing" remains.
        boolean dbOnly = "Y".equals(getWizardData("IMPORT_DB_ONLY"));
        String zipFile = (String)getWizardData("IMPORT_DATAFILE");
        
        importNewRadio.setEnabled(zipFile != null && !dbOnly);
        changeExistingRadio.setEnabled(zipFile != null && appsAvailable);
        applicationTable.setEnabled(zipFile != null && appsAvailable);

        boolean importEnabled = importNewRadio.isSelected();

        // Selecting "new" clears the table selection, so isFinishAllowed cannot pass on a leftover
        // row.
        if (importEnabled)
            applicationBook.setSelectedRow(-1);
        
        nameLabel.setEnabled(zipFile != null &&  importEnabled && !dbOnly);
        nameEditor.setEnabled(zipFile != null &&  importEnabled && !dbOnly);
    }

    /**
     * Validates the current controls selection and stores the entered name or the
     * selected application id under "APPLICATION_NAME" in the wizard data.
     * 
     * @throws ModelException if selection failed
     */
    private void validateSelection() throws ModelException
    {
        // Validates import fata row value. Import row requires a valid application
        // name and doesn't allow twins.
        if (importNewRadio.isSelected())
        {
            String name = nameRow.getValueAsString("NAME");
            
            // Import name has to be entered and must be different from already
            // available application names.
            if (getWizardData("IMPORT_DATAFILE") != null && name == null)
            {
                setErrorMessage("Application name is required!");
                return;
            }
            
            // LikeIgnoreCase rejects a name that matches an existing one regardless of case; with
            // no file uploaded the name may be null here.
            if (getDataBook("applications").searchNext(new LikeIgnoreCase("NAME", name)) >= 0)
            {
                setErrorMessage("Application is already available!");
                return;
            }
        }
        
        // Store application name for later import.
        if (importNewRadio.isSelected())
            setWizardData("APPLICATION_NAME", nameRow.getValueAsString("NAME"));
        else
            setWizardData("APPLICATION_NAME", applicationBook.getValueAsString("ID"));
        
        setErrorMessage(null);
    }    
    
    /**
     * Callback action to start the FileHandle Dialog
     * 
     * @throws Throwable if dialog can't be shown
     */
    public void doUpload() throws Throwable
    {
        AbstractVisionX visionX = getWizardManager().getVisionX();

        visionX.getLauncher().getFileHandle(this, "doAfterUpload", "Select an Application archive");
    }
    
    /**
     * Callback methode to handle selected file
     * 
     * @param pFileHandle FileHandle to handle selected file
     * @throws Throwable if upload failed
     */
    public void doAfterUpload(IFileHandle pFileHandle) throws Throwable
    {
        AbstractVisionX visionX = getWizardManager().getVisionX();
        
        try
        {
            // Update wizard data and available import application names.
            String fileName = pFileHandle.getFileName();
            // The archive file name without its extension becomes the proposed application name
            // and datasource name, for example "shop.zip" gives "shop".
            String nodeName = FileUtil.removeExtension(fileName);

            // Check uploaded archive for validity.
            IBean result = (IBean)visionX.getConnection().call("repository", "checkImport", new Object[] {pFileHandle});
            
            // Wizard data required for finish action.
            setWizardData("IMPORT_DATAFILE", result.get("DATA_NAME"));
            setWizardData("IMPORT_DATASOURCE_NAME", nodeName);
            setWizardData("IMPORT_DATASOURCE", result.get("CONFIG_NAME"));
            
            setWizardData("IMPORT_DATABASE", CommonUtil.nvl(result.get("DATABASE"), "N"));
            setWizardData("IMPORT_DATABASE_XML", CommonUtil.nvl(result.get("DB_XML"), "N"));
            setWizardData("IMPORT_DATABASE_DBD", CommonUtil.nvl(result.get("DB_DBD"), "N"));
            String dbOnly = (String)result.get("DB_ONLY");
            setWizardData("IMPORT_DB_ONLY", dbOnly);
            // A database-only archive forces "change existing", which through auto-dispatch runs
            // doRadioChanged.
            if ("Y".equals(dbOnly))
                typeGroup.setSelectedIndex(1);
            
            uploadedFile = pFileHandle;
            
            // Searches for a possible application with given id.
            WizardUtil.selectApplicationIfExists(this, applicationBook, nodeName, true, true);
            
            fileNameField.setText(fileName);
            // Set last, so doChangeAppName normalizes and validates the proposed name after the
            // wizard data is complete.
            nameRow.setValue("NAME", nodeName);
        }
        catch (Throwable ex)
        {
            // On failure all upload state is cleared before rethrowing, so finish stays disabled.
            fileNameField.setText(null);
            uploadedFile = null;
            setWizardData("IMPORT_DATAFILE", null);
            setWizardData("IMPORT_DATASOURCE", null);
            setWizardData("IMPORT_DATABASE", null);
            setWizardData("IMPORT_DB_ONLY", null);
            
            throw ex;
        }
        finally
        {
            // Runs on success and failure, so the radios and editor always reflect whether
            // IMPORT_DATAFILE is set.
            updateControls();
            notifyRepaint();
        }
    }
    
    /**
     * Callback method called whenever import type changes.
     *
     * @param pEvent the radio change action event
     * @throws Exception if update failed
     */
    public void doRadioChanged(UIActionEvent pEvent) throws Exception
    {
        updateControls();
        notifyRepaint();

        // APPLICATION_NAME must be stored before IMPORT_SELECTED_TYPE changes, since listeners of
        // that type may depend on it.
        validateSelection();
        
        if (typeGroup.getSelectedIndex() == 1)
            setWizardData("IMPORT_SELECTED_TYPE", "IMPORT_TYPE_EXISTING");
        else
            setWizardData("IMPORT_SELECTED_TYPE", "IMPORT_TYPE_NEW");
    }
    
    /**
     * Callback method called whenever row in application table changed. Will ensure
     * a correct validation.
     * 
     * @throws Exception if udpate failed
     */
    public void doTableChanged() throws Exception
    {
        // Picking a row switches to "change existing"; clearing it switches back to "new".
        if (applicationBook.getSelectedRow() >= 0)
            typeGroup.setSelectedIndex(1);
        else
            typeGroup.setSelectedIndex(0);
        
        updateControls();
        
        validateSelection();
    }
    

    /**
     * Callback method called whenever application name was changed. Will ensure that
     * entered text is a valid programmatic value.
     *
     * @param pEvent the data row event object
     * @throws Exception if visionx name convert fails
     */
    public void doChangeAppName(DataRowEvent pEvent) throws Exception
    {
        // Strips everything but letters and digits, for example "my-app 2" becomes "myapp2";
        // setting the value again triggers this listener once more, which is harmless because the
        // cleaned text is stable.
        String name = StringUtil.getText(pEvent.getChangedDataRow().getValueAsString("NAME"), TextType.LettersDigits);
        pEvent.getChangedDataRow().setValue("NAME", name);
        
        validateSelection();
    }
}
