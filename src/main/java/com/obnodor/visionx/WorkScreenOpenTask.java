/*
 * Runnable that holds a work screen event and, when run, asks the embedded application to show the
 * designer overview for that event's work screen.
 */
package com.obnodor.visionx;

import com.obnodor.apps.projx.event.type.app.WorkScreenEvent;

class WorkScreenOpenTask implements Runnable
{
    final WorkScreenEvent event;
    final EmbeddedApplication application;

    WorkScreenOpenTask(EmbeddedApplication application, WorkScreenEvent event)
    {
        this.application = application;
        this.event = event;
    }

    @Override
    public void run()
    {
        application.showDesignerOverview(event.getWorkScreen());
    }
}
