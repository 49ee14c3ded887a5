package com.obnodor.visionx.wizards;

import jvx.rad.ui.event.UIMouseEvent;
import jvx.rad.ui.event.type.mouse.IMouseEnteredListener;

/**
 * The <code>LivePreviewMouseListener</code> is a mouse entered listener for the live preview wizard.
 */
class LivePreviewMouseListener implements IMouseEnteredListener
{
	/** The live preview wizard. */
	final LivePreviewWizard livePreviewWizard;

	/**
	 * Instantiates a new live preview mouse listener.
	 * 
	 * @param pLivePreviewWizard the live preview wizard
	 */
	LivePreviewMouseListener(LivePreviewWizard pLivePreviewWizard) 
	{
		// The listener keeps the wizard reference but its handler does nothing.
		livePreviewWizard = pLivePreviewWizard;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void mouseEntered(UIMouseEvent pEvent) throws Throwable
	{
		// nothing to do
	}
}
