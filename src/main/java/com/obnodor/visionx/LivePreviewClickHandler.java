package com.obnodor.visionx;

import com.obnodor.visionx.wizards.LivePreviewWizard;
import com.obnodor.visionx.wizards.preview.PreviewMode;

import java.util.HashMap;

import jvx.rad.util.IRunnable;

/**
 * This IRunnable opens the {@link LivePreviewWizard} for the selected application in HTML5 preview mode.
 */
class LivePreviewClickHandler implements IRunnable
{
	/**
	 * The referenced {@link RepeatableGuide}. Needed to access the {@link VisionX}.
	 */
	final FurtherStepsGuide guide;

	/**
	 * Creates a new instance of <code>LivePreviewClickHandler</code>.
	 *
	 *@param guide the referenced {@link FurtherStepsGuide}
	 */
	LivePreviewClickHandler(FurtherStepsGuide guide)
	{
		this.guide = guide;
	}

	@Override
	public void run() throws Throwable 
	{
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		// Uses the ID of the row currently selected in rdbApplications, which is null if no
		// application is selected.
		parameters.put("APPLICATION_ID", guide.visionX.rdbApplications.getValue("ID"));
		parameters.put("PREVIEW_MODE", PreviewMode.Html5);			

		guide.visionX.wizardManager.showWizard(LivePreviewWizard.class, parameters);
	}

}
