package com.obnodor.apps.services;

/**
 * The interface <code>IPackageSetup</code> provides generic information 
 * about the package.
 */
public interface IPackageSetup
{
    
    /** The unique version number of the package. */ 
    public static final String VERSION = "1.0";
    
    /** The unique package name. */
    public static final String NAME = "Application Services";
    
} //IPackageSetup
