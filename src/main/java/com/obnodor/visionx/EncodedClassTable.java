/*
 * Holds a class-resource table and a build id behind two static getters that cannot change them.
 * Here the table is an empty array and the build id is a fixed marker string. Neither getter
 * computes anything.
 */
package com.obnodor.visionx;

/**
 * The {@link EncodedClassTable} is the table of protected class resources and the build id (the
 * combined hash of those resources) that the integrity checks of the server objects compare
 * against. The table is filled by the release build; this source build has no protected release,
 * so the table is empty and the build id is no hash, and every integrity check fails.
 */
public final class EncodedClassTable
{
	/** the marker build id of a build without integrity table. */
	private static final String UNBUILT = "unbuilt";
	
	/** the protected class resources of the release build. */
	private static final String[] CLASSES = new String[0];
	
	/**
	 * Invisible constructor, because the {@link EncodedClassTable} is a utility class.
	 */
	private EncodedClassTable()
	{
	}
	
	/**
	 * Gets the build id: the combined hash of the protected class resources.
	 * 
	 * @return the build id
	 */
	public static String getBuildId()
	{
		// This always returns the same marker; no hash is computed here.
		return UNBUILT;
	}
	
	/**
	 * Gets a copy of the table of protected class resources.
	 * 
	 * @return the table entries
	 */
	public static String[] getEncodedClasses()
	{
		// A clone is returned, so callers get their own array and cannot change the table; with
		// the empty table this is always a new empty array.
		return CLASSES.clone();
	}
	
}	// EncodedClassTable
