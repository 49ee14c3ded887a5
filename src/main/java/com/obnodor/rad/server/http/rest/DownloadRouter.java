package com.obnodor.rad.server.http.rest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.obnodor.apps.components.IValidator;
import com.obnodor.apps.projx.ProjX;
import com.obnodor.rad.server.config.ApplicationZone;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.rad.server.http.rest.bean.request.NamedRequest;
import com.obnodor.rad.server.http.rest.bean.request.download.ApplicationStyleRequest;
import com.obnodor.rad.server.http.rest.bean.request.download.FileRequest;
import com.obnodor.rad.server.http.rest.bean.request.download.ImagesRequest;
import com.obnodor.rad.server.http.rest.bean.request.download.ResourceDownloadRequest;
import com.obnodor.rad.ui.LauncherUtil;
import com.obnodor.rad.ui.web.impl.WebContext;
import com.obnodor.rad.ui.web.impl.WebLauncher;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.FileSearch;
import com.obnodor.util.ObjectCache;
import com.obnodor.util.log.ILogger;
import com.obnodor.util.type.CodecUtil;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.ResourceLoaderContext;
import com.obnodor.util.type.ResourceUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import jvx.rad.genui.UIImage;
import jvx.rad.io.IFileHandle;

import org.restlet.data.Disposition;
import org.restlet.data.MediaType;
import org.restlet.data.Status;
import org.restlet.representation.ByteArrayRepresentation;
import org.restlet.representation.InputRepresentation;
import org.restlet.representation.Representation;
import org.restlet.resource.Post;

/**
 * A router to handle all download requests.
 *
 * @see MobileLauncher
 * @see WebLauncher
 */
public class DownloadRouter extends ApplicationResource
{
	/**
	 * A resource file with its relative path and content.
	 */
	private final class ResourceFile
	{
		private String path;
		private byte[] content;

		/**
		 * Creates a new instance of {@link ResourceFile}.
		 *
		 * @param pPath the relative path
		 * @param pContent the file content
		 */
		private ResourceFile(String pPath, byte[] pContent)
		{
			super();
			
			path    = pPath;
			content = pContent;
		}

	} // ResourceFile
	
	/**
	 * Handles all downloads and returns result.
	 *
	 * @param pRequest the HTTP request from the client
	 * @return the result representation.
	 */
	@Post
	public Representation process(Representation pRequest)
	{
		// Created before anything else and released in the outer finally, so it is freed on every
		// path, including an early return or a caught Throwable.
		WebContext ctxtweb = new WebContext();
		
		try
		{
			info("DOWNLOAD-URL: ", getRequest().getResourceRef());
			
			try
			{
				NamedRequest request = JSONUtil.getObject(pRequest, NamedRequest.class);
				
				if (request == null)
				{
					error("Request object is not available!");
					
					setStatus(Status.CLIENT_ERROR_BAD_REQUEST);

					return null;
				}
				
				// The mobile context must exist before the launcher is looked up; it is released
				// only after the resource loader context and the UI notifications have finished.
				MobileContext ctxtmobile = new MobileContext(this, request);
				
				try
				{
					// set client info object to context
					ctxtmobile.setClientProperties(getClientProperties(request.getClientId()));
				}
				catch (InvalidApplicationException ia)
				{
				    // ignore here
				}
	
				try
				{
					MobileLauncher launcher = getLauncher(request.getClientId());
					
					configure(ctxtweb, launcher);
					
					ResourceLoaderContext ctxtLoader = createResourceLoaderContext(launcher);
					
					try
					{
						String sName = request.getName();
						
						if (sName == null)
						{
							error("Unsupported download request!");
							
							setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
		
							return null;
						}
						else
						{
							try
							{
								// The resource-level hook runs before the launcher's hook. The
								// finally block undoes them in reverse order:
								// WebLauncher.notifyAfterUI first, then notifyAfterUI for this
								// resource.
								notifyBeforeUI(request, launcher);
								
								launcher.notifyBeforeUI();
								
								if (request.isRequest("images"))
								{
									return createImageArchive(request, launcher);
								}
								else if (request.isRequest("translation"))
								{
									return createTranslationArchive(request, launcher);
								}
								else if (request.isRequest("file"))
								{
									return sendFile(request, launcher);
								}
								else if (request.isRequest("applicationStyle"))
								{
									return sendStyle(request, launcher);
								}
								else
								{
									error("Unsupported type: [", sName, "]");
									
									setStatus(Status.CLIENT_ERROR_BAD_REQUEST);
									
									return null;
								}
							}
							finally
							{
								WebLauncher.notifyAfterUI();
								
								notifyAfterUI(request, launcher);
							}
						}
					}
					finally
					{
						releaseResourceLoaderContext(launcher, ctxtLoader);
					}
				}
				finally
				{
					ctxtmobile.release();
				}
			}
			catch (Throwable th)
			{
				// Any failure, including Errors, ends as a 500 with no body. The return at the end
				// of the method is reached only through this path.
				error(th, getRequest().getResourceRef());
				
				setStatus(Status.SERVER_ERROR_INTERNAL);
			}
		}
		finally
		{
			ctxtweb.release();
		}
		
		return null;
	}
	
