/*
 * Restarts the preview application by disposing the current launcher, notifying the UI and
 * installing a new launcher built from the launch name, path, parameters and properties stored on
 * the preview UI. The restartSuppressed flag is set on the preview UI for the whole sequence.
 */
package com.obnodor.visionx.server.http;

import com.obnodor.rad.ui.vaadin.impl.VaadinUI.VaadinUILauncher;

/**
 * In this {@link Runnable}, the application restart will occur.
 */
class LauncherRestarter implements Runnable
{
    /** the previewUI */
    private final VaadinPreviewUI previewUi;

    /**
     * @param previewUi the previewUI
     */
    LauncherRestarter(VaadinPreviewUI previewUi)
    {
        this.previewUi = previewUi;
    }

    @Override
    public void run()
    {
        previewUi.restartSuppressed = true;
        
        try
        {
            previewUi.getLauncher().dispose();
            previewUi.notifyAfterUI();

            VaadinUILauncher xLauncher = previewUi.createLauncher(previewUi.launchAppName, previewUi.launchRequestPath, previewUi.launchParameters, previewUi.launchProperties);
            previewUi.setLauncher(xLauncher);
        }
        finally
        {
            // The flag is cleared in finally, so a failed dispose or create does not leave
            // restarts suppressed.
            previewUi.restartSuppressed = false;
        }
    }
}
