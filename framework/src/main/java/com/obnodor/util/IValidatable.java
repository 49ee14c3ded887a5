package com.obnodor.util;

/**
 * An object that can become invalid, e.g. a cached object whose source was released.
 */
public interface IValidatable
{
	/**
	 * Gets whether the object is still valid.
	 * 
	 * @return <code>true</code> if valid
	 */
	public boolean isValid();
	
}	// IValidatable
