/*
 * Stand-in for the browser detection class of "MobileESP" (package com.handinteractive.mobile), which is not served
 * by Maven Central. Only the members that the project calls, with its own detection rules.
 */
package com.handinteractive.mobile;

import java.util.Locale;

/**
 * Classifies a browser by its User-Agent and Accept headers.
 */
public class UAgentInfo
{
	/** user agent parts of phones. */
	private static final String[] PHONE_AGENTS = {"iphone", "ipod", "windows phone", "iemobile", "blackberry", "bb10", "opera mini",
	                                              "opera mobi", "palm", "symbian", "nokia", "webos", "fennec", "mobile safari"};

	/** user agent parts of tablets. */
	private static final String[] TABLET_AGENTS = {"ipad", "tablet", "kindle", "silk", "playbook", "xoom"};

	/** accept types of WAP phones. */
	private static final String[] PHONE_ACCEPTS = {"application/vnd.wap.xhtml+xml", "text/vnd.wap.wml"};

	/** whether the browser is a phone. */
	public boolean isMobilePhone;

	/** whether the browser is a tablet of the newer generation (touch, full HTML). */
	public boolean isTierTablet;

	/**
	 * Creates a new info and classifies the browser.
	 * 
	 * @param pUserAgent the User-Agent header, may be <code>null</code>
	 * @param pHttpAccept the Accept header, may be <code>null</code>
	 */
	public UAgentInfo(String pUserAgent, String pHttpAccept)
	{
		String sAgent = pUserAgent == null ? "" : pUserAgent.toLowerCase(Locale.ROOT);
		String sAccept = pHttpAccept == null ? "" : pHttpAccept.toLowerCase(Locale.ROOT);

		boolean bAndroid = sAgent.contains("android");

		// android tablets don't send "mobile"
		isTierTablet = containsAny(sAgent, TABLET_AGENTS) || (bAndroid && !sAgent.contains("mobile"));
		isMobilePhone = !isTierTablet && (containsAny(sAgent, PHONE_AGENTS) || (bAndroid && sAgent.contains("mobile"))
		                                  || containsAny(sAccept, PHONE_ACCEPTS));
	}

	/**
	 * Gets whether a text contains one of the given parts.
	 * 
	 * @param pText the text
	 * @param pParts the parts
	 * @return <code>true</code> if one part is found
	 */
	private static boolean containsAny(String pText, String[] pParts)
	{
		for (String sPart : pParts)
		{
			if (pText.contains(sPart))
			{
				return true;
			}
		}

		return false;
	}
}
