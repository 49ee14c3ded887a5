package com.obnodor.visionx.server.http;

import com.obnodor.rad.help.Config;
import com.obnodor.rad.help.JVxOnlineHelpUI;
import com.obnodor.rad.help.Searcher;
import com.obnodor.rad.server.config.ApplicationZone;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.server.AppManager;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinServletRequest;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Hashtable;

/**
 * The {@code OnlineHelpUI} implement a servlet to show and search the help content for an spcific application.
 * 
 */
public class OnlineHelpPreviewUI extends JVxOnlineHelpUI
{
	
	/** all active searchers for the developed applications */
	private static Hashtable<String, Searcher> searchers;
	
	@Override
	protected Config createConfiguration(VaadinRequest request) throws Exception
	{
		VaadinServletRequest vaadinRequest = (VaadinServletRequest)request;
		
		String requestURI = vaadinRequest.getRequestURI();
		
		// The application name is the path segment after "/app/help/ui/", up to the next slash or
		// the end of the URI.
		int iIndex = requestURI.indexOf("/app/help/ui/");
		int iStart = iIndex + "/app/help/ui/".length();
		int iEnd = requestURI.indexOf("/", iStart);
		if (iEnd == -1)
		{
			iEnd = requestURI.length();
		}
		
		String application = requestURI.substring(iStart, iEnd);
		
		if (!Configuration.isApplication(application) || AppManager.isVisionX(application))
        {
        	throw new SecurityException("Invalid application name!");
        }
		
		// The content URL always includes the port, even for the default ports, and keeps any
		// context path before "/app/help/ui/".
		String contentURL = vaadinRequest.getScheme()
				+ "://"
				+ vaadinRequest.getServerName()
				+ ":"
				+ vaadinRequest.getServerPort()
				+ requestURI.substring(0, iIndex) + "/app/help/content/" + application + "/";
		
		
		ApplicationZone zone = Configuration.getApplicationZone(application);
		
		File basePath = new File(zone.getDirectory(), "/WebContent/help/");
    	File structurePath = new File(basePath, "/structure/");
		
		return new AppConfig(application, basePath, structurePath, contentURL);
	}
	
	@Override
	protected void initSearch() throws IOException
	{
		super.initSearch();
		
		if (searchers == null)
		{
			searchers = new Hashtable<String, Searcher>();
		}
		
		// Searchers are kept per application name, so a later UI for the same application replaces
		// the earlier entry.
		searchers.put(((AppConfig)getConfiguration()).getApplicationName(), getSearcher());
	}

	@Override
	protected String getUniqueApplicationKey() throws MalformedURLException
	{
		String key = super.getUniqueApplicationKey();
		
		// Only letters and digits of the application name are appended, so names that differ only
		// in other characters share one key.
		return key + "_" + StringUtil.getText(((AppConfig)getConfiguration()).getApplicationName(), StringUtil.TextType.LettersDigits);
	}
	
	/**
	 * Deletes the search index for the given application.
	 * 
	 * @param pApplicationName the application name
	 * @return always <code>false</code>
	 */
	public static boolean deleteSearchIndex(String pApplicationName)
	{
		// Nothing is deleted until some help UI has initialized its search and created the map.
		if (searchers != null)
		{
			Searcher searcher = searchers.get(pApplicationName);
			
			if (searcher != null)
			{
				searcher.deleteIndex();
			}
		}
		
		return false;
	}

	public static class AppConfig extends Config
	{
		
		/** the application name */
		private String applicationName;

		/**
		 * Constructor of the application configuration
		 * 
		 * @param pApplicationName the application name
		 * @param contentURL the content url to fetch the help html files
		 * @param pBasePath the base path to the help directory
		 * @param pStructurePath the structure path
		 */
		public AppConfig(String pApplicationName, File pBasePath, File pStructurePath, String contentURL)
		{
			super(pBasePath, pStructurePath, contentURL);
			applicationName = pApplicationName;
		}
		
		public String getApplicationName() {

			return applicationName;
		}
	}
	
}
