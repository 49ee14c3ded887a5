/*
 * A Runnable that calls postConstructPreviewScreen on the resourceAccess object over the VisionX
 * connection, passing the APPL_ID and CLASSNAME values of the data book's current row; any failure
 * is shown through ExceptionHandler instead of being thrown.
 */
package com.obnodor.visionx.wizards;

import com.obnodor.rad.model.remote.RemoteDataBook;

import jvx.rad.util.ExceptionHandler;

/**
 * Constructs a preview screen
 */
class PreviewScreenConstructor implements Runnable
{
	final RemoteDataBook remoteDataBook;
	final NewWorkScreenWizard wizard;

	PreviewScreenConstructor(NewWorkScreenWizard pWizard, RemoteDataBook pRemoteDataBook)
	{
		wizard = pWizard;
		remoteDataBook = pRemoteDataBook;
	}

	/**
	 * {@inheritDoc}
	 */
	public void run()
	{
		try
		{
			// The two values are read when run executes, not at construction, so they come from
			// whichever row is selected at that moment.
			wizard.getWizardManager().getVisionX().getConnection().call(
    	    		"resourceAccess", 
    	    		"postConstructPreviewScreen", 
    	    		new Object[] { 
    	                remoteDataBook.getValue("APPL_ID"), //$NON-NLS-1$ 
    	                remoteDataBook.getValue("CLASSNAME") //$NON-NLS-1$
    	    		}
    	    	);
		}
		catch (Throwable th)
		{
			ExceptionHandler.show(th);
		}
	}
	
}
