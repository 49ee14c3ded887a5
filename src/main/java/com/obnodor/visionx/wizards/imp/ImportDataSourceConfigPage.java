package com.obnodor.visionx.wizards.imp;

import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.rad.model.remote.RemoteDataSource;
import com.obnodor.visionx.util.SharedUtil;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardPage;
import com.obnodor.visionx.wizards.datasource.ApplicationDataSourcePage;

import javax.swing.JComponent;

import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIDimension;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.container.UISplitPanel;
import jvx.rad.genui.control.UITable;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.IDataBook.WriteBackIsolationLevel;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.ui.event.UIActionEvent;

/**
 * Wizard page that shows a table with all available datasources to import and lets the user configure the
 * account data for each datasource.
 */
public class ImportDataSourceConfigPage extends WizardPage
{

    /** The application datasource page. */
    private ApplicationDataSourcePage    sourcePage;

    /** The remote datasource for the datasource databook. */
    private RemoteDataSource             dataSource;

    /** The databook with the datasources names of the import file. */
    private RemoteDataBook               dataBook;

    /** True as long as the wizard is active and we want to update dataBook. */
    private boolean                      updating        = false;

    /** True if the user can't choose between new or existing user/role. */
    private boolean                      forceNewDbUser  = false;

    /** The table to choose the new account data. */
    private UITable                      table           = new UITable();

