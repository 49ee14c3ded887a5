package com.obnodor.visionx.wizards;

import com.obnodor.visionx.components.task.Task;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.storage.EditStoragePage;

import jvx.rad.genui.UIImage;

/**
 * The {@link EditStorageWizard} is a {@link Wizard} which enables the user to modify the
 * server-side data storage configuration.
 */
public class EditStorageWizard extends Wizard
{
    
    /**
     * The storage page.
     */
    private EditStoragePage storagePage;

    /**
     * Creates a new instance of {@link EditStorageWizard}.
     * 
     * @param pWizardManager the wizard manager
     * @throws Throwable if the wizard cannot be initialized
     */
    public EditStorageWizard(WizardManager pWizardManager) throws Throwable
    {
        super(pWizardManager);
        
        storagePage = new EditStoragePage(this);
        
        setTitle("Configure server-side Data storages");
        setDescription("This wizard helps you to configure the server-side Data storages.");
        setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/storages.png"));

        addWizardPage(storagePage);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void startWizard() throws Throwable
    {
        super.startWizard();
        
        // The page is reinitialized on each start so it reflects the current storage
        // configuration.
        storagePage.initStoragePage();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void finishWizard() throws Throwable
    {
        super.finishWizard();
        
        // The change runs as a named task that calls processModifyStorages on the page, instead of
        // being done inline here.
        addTask(new Task("Modify Data Storages", storagePage, "processModifyStorages"));
    }

}   // EditStorageWizard
