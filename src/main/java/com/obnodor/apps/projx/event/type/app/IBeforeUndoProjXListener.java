package com.obnodor.apps.projx.event.type.app;

import com.obnodor.apps.projx.ProjX;

/**
 * The <code>IBeforeUndoProjXListener</code> is called before a UNDO call.
 * <p>
 * If the remote UNDO could be prevented by throwing a {@link IUserNotMessage} exception.
 * 
 * @see ProjX
 * @see IProjX
 */
public interface IBeforeUndoProjXListener
{
	/**
	 * Invoked before the ProjX undo call.
	 * <p>
	 * To prevent the undo, throw an exception implementing {@link IUserNotMessage}.
	 * 
	 * @param pApplication the ProjX instance which has called {@link IProjX#undo()}
	 * @throws Throwable if undo should be canceled or in case of errors
	 */
	public void beforeUndo(ProjX pApplication) throws Throwable;
}
