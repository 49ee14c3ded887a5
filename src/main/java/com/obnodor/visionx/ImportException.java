package com.obnodor.visionx;

import java.util.List;

/**
 * The <code>ImportException</code> will be thrown, if something wrong happened
 * while an import.
 */
public class ImportException extends Exception
{
	
	/** a List of all exception messages */
	private List<String> messages;
	
	/**
	 * Creates a new instance of <code>ImportException</code>.
	 * 
	 * @param pMessages the list of all exception messages
	 * @param pMessage the exception message
	 */
	public ImportException(List<String> pMessages, String pMessage)
	{
		super(pMessage);
		
		// The list is stored as given, without a copy, and may be null.
		messages = pMessages;
	}
	
	/**
	 * Returns the list of all exception messages.
	 * 
	 * @return the list of all messages
	 */
	public List<String> getMessages()
	{
		return messages;
	}	
	
}	// ImportException
