package com.obnodor.visionx.wizard;

import jvx.rad.model.IDataBook;

/**
 * <code>SaveDataBooksTask</code> is a <code>Runnable</code> that calls {@link IDataBook#saveAllRows()} for every databook contained in a {@link WizardManager}.
 * Any exception that occurs during the process will be stored in the exception
 * array which is passed to the class via constructor.
 */
class SaveDataBooksTask implements Runnable 
{
	/** the WizardManager to be processed */
	final WizardManager manager;
	
	/** the shared exception reference */
	final Exception[] exceptions;
	
	/**
	 * Creates a new SaveDataBooksTask with the given WizardManager.
	 * @param pManager the WizardManager
	 * @param pExceptions the shared exception array
	 */
    SaveDataBooksTask(WizardManager pManager, Exception[] pExceptions)
    {
    	manager = pManager;
    	exceptions = pExceptions;
    }

    /**
     * Saves all rows of all databooks. Any thrown exception gets caught
     * and forwarded to the given shared exception array.
     */
    @Override
    public void run()
    {
    	IDataBook dataBooks[];
    	try
    	{
    		// Books are saved in order, and a failure stops the loop, leaving earlier books saved
    		// and later ones unsaved.
    		dataBooks = manager.getDataBooks();
    		for (int i = 0; i < dataBooks.length; i++)
    		{
    			dataBooks[i].saveAllRows();
    		}
    	}
    	catch (Exception exception)
    	{
    		// The exception goes to slot 0 of the shared array, which therefore needs length of at
    		// least one and is checked by the caller.
    		exceptions[0] = exception;
    	}
    }
}