	/**
	 * Creates a archive with all images, both for the application and the library, given by the {@link NamedRequest}.
	 * If the library images or the application images should be created, or both, depends on the request parameters.
	 * If the content mode of the request is Base64, then the image content is encoded in base64.
	 * 
	 * @param pRequest the given request
	 * @param pLauncher the mobile launcher object
	 * @return the representation, that contains all the requested images
	 * @throws Exception if any exception except framework exceptions occur
	 */
	protected Representation createImageArchive(NamedRequest pRequest, MobileLauncher pLauncher) throws Exception
	{
		ImagesRequest request = pRequest.cast(ImagesRequest.class);
		
		String         sConfig   = getConfigResourceName(pLauncher);
		ClassLoader    loader    = Thread.currentThread().getContextClassLoader();
		ByteArrayOutputStream baos = null;
		ZipOutputStream zos = null;

		try
		{
			baos = new ByteArrayOutputStream();
			zos = new ZipOutputStream(baos);

			// Shared by all addFiles calls so that an archive path is written only once. Library
			// images are added first, so an application image with the same relative path is
			// skipped.
			List<String>	liAddedFiles = new ArrayUtil<String>();
			
			ImagesRequest.ContentMode mode = request.getContentMode();
			
			if (request.isLibraryImages())
			{
				addFiles(liAddedFiles, zos, ResourceUtil.getRawLocationForClass(loader, ResourceUtil.getFqClassName(ProjX.class)), mode, "*.png", "*.jpg", "*.gif", "*.bmp");
				addFiles(liAddedFiles, zos, ResourceUtil.getRawLocationForClass(loader, ResourceUtil.getFqClassName(IValidator.class)), mode, "*.png", "*.jpg", "*.gif", "*.bmp");
				addFiles(liAddedFiles, zos, ResourceUtil.getRawLocationForClass(loader, ResourceUtil.getFqClassName(UIImage.class)), mode, "*.png", "*.jpg", "*.gif", "*.bmp");
			}
			if (request.isApplicationImages())
			{
				addFiles(liAddedFiles, zos, ResourceUtil.getRawLocationForClass(loader, sConfig), mode, "*.png", "*.jpg", "*.gif", "*.bmp");
			}
			
			// Closing writes the zip directory. Local entry headers go straight into baos, so a
			// size above zero means at least one entry was written. With no entries, the response
			// is an empty body rather than an empty zip.
			if (baos.size() > 0)
			{
				zos.close();
				zos = null;
			}
			
	        Representation rep = new ByteArrayRepresentation(baos.toByteArray());
	        
	        rep.setMediaType(MediaType.APPLICATION_ZIP);
	        
	        return rep;
		}
		finally
		{
			if (zos != null)
			{
				try
				{
					zos.close();
				}
				catch (Exception ex) {};
			}
			if (baos != null)
			{
				try
				{
					baos.close();
				}
				catch (Exception ex) {};
			}
		}
	}
	
	/**
	 * Sends a file.
	 *
	 * @param pRequest the given request
	 * @param pLauncher the launcher
	 * @return the representation containing the file
	 * @throws Exception if any exception occurs
	 */
	private Representation sendFile(NamedRequest pRequest, MobileLauncher pLauncher) throws Exception
    {
    	FileRequest request = pRequest.cast(FileRequest.class);
    	
		// An unknown or non-cached file id gives a 404 instead of an exception.
		IFileHandle fh = (IFileHandle)ObjectCache.get(request.getFileId());
		
		if (fh != null)
		{
			Disposition disp = new Disposition(Disposition.TYPE_ATTACHMENT);
			disp.setFilename(fh.getFileName());
			
			// The file handle's stream is handed to the representation and is not closed here.
			InputRepresentation ires = new InputRepresentation(fh.getInputStream());
			ires.setDisposition(disp);
			ires.setMediaType(MediaType.APPLICATION_OCTET_STREAM);
			
			return ires;
		}
		else
		{
			setStatus(Status.CLIENT_ERROR_NOT_FOUND);
			
			return null;
		}
    }
	
