package com.obnodor.visionx.wizards.imp;

import jvx.rad.genui.UIComponent;

/** Schedules the upload completion logic on the UI thread. */
class ImportAppSelectionRunnable implements Runnable
{

    /** the original page. */
    final ImportAppSelectionPage page;


    /**
     * Instantiates the ImportAppSelectionRunnable.
     * 
     * @param pPage the original page
     */
    ImportAppSelectionRunnable(ImportAppSelectionPage pPage)
    {
        super();
        
        page = pPage;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void run()
    {
        // This only queues the completion work, so it always runs on the UI thread whatever thread
        // calls run.
        UIComponent.invokeLater(new ImportUploadCompletionRunnable(this));
    }
}
