package com.obnodor.visionx.wizards;

import com.obnodor.visionx.components.task.Task;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.workscreen.WorkScreenInfoPage;

import jvx.rad.genui.UIImage;

/**
 * The {@link EditWorkScreenWizard} is used to edit an existing work screen.
 */
public class EditWorkScreenWizard extends Wizard
{
    
    /**
     * The {@link WizardPage} which shows information about the work screen.
     */
    private WorkScreenInfoPage infoPage;

    /**
     * Creates a new instance of {@link EditWorkScreenWizard}.
     * 
     * @param pWizardManager the wizard manager
     * @throws Throwable if the wizard cannot be initialized
     */
    public EditWorkScreenWizard(WizardManager pWizardManager) throws Throwable
    {
        super(pWizardManager);
        
        infoPage = new WorkScreenInfoPage(this);
        
        setTitle("Edit application screen");
        setDescription("This wizard helps you to change an existing application screen.");
        setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/screen_edit.png"));
        
        addWizardPage(infoPage);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void startWizard() throws Throwable
    {
        super.startWizard();
        
        infoPage.initEditWorkscreen();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void finishWizard() throws Throwable
    {
        super.finishWizard();
        
        // Updating, menu changes and reopening only happen if the screen could be closed first;
        // otherwise nothing is changed.
        if (infoPage.processCloseScreen())
        {
            infoPage.processUpdateWorkScreen();
            infoPage.processUpdateMenu();
            addPostTask(new Task("Open screen", infoPage, "processOpenScreen"));
        }
    }

}   // EditWorkScreenWizard
