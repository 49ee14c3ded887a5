package com.obnodor.visionx;

/**
 * The <code>IVersion</code> interface defines the current product VisionX and the version. 
 */
public interface IVersion
{
    /**
     * The name of product. 
     */
    public static final String NAME = "VisionX";
    /**
     * The version of product. 
     */
    public static final String VERSION = "6.0.351";
    /**
     * The version of store structure. 
     */
    public static final String VERSION_STORE = "1.1";
    /**
     * The version of e-plug structure. 
     */
    public static final String VERSION_EPLUG = "3.0";
    /**
     * The name of company. 
     */
    public static final String COMPANY = "Example Vendor Ltd";
    /**
     * The URL of company. 
     */
    public static final String URL = "https://www.vendor.example";
}	// IVersion
