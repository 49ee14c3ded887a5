/*
 * Base of the AWT adapters: it holds the wrapped AWT object, and equality, hash code and text all
 * come from that object.
 */
package com.obnodor.rad.ui.awt.impl;

import jvx.rad.ui.IResource;

/**
 * The base of the AWT resources: wraps an AWT object; equality and hash code are those of the object.
 *
 * @param <R> the type of the AWT object
 */
public class AwtResource<R> implements IResource
{
	/** the AWT object. */
	protected R resource;

	/**
	 * Creates a resource for an AWT object.
	 *
	 * @param pResource the AWT object
	 */
	protected AwtResource(R pResource)
	{
		resource = pResource;
	}

	/**
	 * {@inheritDoc}
	 */
	public R getResource()
	{
		return resource;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object pObject)
	{
		if (pObject == this)
		{
			return true;
		}
		// Compares the wrapped objects across any IResource implementation. For example, an
		// AwtPoint(1, 2) equals any IResource whose getResource() returns a Point at 1,2.
		if (pObject instanceof IResource)
		{
			Object other = ((IResource)pObject).getResource();

			return resource == null ? other == null : resource.equals(other);
		}

		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode()
	{
		// Agrees with equals: equal wrapped objects give equal hash codes, and a null resource
		// hashes to 0.
		return resource == null ? 0 : resource.hashCode();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		return String.valueOf(resource);
	}
}
