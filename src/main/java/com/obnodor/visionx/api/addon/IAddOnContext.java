package com.obnodor.visionx.api.addon;

import com.obnodor.visionx.api.IContext;

/**
 * The {@link IAddOnContext} is the environment of an add-on while it is installed or uninstalled.
 */
public interface IAddOnContext extends IContext
{
	/**
	 * {@inheritDoc}
	 */
	@Override
	public IDBConnection getDBConnection();
	
}	// IAddOnContext
