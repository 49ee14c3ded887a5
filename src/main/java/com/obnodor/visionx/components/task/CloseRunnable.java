/*
 * Closes the worker from the UI queue: stops its threads, disposes the frame and fires the closed
 * event.
 */
package com.obnodor.visionx.components.task;

/**
 * @see TaskWorker
 */
class CloseRunnable implements Runnable
{
    final TaskWorker worker;

    CloseRunnable(TaskWorker pWorker)
    {
        worker = pWorker;
    }

    /**
     * {@inheritDoc}
     */
    public void run()
    {
        worker.close();
    }
}
