package com.obnodor.visionx.wizards;

import com.obnodor.visionx.EmbeddedApplication;
import com.obnodor.visionx.wizard.WizardManager;

import jvx.rad.util.ExceptionHandler;

/**
 * {@link UpdateMenuTask} is a runnable that updates the resources and the menu of the current application.
 */
class UpdateMenuTask implements Runnable
{
    /**
     * The wizard manager.
     */
    final WizardManager wizardManager;
    
    /**
     * Creates a new instance of {@link UpdateMenuTask}.
     * 
     * @param wizardManager the {@link WizardManager} to reload the menu.
     */
    UpdateMenuTask(WizardManager wizardManager)
    {
        this.wizardManager = wizardManager;
    }
    
    /**
     * Updates the resources and reloads the application menu.
     */
    public void run()
    {
        // Without a current application there is nothing to refresh.
        EmbeddedApplication app = wizardManager.getVisionX().getCurrentApplication();
            
        if (app != null)
        {
            try
            {
                // Resources are updated before the menu is reloaded, so the rebuilt menu uses
                // them.
                app.updateResources();
                app.reloadMenu();
            }
            catch (Throwable t)
            {
                // Errors are shown, not thrown out of run().
                ExceptionHandler.show(t);
            }
        }
    }
}
