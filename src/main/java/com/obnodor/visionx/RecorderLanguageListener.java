package com.obnodor.visionx;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.apps.projx.event.type.app.IUpdateLanguageListener;

import jvx.rad.application.genui.UILauncher;

/**
 * Updates the recorder if the language is changed.
 */
class RecorderLanguageListener implements IUpdateLanguageListener
{
	/** the recorder to listen to */
	final Recorder recorder;

	/**
	 * Creates a new updater.
	 * 
	 * @param pRecorder the recorder to listen to
	 */
	RecorderLanguageListener(Recorder pRecorder)
	{
		recorder = pRecorder;
	}

	/** {@inheritDoc} */
	public void updateLanguage(ProjX pProjXClass) throws Throwable
	{
		// The untranslated key kept in the "#text" client property is translated again, so the
		// label follows the new language.
		recorder.windowToggle.setText(((UILauncher)recorder.application.getLauncher()).translate((String)recorder.windowToggle.getClientProperty("#text")));
	}
}
