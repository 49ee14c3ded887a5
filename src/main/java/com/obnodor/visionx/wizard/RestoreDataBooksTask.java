package com.obnodor.visionx.wizard;

import jvx.rad.model.IDataBook;

/**
 * <code>RestoreDataBooksTask</code> is a <code>Runnable</code> that calls {@link IDataBook#restoreAllRows()} for every 
 * {@link IDataBook} contained in a {@link WizardManager}. Any exception that occurs during the process will be stored in the exception
 * array which is passed to the class via constructor.
 */
class RestoreDataBooksTask implements Runnable 
{
	/** the WizardManager to be processed */
	final WizardManager manager;
	
	/** the shared exception reference */
	final Exception[] exceptions;
	
	/**
	 * Creates a new RestoreDataBooksTask with the given WizardManager.
	 * @param pManager the WizardManager
	 * @param pExceptions the shared exception array
	 */
    RestoreDataBooksTask(WizardManager pManager, Exception[] pExceptions)
    {
    	manager = pManager;
    	exceptions = pExceptions;
    }
    
    /**
     * Restores all rows of all databooks. Any thrown exception gets caught 
     * and forwarded to the given shared exception array.
     */
    @Override
    public void run()
    {
    	IDataBook dataBooks[];
    	try
    	{
    		// Books are restored in order, and the first exception stops the loop, so later books
    		// are left untouched.
    		dataBooks = manager.getDataBooks();
    		for (int i = 0; i < dataBooks.length; i++)
    		{
    			dataBooks[i].restoreAllRows();
    		}
    	}
    	catch (Exception exception)
    	{
    		// Only slot 0 is written, so the array must have at least one element; the caller
    		// reads it after the run.
    		exceptions[0] = exception;
    	}
    }
}
