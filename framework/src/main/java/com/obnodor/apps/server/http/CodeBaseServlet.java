/*
 * Serves class path resources over HTTP GET, with the request's path info naming the resource.
 * doGet rejects empty paths, filters the path through isAccessAllowed, resolves it with a class
 * loader and streams it as application/octet-stream. Only resources that resolve to plain files go
 * through isModified, which can answer 304; resources inside jars are sent on every request. Any
 * failure while reading is logged and rethrown as ServletException.
 */
package com.obnodor.apps.server.http;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.obnodor.util.log.ILogger;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.HttpUtil;

/**
 * The {@link CodeBaseServlet} delivers the code base of a client (classes, resources and jar files
 * of the class path) over HTTP. Server side resources are never delivered, and the client cache is
 * used when the file was not modified (<code>ETag</code>, <code>Last-Modified</code>).
 */
public class CodeBaseServlet extends HttpServlet
{
	/** the logger. */
	protected final transient ILogger log = LoggerFactory.getInstance(getClass());
	
	/**
	 * Delivers the resource of the path info from the class path.
	 * 
	 * @param pRequest the request
	 * @param pResponse the response
	 * @throws ServletException if the resource can not be sent
	 */
	@Override
	public void doGet(HttpServletRequest pRequest, HttpServletResponse pResponse) throws ServletException
	{
		String sResource = pRequest.getPathInfo();
		
		// A null path or a lone "/" names no resource, so the answer is 400.
		if (sResource == null || sResource.length() <= 1)
		{
			pResponse.setStatus(HttpServletResponse.SC_BAD_REQUEST);
			
			return;
		}
		
		// Drops the leading slash, so /com/app/Main.class becomes com/app/Main.class, the form
		// that ClassLoader.getResource expects.
		sResource = sResource.substring(1);
		
		if (!isAccessAllowed(sResource))
		{
			pResponse.setStatus(HttpServletResponse.SC_FORBIDDEN);
			
			return;
		}
		
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		
		// The thread's context class loader is preferred; when there is none, the loader of this
		// class is used.
		URL url = (loader == null ? CodeBaseServlet.class.getClassLoader() : loader).getResource(sResource);
		
		if (url == null)
		{
			pResponse.setStatus(HttpServletResponse.SC_NOT_FOUND);
			
			return;
		}
		
		try
		{
			// Only file URLs can be turned into a File for the cache check.
			File file = "file".equals(url.getProtocol()) ? new File(url.toURI()) : null;
			
			// isModified sets ETag and Last-Modified before it decides, so a 304 answer carries
			// them as well.
			if (file != null && !isModified(pRequest, pResponse, file))
			{
				pResponse.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
				
				return;
			}
			
			pResponse.setContentType("application/octet-stream");
			
			try (InputStream in = url.openStream())
			{
				OutputStream out = pResponse.getOutputStream();
				
				in.transferTo(out);
				
				out.flush();
			}
		}
		catch (Exception e)
		{
			log.error("Access failed!", e);
			
			throw new ServletException(e);
		}
	}
	
	/**
	 * Gets whether a resource may be delivered: paths that leave the code base
	 * (<code>..</code>) and server side resources (<code>WEB-INF</code>, configuration files and
	 * security policies) are not allowed.
	 * 
	 * @param pResource the resource path
	 * @return <code>true</code> if the resource may be delivered
	 */
	protected boolean isAccessAllowed(String pResource)
	{
		if (pResource == null)
		{
			return false;
		}
		
		// Backslashes become slashes and all leading slashes are removed before matching, so both
		// WEB-INF\web.xml and //WEB-INF/web.xml are caught by the WEB-INF checks.
		String sPath = pResource.replace('\\', '/');
		
		while (sPath.startsWith("/"))
		{
			sPath = sPath.substring(1);
		}
		
		// The WEB-INF and suffix checks use the lower-case form: app/Web-Inf/lib/x.jar and
		// app/CONFIG.XML are refused, while app/Main.class passes. The ".." check refuses any path
		// that contains two dots in a row.
		String sLower = sPath.toLowerCase();
		
		return !sPath.contains("..") 
			   && !sLower.startsWith("web-inf/") 
			   && !sLower.contains("/web-inf/")
			   && !sLower.endsWith("config.xml")
			   && !sLower.endsWith(".policy");
	}
	
	/**
	 * Gets whether a file was modified since the client cached it. The <code>ETag</code> and
	 * <code>Last-Modified</code> headers of the response are set.
	 * 
	 * @param pRequest the request with the cache headers of the client
	 * @param pResponse the response
	 * @param pFile the file
	 * @return <code>true</code> if the file has to be sent, <code>false</code> if the client copy is
	 *         up to date
	 */
	protected boolean isModified(HttpServletRequest pRequest, HttpServletResponse pResponse, File pFile)
	{
		String sETag = HttpUtil.getETag(pFile);
		
		pResponse.setHeader("ETag", sETag);
		pResponse.setHeader("Last-Modified", HttpUtil.getLastModified(pFile));
		
		String sNoneMatch = pRequest.getHeader("If-None-Match");
		
		// If-None-Match takes priority over If-Modified-Since, and any value other than the exact
		// ETag means the file is sent.
		if (sNoneMatch != null)
		{
			return !sNoneMatch.equals(sETag);
		}
		
		String sModifiedSince = pRequest.getHeader("If-Modified-Since");
		
		if (sModifiedSince != null)
		{
			try
			{
				// Both sides are cut to whole seconds. A file at 1,000,999 ms and a header of
				// 1,000,000 ms both give 1000 s, so the file counts as unmodified.
				long lSince = ZonedDateTime.parse(sModifiedSince, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
				
				// HTTP dates have seconds only
				return pFile.lastModified() / 1000 > lSince / 1000;
			}
			catch (DateTimeParseException dtpe)
			{
				// A date that can't be parsed means the file is sent.
				return true;
			}
		}
		
		return true;
	}
	
}	// CodeBaseServlet