	/**
	 * Searches for resource files in given source path and returns it.
	 * 
	 * @param pSearchPath the search path
	 * @param pSearchPattern the search pattern
	 * @return the list with the contents of the files
	 * @throws Exception if any exception occurs
	 */
    private List<ResourceFile> searchResourceFiles(String pSearchPath, String... pSearchPattern) throws Exception
    {
        String sSearchPath = pSearchPath;
        
        // Everything up to and including "file:" is dropped. On Windows one more character is
        // skipped, e.g. "file:/C:/app" becomes "C:/app", elsewhere "file:/opt/app" becomes
        // "/opt/app".
        int iPos = sSearchPath.toLowerCase().indexOf("file:");
        if (iPos >= 0)
        {
        	if (LauncherUtil.isWindows())
        	{
        		sSearchPath = sSearchPath.substring(iPos + 6);
        	}
        	else
        	{
        		sSearchPath = sSearchPath.substring(iPos + 5);
        	}
        }
        
        File        fiSource    = new File(sSearchPath);
        List<ResourceFile> liResult = new ArrayUtil<ResourceFile>();
        
        if (fiSource.isDirectory())
        {
            FileSearch fs = new FileSearch();
            
            fs.search(fiSource, true, pSearchPattern);
            
            for (String sPath : fs.getFoundFiles())
            {
                // The path is made relative to the search directory with forward slashes, e.g.
                // "/a/img" and "/a/img/x/y.png" give "x/y.png".
                String sName = sPath.substring(sSearchPath.length() + 1).replace('\\', '/');
                
                liResult.add(new ResourceFile(sName, FileUtil.getContent(sPath)));
            }
        }
        else
        {
            InputStream     is  = null;
            ZipInputStream  zis = null;
            
            try
            {
                is = resolve(sSearchPath);
                
                if (is == null)
                {
                    throw new Exception("Can't open resource stream for " + sSearchPath);
                }
                
                // A path that is not a directory is read as a zip archive.
                if (is instanceof ZipInputStream)
                {
                    zis = (ZipInputStream)is;
                }
                else
                {
                    zis = new ZipInputStream(is);
                }
                
                ZipEntry    zeCurrent;
                String      sName;
                boolean     bFound;
                
                while ((zeCurrent = zis.getNextEntry()) != null)
                {
                    if (!zeCurrent.isDirectory())
                    {
                        bFound  = false;
                        // Only the entry name is lower-cased before matching, so patterns must be
                        // lower case. The stored path keeps its original case.
                        sName   = zeCurrent.getName().toLowerCase();
                        
                        for (int i = 0; i < pSearchPattern.length && !bFound; i++)
                        {
                            bFound = StringUtil.like(sName, pSearchPattern[i]);
                        }
                        
                        if (bFound)
                        {
                            liResult.add(new ResourceFile(zeCurrent.getName(), FileUtil.getContent(zis, false)));
                        }
                    }
                }
            }
            finally
            {
                if (zis != null)
                {
                    try { zis.close(); } catch (Exception e) {}
                }
                
                if (is != null)
                {
                    try { is.close(); } catch (Exception e) {}
                }
            }
        }
        
        return liResult;
    }

	/**
     * Add all files with the given search pattern and searchPath to ZipOutput
     * 
     * @param pAddedFiles files to check if already added
     * @param pZip Zip output
     * @param pSearchPath directory where the search will be performed
     * @param pMode the content mode
     * @param pExtension extensions to search for
     * @throws Exception if the resource could not be retrieved
     */
    private void addFiles(List<String> pAddedFiles, ZipOutputStream pZip, String pSearchPath, ImagesRequest.ContentMode pMode, String... pExtension) throws Exception
    {
    	List<ResourceFile> liResourceFiles = searchResourceFiles(pSearchPath, pExtension);
        
    	for (ResourceFile file : liResourceFiles)
        {
    		// Duplicates are checked by relative path across all calls that share pAddedFiles.
    		if (!pAddedFiles.contains(file.path))
    		{
	            ZipEntry	zeNew = new ZipEntry(file.path);
	            
	            pZip.putNextEntry(zeNew);
	            
	            switch (pMode)
	    		{
		    		case Base64:
		    			// The entry keeps its image name but holds the Base64 text as UTF-8 bytes.
		    			pZip.write(CodecUtil.encodeBase64(file.content).getBytes("UTF-8"));
		    			break;
	    			default:
	    				pZip.write(file.content);
	    		}
	            
	            pZip.closeEntry();
	            
	            pAddedFiles.add(file.path);
    		}
        }
    }
    
