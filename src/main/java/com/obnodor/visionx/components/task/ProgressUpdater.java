/*
 * Runs on the worker thread started when a progress task is set, executing that task every three
 * seconds until the worker closes, the frame is disposed or a task fails.
 */
package com.obnodor.visionx.components.task;

import com.obnodor.util.ThreadHandler;
import com.obnodor.util.log.LoggerFactory;

/**
 * @see TaskWorker
 */
class ProgressUpdater implements Runnable
{
    final TaskWorker worker;

    ProgressUpdater(TaskWorker pWorker)
    {
        worker = pWorker;
    }

    /**
     * {@inheritDoc}
     */
    public void run()
    {
        try
        {
            // Ends once close replaces the workerThread field or the frame is disposed.
            while (worker.workerThread == Thread.currentThread() && !worker.frame.isDisposed())
            {
                worker.progressTask.execute();
                
                // Set by TaskWorker.run after a task throws.
                if (worker.failed)
                {
                    worker.workerThread = ThreadHandler.stop(worker.workerThread);
                    break;
                }
                
                Thread.sleep(3000);
            }
        }
        catch (InterruptedException ex)
        {
            // no progress when interrupted
        }
        catch (Exception e)
        {
            LoggerFactory.getInstance(TaskWorker.class).error(e);
        }
    }
}
