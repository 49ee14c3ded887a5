package com.obnodor.visionx.wizards;

import jvx.rad.ui.event.UIMouseEvent;
import jvx.rad.ui.event.type.mouse.IMouseEnteredListener;

/**
 * The <code>LivePreviewHoverListener</code> is a mouse entered listener for the live preview wizard.
 */
class LivePreviewHoverListener implements IMouseEnteredListener
{
	/** The live preview wizard. */
	final LivePreviewWizard livePreviewWizard;

	/**
	 * Instantiates a new live preview hover listener.
	 * 
	 * @param pLivePreviewWizard the live preview wizard
	 */
	LivePreviewHoverListener(LivePreviewWizard pLivePreviewWizard) 
	{
		// The listener keeps the wizard reference; mouseEntered has an empty body.
		livePreviewWizard = pLivePreviewWizard;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void mouseEntered(UIMouseEvent pEvent) throws Throwable 
	{
		// nothing to do
	}
}