    /**
     * Creates a new instance of <code>ImportDataSourceConfigPage</code>.
     *
     * @param pWizard the wizard
     * @throws Exception it there is a problem creating the ui components
     */
    public ImportDataSourceConfigPage(Wizard pWizard) throws Exception
    {
        super(pWizard);

        setName("Check Datasources");

        dataSource = new RemoteDataSource(getWizardManager().getVisionX().getConnection());

        // Write-back is set on the datasource before it is opened, so every databook bound to it
        // shares that isolation level from the first fetch.
        dataSource.setWritebackIsolationLevel(WriteBackIsolationLevel.DATASOURCE);
        dataSource.open();
        
        dataBook = new RemoteDataBook();
        dataBook.setDataSource(dataSource);

        UILabel description = new UILabel("Check and modify the configuration of available datasources.");

        UIFormLayout layout = new UIFormLayout();
        setLayout(layout);

        table.setDataBook(dataBook);
        table.setPreferredSize(120, 200);
        table.setSortOnHeaderEnabled(false);

        sourcePage = new ApplicationDataSourcePage(getWizard());
        sourcePage.setDescriptionVisible(false);
        sourcePage.setMinimumSize(new UIDimension(280, 245));
        sourcePage.setEditVisible(true);
        sourcePage.setOpenShiftVisible(true);
        // Connection and selection changes of the embedded page are handled by doConnectionChanged
        // and doSelectionChanged, which copy them into the selected row of dataBook.
        sourcePage.eventConnectionChanged().addListener(this, "doConnectionChanged");
        sourcePage.eventSelectionChanged().addListener(this, "doSelectionChanged");
        ((UIFormLayout)sourcePage.getRootLayout()).setMargins(0, 5, 0, 0);
        ((UIFormLayout)sourcePage.getLayout()).setMargins(0, 0, 0, 0);

        UIBorderLayout borderLayout = new UIBorderLayout();
        borderLayout.setMargins(0, 0, 0, 3);

        UIPanel tableWrapper = new UIPanel(borderLayout);
        tableWrapper.add(table, UIBorderLayout.CENTER);

        UISplitPanel splitPanel = new UISplitPanel();
        // Divider alignment 0 keeps the table on the left at its own size, and the datasource page
        // takes the remaining width.
        splitPanel.setDividerAlignment(UISplitPanel.DIVIDER_TOP_LEFT);
        splitPanel.setFirstComponent(tableWrapper);
        splitPanel.setSecondComponent(sourcePage);
        splitPanel.setBackground(null);

        // The border is cleared only when the Swing resource is a JComponent; other resources keep
        // their default border.
        if (splitPanel.getResource() instanceof JComponent)
        {
            ((JComponent)splitPanel.getResource()).setBorder(null);
        }

        add(description, layout.getConstraints(0, 0, -1, 0));

        layout.setVerticalGap(8);
        add(splitPanel, layout.getConstraints(0, 1, -1, -1));
        setPreferredSize(570, 390);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void activatePage() throws Throwable
    {
        super.activatePage();
        sourcePage.activatePage();
        sourcePage.setIgnoreIntersectingProjX(getWizard().isLastWizardPage(this));

        // Listeners are added on every activation and removed again in cancelPage and finishPage,
        // so each visible phase has exactly one registration.
        dataBook.eventAfterRowSelected().addListener(this, "doAfterRowSelected");
        sourcePage.getDataRow().eventValuesChanged().addListener(this, "doValueChanged");

        // With a forced new user, the stored connection of the row is not loaded;
        // checkNewDataSource fills the row from the page instead.
        if (!forceNewDbUser)
        {
            doAfterRowSelected();
        }

        // updating is set only after the row is loaded, so values shown while the stored data
        // loads are not written back into the row they came from.
        updating = true;

        if (forceNewDbUser)
        {
            checkNewDataSource();
        }
        else
        {
            updateAccountData();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void cancelPage() throws Throwable
    {
        super.cancelPage();
        updating = false;
        // The listeners are removed and updating is cleared before the embedded page is cancelled,
        // so its resets do not write into dataBook.
        dataBook.eventAfterRowSelected().removeListener(this);
        sourcePage.getDataRow().eventValuesChanged().removeListener(this);
        sourcePage.cancelPage();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void finishPage() throws Throwable
    {
        super.finishPage();
        updating = false;
        dataBook.eventAfterRowSelected().removeListener(this);
        sourcePage.getDataRow().eventValuesChanged().removeListener(this);
        sourcePage.finishPage();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getErrorMessage() throws Throwable
    {
        String errorMessage = super.getErrorMessage();

        if (errorMessage != null)
        {
            return errorMessage;
        }

        return sourcePage.getErrorMessage();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isForwardAllowed() throws ModelException
    {
        // Forward requires every row to be "Y" in VALID; "N" and "X" block it, and an empty book
        // allows it.
        int rowCount = dataBook.getRowCount();
        IDataRow dataRow;
        
        for (int i = 0;i < rowCount; i++)
        {
            dataRow = dataBook.getDataRow(i);

            if (!"Y".equals(dataRow.getValueAsString("VALID")))
            {
                return false;
            }
        }

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFinishAllowed() throws ModelException
    {
        return isForwardAllowed();
    }

    /**
     * Initializes this page. Must be called before the page is shown for the first time.
     *
     * @throws Throwable if there is an exception
     */
    public void init() throws Throwable
    {
        if (dataBook != null)
        {
            // dataBook is always set in the constructor, so this close only reopens the book for a
            // new IMPORT_DATASOURCE name.
            dataBook.close();
        }

        dataBook.setName((String)getWizardData("IMPORT_DATASOURCE"));
        dataBook.open();
        dataBook.setInsertEnabled(false);
        dataBook.setDeleteEnabled(false);
        // Only NAME and VALID are shown; the account columns stay in the row and are filled by
        // updateAccountData.
        dataBook.getRowDefinition().getColumnView(null).setColumnNames(new String[] {"NAME", "VALID"});
        dataBook.getRowDefinition().getColumnDefinition("NAME").setReadOnly(true);
        dataBook.getRowDefinition().getColumnDefinition("NAME").setLabel("Datasource");
        dataBook.getRowDefinition().getColumnDefinition("VALID").setReadOnly(true);
        dataBook.getRowDefinition().getColumnDefinition("VALID").setWidth(16);
        dataBook.getRowDefinition().getColumnDefinition("VALID").setLabel("");

        // Only a stored Boolean.TRUE enables the forced mode; null or any other value means the
        // user may choose.
        forceNewDbUser = (Boolean.TRUE == getWizardData("FORCE_NEW_DBUSER"));

        sourcePage.release();
        sourcePage.initDataSource(forceNewDbUser);

        // The listener is removed before it is added, so repeated init calls register
        // doUpdateDataSource only once.
        getWizardManager().eventWizardData("APPLICATION_NAME").removeListener(this);
        getWizardManager().eventWizardData("APPLICATION_NAME").addListener(this, "doUpdateDataSource");
        setWizardData("IMPORT_DATASOURCE_NEW", "N");

        // updating is true only inside this block, so the initial row load and selection sync may
        // write account data; the finally resets it even if loading fails.
        updating = true;

        try
        {
            if (forceNewDbUser)
            {
                checkNewDataSource();
            }
            else
            {
                doAfterRowSelected();
                doSelectionChanged(null);
            }
        }
        finally
        {
            updating = false;
        }
    }
    
    /**
     * Resets this page before it is hidden the next time.
     */
    public void release()
    {
        sourcePage.release();
    }

    /**
     * Closes the temporary tunnel of the datasource page.
     */
    public void closeTemporaryTunnel()
    {
        sourcePage.closeTemporaryTunnel();
    }

    /**
     * Applies the data from the page. Saves the user datasources and the datasource configuration.
     *
     * @throws Throwable if there is an error
     */
    public void processUpdate() throws Throwable
    {
        // User datasources are saved before the datasource configuration rows.
        getDataBook("userDataSources").saveAllRows();

        dataBook.saveAllRows();
    }

    /**
     * Configures the OpenShift tunnel for the application if OpenShift is selected and reloads the applications.
     * 
     * @throws Throwable if there is an exception
     */
    public void processConfigureTunnel() throws Throwable
    {
        if (sourcePage.isOpenShiftSelected())
        {
            getWizardManager().getVisionX().getConnection().
            call("openShift", "configureTunnel", new Object[] {getWizardData("APPLICATION_NAME"), sourcePage.getOpenShiftProfile()});
            // The reload runs later on the UI thread, after the tunnel call has returned.
            UIComponent.invokeLater(getDataBook("applications"), "reload");
        }
    }

    /**
     * Sets the new account information for the selected row.
     *
     * @throws ModelException if there is an exception
     */
    private void updateAccountData() throws ModelException
    {
        // When updating is false, nothing is written, so page values loaded from a row do not flow
        // back into it.
        if (updating)
        {
            String adminUrl = sourcePage.getUrl();
            String username = sourcePage.getUserName();

            String url;

            if (sourcePage.isOpenShiftSelected())
            {
                url = adminUrl;
            }
            else if (sourcePage.isUserDefinedSelected())
            {
                url = adminUrl;
            }
            else
            {
                // Only standard datasources get a derived JDBC URL for the user; OpenShift and
                // user-defined ones use the admin URL as it is.
                url = SharedUtil.getJdbcUrl(adminUrl, username, false);
            }

            dataBook.setValues(new String[] {"URL", "USERNAME", "PASSWORD", "ADMIN_URL", 
                                                    "ADMIN_USERNAME", "ADMIN_PASSWORD"},
                               new String[] {url,   username,   sourcePage.getPassword(),
                                             adminUrl, sourcePage.getAdminUserName(), sourcePage.getAdminPassword()});
        }
    }

    /**
     * Sets a new non admin datasource. Checks if all permissions are ok.
     *
     * @throws Throwable if there is an exception
     */
    private void checkNewDataSource() throws Throwable
    {
        if (sourcePage.isNewSelected())
        {
            sourcePage.setConnectionMessage(null);

            dataBook.setValue("NEW", "Y");

            updateAccountData();
            // VALID is "Y" only if neither this page nor the embedded page reports an error,
            // otherwise "X".
            dataBook.setValue("VALID", getErrorMessage() == null ? "Y" : "X");

            // Only the row marked as security manager datasource sets the wizard-wide
            // IMPORT_DATASOURCE_NEW flag.
            if ("Y".equals(dataBook.getValueAsString("SECURITYMANAGER")))
            {
                setWizardData("IMPORT_DATASOURCE_NEW", sourcePage.isNewSelected() ? "Y" : "N");
            }
        }
    }

    /**
     * Updates the account data in <code>dataBook</code> if there are changes in <code>sourcePage</code>.
     *
     * @param pRowChangeEvent the rowChange event
     * @throws ModelException if there is an exception
     */
    public void doValueChanged(DataRowEvent pRowChangeEvent) throws ModelException
    {
        if (dataBook.getSelectedRow() >= 0)
        {
            updateAccountData();
        }
    }

    /**
     * Action that is executed after a row from <code>dataBook</code> is selected. Fetches the stored
     * datasource informations from <code>dataBook</code>.
     *
     * @throws Throwable if there is an exception
     */
    public void doAfterRowSelected() throws Throwable
    {
        if (dataBook.getSelectedRow() >= 0)
        {
            // A new database user can only be created for the security manager datasource; for
            // every other row the option is disabled.
            boolean createNewUserValid = "Y".equals(dataBook.getValueAsString("SECURITYMANAGER"));
            sourcePage.setNewEnabled(createNewUserValid);

            try
            {
                // The security manager datasource uses the application name, other datasources keep their own name
                String datasourceName;
                if (createNewUserValid)
                {
                    // If no application name is set yet, the name already stored under
                    // IMPORT_DATASOURCE_NAME is kept.
                    datasourceName = (String)getWizardData("APPLICATION_NAME");
                    if (datasourceName == null)
                    {
                        datasourceName = (String)getWizardData("IMPORT_DATASOURCE_NAME");
                    }
                }
                else
                {
                    datasourceName = dataBook.getValueAsString("NAME");
                }
                
                setWizardData("IMPORT_DATASOURCE_NAME", datasourceName);
                
                sourcePage.setSelectedDataSource(dataBook.getValueAsString("URL"),
                                                 dataBook.getValueAsString("USERNAME"),
                                                 dataBook.getValueAsString("PASSWORD"),
                                                 dataBook.getValueAsString("TUNNEL_PROVIDER"),
                                                 dataBook.getValueAsString("TUNNEL_PROFILE"),
                                                 createNewUserValid);
            }
            catch (Throwable e)
            {
                sourcePage.setConnected(false);
                sourcePage.setConnectionMessage(SharedUtil.getLastNotEmptyMessage(e));
                // A datasource that cannot be loaded is marked "N", which blocks forward and
                // finish until it is fixed.
                dataBook.setValues(new String[] {"VALID"}, new String[] {"N"});
                notifyRepaint();
                return;
            }

            if (sourcePage.isNewSelected())
            {
                sourcePage.setConnectionMessage(null);
                dataBook.setValue("NEW", "Y");

                updateAccountData();

                dataBook.setValue("VALID", getErrorMessage() == null ? "Y" : "X");
            }
            else
            {
                try
                {
                    // Test errors are only shown; VALID is then set through the
                    // doConnectionChanged callback.
                    sourcePage.doTestConnection();
                }
                catch (Throwable e)
                {
                    error(e);
                }
            }

            notifyRepaint();
        }
        else
        {
            // With no selected row, the embedded page shows no selection.
            sourcePage.setSelectedIndex(-1);
        }
    }

    /**
     * Updates the status of the selected row depending on the connection status.
     *
     * @param pSuccess <code>true</code> if the connection was successful
     * @throws Throwable if there is an exception
     */
    public void doConnectionChanged(boolean pSuccess) throws Throwable
    {
        // Callbacks while the page is not active are ignored, so background connection tests
        // cannot change the rows.
        if (isActivated() && dataBook.getSelectedRow() >= 0)
        {
            boolean valid = pSuccess && getErrorMessage() == null;

            dataBook.setValue("VALID", valid ? "Y" : "X");

            if (pSuccess)
            {
                // The message is cleared before updateAccountData and again afterwards only if the
                // page still has no connection message.
                dataBook.setValue("MESSAGE", null);
                updateAccountData();

                if (sourcePage.getConnectionMessage() == null)
                {
                    dataBook.setValue("MESSAGE", null);
                }
            }
            else
            {
                dataBook.setValue("MESSAGE", sourcePage.getConnectionMessage());
            }
        }
    }

    /**
     * Sets the "NEW" column of the user datasource to <code>"Y"</code> or <code>"N"</code>, depending on whether
     * a new user is selected.
     *
     * @param pEvent the action event (not used)
     * @throws ModelException if there is an exception
     */
    public void doSelectionChanged(UIActionEvent pEvent) throws ModelException
    {
        if (dataBook.getSelectedRow() >= 0)
        {
            dataBook.setValue("NEW", sourcePage.isNewSelected() ? "Y" : "N");

            updateAccountData();

            if ("Y".equals(dataBook.getValueAsString("SECURITYMANAGER")))
            {
                setWizardData("IMPORT_DATASOURCE_NEW", sourcePage.isNewSelected() ? "Y" : "N");
            }
        }
    }

    /**
     * Updates the datasource in the <code>sourcePage</code>.
     *
     * @throws Throwable if there is an exception
     */
    public void doUpdateDataSource() throws Throwable
    {
        sourcePage.updateDataSource();

        // The reload runs with updating true and resets it in the finally, so an application name
        // change writes the new account data.
        updating = true;

        try
        {
            if (forceNewDbUser)
            {
                checkNewDataSource();
            }
            else
            {
                doAfterRowSelected();
                doSelectionChanged(null);
            }
        }
        finally
        {
            updating = false;
        }
    }

}   /* END PUBLIC CLASS ImportDataSourceConfigPage */
