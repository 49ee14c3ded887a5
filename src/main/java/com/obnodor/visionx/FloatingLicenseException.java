package com.obnodor.visionx;

/**
 * Exception related to floating licenses.
 */
public class FloatingLicenseException extends AnonymousException
{

	/**
	 * Creates a new instance of <code>FloatingLicenseException</code>.
	 * @param pMessage The error message.
	 */
	public FloatingLicenseException(String pMessage)
	{
		// The message goes to AnonymousException unchanged.
		super(pMessage);
	}

}
