package com.obnodor.visionx.wizards;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.visionx.EmbeddedApplication;
import com.obnodor.visionx.wizard.WizardManager;

import java.beans.Beans;

import jvx.rad.application.IApplication;
import jvx.rad.application.IWorkScreen;
import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.ui.IRectangle;
import jvx.rad.util.ExceptionHandler;

/**
 * {@link OpenScreenTask} is a runnable that opens a given screen in that application that is set up in a given {@link WizardManager}.
 * The opened screen will be positioned as would be defined in {@link WizardManager#getWizardData(String) WizardManager.getWizardData(String)} with the key 'WORKSCREEN_BOUNDS'.
 * 
 * @see WizardManager#getWizardData(String) 
 */
class OpenScreenTask implements Runnable
{
    /** The {@link WizardManager} */
    final WizardManager wizardManager;
    
    /** The full qualified name of the {@link IWorkScreen} */
    final String workScreenName;
    
    /**
     * Creates a new instance of {@link OpenScreenTask}.
     * 
     * @param pwizardManager the {@link WizardManager}
     * @param pworkScreenName the full qualified name of the {@link IWorkScreen}
     */
    OpenScreenTask(WizardManager pwizardManager, String pworkScreenName)
    {
        // Both values are kept as given; a null screen name is not rejected here.
        wizardManager = pwizardManager;
        workScreenName = pworkScreenName;
    }
    
    @Override
    public void run()
    {
        // Without a current application there is nothing to open into, so the task does nothing.
        EmbeddedApplication app = wizardManager.getVisionX().getCurrentApplication();
            
        if (app != null)
        {
            IApplication appInstance = app.getApplication();
            
            // Only ProjX applications can look up and open work screens by class name.
            if (appInstance instanceof ProjX)
            {
                // Beans.isDesignTime() is JVM-wide, so the previous value is saved and restored in
                // the finally block, even when opening fails.
                boolean bOldWizardMode = Beans.isDesignTime();
                
                Beans.setDesignTime(wizardManager.getDesigner().isDesignMode());
                
                try
                {
                    // Screens not assigned to the user's roles are not opened; the user gets a
                    // message instead.
                    if (((ProjX)appInstance).containsWorkScreen(workScreenName))
                    {
                        app.setDesignModeVisible(true);
                        
                        IWorkScreen ws = ((ProjX)appInstance).openWorkScreen(workScreenName, IWorkScreenApplication.Modality.WorkScreen);
                        
                        // Optional stored bounds; when absent, the screen keeps the position ProjX
                        // gives it.
                        IRectangle bounds = (IRectangle)wizardManager.getWizardData("WORKSCREEN_BOUNDS");
                        
                        if(bounds != null)
                        {
                            ((ProjX)appInstance).getContainer(ws).setBounds(bounds);
                        }
                    }
                    else
                    {
                        wizardManager.getVisionX().showInformation(wizardManager.getVisionX(), "It is not possible to open the screen because it is not assigned to one of your roles!");
                    }
                }
                catch (Throwable t)
                {
                    // Errors are shown to the user and not thrown out of run().
                    ExceptionHandler.show(t);
                }
                finally
                {
                    Beans.setDesignTime(bOldWizardMode);
                }
            }
        }    
    }
}