    /**
     * Creates a archive with the translation xml files that are linked in this application.
     * This takes care, that all properties are defined in possible fallback translation files.
     * 
     * If the content mode of the request is Json, the translation files are written in json format.
     * 
     * @param pRequest the download request
     * @param pLauncher the launcher
     * @return the representation
     * @throws Exception if any exception, except Framework exceptions occur
     */
    protected Representation createTranslationArchive(NamedRequest pRequest, MobileLauncher pLauncher) throws Exception
    {
        String         sConfig   = getConfigResourceName(pLauncher);
        
        ByteArrayOutputStream baos = null;
    	ZipOutputStream zos = null;
        
        try
        {
        	baos = new ByteArrayOutputStream();
        	zos = new ZipOutputStream(baos);
	        
	        String sLangPath = pLauncher.getParameter("Application.translation");
            
            String sLangExt;
            
            // Without a parameter, files named "translation*.xml" are searched. With e.g.
            // "res/lang.xml", the base is "lang" and the extension is "xml".
            if (StringUtil.isEmpty(sLangPath))
            {
                sLangExt  = "xml";
                sLangPath = "translation";
            }
            else
            {
                sLangExt  = FileUtil.getExtension(sLangPath);
                sLangPath = FileUtil.removeExtension(FileUtil.getName(sLangPath));
            }
	        
            List<ResourceFile> liResourceFiles = searchResourceFiles(ResourceUtil.getRawLocationForClass(sConfig), "*/" + sLangPath + "*." + sLangExt);
            
            if (!liResourceFiles.isEmpty())
            {
                // gather match resources
                String sResourcePath = FileUtil.getDirectory(sConfig).substring(1); // remove leading slash
                
                // Iterating backwards keeps the indexes of the entries not yet visited valid while
                // removing.
                for (int i = liResourceFiles.size() - 1; i >= 0; i--)
                {
                    if (liResourceFiles.get(i).path.indexOf(sResourcePath) < 0)
                    {
                        liResourceFiles.remove(i);
                    }
                }

                // The default file is the one with no suffix, e.g. "translation.xml", matched as
                // "/translation.xml" at the end of the path.
                String         sDefaultLang = FileUtil.getName(sLangPath) + "." + sLangExt;
                ResourceFile    resDefault   = null;
                
                int anz = liResourceFiles.size();
                
                // Removing inside the loop is fine because the loop stops as soon as resDefault is
                // set.
                for (int i = 0; i < anz && resDefault == null; i++)
                {
                    if (liResourceFiles.get(i).path.endsWith("/" + sDefaultLang))
                    {
                        resDefault = liResourceFiles.remove(i);
                    }
                }
                
                Properties    propDefault = new Properties();
                
                if (resDefault != null)
                {
                    propDefault.loadFromXML(new ByteArrayInputStream(resDefault.content));
                }
                
                Properties propFile = new Properties();
                
                ResourceDownloadRequest request = pRequest.cast(ResourceDownloadRequest.class);
                
                ResourceDownloadRequest.ContentMode mode = request.getContentMode();
                
                if (mode == null)
                {
                	mode = ResourceDownloadRequest.ContentMode.Xml;
                }
                
                // fill default values
                for (ResourceFile file : liResourceFiles)
                {
                    // Each language starts from the default entries and its own entries override
                    // them, so keys it lacks keep the default text. Without a default file, the
                    // language files are only rewritten.
                    propFile.clear();
                    propFile.putAll(propDefault);
                    
                    propFile.loadFromXML(new ByteArrayInputStream(file.content));
                    
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    
                    try
                    {
                        propFile.storeToXML(bos, null, "UTF-8");
                        // The merged content replaces the original and is always stored as UTF-8
                        // XML.
                        file.content = bos.toByteArray();
                    }
                    finally
                    {
                        bos.close();
                    }
                }
                
                if (resDefault != null)
                {
                    // The default file is appended after the merge, so it is written last and
                    // unchanged.
                    liResourceFiles.add(resDefault);
                }
                
                for (ResourceFile file : liResourceFiles)
                {
                	if (mode == ResourceDownloadRequest.ContentMode.Json)
                	{
                		XmlNode        xmn      = XmlWorker.readNode(new ByteArrayInputStream(file.content));
                    	// Each entry becomes {"text": key, "translation": value}. A file with no
                    	// entries gives an empty JSON array.
                    	List<XmlNode>  liNodes  = xmn.getNodes("/properties/entry");
                    			
                    	ArrayUtil<Map<String, String>> liEntries = new ArrayUtil<Map<String, String>>();
                    	
                    	if (liNodes != null)
                    	{
                        	for (XmlNode xmnEntry : liNodes)
                        	{
                        		HashMap<String, String> hmp = new HashMap<String, String>();
                        		
                        		hmp.put("text", xmnEntry.getNodeValue("/key"));
                        		hmp.put("translation", xmnEntry.getValue());
                        		
                        		liEntries.add(hmp);
                        	}
                    	}
                    	
                    	ObjectMapper omap = JSONUtil.createObjectMapper();
                    	
                        if (isLogEnabled(ILogger.LogLevel.DEBUG))
                        {
                            debug(new String(omap.writeValueAsBytes(liEntries), "UTF-8"));
                        }
                    	
                    	file.content = omap.writeValueAsBytes(liEntries);
                    	file.path = FileUtil.removeExtension(file.path) + ".json";
                	}
                	
                    // Only the file name is used, so the directory structure is flattened in the
                    // archive.
                    ZipEntry	zeNew = new ZipEntry(FileUtil.getName(file.path));
                    
                    zos.putNextEntry(zeNew);
                    
                    zos.write(file.content);
                    
                    zos.closeEntry();
                }
            }
	            
	        // As for images: with no entries the body is empty instead of a zip.
	        if (baos.size() > 0)
	        {
	        	zos.close();
	        	zos = null;
	        }
	        
	        Representation rep = new ByteArrayRepresentation(baos.toByteArray());
	        
	        rep.setMediaType(MediaType.APPLICATION_ZIP);
	        
	        return rep;
        }
        finally
        {
        	if (zos != null)
			{
				try
				{
					zos.close();
				}
				catch (Exception ex) {};
			}
			if (baos != null)
			{
				try
				{
					baos.close();
				}
				catch (Exception ex) {};
			}
        }
    }
    
