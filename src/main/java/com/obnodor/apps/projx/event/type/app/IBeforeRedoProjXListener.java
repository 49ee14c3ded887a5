package com.obnodor.apps.projx.event.type.app;

import com.obnodor.apps.projx.ProjX;

/**
 * The <code>IBeforeRedoProjXListener</code> is called before a REDO call.
 * <p>
 * If the remote REDO could be prevented by throwing a {@link IUserNotMessage} exception.
 * 
 * @see ProjX
 * @see IProjX
 */
public interface IBeforeRedoProjXListener
{
	/**
	 * Invoked before the ProjX redo call.
	 * <p>
	 * To prevent the redo, throw an exception implementing {@link IUserNotMessage}.
	 * 
	 * @param pApplication the ProjX instance which has called {@link IProjX#redo()}
	 * @throws Throwable if redo should be canceled or in case of errors
	 */
	public void beforeRedo(ProjX pApplication) throws Throwable;
}
