/*
 * Runs on the UI thread, where ImportAppSelectionRunnable schedules it, and finishes an upload on
 * the shared page: it passes the stored file handle to doAfterUpload, then selects the remembered
 * application when a name is set. A wait cursor is shown throughout and is restored in the finally
 * block.
 */
package com.obnodor.visionx.wizards.imp;

import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.wizards.WizardUtil;

import jvx.rad.genui.UICursor;
import jvx.rad.io.IFileHandle;
import jvx.rad.util.ExceptionHandler;

/** Upload completion logic: processes the uploaded file and selects the application if one is given. */
class ImportUploadCompletionRunnable implements Runnable
{

    /** The original Runnable. */
    final ImportAppSelectionRunnable runnable;


    /**
     * Instantiates the runnable.
     * 
     * @param pRunnable the original Runnable
     */
    ImportUploadCompletionRunnable(ImportAppSelectionRunnable pRunnable)
    {
        super();
        
        runnable = pRunnable;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void run()
    {
        try
        {
            // wait cursor
            runnable.page.getWizardManager().getVisionX().getLauncher().setCursor(UICursor.getPredefinedCursor(UICursor.WAIT_CURSOR));
            
            // The handle comes from the wizard data key EXTERNAL_FILEHANDLE.
            runnable.page.doAfterUpload((IFileHandle)runnable.page.getWizardData("EXTERNAL_FILEHANDLE"));
            
            if (!StringUtil.isEmpty(runnable.page.applicationName))
            {
                WizardUtil.selectApplicationIfExists(runnable.page, runnable.page.applicationBook, runnable.page.applicationName, true, true);
            }
            
            // The name is cleared only after success; if a step throws, it is kept.
            runnable.page.applicationName = null;
        }
        catch (Throwable e)
        {
            ExceptionHandler.show(e);

            // The finally block still resets the cursor after this return.
            return;
        }
        finally
        {
            // default cursor
            runnable.page.getWizardManager().getVisionX().getLauncher().setCursor(UICursor.getPredefinedCursor(UICursor.DEFAULT_CURSOR));
        }
    }
}