    /**
     * Loads the application stylesheet and sends it to the client.
     *
     * @param pRequest the download request
     * @param pLauncher the application launcher
     * @return the resource representation
     * @throws Exception if any exception occurs
     */
    private Representation sendStyle(NamedRequest pRequest, MobileLauncher pLauncher) throws Exception
    {
    	ApplicationStyleRequest request = pRequest.cast(ApplicationStyleRequest.class);
    	
    	// Style sources in order of precedence: mobile_style.xml in the zone directory, then the
    	// /application/mobile/style node, then an empty style element.
    	ApplicationZone zone = Configuration.getApplicationZone(pLauncher.getParameter("Application.Login.application"));
		//check for style file
		File fiConfig = new File(zone.getDirectory(), "mobile_style.xml");

		// if style xml file defined
		XmlNode xmnStyle = null;
		
		if (fiConfig.exists())
		{
			XmlWorker xmw = new XmlWorker();
			xmnStyle = xmw.read(fiConfig);
		}
		else
		{
			// no style xml file defined --> check the style configurations in the application description
			XmlNode xmnMobile = zone.getNode("/application/mobile/style");
	        if (xmnMobile != null)
	        {
	            xmnStyle = XmlNode.createXmlDeclaration();
	            xmnStyle.add(xmnMobile);
	        }
		}

        if (xmnStyle == null)
        {
            xmnStyle = XmlNode.createXmlDeclaration();
            xmnStyle.add(new XmlNode("style"));
        }

        // set title if not yet defined
        if (StringUtil.isEmpty(xmnStyle.getNodeValue("/style/login.title")))
        {
            ClassLoader loader    = Thread.currentThread().getContextClassLoader();
            // The login title falls back to Application.title from the mobile config resource. A
            // missing resource leaves the title empty.
            InputStream isConfig = ResourceUtil.getResourceAsStream(loader, Util.getMobileConfig(pLauncher).getNodeValue("/config"));

            if (isConfig != null)
            {
                try
                {
                    XmlNode xnConfig = XmlWorker.readNode(isConfig);
                    String sTitle = xnConfig.getNodeValue("/application/Application.title");

                    if (!StringUtil.isEmpty(sTitle))
                    {
                        xmnStyle.setNode("/style/login.title", sTitle);
                    }
                }
                finally
                {
                    CommonUtil.close(isConfig);
                }
            }
        }
    	
    	List<XmlNode>	auNodes = xmnStyle.getNode("/style").getNodes();
    	
    	if (auNodes != null)
    	{
    		String	sValue;
    		
    		for (XmlNode node : auNodes)
    		{
    			sValue = node.getValue();

    			// Names ending in ".icon" and values ending in an image extension (case-sensitive)
    			// are replaced by their UIImage mapping.
    			if (node.getName().endsWith(".icon") || (sValue != null && (sValue.endsWith(".png") || sValue.endsWith(".jpg") || sValue.endsWith(".gif") || sValue.endsWith(".bmp"))))
    			{
    				sValue = UIImage.getImageMapping(sValue);
    				
    				node.setValue(sValue);
    			}
    		}
    	}
    	
    	ResourceDownloadRequest.ContentMode mode = request.getContentMode();
        
        if (mode == null)
        {
        	mode = ResourceDownloadRequest.ContentMode.Xml;
        }
        
    	switch (mode)
    	{
    		case Json:
    			// In JSON mode the style XML is serialized and re-read with Jackson's XmlMapper to
    			// build the JSON tree.
    			XmlMapper   xmap = new XmlMapper();
    			JsonNode	node = xmap.readTree(xmnStyle.toString(false).getBytes("UTF-8"));
    			
    			ObjectMapper omap = JSONUtil.createObjectMapper();
    			
                if (isLogEnabled(ILogger.LogLevel.DEBUG))
                {
                    debug(new String(omap.writeValueAsBytes(node), "UTF-8"));
                }
    			
    	        Representation rep = new ByteArrayRepresentation(omap.writeValueAsBytes(node));
    	        
    	        rep.setMediaType(MediaType.APPLICATION_JSON);
    	        
    	        return rep;
    	        
    		default:
    	        Representation xml = new ByteArrayRepresentation(xmnStyle.toString(false).getBytes("UTF-8"));
    	        
    	        xml.setMediaType(MediaType.APPLICATION_XML);
    	        
    	        return xml;
    	}
    }
    
