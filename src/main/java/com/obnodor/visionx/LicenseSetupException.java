package com.obnodor.visionx;

/**
 * The <code>LicenseSetupException</code> will be thrown, if something wrong happened
 * while the setup was done with a valid license.
 * 
 */
public class LicenseSetupException extends SetupException 
{

	/**
	 * Creates a new instance of <code>LicenseSetupException</code>.
	 * 
	 * @param pMessage the exception message
	 */
	public LicenseSetupException(String pMessage)
	{
		// Adds no behaviour; it only lets callers tell a failure during licensed setup apart from
		// other setup failures.
		super(pMessage);
	}
	
}	// LicenseSetupException
