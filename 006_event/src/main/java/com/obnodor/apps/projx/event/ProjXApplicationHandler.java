package com.obnodor.apps.projx.event;

import javax.rad.util.RuntimeEventHandler;

/**
 * A runtime event handler/proxy for the {@link com.obnodor.apps.projx.ProjX}.
 * 
 * @see javax.rad.util.RuntimeEventHandler
 */
public class ProjXApplicationHandler<L> extends RuntimeEventHandler<L>
{

	/**
	 * Instantiates a new <code>ProjXApplicationHandler</code>.
	 * 
	 * @param pInterface the interface
	 */
	public ProjXApplicationHandler(Class<L> pInterface)
	{
		// The interface class passed here decides which listener methods this handler can
		// dispatch.
		super(pInterface);
	}

}
