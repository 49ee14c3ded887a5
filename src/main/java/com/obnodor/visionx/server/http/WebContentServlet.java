/*
 * Serves static files from the WebContent directory of a user application named in the request
 * path. The first segment after "/app/webcontent/" selects the application. Names that are not
 * configured applications, or that are the VisionX application, raise a SecurityException. Paths
 * that climb upwards get 403, a directory is answered with its index.html, and a missing file gets
 * 404. Found files are streamed with ETag, Last-Modified, MIME type and length headers. init must
 * run before doGet, because it sets the static logger.
 */
package com.obnodor.visionx.server.http;

import com.obnodor.rad.server.config.Configuration;
import com.obnodor.util.log.ILogger;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.visionx.server.AppManager;
import com.obnodor.visionx.server.http.util.HttpUtil;
import com.vaadin.util.FileTypeResolver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This {@link WebContentServlet} delivers all web contents for an user created application. So every application can place the resources e. g. images and stylesheets inside the
 * WebContent directory.
 */
public class WebContentServlet extends HttpServlet
{
	/** the logger instance */
	private static ILogger logger;

	/**
	 * Initializes the logger.
	 */
	public void init()
	{
		logger = LoggerFactory.getInstance(getClass());
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		String contextPath = "/app/webcontent/";
		String requestURI = request.getRequestURI();
		logger.debug("Access content: ", requestURI, " with Query [", request.getQueryString(), "]");
		
		// For "/ctx/app/webcontent/demo/img/a.png", startApp is 4, the name starts at 20 and
		// endApp is 24, so app is "demo" and path is "/img/a.png".
		int startApp = requestURI.indexOf(contextPath);
		int endApp = requestURI.indexOf("/", startApp + contextPath.length());

		// With no slash after the name, path becomes "" and resolves to the WebContent directory
		// itself.
		if (endApp == -1)
		{
			endApp = requestURI.length();
		}

		String app = requestURI.substring(startApp + contextPath.length(), endApp);
		
		if (!Configuration.isApplication(app) || AppManager.isVisionX(app))
        {
            logger.error("Invalid application name: ", app, ", URI: ", requestURI);
            throw new SecurityException("Invalid application name!");
        }
		
		String path = requestURI.substring(endApp);
		
		File file = null;
		
		try
		{
			File webcontentDir = new File(Configuration.getApplicationZone(app).getDirectory(), "/WebContent/");
			
			String decodedPath = HttpUtil.decodeURL(path);
			
			// Both the raw and the decoded path are checked, so a parent step that only appears
			// after decoding is also refused.
			if (path.contains("/..") || path.contains("../")
				|| decodedPath.contains("/..") || decodedPath.contains("../"))
			{
				//suppress going up in the directory structure
				response.setStatus(HttpServletResponse.SC_FORBIDDEN);
				return;
			}
			
			file = new File(webcontentDir, decodedPath);
			
			// A directory is served only through its index.html; without one the answer is 403,
			// not a listing.
			if (file.isDirectory())
			{
				//simple support for index.html files
				File index = new File(file, "index.html");
				
				if (!index.exists())
				{
					response.setStatus(HttpServletResponse.SC_FORBIDDEN);
					return;
				}
				
				file = index;
			}
			
			if (!file.exists())
			{
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
		}
		catch (Exception e)
		{
			// Resolution errors are logged and rethrown wrapped, so the container reports them.
			logger.error(e);
			throw new ServletException(e);
		}
		
		FileInputStream fis = null;
		
		try
		{
			response.setHeader("ETag", com.obnodor.util.type.HttpUtil.getETag(file));
			response.setHeader("Last-Modified", com.obnodor.util.type.HttpUtil.getLastModified(file));
			response.setContentType(FileTypeResolver.getMIMEType(file));
			
			OutputStream os = response.getOutputStream();
			fis = new FileInputStream(file);
			
			int size;
			byte[] byBuf = new byte[4096];
			// The length is cast to int, so the header is only exact for files below
			// Integer.MAX_VALUE bytes.
			response.setContentLength((int)file.length());
			
			while ((size = fis.read(byBuf)) != -1)
			{
				os.write(byBuf, 0, size);
			}
			
			os.flush();
		}
		finally
		{
			// The input file is closed on every path and close errors are ignored; the response
			// stream is left to the container.
			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (Exception e)
				{
					//do nothing
				}
			}
		}
	}
	
}
