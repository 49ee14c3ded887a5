/*
 * Handles MODE requests by setting the design mode of the current application from element 1.
 * DESIGN shows it, RUNTIME hides it, and TOGGLE inverts the designer's present state.
 */
package com.obnodor.visionx.eplug.receivers;

import com.obnodor.util.log.ILogger;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.visionx.VisionX;

/**
 * The {@link ModeSwitchingReceiver} is responsible for switching the design mode of the current application.
 */
public class ModeSwitchingReceiver extends BaseReceiver {

	/** the Logger */
	private static final ILogger log = LoggerFactory.getInstance(ModeSwitchingReceiver.class);
	
	/**
	 * Constructor.
	 * 
	 * @param visionX the instance of VisionX.
	 */
	public ModeSwitchingReceiver(VisionX visionX) {
		super(visionX, "MODE");
	}
	
	/**
    * {@inheritDoc}
    */
	@Override
	protected Object receive(Object[] data) {
		// Always answers null, so the plugin gets no confirmation whether the mode changed.
		switchMode(visionx, tryGet(data, 1));
		return null;
	}
	
	/**
	 * Toggles the visibility of the design mode.<br>
     * If the given argument is {@code DESIGN} or {@code RUNTIME}
     * this mode will be enabled or
     * disabled.<br>
     * If the argument is {@code TOGGLE}, the current design mode will be toggled.
     * 
     * @param visionX the {@link VisionX} object.
	 * @param modeName the mode name.
     * @see ModeSwitchingReceiver#receive(Object[]) 
	 */
	private void switchMode(VisionX visionX, String modeName) {
        // A missing VisionX, no open application or no mode argument leave everything untouched.
        // Unknown mode names fall through all branches below and also change nothing.
        if (visionX == null || visionX.getCurrentApplication() == null || modeName == null)
		{
			// nothing to do
			return;
		}
		
		try 
		{
			if (modeName.equals("DESIGN")) 
			{
				visionX.getCurrentApplication().setDesignModeVisible(true);
			}
			else if (modeName.equals("RUNTIME")) 
			{
				visionX.getCurrentApplication().setDesignModeVisible(false);
			}
			else if (modeName.equals("TOGGLE")) 
			{
				// The new state is chosen from the designer's isDesignMode, then applied through
				// setDesignModeVisible.
				visionX.getCurrentApplication().setDesignModeVisible(!visionX.getCurrentApplication().getDesigner().isDesignMode());
			}
		} 
		catch (Throwable e) 
		{
			// Any failure while switching is only logged at debug level; the plugin sees no error.
			log.debug(e);
		}
	}
}	// ModeSwitchingReceiver
