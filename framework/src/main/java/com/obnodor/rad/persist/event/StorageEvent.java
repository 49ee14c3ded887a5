/*
 * Carries one pending write of a storage to its listeners: which storage, whether it is an insert,
 * update or delete, and the row before and after the change as beans. The constructor sets every
 * field and there are no setters, so a listener gets exactly the references the storage passed in.
 * For an insert the old bean is null, and for a delete the new bean is null.
 */
package com.obnodor.rad.persist.event;

import jvx.rad.persist.IStorage;
import jvx.rad.type.bean.IBean;

/**
 * The <code>StorageEvent</code> tells a listener that a storage is about to write a row: the row before
 * the change (<code>old</code>) and the row that will be written (<code>new</code>), as beans. A listener
 * may change the new bean; the storage writes what the bean holds afterwards.
 */
public class StorageEvent
{
	/**
	 * The kinds of changes.
	 */
	public enum ChangedType
	{
		/** before a row is inserted. */
		BEFORE_INSERT,
		/** before a row is updated. */
		BEFORE_UPDATE,
		/** before a row is deleted. */
		BEFORE_DELETE
	}

	/** the storage. */
	private IStorage storage;

	/** the kind of change. */
	private ChangedType changedType;

	/** the row before the change. */
	private IBean oldBean;

	/** the row that will be written. */
	private IBean newBean;

	/**
	 * Creates a <code>StorageEvent</code>.
	 * 
	 * @param pStorage the storage
	 * @param pChangedType the kind of change
	 * @param pOld the row before the change, or <code>null</code> for an insert
	 * @param pNew the row that will be written, or <code>null</code> for a delete
	 */
	public StorageEvent(IStorage pStorage, ChangedType pChangedType, IBean pOld, IBean pNew)
	{
		storage = pStorage;
		changedType = pChangedType;
		oldBean = pOld;
		// The new bean is kept by reference, not copied, so changes a listener makes to it are
		// visible to whoever created the event.
		newBean = pNew;
	}

	/**
	 * Gets the storage.
	 * 
	 * @return the storage
	 */
	public IStorage getStorage()
	{
		return storage;
	}

	/**
	 * Gets the kind of change.
	 * 
	 * @return the changed type
	 */
	public ChangedType getChangedType()
	{
		return changedType;
	}

	/**
	 * Gets the row before the change.
	 * 
	 * @return the old row, or <code>null</code> for an insert
	 */
	public IBean getOld()
	{
		return oldBean;
	}

	/**
	 * Gets the row that will be written.
	 * 
	 * @return the new row, or <code>null</code> for a delete
	 */
	public IBean getNew()
	{
		return newBean;
	}
}
