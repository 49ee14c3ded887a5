/*
 * Servlet filter for the preview's static address space, plus a helper for preview stylesheets.
 * doFilter splits a request below /dynamicapp/ into an application name and a rest. It then
 * forwards either to the Vaadin servlet's own VAADIN files or to the application's web content
 * servlet. replaceURLPath works on stylesheet bytes apart from the filter chain. It rewrites
 * relative url(...) references to the application's public area and takes the base from the
 * current Vaadin request when there is one.
 */
package com.obnodor.visionx.server.http;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import com.obnodor.rad.server.config.Configuration;
import com.vaadin.server.VaadinService;

/**
 * The {@link VaadinPreviewFilter} adapts the web content of a previewed application to the
 * preview: it serves the static files of the web preview below
 * <code>/dynamicapp/&lt;app&gt;/</code> (see {@link VaadinPreviewServletService#getStaticFileLocation(com.vaadin.server.VaadinRequest)}),
 * and a stylesheet of the application that is served under another address in the preview gets
 * its relative URLs rewritten to the public area of the application.
 */
public final class VaadinPreviewFilter implements Filter
{
	/** the CSS url references. */
	private static final Pattern URL_PATTERN = Pattern.compile("url\\(\\s*(['\"]?)([^'\")]*)\\1\\s*\\)");
	
	/** the address of the static files of the previews. */
	private static final String DYNAMICAPP = "/dynamicapp/";
	
	/**
	 * Creates the filter of the web container.
	 */
	public VaadinPreviewFilter()
	{
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void init(FilterConfig pConfig)
	{
	}
	
	/**
	 * Serves a static file of the web preview of an application,
	 * <code>/dynamicapp/&lt;app&gt;/&lt;path&gt;</code>: <code>PUBLICAREA/&lt;path&gt;</code> is the
	 * file of the application's web content, <code>VAADIN/&lt;path&gt;</code> the file of the
	 * application's web content if it has one (its theme), else the file of the Vaadin servlet
	 * (bootstrap script, widget set, themes). The request is forwarded to the servlet of the file,
	 * which checks the application and the path.
	 * 
	 * @param pRequest the request
	 * @param pResponse the response
	 * @param pChain the filter chain
	 * @throws IOException if sending the file fails
	 * @throws ServletException if the servlet of the file fails
	 */
	public void doFilter(ServletRequest pRequest, ServletResponse pResponse, FilterChain pChain) throws IOException, ServletException
	{
		HttpServletRequest request = (HttpServletRequest)pRequest;
		
		// Relies on the filter being mapped below /dynamicapp/. With context "/ctx" and URI
		// "/ctx/dynamicapp/myapp/PUBLICAREA/img/a.png", this leaves "myapp/PUBLICAREA/img/a.png".
		String sPath = request.getRequestURI().substring(request.getContextPath().length() + DYNAMICAPP.length());
		// The application is everything before the first slash. Without a slash, indexOf gives -1,
		// which is clamped to 0, so the application is empty and the whole rest stays the path.
		String sApp = sPath.substring(0, Math.max(0, sPath.indexOf('/')));
		
		sPath = sPath.substring(sApp.length());
		
		if (sPath.startsWith("/PUBLICAREA/"))
		{
			// Eleven is the length of "/PUBLICAREA", so the slash after it is kept:
			// "/PUBLICAREA/img/a.png" becomes "/img/a.png".
			sPath = sPath.substring(11);
		}
		else if (sPath.startsWith("/VAADIN/") && !sPath.contains("..") && Configuration.isApplication(sApp) 
				 && !new File(Configuration.getApplicationZone(sApp).getDirectory(), "WebContent" + sPath).isFile())
		{
			// This branch takes only VAADIN paths that have no "..", belong to a known application
			// and have no file of that name under the application's WebContent. Those go to the
			// servlet's own resources, so a theme file the application provides wins over the
			// built-in one.
			request.getRequestDispatcher(sPath).forward(pRequest, pResponse);
			
			return;
		}
		
		// All other paths go to the web content servlet with the application as the first segment,
		// for example "/app/webcontent/myapp/img/a.png". These include PUBLICAREA files and VAADIN
		// files the application provides.
		request.getRequestDispatcher("/app/webcontent/" + sApp + sPath).forward(pRequest, pResponse);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void destroy()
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
		
		// The stylesheet is decoded as UTF-8. Group 1 is the optional opening quote, and the
		// backreference demands the same closing quote. Group 2 is the text between them.
		Matcher matcher = URL_PATTERN.matcher(new String(pContent, StandardCharsets.UTF_8));
		
		StringBuffer sb = new StringBuffer();
		
		while (matcher.find())
		{
			String sQuote = matcher.group(1);
			String sUrl = matcher.group(2).trim();
			
			if (isRelative(sUrl))
			{
				// Leading "./" and "../" segments are dropped one at a time because the base
				// already points at the public area root. "./../img/a.png" becomes "img/a.png",
				// and with the fallback base that gives "/dynamicapp/myapp/PUBLICAREA/img/a.png".
				while (sUrl.startsWith("../") || sUrl.startsWith("./"))
				{
					sUrl = sUrl.substring(sUrl.indexOf('/') + 1);
				}
				
				sUrl = sBase + sUrl;
			}
			
			// quoteReplacement keeps a "$" or "\" in the URL literal instead of reading it as a
			// group reference. The original quote is written back on both sides.
			matcher.appendReplacement(sb, Matcher.quoteReplacement("url(" + sQuote + sUrl + sQuote + ")"));
		}
		
		// Copies the text after the last match; without it the stylesheet would end at the last
		// url(...).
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
			// Inside a Vaadin request, the base follows the service's static file location for
			// that request.
			return service.getStaticFileLocation(VaadinService.getCurrentRequest()) + "/PUBLICAREA/";
		}
		
		// Without a current service or request, the fixed /dynamicapp/ address is built from the
		// application name.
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
