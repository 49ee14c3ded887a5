package com.obnodor.visionx.wizards;

import com.obnodor.visionx.wizard.WizardManager;

import jvx.rad.genui.UIImage;

/**
 * A <code>DeleteTableWizard</code> helps to delete an existing table.
 */
public class DeleteTableWizard extends DeleteWorkScreenWizard
{
    /**
     * Create a <code>DeleteTableWizard</code> for the given wizard manager.
     * 
     * @param wizardManager wizard manager
     */
    public DeleteTableWizard(WizardManager wizardManager) throws Exception
    {
        // Reuses the screen delete page and finish logic; only the title, description and image
        // differ.
        super(wizardManager);
        
        setTitle("Delete database table");
        setDescription("This wizard helps you to delete an existing database table.");
        setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/table_delete.png"));
    }
}
