package com.obnodor.rad.server.http.rest;

/**
 * The <code>IPackageSetup</code> contains all definitions of the server package.
 * 
 */
public interface IPackageSetup
{
    
    /** the name of this package. */
	public static final String NAME = "JVx.mobile";
	/** the version of this package. */
	public static final String VERSION = "3.1.1"; 
	
}
