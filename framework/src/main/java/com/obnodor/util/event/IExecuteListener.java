package com.obnodor.util.event;

import com.obnodor.util.Execute;

/**
 * The listener for the end of a process started with {@link Execute}.
 */
public interface IExecuteListener
{
	/**
	 * Notifies that the process of an execution has ended.
	 * 
	 * @param pExecute the execution
	 */
	public void destroyed(Execute pExecute);
	
}	// IExecuteListener
