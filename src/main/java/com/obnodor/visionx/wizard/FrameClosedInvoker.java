package com.obnodor.visionx.wizard;

import jvx.rad.genui.UIComponent;

/**
 * The <code>FrameClosedInvoker</code> is a listener that listens
 * to the closing of a frame. When a frame is closed, the given runnable
 * will be executed within the ui thread.
 */
class FrameClosedInvoker implements IWizardFrameListener
{
	/** the closing-callback <code>Runnable</code> to be executed */
	final Runnable closeCallback;
	
	/** the <code>WizardManager</code> that has the current frame */
	final WizardManager manager;
	
	/**
	 * Creates a new frame closed invoker.
	 * 
	 * @param pManager the <code>WizardManager</code> that has the current frame
	 * @param pCloseCallback the <code>Runnable</code> to be executed after the frame has
	 * been closed.
	 */
	FrameClosedInvoker(WizardManager pManager, Runnable pCloseCallback)
	{
		manager       = pManager;
		closeCallback = pCloseCallback;
	}
	
	/**
	 * Invoked when the frame was closed. Executes the close callback later in the ui thread.
	 */
	@Override
	public void frameClosed(WizardFrame pClosedFrame, CloseType pCloseType)
	{
		// The frame and close type are ignored; the callback runs asynchronously after this method
		// returns.
		UIComponent.invokeLater(closeCallback);
	}
}
