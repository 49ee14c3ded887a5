package com.obnodor.visionx;

/**
 * The {@link SaaSVerificationException} is thrown if the SaaS verification fails.
 */
public class SaaSVerificationException extends LicenseException
{
	/**
	 * Creates a new {@link SaaSVerificationException} instance.
	 * 
	 * @param pMessage
	 *          An optional detail message, can be {@code null}.
	 */
	public SaaSVerificationException(String pMessage)
	{
		// The message is passed to LicenseException unchanged and may be null.
		super(pMessage);
	}
}
