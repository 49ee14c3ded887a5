/*
 * Hands an archive given to the import wizard from outside to the page's normal upload handling.
 * It reads the handle from the wizard data in the calling thread and then queues doAfterUpload on
 * the UI thread.
 */
package com.obnodor.visionx.wizards.imp;

import jvx.rad.genui.UIComponent;
import jvx.rad.io.IFileHandle;
import jvx.rad.util.ExceptionHandler;

/**
 * The {@link ExternalUploadRunnable} checks an application archive that was handed to the import
 * wizard from outside (wizard data <code>EXTERNAL_FILEHANDLE</code>), as if the user had selected
 * it. It runs in its own thread and hands the archive to the page in the UI thread.
 */
final class ExternalUploadRunnable implements Runnable
{
	/** the page. */
	private final ImportAppSelectionPage page;
	
	/**
	 * Creates a new {@link ExternalUploadRunnable}.
	 * 
	 * @param pPage the import page
	 */
	ExternalUploadRunnable(ImportAppSelectionPage pPage)
	{
		page = pPage;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run()
	{
		// A missing EXTERNAL_FILEHANDLE entry yields null, and then nothing is scheduled.
		final IFileHandle fileHandle = (IFileHandle)page.getWizardData("EXTERNAL_FILEHANDLE");
		
		if (fileHandle != null)
		{
			// The page's upload handling is queued with invokeLater rather than called here, so it
			// runs on the UI thread; the final local lets the lambda capture the handle.
			UIComponent.invokeLater(() -> 
			{
				try
				{
					page.doAfterUpload(fileHandle);
				}
				catch (Throwable th)
				{
					// Every Throwable is caught and shown, so a failed import is reported to the
					// user instead of escaping the queued task.
					ExceptionHandler.show(th);
				}
			});
		}
	}
	
}	// ExternalUploadRunnable
