package com.obnodor.visionx;

/**
 * The <code>IVisionXClient</code> defines the client callbacks of VisionX.
 */
public interface IVisionXClient 
{
	/**
	 * Sends a E-Plug Release class loader.
	 * 
	 * @param pName the name
	 */
	public void sendEPlugReleaseClassLoader(String pName);
}	// IVisionXClient