    /**
     * Resolves a Resource. Supports JARS, WARS and all other types supported by URL.
     *
     * @param pPath the resource path
     * @return the InputStream
     * @throws Exception if an error occured
     */
    private InputStream resolve(String pPath) throws Exception
    {
        File file = new File(pPath);
        
        if (file.exists())
        {
            return new FileInputStream(file);
        }
        else
        {
            InputStream stream = null;
            URL         url    = null;
            
            try
            {
                url = new URL(pPath);
                
                stream = url.openStream();
            }
            catch (Exception e)
            {
                // silent ignore
                debug(e);
            }
            
            if (stream == null && pPath.indexOf("*/") >= 0)
            {
                String    sPath = pPath.replace("*/", "!/");
                String[] sTypes = new String[] {"jar:", "war:"};
                String     sURLPath;
                
                for (int i = 0; i < sTypes.length && stream == null; i++)
                {
                    sURLPath = sPath.replaceAll("jar:war:", sTypes[i]);

                    try
                    {
                        url = new URL(sURLPath);
                        
                        stream = url.openStream();
                    }
                    catch (Exception e)
                    {
                        // silent ignore
                        debug(e);
                    }
                }
            }
            
            // May be null when every attempt fails; searchResourceFiles turns that into an
            // exception.
            return stream;
        }
    }
    
    /**
     * Returns the resource name of the configuration file, read from the mobile configuration of the launcher.
     * 
     * @param pLauncher the mobile launcher to load a specific configuration file
     * @return resource name of the description xml file. 
     * @throws Exception if the configuration could not be determined
     */
    private String getConfigResourceName(MobileLauncher pLauncher) throws Exception
    {
        return Util.getMobileConfig(pLauncher).getNodeValue("/config");
    }
	
}
// EOF
