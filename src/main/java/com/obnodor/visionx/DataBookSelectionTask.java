/*
 * Runs after a data book change: in design mode, unless ePlugAutoSelectIgnoreNext is set, it
 * passes the designer's selected component to callEclipse, and when ePlugAutoSelectItem is
 * selected it registers doSendSelectToEPlug for the changed book's row selections.
 */
package com.obnodor.visionx;

import jvx.rad.model.event.DataBookEvent;

class DataBookSelectionTask implements Runnable
{
    final DataBookEvent event;
    final EmbeddedApplication application;

    DataBookSelectionTask(EmbeddedApplication application, DataBookEvent event)
    {
        this.application = application;
        this.event = event;
    }

    @Override
    public void run()
    {
        if (application.designer != null && application.designer.isDesignMode() && !application.ePlugAutoSelectIgnoreNext)
        {
            application.designer.callEclipse(application.designer.getSelectedComponent());
        }
        
        // The flag is reset on each run, so setting it skips only one callEclipse call.
        application.ePlugAutoSelectIgnoreNext = false;
        
        if (application.ePlugAutoSelectItem.isSelected())
        {
            event.getChangedDataBook().eventAfterRowSelected().addListener(application, "doSendSelectToEPlug");
        }
    }
}
