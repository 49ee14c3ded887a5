/*
 * Handles RELOAD requests. The application name in element 1 is corrected against the wizard data
 * book, and if it is empty or names the current application, applying external changes is
 * scheduled once for when VisionX is not blocked.
 */
package com.obnodor.visionx.eplug.receivers;

import com.obnodor.util.log.ILogger;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.VisionX;

/**
 * The {@link ReloadReceiver} is responsible for reloading an application.
 */
public class ReloadReceiver extends BaseReceiver {
	
	/** the Logger */
	private static final ILogger log = LoggerFactory.getInstance(ReloadReceiver.class);
		
	/** <code>true</code> if there is a reload pending, <code>false</code> otherwise */
	private boolean reloadPending = false;
	
	/**
	 * Constructor.
	 * 
	 * @param visionX the instance of VisionX.
	 */
	public ReloadReceiver(VisionX visionX) {
		super(visionX, "RELOAD");
	}
	
	/**
    * {@inheritDoc}
    */
	@Override
	protected Object receive(Object[] data) {		
		// Answers null at once; the reload itself happens later.
		reloadApplication(correctApplicationName(tryGet(data, 1)));
		return null;
	}
	
	/**
	 * Informs the VisionX main instance to apply all external changes. If any.
	 */
	public void doVisionXApplyExternalChanges() 
	{
		try 
		{
			// Without an open application nothing is applied, but the pending flag is still
			// cleared below.
			if (visionx.getCurrentApplication() != null) 
			{
				visionx.getCurrentApplication().doApplyExternalChanges(false);
			}
		} 
		catch (Throwable e) 
		{
			log.error(e);
		}
		
		// The flag is cleared even after an error, so the next RELOAD can schedule again.
		reloadPending = false;
	}

	/**
	 * Reloads the {@link ReloadReceiver#getCurrentApplicationName() current application}, if the given 
     * name is empty or the name of the current application and no reload is pending.
     * 
	 * @param appName the application name to be reloaded.
     * @see BaseReceiver#getCurrentApplicationName()
	 */
	private void reloadApplication(String appName) {
		// reloadPending collapses bursts: three RELOADs arriving before the scheduled run lead to
		// a single doApplyExternalChanges call. A name of another application is ignored.
		if ((StringUtil.isEmpty(appName) || appName.equals(getCurrentApplicationName())) 
			&& !reloadPending) {
			reloadPending = true;
			// The target is named by a string, so a rename of doVisionXApplyExternalChanges has to
			// be repeated here.
			visionx.executeWhenNotBlocked(this, "doVisionXApplyExternalChanges");
		}		
	}
		
}	// ReloadReceiver
