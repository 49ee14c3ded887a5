/*
 * Sets the launcher's wait cursor; TaskWorker.start queues it through invokeLater before building
 * the frame and starting threads.
 */
package com.obnodor.visionx.components.task;

import java.awt.Cursor;

import jvx.rad.genui.UICursor;

class CursorResetRunnable implements Runnable
{
    final TaskWorker worker;

    CursorResetRunnable(TaskWorker pWorker)
    {
        worker = pWorker;
    }

    public void run()
    {
        worker.application.getLauncher().setCursor(UICursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }
}
