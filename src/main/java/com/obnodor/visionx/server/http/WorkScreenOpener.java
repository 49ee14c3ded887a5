package com.obnodor.visionx.server.http;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.visionx.server.compiler.jdt.CompiledClass;

import jvx.rad.util.ExceptionHandler;

/**
 * {@link WorkScreenOpener} opens the edited/created screen.
 */
class WorkScreenOpener implements Runnable
{
    /** the {@link ProjX} application */
    final ProjX project;
    
    /** the compiled class */
    final CompiledClass compiledClass;
    
    /** the current {@link VaadinPreviewUI} */
    final VaadinPreviewUI previewUi;

    /**
     * @param previewUi the current {@link VaadinPreviewUI}
     * @param project the {@link ProjX} application to store the data in the UI
     * @param compiledClass the compiled {@link CompiledClass} to store as data
     */
    WorkScreenOpener(VaadinPreviewUI previewUi, ProjX project, CompiledClass compiledClass)
    {
        this.previewUi = previewUi;
        this.project = project;
        this.compiledClass = compiledClass;
    }
    
    @Override
    public void run()
    {
        try 
        {            
            // This check skips the open while another work screen is still opening, so repeated
            // triggers do not open the screen twice.
            if (!project.isOpeningWorkScreen())
            {
                project.openWorkScreen(compiledClass.getClassName());
            }
        }
        catch (Throwable uncaught)
        {
            // Every throwable is shown through the handler instead of escaping from run, so the
            // thread that runs this task never sees it.
            ExceptionHandler.show(uncaught);
        }
    }
}
