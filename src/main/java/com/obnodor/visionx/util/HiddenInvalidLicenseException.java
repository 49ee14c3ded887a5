package com.obnodor.visionx.util;

/** Do not show license related infos */ 
public class HiddenInvalidLicenseException extends SecurityException
{
	/**
	 * Initializes the exception.
	 */
	public HiddenInvalidLicenseException()
	{
		super("Invalid license");
		
		// An empty stack trace keeps the call path out of logs and error output.
		setStackTrace(new StackTraceElement[] {});
	}

}
