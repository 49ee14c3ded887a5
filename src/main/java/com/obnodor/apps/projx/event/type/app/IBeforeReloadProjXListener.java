package com.obnodor.apps.projx.event.type.app;

import com.obnodor.apps.projx.ProjX;

/**
 * The <code>IBeforeReloadProjXListener</code> is called before a RELOAD call.
 * <p>
 * If the remote RELOAD could be prevented by throwing a {@link IUserNotMessage} exception.
 * 
 * @see ProjX
 * @see IProjX
 */
public interface IBeforeReloadProjXListener
{
	/**
	 * Invoked before the ProjX reload call.
	 * <p>
	 * To prevent the reload, throw an exception implementing {@link IUserNotMessage}.
	 * 
	 * @param pApplication the ProjX instance which has called {@link IProjX#reload()}
	 * @throws Throwable if reload should be canceled or in case of errors
	 */
	public void beforeReload(ProjX pApplication) throws Throwable;
}
