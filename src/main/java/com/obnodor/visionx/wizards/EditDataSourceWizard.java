package com.obnodor.visionx.wizards;

import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.datasource.NewDataSourcePage;
import com.obnodor.visionx.wizards.datasource.NewDataSourcePage.Mode;

import jvx.rad.genui.UIImage;

/**
 * The {@link EditDataSourceWizard} is a {@link Wizard} which allows changing an existing
 * datasource.
 */
public class EditDataSourceWizard extends Wizard
{
    
    /**
     * The panel to insert or edit values of a datasource.
     */
    private NewDataSourcePage dataSourcePage;
    
    /**
     * Creates a new instance of {@link EditDataSourceWizard}.
     * 
     * @param pWizardManager the wizard manager
     * @throws Exception if the wizard cannot be initialized
     */
    public EditDataSourceWizard(WizardManager pWizardManager) throws Exception
    {
        super(pWizardManager);
        
        setTitle("Edit database connection");
        setDescription("This wizard helps you to edit an existing database connection.");
        setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/datasource_edit.png"));

        dataSourcePage = new NewDataSourcePage(this);
        dataSourcePage.setMode(Mode.Edit);
        dataSourcePage.setNameEnabled(false);
        addWizardPage(dataSourcePage);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void startWizard() throws Throwable
    {
        super.startWizard();
        
        // The databook is only set when the caller did not already supply one, so a
        // caller-provided databook takes precedence.
        if (getWizardData("DATASOURCE_DATABOOK") == null)
        {
            setWizardData("DATASOURCE_DATABOOK", getDataBook("dataSources"));
        }
        
        dataSourcePage.initDataSource();
        
        // The legend is hidden after the page is initialized, because this wizard has only one
        // page.
        getWizardFrame().setLegendVisible(false);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void finishWizard() throws Throwable
    {
        // This must be set before super.finishWizard, as it reads the frame's close state that the
        // page's save logic depends on.
        dataSourcePage.setAutoSaveDataSource(!getWizardFrame().isIgnoreRestoreOnClose());
        
        super.finishWizard();
        
        dataSourcePage.processCreateDataSource();
    }

}   // EditDataSourceWizard
