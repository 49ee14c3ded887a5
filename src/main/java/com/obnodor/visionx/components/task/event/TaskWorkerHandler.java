package com.obnodor.visionx.components.task.event;

import jvx.rad.util.RuntimeEventHandler;

/**
 * The <code>TaskWorkerHandler</code> class can be used to notify the event listeners.
 * 
 * @see ITaskWorkerListener
 * @see jvx.rad.util.RuntimeEventHandler
 */
public class TaskWorkerHandler extends RuntimeEventHandler<ITaskWorkerListener>
{
	/**
	 * Creates a new handler for the <code>ITaskWorkerListener</code>.
	 * 
	 * @param name
	 *            the name of the worker.
	 * 
	 */
	public TaskWorkerHandler(final String name)
	{
		// Registers ITaskWorkerListener as the listener type, so dispatching goes through the
		// interface methods under the given name.
		super(ITaskWorkerListener.class, name);
	}

}
