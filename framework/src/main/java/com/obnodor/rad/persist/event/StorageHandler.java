/*
 * Binds the generic EventHandler to IStorageListener, so one handler holds the listeners of one
 * storage event.
 */
package com.obnodor.rad.persist.event;

import jvx.rad.util.EventHandler;

/**
 * The <code>StorageHandler</code> holds the {@link IStorageListener}s of one storage event.
 */
public class StorageHandler extends EventHandler<IStorageListener>
{
	/**
	 * Creates a new <code>StorageHandler</code>.
	 */
	public StorageHandler()
	{
		super(IStorageListener.class);
	}
}
