package com.obnodor.rad.persist.event;

/**
 * The <code>IStorageListener</code> is told before a storage writes a row.
 */
public interface IStorageListener
{
	/**
	 * Called before the storage writes a row.
	 * 
	 * @param pStorageEvent the event
	 * @throws Throwable to stop the write
	 */
	public void storageChanged(StorageEvent pStorageEvent) throws Throwable;
}
