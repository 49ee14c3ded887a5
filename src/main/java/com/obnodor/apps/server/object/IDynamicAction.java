package com.obnodor.apps.server.object;

/**
 * Interface for dynamic actions.
 * 
 */
public interface IDynamicAction
{
	
	/**
	 * Calls the action itself and processes all implemented actions inside this dynamic action content.
	 * 
	 * @param pParams the parameters that may be needed for execution
	 * @return the result
	 */
	public Object call(Object...pParams);
	
}	// IDynamicAction
