package com.obnodor.rad.remote;

import jvx.rad.remote.event.CallBackEvent;
import jvx.rad.remote.event.ICallBackListener;

/**
 * The <code>NoCallBackListener</code> is the listener of asynchronous calls whose outcome nobody
 * needs: it drops the result and errors.
 */
public class NoCallBackListener implements ICallBackListener
{
	/**
	 * Creates a new <code>NoCallBackListener</code>.
	 */
	public NoCallBackListener()
	{
	}
	
	/**
	 * Drops the outcome of the call.
	 * 
	 * @param pEvent the event
	 */
	public void callBack(CallBackEvent pEvent)
	{
		//the caller does not want the outcome
	}
	
}	// NoCallBackListener
