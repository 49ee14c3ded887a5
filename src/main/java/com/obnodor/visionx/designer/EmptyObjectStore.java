/*
 * Implements the object store without storage: putting a value discards it, and every lookup,
 * including the name list, returns null.
 */
package com.obnodor.visionx.designer;

import java.util.Collection;

import jvx.rad.util.IObjectStore;

/**
 * The <code>EmptyObjectStore</code> is an empty object store.
 */
class EmptyObjectStore implements IObjectStore
{
	@Override
	public Object putObject(String name, Object value)
	{
		return null;
	}
	@Override
	public Collection<String> getObjectNames()
	{
		return null;
	}
	@Override
	public Object getObject(String name)
	{
		return null;
	}
}
