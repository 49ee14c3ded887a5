package com.obnodor.apps.projx.event.type.app;

import com.obnodor.apps.projx.ProjX;

/**
 * The <code>IBeforeRollbackProjXListener</code> is called before a ROLLBACK call.
 * <p>
 * If the remote ROLLBACK could be prevented by throwing a {@link IUserNotMessage} exception.
 * 
 * @see ProjX
 * @see IProjX
 */
public interface IBeforeRollbackProjXListener
{
	/**
	 * Invoked before the ProjX rollback call.
	 * <p>
	 * To prevent the rollback, throw an exception implementing {@link IUserNotMessage}.
	 * 
	 * @param pApplication the ProjX instance which has called {@link IProjX#rollback()}
	 * @throws Throwable if rollback should be canceled or in case of errors
	 */
	public void beforeRollback(ProjX pApplication) throws Throwable;
}
