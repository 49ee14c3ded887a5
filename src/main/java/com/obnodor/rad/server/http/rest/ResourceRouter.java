/*
 * Answers GET requests for static files of an application: takes the application name and path
 * from the route, decodes the path and strips any query, then checks both against isPublic and the
 * configuration. Allowed files are read as bytes through the application's resource class loader,
 * falling back to the thread's loader, and returned with a media type derived from the file
 * extension. Every rejection or missing file gives 404, and read errors give 500.
 */
package com.obnodor.rad.server.http.rest;

import com.obnodor.rad.server.config.Configuration;
import com.obnodor.rad.server.http.rest.event.IResourcePhaseController;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.ResourceUtil;
import com.obnodor.util.type.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.restlet.data.MediaType;
import org.restlet.data.Reference;
import org.restlet.data.Status;
import org.restlet.representation.ByteArrayRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Get;
import org.restlet.resource.ServerResource;

/**
 * The <code>ResourceRouter</code> delivers web resources (images, style sheets, scripts, fonts,
 * documents) of an application to the client. The URL has the form
 * <code>/resource/&lt;application&gt;/&lt;path&gt;</code>; the path is read with the resource
 * class loader of the application (see
 * {@link IResourcePhaseController#getResourceClassLoader(String)}). Only configured applications
 * and resources with a web resource extension are delivered, so classes and configuration files
 * stay private.
 */
public class ResourceRouter extends ServerResource
{
	/** the extensions of the resources which are delivered. */
	private static final List<String> EXTENSIONS = Arrays.asList("png", "jpg", "jpeg", "gif", "bmp", "svg", "ico", "webp",
	                                                             "css", "js", "json", "html", "htm", "txt", "pdf",
	                                                             "woff", "woff2", "ttf", "otf", "eot");
	
	/**
	 * Delivers the requested resource.
	 * 
	 * @return the content of the resource, or <code>null</code> with status <code>404</code> if
	 *         the application or the resource doesn't exist or the resource is not public
	 */
	@Get
	public Representation process()
	{
		String sApplicationName = getAttribute("APPNAME");
		String sResource = getAttribute("RESOURCE");
		
		if (sResource != null)
		{
			// Decoding happens before the checks, so an encoded "%2E%2E" segment is seen as ".."
			// by isPublic.
			sResource = Reference.decode(sResource);
			
			// ignore query parameters
			int iPos = sResource.indexOf('?');
			
			if (iPos >= 0)
			{
				sResource = sResource.substring(0, iPos);
			}
		}
		
		// All rejection reasons give the same 404, so an unknown application looks like a missing
		// file.
		if (StringUtil.isEmpty(sApplicationName) || !isPublic(sResource) || !Configuration.isApplication(sApplicationName))
		{
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			return null;
		}
		
		try
		{
			// isPublic forbids a leading slash, so the absolute form is built here.
			InputStream stream = ResourceUtil.getResourceAsStream(getClassLoader(sApplicationName), "/" + sResource);
			
			if (stream == null)
			{
				setStatus(Status.CLIENT_ERROR_NOT_FOUND);
				return null;
			}
			
			byte[] byContent = FileUtil.getContent(stream, true);
			
			// The extension is lower-cased first, so "logo.PNG" looks up "png"; an unknown type is
			// sent as application/octet-stream.
			MediaType type = getApplication().getMetadataService().getMediaType(FileUtil.getExtension(sResource).toLowerCase());
			
			return new ByteArrayRepresentation(byContent, type != null ? type : MediaType.APPLICATION_OCTET_STREAM);
		}
		catch (IOException ioe)
		{
			LoggerFactory.getInstance(ResourceRouter.class).error(ioe);
			
			setStatus(Status.SERVER_ERROR_INTERNAL);
			return null;
		}
	}
	
	/**
	 * Gets whether a resource path may be delivered: it must be relative, must not leave its
	 * directory (<code>..</code>) and must have a web resource extension.
	 * 
	 * @param pResource the resource path
	 * @return <code>true</code> if the resource may be delivered
	 */
	private static boolean isPublic(String pResource)
	{
		// An empty path, a leading slash or a backslash is refused.
		if (StringUtil.isEmpty(pResource) || pResource.startsWith("/") || pResource.contains("\\"))
		{
			return false;
		}
		
		// Any "." or ".." segment is refused, so "img/../x.png" and "img/./x.png" are both
		// rejected.
		for (String sPart : pResource.split("/"))
		{
			if ("..".equals(sPart) || ".".equals(sPart))
			{
				return false;
			}
		}
		
		String sExtension = FileUtil.getExtension(pResource);
		
		// Files such as "app.properties" or "Main.class" fail here because their extension is not
		// listed.
		return sExtension != null && EXTENSIONS.contains(sExtension.toLowerCase());
	}
	
	/**
	 * Gets the class loader for the resources of an application: the one of the resource phase
	 * controller, or the class loader of the thread.
	 * 
	 * @param pApplicationName the application name
	 * @return the class loader, <code>null</code> for the default search order
	 */
	private ClassLoader getClassLoader(String pApplicationName)
	{
		if (getApplication() instanceof ApplicationAdapter)
		{
			IResourcePhaseController ctrl = ((ApplicationAdapter)getApplication()).getResourcePhaseController();
			
			if (ctrl != null)
			{
				ClassLoader loader = ctrl.getResourceClassLoader(pApplicationName);
				
				if (loader != null)
				{
					return loader;
				}
			}
		}
		
		// Used when the application is no ApplicationAdapter or when the controller or its loader
		// is missing.
		return ResourceUtil.getThreadClassLoader();
	}
	
}	// ResourceRouter
