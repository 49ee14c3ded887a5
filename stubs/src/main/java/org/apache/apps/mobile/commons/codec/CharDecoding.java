/*
 * Stand-in for the program's own integrity-check data (the list of checked classes and their expected hash), which
 * the original build hid in this package and which is not rebuilt. It holds no data and decodes nothing: the
 * expected hash is never available, so every integrity check that asks for it fails, as a check without its data
 * must.
 */
package org.apache.apps.mobile.commons.codec;

/**
 * The integrity-check data of the mobile classes: none is available.
 */
public final class CharDecoding
{
	/**
	 * No instances.
	 */
	private CharDecoding()
	{
	}

	/**
	 * Gets the classes whose content the integrity check hashes.
	 * 
	 * @return no classes
	 */
	public static String[] cl()
	{
		return new String[0];
	}

	/**
	 * Gets the expected hash of the checked classes.
	 * 
	 * @return never
	 * @throws SecurityException always, because the expected hash is not available
	 */
	public static String s()
	{
		throw new SecurityException("Integrity data is not available!");
	}
}
