package com.obnodor.visionx.wizards;

import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.exp.ExportAppSelectionPage;

import jvx.rad.genui.UIImage;

/**
 * A wizard to export an application.
 */
public class ExportWizard extends Wizard
{
    
    /**
     * The application selection page.
     */
    private ExportAppSelectionPage appSelectionPage;
    
    /**
     * Creates a new instance of {@link ExportWizard}.
     *
     * @param pWizardManager the wizard manager
     * @throws Exception if the wizard cannot be initialized
     */
    public ExportWizard(WizardManager pWizardManager) throws Exception
    {
        super(pWizardManager);

        setTitle("Export Application");
        setDescription("This wizard helps you to export an application.");
        setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/export.png"));

        appSelectionPage = new ExportAppSelectionPage(this);
        addWizardPage(appSelectionPage);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void startWizard() throws Throwable
    {
        super.startWizard();
        
        // The page is initialized on each start so it lists the current applications.
        appSelectionPage.init();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void finishWizard() throws Throwable
    {
        super.finishWizard();
        
        appSelectionPage.process();
    }

}   // ExportWizard
