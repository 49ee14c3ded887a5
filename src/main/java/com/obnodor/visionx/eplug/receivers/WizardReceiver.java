/*
 * Handles WIZARD requests. Element 1 names the wizard action, and NEW_WORKSCREEN makes the current
 * application start creating a new work screen through doNewScreen.
 */
package com.obnodor.visionx.eplug.receivers;

import com.obnodor.util.log.ILogger;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.EmbeddedApplication;
import com.obnodor.visionx.VisionX;

/**
 * The {@link WizardReceiver} responds to the {@code WIZARD} request, which 
 * creates a new work screen in the current application ({@code NEW_WORKSCREEN}).
 */
public class WizardReceiver extends BaseReceiver {
	
	/** The base Logger implementation. */
	private static final ILogger log = LoggerFactory.getInstance(WizardReceiver.class);
	
	/**
	 * Constructor.
	 * 
	 * @param visionX the instance of VisionX.
	 */
	public WizardReceiver(VisionX visionX) {
		super(visionX, "WIZARD");
	}
	
	/**
    * {@inheritDoc}
    */
	@Override
	protected Object receive(Object[] data) {
		// Always answers null, even when nothing was done.
		handleWizardCommand(tryGet(data, 1));
		return null;
	}
	
	/**
	 * Handles the wizard command.
	 * 
	 * @param command the wizard command string.
	 */
	private void handleWizardCommand(String command) {
		// Empty commands, no open application, and commands other than NEW_WORKSCREEN are all
		// ignored silently.
		if (StringUtil.isEmpty(command)) {
			return;
		}
		
		EmbeddedApplication currentApp = visionx.getCurrentApplication();
		if (currentApp != null) {
			if (command.equals("NEW_WORKSCREEN")) {
				try {
					currentApp.doNewScreen();
				} catch (Throwable th) {
					// Errors from doNewScreen are only logged at debug level; the plugin is not
					// told.
					log.debug(th);
				}
				
			}
		}
	}
}	// WizardReceiver
