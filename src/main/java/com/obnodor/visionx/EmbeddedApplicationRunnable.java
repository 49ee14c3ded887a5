/*
 * Runnable that starts the designer guide of the given embedded application when it is run.
 */
package com.obnodor.visionx;

class EmbeddedApplicationRunnable implements Runnable
{
    final EmbeddedApplication application;

    EmbeddedApplicationRunnable(EmbeddedApplication application)
    {
        this.application = application;
    }

    @Override
    public void run()
    {
        application.startDesignerGuide();
    }
}
