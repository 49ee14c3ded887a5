package com.obnodor.visionx.wizards;

import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.app.WorkScreenSelectionPage;

import jvx.rad.genui.UIImage;

/**
 * The {@link DesignerStartWizard} is a start {@link Wizard} for the designer.
 */
public class DesignerStartWizard extends Wizard
{
    
    /**
     * The {@link WorkScreenSelectionPage} to select a starting point.
     */
    private WorkScreenSelectionPage screenSelectionPage;
    
    /**
     * Creates a new instance of {@link DesignerStartWizard}.
     * 
     * @param pWizardManager the {@link WizardManager}
     * @throws Exception if the wizard cannot be initialized
     */
    public DesignerStartWizard(WizardManager pWizardManager) throws Exception
    {
        super(pWizardManager);
        
        setTitle("Application screens");
        setDescription("This wizard helps you work with application screens.");
        setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/screen.png"));
        
        screenSelectionPage = new WorkScreenSelectionPage(this);
        addWizardPage(screenSelectionPage);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void startWizard() throws Throwable
    {
        super.startWizard();
        
        // The page is initialized on every start so the selection reflects the current screens.
        screenSelectionPage.init();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void finishWizard() throws Throwable
    {
        super.finishWizard();
        
        // If the page leads on to another wizard, finishing is delegated to it; otherwise the
        // selected screen is opened directly.
        if (screenSelectionPage.getNextWizard() != null)
        {
            screenSelectionPage.getNextWizard().finishWizard();
        }
        else
        {
            screenSelectionPage.processOpenWorkScreen();
        }
    }

}   // DesignerStartWizard
