package com.obnodor.visionx;

import jvx.rad.remote.event.CallBackEvent;
import jvx.rad.remote.event.ICallBackListener;

/**
 * An empty callback definition.
 */
class EmptyCallBackListener implements ICallBackListener
{
	/**
	 * Held only to match the other listeners; callBack does not use it.
	 */
	final VisionX app;
	
	/**
	 * Create the callback handler.
	 * 
	 * @param pApp the parent VisionX instance
	 */
	EmptyCallBackListener(VisionX pApp)
	{
		app = pApp;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void callBack(CallBackEvent pEvent)
	{
		// do nothing.
	}
}	// EmptyCallBackListener
