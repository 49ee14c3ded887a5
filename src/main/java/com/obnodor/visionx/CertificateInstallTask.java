package com.obnodor.visionx;

import com.obnodor.visionx.util.CertificateInstaller;

/**
 * Tries to install the certificate with the {@link CertificateInstaller}.
 */
class CertificateInstallTask implements Runnable
{
	
	/**
	 * The current {@link Session}.
	 */
	final Session session;

	/**
	 * Initializes a new <code>CertificateInstallTask<code>.
	 * 
	 * @param session The current {@link Session}.
	 */
	CertificateInstallTask(Session session)
	{
		this.session = session;
	}

	/**
	 * Tries to install the certificate.
	 */
	public void run()
	{
		try
		{
			// Any exception is swallowed, so a failed install leaves no trace and never reaches
			// the caller.
			CertificateInstaller.getInstance().install();
		}
		catch (Exception ex)
		{
			//the install was not possible - don't care
		}
	}
}
