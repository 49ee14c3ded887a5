/*
 * Computes one MD5 hash over a fixed list of class resources and offers it as the build id,
 * together with a copy of that list. The hash is taken once, when the class is initialised,
 * through the BUILD_ID field. CLASSES must stay declared above BUILD_ID: static fields initialise
 * in text order, and hash() would otherwise loop over a null array.
 */
package com.obnodor.visionx;

import java.io.InputStream;

import com.obnodor.util.SecureHash;

/**
 * The test-scope {@link EncodedClassTable}: it comes before the program's own (empty) table in the
 * test run and lists the classes whose integrity checks run when they load or are created, with the
 * hash of their class resources as the build id. So tests begin behind those checks, where the
 * program stands after a release build's checks passed; the program's own table stays empty.
 */
public final class EncodedClassTable
{
	/** the class resources whose integrity checks the tests pass. */
	private static final String[] CLASSES = {
		"/com/obnodor/visionx/server/AppManager.class",
		"/com/obnodor/visionx/server/VisionXObjectProvider.class",
		"/com/obnodor/visionx/server/migration/AppMigrationManager.class",
		"/com/obnodor/visionx/server/migration/DBMigrationManager.class",
		"/com/obnodor/visionx/server/object/Administration.class",
		"/com/obnodor/visionx/server/object/Database.class",
		"/com/obnodor/visionx/server/object/Deployment.class",
		"/com/obnodor/visionx/server/object/LicenseAccess.class",
		"/com/obnodor/visionx/server/object/OpenShift.class",
		"/com/obnodor/visionx/server/object/Repository.class",
		"/com/obnodor/visionx/server/object/Spreadsheet.class",
		"/com/obnodor/visionx/server/object/report/AbstractReport.class",
		"/com/obnodor/visionx/server/http/rest/PreviewResourcePhaseController.class",
		"/com/obnodor/visionx/server/http/rest/VisionXResourcePhaseController.class",
		"/com/obnodor/visionx/persist/WorkScreenStorage.class",
		"/com/obnodor/visionx/Session.class"
	};
	
	/** the hash of the listed class resources. */
	private static final String BUILD_ID = hash();
	
	/**
	 * Invisible constructor, because the {@link EncodedClassTable} is a utility class.
	 */
	private EncodedClassTable()
	{
	}
	
	/**
	 * Hashes the listed class resources as the checks do.
	 * 
	 * @return the hash
	 */
	private static String hash()
	{
		try
		{
			// One hash instance takes in every resource, so the result covers them all together.
			SecureHash hash = new SecureHash("MD5");
			
			// The streams are added in list order, so reordering or adding an entry changes the
			// build id.
			for (String sClass : CLASSES)
			{
				// try-with-resources closes each stream once it has been added.
				try (InputStream in = EncodedClassTable.class.getResourceAsStream(sClass))
				{
					hash.add(in);
				}
			}
			
			return hash.getHash();
		}
		catch (Exception e)
		{
			// The exception escapes class initialisation, so the first use fails with an
			// ExceptionInInitializerError and every later use fails with a NoClassDefFoundError.
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Gets the build id: the combined hash of the listed class resources.
	 * 
	 * @return the build id
	 */
	public static String getBuildId()
	{
		// Computed once at class initialisation; every call returns the same value.
		return BUILD_ID;
	}
	
	/**
	 * Gets a copy of the table of listed class resources.
	 * 
	 * @return the table entries
	 */
	public static String[] getEncodedClasses()
	{
		// A clone, so callers can't change the table that later calls see.
		return CLASSES.clone();
	}
	
}	// EncodedClassTable
