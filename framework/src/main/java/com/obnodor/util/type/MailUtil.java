/*
 * Checks whether a text is one plain email address, using the JavaMail parser plus extra checks.
 */
package com.obnodor.util.type;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * Mail helpers.
 */
public final class MailUtil
{
	/**
	 * Invisible constructor, because it's a utility class.
	 */
	private MailUtil()
	{
	}
	
	/**
	 * Gets whether a text is a valid single email address (<code>name@domain.tld</code>, without personal name).
	 * 
	 * @param pEmail the text
	 * @return <code>true</code> if valid
	 */
	public static boolean isValidEmail(String pEmail)
	{
		if (StringUtil.isEmpty(pEmail))
		{
			return false;
		}
		
		try
		{
			InternetAddress address = new InternetAddress(pEmail.trim(), true);
			address.validate();
			
			String sAddress = address.getAddress();
			
			int iAt = sAddress.indexOf('@');
			
			return address.getPersonal() == null 
				   && sAddress.equals(pEmail.trim())
				   && iAt > 0 
				   && sAddress.indexOf('.', iAt) > iAt + 1 
				   && !sAddress.endsWith(".");
		}
		catch (AddressException ae)
		{
			return false;
		}
	}
	
}	// MailUtil
