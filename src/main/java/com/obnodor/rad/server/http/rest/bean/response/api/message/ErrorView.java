/*
 * Describes an error shown to the client: a message, optional details, a list of exception
 * records, and a silent abort flag that can also be read back. The message constructor chains to
 * the default one first, so the name is set before the message.
 */
package com.obnodor.rad.server.http.rest.bean.response.api.message;

import com.obnodor.rad.server.http.rest.bean.application.ui.ErrorRecord;
import com.obnodor.rad.server.http.rest.bean.response.api.ViewResponse;

import java.util.List;

/**
 * An <code>ErrorView</code> shows an error message, optionally with the details and the chain of
 * exceptions.
 */
public class ErrorView extends ViewResponse
{
	/** the bean name of this object. */
	public static final String NAME = "message.error";
	
	/**
	 * Initializes a new instance of <code>ErrorView</code>.
	 */
	public ErrorView()
	{
		setName(NAME);
	}
	
	/**
	 * Initializes a new instance of <code>ErrorView</code> with a message.
	 * 
	 * @param pMessage the message
	 */
	public ErrorView(String pMessage)
	{
		// This must run first so that the view name is set before any value is put.
		this();
		
		setMessage(pMessage);
	}
	
	/**
	 * Sets the message.
	 * 
	 * @param pMessage the message
	 */
	public void setMessage(String pMessage)
	{
		// Only the message constructor and direct callers reach this; the default constructor
		// leaves message unset.
		put("message", pMessage);
	}
	
	/**
	 * Sets the details (stack trace).
	 * 
	 * @param pDetails the details (stack trace)
	 */
	public void setDetails(String pDetails)
	{
		put("details", pDetails);
	}
	
	/**
	 * Sets the exceptions.
	 * 
	 * @param pExceptions the exceptions
	 */
	public void setExceptions(List<ErrorRecord> pExceptions)
	{
		put("exceptions", pExceptions);
	}
	
	/**
	 * Sets the whether the error is a silent abort (the client shows nothing).
	 * 
	 * @param pSilentAbort the whether the error is a silent abort (the client shows nothing)
	 */
	public void setSilentAbort(boolean pSilentAbort)
	{
		// Stored as a boolean under silentAbort and read back by isSilentAbort.
		put("silentAbort", pSilentAbort);
	}
	
	/**
	 * Gets the whether the error is a silent abort (the client shows nothing).
	 * 
	 * @return the whether the error is a silent abort (the client shows nothing)
	 */
	public boolean isSilentAbort()
	{
		// Reads the same key; what comes back when the flag was never set depends on the inherited
		// getBoolean.
		return getBoolean("silentAbort");
	}

}	// ErrorView
