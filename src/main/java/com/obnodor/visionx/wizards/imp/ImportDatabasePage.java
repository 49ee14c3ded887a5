package com.obnodor.visionx.wizards.imp;

import com.obnodor.apps.components.ActionGroup;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardPage;

import jvx.rad.genui.component.UICheckBox;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.ui.component.IToggleActionComponent;

/**
 * Wizard page that lets the user choose how the database is imported: recreate the database objects, merge the
 * database objects and/or import the data.
 */
public class ImportDatabasePage extends WizardPage
{

    /** The label for description. */
    private UILabel      descriptionLabel;

    /** Option to delete and recreate the database objects. */
    private UICheckBox   recreateCheckBox;

    /** Option to merge database objects. */
    private UICheckBox   mergeCheckBox;

    /** Option to import data. */
    private UICheckBox   importDataCheckBox;

    /** Explanatory label for import option. */
    private UILabel      importDescriptionLabel;

    /** Explanatory label for merge option. */
    private UILabel      mergeDescriptionLabel;

    /** Explanatory label for delete option. */
    private UILabel      deleteDescriptionLabel;

    /** The currently pending DBD selection */
    private String pendingDbdSelection;
    
    /** The group of the recreate and merge check boxes. */
    private ActionGroup  checkBoxGroup;

