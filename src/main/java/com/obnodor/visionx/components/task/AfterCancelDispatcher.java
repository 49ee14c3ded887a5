/*
 * Fires the worker's afterCanceled event with the task that was next when cancel was seen, queued
 * by TaskWorker after its close runnable.
 */
package com.obnodor.visionx.components.task;

/**
 * @see TaskWorker
 */
class AfterCancelDispatcher implements Runnable
{
    final Task task;
    
    final TaskWorker worker;

    AfterCancelDispatcher(TaskWorker pWorker, Task pTask)
    {
        worker = pWorker;
        task = pTask;
    }

    /**
     * {@inheritDoc}
     */
    public void run()
    {
        worker.afterCanceledHandler.dispatchEvent(new Object[] {task});
    }
}
