package com.obnodor.visionx;

/**
 * Special case of the license exception that signals a license change.
 */
public class ChangeLicenseException extends LicenseException
{
	
	/**
	 * Creates a new instance of {@code ChangeLicenseException}.
	 */
	public ChangeLicenseException()
	{
		// substring(0, 13) of "ChangeLicenseException" is "ChangeLicense", so the second argument
		// is "ChangeLicense$VisionX-6.0.351".
		super("", ChangeLicenseException.class.getSimpleName().substring(0, 13) + "$" + "VisionX" + "-" + "6.0.351");
	}

}