    /**
     * Creates a new instance of {@code ImportDatabasePage}.
     *
     * @param pWizard the wizard
     * @throws Exception if there is a problem creating the ui components
     */
    public ImportDatabasePage(Wizard pWizard) throws Exception
    {
        super(pWizard);

        setName("Database settings");

        descriptionLabel = new UILabel("Decide how you want to import the database.");

        deleteDescriptionLabel = new UILabel("<html><ul style=\"margin-top:0;margin-bottom:0;margin-left: 25px;\">" +
                                              "<li>All existing tables and data are deleted</li>" +
                                              "<li>All tables are recreated</li>" +
                                              "<li>Only users and roles are imported</li>" +
                                              "</ul></html>");

        mergeDescriptionLabel = new UILabel("<html><ul style=\"margin-top:0;margin-bottom:0;margin-left: 25px;\">" +
                                            "<li>Merge existing tables with new table structures</li>" +
                                            "<li>No data changes</li>" +
                                            "</ul></html>");
        
        importDescriptionLabel = new UILabel("<html><ul style=\"margin-top:0;margin-bottom:0;margin-left: 25px;\">" +
                                              "<li>All existing data except users is deleted</li>" +
                                              "<li>All data except users is imported</li>" +
                                              "</ul></html>");
        
        recreateCheckBox = new UICheckBox("Delete and recreate database objects");
        // The listener order is kept: repaint first, then the sub-label states are updated.
        recreateCheckBox.eventAction().addListener(this, "notifyRepaint");
        recreateCheckBox.eventAction().addListener(this, "updateEnabledState");

        mergeCheckBox = new UICheckBox("Merge database objects");
        mergeCheckBox.eventAction().addListener(this, "notifyRepaint");
        mergeCheckBox.eventAction().addListener(this, "updateEnabledState");

        // Merge and recreate exclude each other; setAllowDeselect lets the user select neither.
        checkBoxGroup = new ActionGroup(new IToggleActionComponent[] {mergeCheckBox, recreateCheckBox});
        checkBoxGroup.setAllowDeselect(true);
        checkBoxGroup.eventAction().addListener(this, "updateEnabledState");

        importDataCheckBox = new UICheckBox("Import data");
        importDataCheckBox.eventAction().addListener(this, "notifyRepaint");
        importDataCheckBox.eventAction().addListener(this, "updateEnabledState");

        UIFormLayout layout = new UIFormLayout();
        layout.setVerticalGap(0);
        setLayout(layout);
        add(descriptionLabel,        layout.getConstraints(0, 0, -1, 0));
        layout.setVerticalGap(12);
        add(recreateCheckBox,        layout.getConstraints(0, 1));
        layout.setVerticalGap(5);
        add(deleteDescriptionLabel,  layout.getConstraints(0, 2, -1, 2));
        layout.setVerticalGap(10);
        add(mergeCheckBox,           layout.getConstraints(0, 3));
        layout.setVerticalGap(5);
        add(mergeDescriptionLabel,   layout.getConstraints(0, 4, -1, 4));
        layout.setVerticalGap(12);
        add(importDataCheckBox,      layout.getConstraints(0, 5));
        layout.setVerticalGap(5);
        add(importDescriptionLabel,  layout.getConstraints(0, 6, -1, 6));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isFinishAllowed()
    {
        // The check boxes only limit finish when the wizard imports the database alone; otherwise
        // finish is always allowed.
        if (getWizardData("IMPORT_DB_ONLY") != null)
        {
            return isRecreateSelected() || isImportDataSelected() || isMergeStructureSelected();
        }
        else
        {
            return true;
        }
    }

    /**
     * Sets check boxes to unselected and enabled (data import disabled). 
     * Sets this as listener on {@code IMPORT_DATASOURCE}, {@code IMPORT_DATASOURCE_NEW}, {@code IMPORT_DATABASE_XML} and
     * {@code IMPORT_DATABASE_DBD}.
     */
    public void init()
    {
        recreateCheckBox.setEnabled(true);
        // Data import stays disabled until doDbdChanged receives "Y" for IMPORT_DATABASE_DBD.
        importDataCheckBox.setEnabled(false);
        mergeCheckBox.setEnabled(true);
        recreateCheckBox.setSelected(false);
        importDataCheckBox.setSelected(false);
        mergeCheckBox.setSelected(false);

        // The listeners are registered before the defaults are set, so the setWizardData calls
        // below run the handlers and set up the check boxes.
        getWizardManager().eventWizardData("IMPORT_DATASOURCE").addListener(this, "doDataSourceNewChanged");
        getWizardManager().eventWizardData("IMPORT_DATASOURCE_NEW").addListener(this, "doDataSourceNewChanged");
        getWizardManager().eventWizardData("IMPORT_DATABASE_XML").addListener(this, "doXmlChanged");
        getWizardManager().eventWizardData("IMPORT_DATABASE_DBD").addListener(this, "doDbdChanged");
        // A requested DBD selection is held until doDbdChanged can select the data import and then
        // cleared, so it is used only once.
        pendingDbdSelection = (String) getWizardData("IMPORT_SELECT_DBD");
        
        // The XML and DBD flags start as "Y", so recreate, merge and data import start out
        // available.
        setWizardData("IMPORT_DATASOURCE_NEW", "N");
        setWizardData("IMPORT_DATABASE_XML", "Y");
        setWizardData("IMPORT_DATABASE_DBD", "Y");
    }

    /**
     * Enables and disables the sub-labels when check boxes are checked/unchecked.
     */
    public void updateEnabledState()
    {
        deleteDescriptionLabel.setEnabled(recreateCheckBox.isEnabled() && recreateCheckBox.isSelected());
        mergeDescriptionLabel.setEnabled(mergeCheckBox.isEnabled() && mergeCheckBox.isSelected());
        importDescriptionLabel.setEnabled(importDataCheckBox.isEnabled() && importDataCheckBox.isSelected());
    }

    /**
     * Executes the server side import method <code>importDatabase</code> with the configured user options.
     *
     * @throws Throwable if there is an exception
     */
    public void processImport() throws Throwable
    {
        // The last flag FALSE is the import run; processCreateStandard passes TRUE with all
        // options off to create only the standard datasource.
        getWizardManager().getVisionX().getConnection().call("repository", "importDatabase", new Object[] {(String)getWizardData("APPLICATION_NAME"),
                                                                                                            (String)getWizardData("IMPORT_DATAFILE"),
                                                                                                            (String)getWizardData("IMPORT_DATASOURCE"),
                                                                                                            Boolean.valueOf(isRecreateSelected()),
                                                                                                            Boolean.valueOf(isImportDataSelected()),
                                                                                                            Boolean.valueOf(isMergeStructureSelected()),
                                                                                                            Boolean.FALSE});
    }
    
    /**
     * Just creates a standard datasource without importing anything.
     * 
     * @throws Throwable if there is an exception
     */
    public void processCreateStandard() throws Throwable
    {
        getWizardManager().getVisionX().getConnection().
        call("repository", "importDatabase",
             new Object[] {(String)getWizardData("APPLICATION_NAME"), (String)getWizardData("IMPORT_DATAFILE"),
                           (String)getWizardData("IMPORT_DATASOURCE"),
                           Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, Boolean.TRUE});
    }

    /**
     * Sets the description of the import.
     *
     * @param pDescription the new description
     */
    public void setDescription(String pDescription)
    {
        descriptionLabel.setText(pDescription);
    }

    /**
     * Return whether the database tables should be deleted and recreated.
     *
     * @return <code>true</code> if delete/recreate is selected
     */
    public boolean isRecreateSelected()
    {
        // A selected but disabled box counts as not selected, so hidden choices never reach the
        // server call.
        return recreateCheckBox.isEnabled() && recreateCheckBox.isSelected();
    }

    /**
     * Returns whether the data should be imported.
     *
     * @return <code>true</code> if the data should be imported
     */
    public boolean isImportDataSelected()
    {
        return importDataCheckBox.isEnabled() && importDataCheckBox.isSelected();
    }

    /**
     * Returns whether the table structure should be merged with the existing tables of the database.
     *
     * @return <code>true</code> if the structure should be merged
     */
    public boolean isMergeStructureSelected()
    {
        return mergeCheckBox.isEnabled() && mergeCheckBox.isSelected();
    }
    
    /**
     * Returns whether an import datasource is set.
     *
     * @return <code>true</code> if an import datasource is set
     */
    protected boolean isDataAvailable()
    {
        return getWizardData("IMPORT_DATASOURCE") != null;
    }

    /**
     * Updates the check boxes when the import datasource or its new state changes.
     *
     * @param pProperty the wizard data key
     * @param pOld the old value
     * @param pNew the new value
     */
    public void doDataSourceNewChanged(String pProperty, Object pOld, Object pNew)
    {
        // Repeated equal values are ignored, so the user's choice is not reset when a value is set
        // again.
        if (CommonUtil.equals(pOld, pNew))
        {
            return;
        }
        
        // A new datasource with a set import datasource has no existing objects to merge, so
        // recreate is forced and both structure boxes are disabled.
        boolean noDataAvailable = "Y".equals(getWizardData("IMPORT_DATASOURCE_NEW")) && isDataAvailable();
        
        if (noDataAvailable)
        {
            checkBoxGroup.setSelectedButton(recreateCheckBox);
        }
        else
        {
            checkBoxGroup.setSelectedButton(mergeCheckBox);
        }

        // Structure options also need an XML source; without "Y" in IMPORT_DATABASE_XML they stay
        // disabled.
        recreateCheckBox.setEnabled(!noDataAvailable && "Y".equals(getWizardData("IMPORT_DATABASE_XML")));
        mergeCheckBox.setEnabled(!noDataAvailable && "Y".equals(getWizardData("IMPORT_DATABASE_XML")));
        
        // import data automatically for a new datasource if a DBD is given
        if (noDataAvailable &&
            "Y".equals(getWizardData("IMPORT_DATABASE_DBD")))
        {
            importDataCheckBox.setSelected(true);
        }
        else
        {
            importDataCheckBox.setSelected(false);
        }
        
        updateEnabledState();
    }

    /**
     * Enables and disables the checkboxes depending on whether a new datasource was selected and whether the data
     * is imported from XML.
     *
     * @param pProperty the wizard data key
     * @param pOld the old value
     * @param pNew the new value
     */
    public void doXmlChanged(String pProperty, Object pOld, Object pNew)
    {
        boolean xmlValid = "Y".equals(pNew);

        // A new datasource keeps recreate and merge disabled even when XML is present.
        recreateCheckBox.setEnabled(xmlValid && !"Y".equals(getWizardData("IMPORT_DATASOURCE_NEW")));
        mergeCheckBox.setEnabled(xmlValid && !"Y".equals(getWizardData("IMPORT_DATASOURCE_NEW")));

        if (!xmlValid)
        {
            // without XML, recreate and merge are not possible
            recreateCheckBox.setSelected(false);
            mergeCheckBox.setSelected(false);
        }
        
        updateEnabledState();
    }

    /**
     * Enables and disables the import data checkbox depending on whether a DBD is given.
     *
     * @param pProperty the wizard data key
     * @param pOld the old value
     * @param pNew the new value
     */
    public void doDbdChanged(String pProperty, Object pOld, Object pNew)
    {
        boolean dbdValid = "Y".equals(pNew);

        importDataCheckBox.setEnabled(dbdValid);

        // Without a DBD the data import is cleared; with one it is selected only for a pending
        // request or a new datasource, otherwise the user's choice stays.
        if (!dbdValid)
        {
            importDataCheckBox.setSelected(false);
        }
        else if ("Y".equals(pendingDbdSelection)
                 || "Y".equals(getWizardData("IMPORT_DATASOURCE_NEW")))
        {
            importDataCheckBox.setSelected(true);
            pendingDbdSelection = null;
        }
        
        updateEnabledState();
    }

}   /* END PUBLIC CLASS ImportDatabasePage */
