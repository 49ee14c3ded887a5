package com.obnodor.visionx;

import com.obnodor.visionx.wizard.IWizardFrameListener;
import com.obnodor.visionx.wizard.WizardFrame;

/**
 * The {@link WizardCloseListener} is used to handle the close event of the application wizard.
 */
class WizardCloseListener implements IWizardFrameListener
{
	/**
	 * The parent VisionX instance.
	 */
	private final VisionX app;

	/**
	 * Creates a new {@link WizardCloseListener} instance.
	 * 
	 * @param pApp the VisionX instance
	 */
	WizardCloseListener(VisionX pApp)
	{
		app = pApp;
	}
	
	@Override
	public void frameClosed(WizardFrame pFrame, CloseType pCloseType)
	{
		// Closing the wizard in any way leaves delete mode and refreshes the list, so the launcher
		// is back in its normal state.
		if (app.deleteToggle.isSelected())
		{
			app.deleteToggle.setSelected(false);
			app.updateApplist();
		}
	}
}	// WizardCloseListener
