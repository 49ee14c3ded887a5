/*
 * Serves the static help files of a developed application for URIs of the form
 * /app/help/content/<name>/<path>. The name is checked against the configuration. The rest of the
 * URI is checked for parent-directory segments before and after URL decoding, then resolved under
 * the application's WebContent/help directory, where a directory maps to its index.html. The file
 * is streamed with ETag, Last-Modified, MIME type and length headers.
 */
package com.obnodor.visionx.server.http;

import com.obnodor.rad.server.config.ApplicationZone;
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
 * Servlet which can send html pages.
 */
public class OnlineHelpPreviewContent extends HttpServlet
{

	/**
	 * Static and assigned in init, so all instances share it.
	 */
	private static ILogger logger;

	@Override
	public void init()
	{
		logger = LoggerFactory.getInstance(getClass());
	}

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		String requestURI = request.getRequestURI();
		logger.debug("Access help content: ", requestURI, " with Query [", request.getQueryString(), "]");
		
		// The name runs from after the prefix to the next slash or the end, e.g.
		// /ctx/app/help/content/demo/a/b.html gives demo and leaves /a/b.html as the file path.
		int iStart = requestURI.indexOf("/app/help/content/") + "/app/help/content/".length();
		int iEnd = requestURI.indexOf("/", iStart);
		if (iEnd == -1)
		{
			iEnd = requestURI.length();
		}
		
		String application = requestURI.substring(iStart, iEnd);
		
		// Unknown applications and VisionX itself throw SecurityException instead of answering
		// with a status code.
		if (!Configuration.isApplication(application) || AppManager.isVisionX(application))
        {
        	throw new SecurityException("Invalid application name!");
        }
		
		requestURI = requestURI.substring(iEnd);
		
		FileInputStream in = null;
		File resource;
		
		try
		{
			ApplicationZone zone = Configuration.getApplicationZone(application);
			
	        File helpPath = new File(zone.getDirectory(), "/WebContent/help/");
            
            // Paths with .. next to a slash answer 403; the same check runs again after decoding,
            // because an encoded form shows its dots only once decoded.
            if (requestURI.contains("/..") || requestURI.contains("../"))
            {
            	response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            	return;
            }
            
            String path = HttpUtil.decodeURL(requestURI);
            
            if (path.contains("/..") || path.contains("../"))
            {
            	response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            	return;
            }
            
            resource = new File(helpPath, path);
            
            // A directory is served through its index.html; a directory without one answers 403
            // rather than 404.
            if (resource.isDirectory())
            {
                File indexFile = new File(resource, "index.html");
                
                if (!indexFile.exists())
                {
                	response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                	return;
                }
                else
                {
                    resource = indexFile;
                }
            }
            
            if (!resource.exists())
            {
            	response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            	return;
            }
		}
		catch (Exception e)
		{
			// Any failure while resolving the file is logged and wrapped in ServletException.
			logger.error(e);
			
			throw new ServletException(e);
		}
		
		try
		{
			response.setHeader("ETag", com.obnodor.util.type.HttpUtil.getETag(resource));
			response.setHeader("Last-Modified", com.obnodor.util.type.HttpUtil.getLastModified(resource));
	        
	        response.setContentType(FileTypeResolver.getMIMEType(resource));
	        OutputStream out = response.getOutputStream();
	        
	        in = new FileInputStream(resource);
	        
	        int len = 0;
	        byte[] buf = new byte[4096];
	        
	        // The length is set before the first write so it goes out with the headers; the loop
	        // copies 4096-byte chunks until read returns -1.
	        response.setContentLength((int)resource.length());
	        while ((len = in.read(buf)) != -1)
	        {
	            out.write(buf, 0, len);
	        }
	        
	        out.flush();
		}
		finally
		{
	        // in is still null if a header or stream call failed before the file was opened; close
	        // errors are ignored.
	        if (in != null)
	        {
	            try
	            {
	                in.close();
	            }
	            catch (Exception e)
	            {
	                // ignore it!
	            }
	        }  
		}
	}
}
