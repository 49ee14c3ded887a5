/*
 * Unchecked, because it extends SecurityException; the message is passed to the superclass
 * unchanged.
 */
package com.obnodor.apps;

/**
 * The <code>MaintenanceException</code> refuses a login while the application is in maintenance mode.
 */
public class MaintenanceException extends SecurityException
{
	/**
	 * Creates a new <code>MaintenanceException</code>.
	 * 
	 * @param pMessage the message for the user
	 */
	public MaintenanceException(String pMessage)
	{
		super(pMessage);
	}
}
