package com.obnodor.visionx;

/**
 * The <code>IOptions</code> defines all relevant nodes of the local store
 * for the options.
 */
public interface IOptions 
{
	/**
	 * The option for the import
	 */
	public static final String IMPORT = "/application/options/import";
	
	/**
	 * The option for the database mode
	 */
	public static final String DBMODE = "/application/options/dbmode";

	/**
	 * The option to reorganize the imports automatically by java files
	 */
	public static final String ORGANIZEIMPORTS = "/application/options/organizeimports";

	/**
	 * The option whether the dbUrls are local, means without changing the machine entry<br>
	 * e.g. jdbc:postgresql://203.0.113.80:5432/Blubber to jdbc:postgresql://localhost:5432/Blubber .
	 */
	public static final String LOCALURLS = "/application/options/localurls";
	
	/**
	 * The option, if the config.xml should be encrypted.
	 */
	public static final String ENCRYPTCONFIG = "/application/options/encryptconfig";
	
	/**
	 * The java compiler source version
	 */
	public static final String JAVA_SOURCE_VERSION = "/application/options/java/source";
	
	/**
	 * The java compiler target platform 
	 */
	public static final String JAVA_TARGET_PLATFORM = "/application/options/java/target";
	
	/**
	 * The java compiler compliance version 
	 */
	public static final String JAVA_COMPLIANCE_VERSION = "/application/options/java/compliance";
}	// IOptions
