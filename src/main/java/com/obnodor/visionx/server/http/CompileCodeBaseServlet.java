/*
 * Serves codebase resources for a JVx application from URIs of the form
 * "/app/codebase/<mode>/<application>/<resource>". doGet splits the path, checks access rights and
 * the application, then resolves the resource by its extension. Jars come from the client and
 * shared lib directories or are built on demand, jnlp, gif and ico files come from the zone's
 * WebContent folder, and all other resources go through the client class loader. After the mode
 * check, the file is either answered with 304 or streamed with ETag and Last-Modified headers.
 * buildOnDemandFile is synchronized, so concurrent on-demand requests run Ant one at a time, and
 * lastModifiedTimes, which holds the build time last packaged for each application, is only
 * touched there.
 */
package com.obnodor.visionx.server.http;

import com.obnodor.apps.server.http.CodeBaseServlet;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.util.FileSearch;
import com.obnodor.util.ObjectCache;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.HttpUtil;
import com.obnodor.visionx.server.AppManager;
import com.obnodor.visionx.server.ant.AntRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <code>CompileCodeBaseServlet</code> handles the codebase for a JVx client.
 * <pre>
 *   Modes (prefix of the first path element):
 *      lib_... - only jar files are returned
 *      classes_... - returns the requested resource
 *      all_... - returns the requested resource
 * </pre>
 * 
 * It also builds the on-demand client jar when {@link AppManager#isModified()} is <code>true</code>
 * or the application was built since the last request.
 * Libraries are searched in {@link AppManager#getClientLibDir()} and
 * {@link AppManager#getSharedLibDir()}.
 * 
 */
public class CompileCodeBaseServlet extends CodeBaseServlet
{

	/** lastModified times for every application. */
	private HashMap<String, Long> lastModifiedTimes = new HashMap<String, Long>();

	@Override
	public void doGet(HttpServletRequest pRequest, HttpServletResponse pResponse) throws ServletException
	{
		String URI = pRequest.getRequestURI();

		log.debug(new Object[] {"Access resource: ", URI});
		
		// The marker may appear anywhere, so a context path before it is allowed; 14 is the length
		// of "/app/codebase/", e.g. "/ctx/app/codebase/lib_x/demo/a/b.jar" leaves
		// "lib_x/demo/a/b.jar".
		int index = URI.indexOf("/app/codebase/");
		if (index >= 0)
		{
			URI = URI.substring(index + 14);

			try
			{
				index = URI.indexOf('/');
				
				if (index < 0)
				{
					pResponse.setStatus(HttpServletResponse.SC_BAD_REQUEST);
					return;
				}
				
				String mode = URI.substring(0, index);
				
				log.debug(new Object[] {"Access mode = '", mode, "'"});

				// A second slash is required, giving mode "lib_x", application "demo" and resource
				// "a/b.jar" in the example; a bare "lib_x/demo" is answered with 400.
				int nextIdx = URI.indexOf('/', index + 1);
				if (nextIdx < 0)
				{
					pResponse.setStatus(HttpServletResponse.SC_BAD_REQUEST);
					return;
				}
				
				String applicationName = URI.substring(index + 1, nextIdx);
				
				log.debug(new Object[] {"App name = '", applicationName, "'"});
				
				URI = URI.substring(nextIdx + 1);

				//access rights
				if (!isAccessAllowed(URI))
				{
					log.info(new Object[] {"Access denied: ", URI});
					
					pResponse.setStatus(HttpServletResponse.SC_FORBIDDEN);
					return;
				}

				// Unknown applications and VisionX itself are both answered with 404.
				if (!Configuration.isApplication(applicationName) || AppManager.isVisionX(applicationName))
				{
					pResponse.setStatus(HttpServletResponse.SC_NOT_FOUND);
					return;
				}
				
				AppManager manager = AppManager.getInstance(applicationName);

				File resultFile;
				final URL resultURL;

				// The name is lowercased first, so "Client.JAR" is also handled as a jar.
				String extension = FileUtil.getExtension(URI.toLowerCase());
				
				if ("jar".equals(extension))
				{
					FileSearch libSearch = new FileSearch();
					libSearch.search(manager.getClientLibDir(), false, "*.jar");
					libSearch.search(manager.getSharedLibDir(), false, "*.jar");

					List<String> foundLibFiles = libSearch.getFoundFiles();
					int libCnt = foundLibFiles.size();
					
					String relativeName = FileUtil.getName(URI);
					
					String absoluteName;

					resultFile = null;
					
					// Only the file name is compared and the requested subdirectory is ignored;
					// the loop stops at the first match in the found list.
					for (int i = 0; resultFile == null && i < libCnt; i++)
					{
						absoluteName = foundLibFiles.get(i);
						
						if (relativeName.equals(FileUtil.getName(absoluteName)))
						{
							resultFile = new File(absoluteName); 
						}
					}
					
					if (resultFile == null)
					{
						// On-demand building is tried only when no library matches, and it returns
						// null for other names, which ends in 404 below.
						resultFile = buildOnDemandFile(manager, relativeName);
					}
					
					resultURL = resultFile != null ? resultFile.toURI().toURL() : null;
				}
				else if ("jnlp".equals(extension) || "gif".equals(extension) || "ico".equals(extension)) 
				{
					resultFile = new File(new File(manager.getApplicationZone().getDirectory(), "WebContent"), URI);
					
					if (!resultFile.exists())
					{
						resultURL = null;
					}
					else 
					{
						resultURL = resultFile.toURI().toURL();
					}
				}
				else
				{
					// For a class-loader resource, urlToFile gives the file used for the existence
					// check and for the cache headers; for an entry inside a jar this is the jar
					// itself.
					resultURL = manager.getClientClassLoader().getResource(URI);
					resultFile = urlToFile(resultURL);
				}
				
				if (resultFile == null || !resultFile.exists())
				{
					pResponse.setStatus(HttpServletResponse.SC_NOT_FOUND);
					return;
				}

				// The mode is checked only after the lookup, so an unknown mode with a missing
				// resource gets 404 rather than 400; lib_ serves only jars, while classes_ and
				// all_ serve anything found.
				if (mode.startsWith("lib_"))
				{
					if (!resultFile.getName().toLowerCase().endsWith(".jar"))
					{
						pResponse.setStatus(HttpServletResponse.SC_NOT_FOUND);
						return;
					}
				}
				else if (!mode.startsWith("classes_") && !mode.startsWith("all_"))
				{
					pResponse.setStatus(HttpServletResponse.SC_BAD_REQUEST);
					return;
				}

				//check 304

				InputStream in = null;

				// isModified chooses between sending the content and answering 304 so that the
				// client uses its cached copy.
				if (isModified(pRequest, pResponse, resultFile))
				{
					try
					{
						if (resultURL == null)
						{
						    throw new FileNotFoundException(URI);
						}
						else
						{
							in = resultURL.openStream();
							
							if (in == null)
							{
							    throw new FileNotFoundException(URI);
							}
							
							pResponse.setContentType("application/octet-stream");
							pResponse.setHeader("ETag", HttpUtil.getETag(resultFile));
							pResponse.setHeader("Last-Modified", HttpUtil.getLastModified(resultFile));

							// The whole resource is buffered first so that Content-Length can be
							// set before the body is written.
							byte[] bytes = new byte[8192];
							ByteArrayOutputStream bufferOut = new ByteArrayOutputStream();
							OutputStream responseOut = pResponse.getOutputStream();
							
							int len;
							long size = 0;
							
							while ((len = in.read(bytes)) >= 0)
							{
								bufferOut.write(bytes, 0, len);
								size += len;
							}
							
							pResponse.setHeader("Content-Length", "" + size);
							
							responseOut.write(bufferOut.toByteArray());
							responseOut.flush();
						}
					}
					finally
					{
						if (in != null)
						{
							try
							{
								in.close();
							}
							catch (IOException ioe)
							{
							}
						}
					}
					
					log.info(new Object[] {"Sent: ", URI});
				}
				else
				{
					log.info(new Object[] {"Use client cache for: ", URI});
					
					pResponse.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
				}
			}
			catch (Exception e)
			{
				// The abort is matched by class-name suffix, so no container class has to be
				// imported; client aborts are logged at debug level only.
				if (e.getClass().getName().endsWith(".ClientAbortException"))
				{
					log.debug(new Object[] {"Client aborted!", e});
					
					pResponse.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				}
				else
				{
					log.error(new Object[] {"Access failed!", e});
					
					throw new ServletException(e);
				}
			}
		}
		else
		{
			pResponse.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
	}
	
	/**
	 * Gets a {@link File} from a codebase {@link URL}.<br/>
	 * 
	 * @param pURL codebase url
	 * @return the file
	 */
	private File urlToFile(URL pURL)
	{
	    if (pURL == null)
	    {
	        return null;
	    }
	    
	    String path = pURL.getFile();
	    
	    // For "jar:file:/x/lib.jar!/a/B.class", getFile returns "file:/x/lib.jar!/a/B.class";
	    // removing "file:" and everything from "!" leaves "/x/lib.jar".
	    if (path.toUpperCase().startsWith("FILE:"))
	    {
	        path = path.substring(5);
	    }
	    
	    // Only %20 is decoded; other percent escapes stay in the path.
	    path = path.replace("%20", " ");
	    
	    if (path.indexOf("!") >= 0)
	    {
	        path = path.substring(0, path.indexOf("!"));
	    }
	    
	    return new File(path);
	}
	
	/**
     * Compiles the client for the given application
     * 
     * @param pManager the AppManager
     * @param pFileName filename to generate
     * @return compiled client jar
     * @throws Exception if build fails
     */
    private synchronized File buildOnDemandFile(AppManager pManager, String pFileName) throws Exception
    {
    	// Only these three names are built; any other name returns null.
    	boolean withSign = "ondemand$signedclient.jar".equals(pFileName);
        boolean buildClient = "ondemand$client.jar".equals(pFileName);
        boolean dex = "ondemand$client$dex.jar".equals(pFileName);
        
		if (!(buildClient || withSign || dex))
		{
			return null;
		}
		
		// isModified is read before build() is called, and build() runs so that the build time
		// compared below is current.
		boolean mustBuild = pManager.isModified();
		
		pManager.build();//build classes before check the timestamp
		
		Long lastModified = lastModifiedTimes.get(pManager.getApplicationName());
		// A rebuild is needed if the manager reported changes, if nothing has been recorded yet,
		// or if the build is newer, e.g. recorded 100 and last build 150 leads to a rebuild and
		// records 150.
		if (mustBuild || lastModified == null || (lastModified < pManager.getLastBuildTime()))
		{
			//Application has changed - rebuild required
			lastModifiedTimes.put(pManager.getApplicationName(), pManager.getLastBuildTime());
			mustBuild = true;
		}
		
		String applicationName = pManager.getApplicationName();
		
		String ondemandCacheKey = applicationName + ":" + pFileName;
		// The key has the form "demo:ondemand$client.jar", so each application and jar variant is
		// cached separately; an expired entry or a deleted file also triggers a rebuild.
		File retval = (File) ObjectCache.get(ondemandCacheKey);
		
		if (mustBuild || retval == null || !retval.exists())
		{
		    AntRunner runner = new AntRunner(applicationName, AntRunner.getResourceFile("deployment.xml"));
		    
			// Plain and signed clients both use the "ondemand.client" target, and app.sign is set
			// only for the signed one; the dex variant uses "ondemand.client.dex".
			if (buildClient || withSign)
			{
			    if (withSign)
			    {
			        runner.setProperty("app.sign", Boolean.TRUE.toString());
			    }

				runner.execute("ondemand.client");
			}
			else
			{
			    runner.execute("ondemand.client.dex");
			}
					
			// The Ant build reports the path of the produced jar in the "resultfile" property.
			retval = new File(runner.getProperty("resultfile"));
			
			// Caching the file lets later requests reuse it without running Ant while the cache
			// entry lasts.
			ObjectCache.put(ondemandCacheKey, retval, 20000);
		}
		
		return retval;
    }
}
