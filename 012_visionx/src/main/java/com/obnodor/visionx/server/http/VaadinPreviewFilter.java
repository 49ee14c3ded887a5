package com.obnodor.visionx.server.http;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.vaadin.server.VaadinService;

/**
 * The {@link VaadinPreviewFilter} adapts the web content of a previewed application to the
 * preview: a stylesheet of the application is served under another address in the preview, so
 * its relative URLs are rewritten to the public area of the application.
 */
public final class VaadinPreviewFilter
{
	/** the CSS url references. */
	private static final Pattern URL_PATTERN = Pattern.compile("url\\(\\s*(['\"]?)([^'\")]*)\\1\\s*\\)");
	
	/**
	 * Invisible constructor, because the {@link VaadinPreviewFilter} is a utility class.
	 */
	private VaadinPreviewFilter()
	{
	}
	
	/**
	 * Rewrites the relative URLs (<code>url(...)</code>) of a stylesheet of an application to
	 * absolute URLs of the public area of the application in the preview. Absolute URLs and data
	 * URLs stay.
	 * 
	 * @param pContent the stylesheet (UTF-8)
	 * @param pApplicationName the application name
	 * @return the rewritten stylesheet (UTF-8)
	 */
	public static byte[] replaceURLPath(byte[] pContent, String pApplicationName)
	{
		if (pContent == null)
		{
			return null;
		}
		
		String sBase = getPublicArea(pApplicationName);
		
		Matcher matcher = URL_PATTERN.matcher(new String(pContent, StandardCharsets.UTF_8));
		
		StringBuffer sb = new StringBuffer();
		
		while (matcher.find())
		{
			String sQuote = matcher.group(1);
			String sUrl = matcher.group(2).trim();
			
			if (isRelative(sUrl))
			{
				while (sUrl.startsWith("../") || sUrl.startsWith("./"))
				{
					sUrl = sUrl.substring(sUrl.indexOf('/') + 1);
				}
				
				sUrl = sBase + sUrl;
			}
			
			matcher.appendReplacement(sb, Matcher.quoteReplacement("url(" + sQuote + sUrl + sQuote + ")"));
		}
		
		matcher.appendTail(sb);
		
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}
	
	/**
	 * Gets the address of the public area (web content) of an application in the preview.
	 * 
	 * @param pApplicationName the application name
	 * @return the address, ending with <code>/</code>
	 */
	private static String getPublicArea(String pApplicationName)
	{
		VaadinService service = VaadinService.getCurrent();
		
		if (service != null && VaadinService.getCurrentRequest() != null)
		{
			return service.getStaticFileLocation(VaadinService.getCurrentRequest()) + "/PUBLICAREA/";
		}
		
		return "/dynamicapp/" + pApplicationName + "/PUBLICAREA/";
	}
	
	/**
	 * Gets whether a URL is relative.
	 * 
	 * @param pUrl the URL
	 * @return <code>true</code> if relative
	 */
	private static boolean isRelative(String pUrl)
	{
		return pUrl.length() > 0 && !pUrl.startsWith("/") && !pUrl.startsWith("#") && !pUrl.contains(":");
	}
	
}	// VaadinPreviewFilter
