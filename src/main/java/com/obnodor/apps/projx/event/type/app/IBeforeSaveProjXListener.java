package com.obnodor.apps.projx.event.type.app;

import com.obnodor.apps.projx.ProjX;

/**
 * The <code>IBeforeSaveProjXListener</code> is called before a SAVE call.
 * <p>
 * If the remote SAVE could be prevented by throwing a {@link IUserNotMessage} exception.
 * 
 * @see ProjX
 * @see IProjX
 */
public interface IBeforeSaveProjXListener
{
	/**
	 * Invoked before the ProjX save call.
	 * <p>
	 * To prevent the save, throw an exception implementing {@link IUserNotMessage}.
	 * 
	 * @param pApplication the ProjX instance which has called {@link IProjX#save()}
	 * @throws Throwable if save should be canceled or in case of errors
	 */
	public void beforeSave(ProjX pApplication) throws Throwable;
}
