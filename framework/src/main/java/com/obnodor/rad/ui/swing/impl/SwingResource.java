/*
 * Holds a Swing or AWT object given once at construction and hands the same object back through
 * getResource, so the toolkit-neutral UI interfaces can reach the native object.
 */
package com.obnodor.rad.ui.swing.impl;

import jvx.rad.ui.IResource;

/**
 * The base of the Swing resources: wraps a Swing or AWT object.
 *
 * @param <R> the type of the wrapped object
 */
public class SwingResource<R> implements IResource
{
	/** the wrapped object. */
	protected R resource;

	/**
	 * Creates a resource for an object.
	 *
	 * @param pResource the object
	 */
	protected SwingResource(R pResource)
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
}
