/*
 * Reads archive entries during a launch check to find the application package, the About
 * description and whether a thumbnail exists. The package comes either from the mastersession
 * class in a server config.xml or from the path of a user-interface application.xml. The package
 * is written to appBean as PACKAGE, and DESCRIPTION and THUMBNAIL are written to infoBean. Both
 * process methods share the packageFound and thumbnailFound flags, so whichever entry supplies the
 * package first wins and later candidates are ignored.
 */
package com.obnodor.visionx.server.object;

import com.obnodor.util.type.FileUtil;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;

import jvx.rad.type.bean.Bean;
import jvx.rad.type.bean.IBean;

import org.apache.commons.compress.archivers.ArchiveEntry;

/**
 * The <code>ApplicationInfoHandler</code> is a launch check handler which reads the package,
 * the description and the thumbnail information from the archive entries.
 */
class ApplicationInfoHandler extends Repository.LaunchCheckHandler
{

	//****************************************************************
	// Instance members
	//****************************************************************
	
	/**
	 * Whether the package was found.
	 */
    private boolean packageFound = false;
    
    /**
     * Whether the thumbnail was found.
     */
    private boolean thumbnailFound = false;
    
    /**
     * Bean with the needed application information for the correct app.
     */
    final Bean appBean;
    
    /**
     * Bean with info information if icon/thumbnail is available or not.
     */
    final Bean infoBean;

    /** The repository. */
    final Repository repository;
    
    //****************************************************************
	// Initialization
	//****************************************************************
    
	/**
	 * Initialize the <code>ApplicationInfoHandler</code> type.
	 * <p>
	 * 
	 * @param pRepository The repository.
	 * @param pServer The bean for the launch check handler.
	 * @param pAppBean Current application bean.
	 * @param pInfoBean Bean for description and thumbnail information.
	 */
	ApplicationInfoHandler(Repository pRepository, IBean pServer, Bean pAppBean, Bean pInfoBean) 
	{
		// LaunchCheckHandler is an inner class of Repository, so the enclosing Repository instance
		// must be named explicitly in the superclass constructor call.
		pRepository.super(pServer);
		
		repository = pRepository;
		
		appBean = pAppBean;
		infoBean = pInfoBean;
	}
	
	//****************************************************************
    // Overwritable methods
    //****************************************************************

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean processServerApplicationConfig(ArchiveEntry pEntry) throws Exception
	{
		// Once a package is known from either method, later config entries are not read and false
		// is returned.
		if (!packageFound)
		{
			String sName = pEntry.getName();
			
			// Matches a config.xml at the archive root, or one at any depth below a
			// rad/apps/<app>/ folder.
			if (sName.equals("config.xml") 
	             || FileUtil.like(sName, "**/rad/apps/*/config.xml"))
			{
				XmlWorker xmlWorker = new XmlWorker();
				
				XmlNode configNode = xmlWorker.read(getEntryStream());
				
				String sMasterSession = configNode.getNodeValue("/application/lifecycle/mastersession");
				
				if (sMasterSession != null)
				{
					// The package is the mastersession class name without its last segment, e.g.
					// "com.acme.MainSession" gives "com.acme". If there is no mastersession or no
					// dot, packageFound stays false and later entries are still examined.
					int index = sMasterSession.lastIndexOf('.');
					
					if (index >= 0)
					{
						appBean.put("PACKAGE", sMasterSession.substring(0, index));
						
						packageFound = true;
						
						xmlWorker = null;
					}
				}
				
				configNode = null;
			}
			
			// Returns true while the package is still missing, and false right after it was found.
			return !packageFound;
		}	    		
		
		return false;
	}
	    
	/**
	 * {@inheritDoc}
	 */
    @Override
	public boolean processUserInterface(ArchiveEntry pEntry) throws Exception
    {
    	// Returns false only when both the package and the thumbnail have been found.
    	if (packageFound && thumbnailFound)
    	{
    		return false;
    	}
    	else
    	{
    		if (!packageFound)
    		{
    			String sName = pEntry.getName();
    			
    			if (sName.endsWith("/application.xml"))
    			{
	    			// Drops everything up to the first slash and the 16-character
	    			// "/application.xml" suffix, then turns slashes into dots. For example,
	    			// "src.client/com/acme/application.xml" gives substring(11, 19) = "com/acme",
	    			// which becomes "com.acme".
	    			appBean.put("PACKAGE", sName.substring(sName.indexOf('/') + 1, sName.length() - 16).replace("/", "."));
	
	    			XmlWorker xmlWorker = new XmlWorker();
	    			
	    			XmlNode applicationNode = xmlWorker.read(getEntryStream());
	    			
	    			infoBean.put("DESCRIPTION", applicationNode.getNodeValue("/application/Application.About.text"));
	    			
	    			packageFound = true;
	    			
	    			xmlWorker = null;
	    			
	    			applicationNode = null;
	    			
	    			return true;
    			}
    		}
    		
    		// Only an entry whose full name starts with "thumbnail." counts, so a thumbnail inside
    		// a subdirectory is not recognised.
    		if (!thumbnailFound && pEntry.getName().startsWith("thumbnail."))
    		{
    			infoBean.put("THUMBNAIL", Boolean.TRUE);
    			
    			thumbnailFound = true;
    		}
    		
    		return true;
    	}
    }	    
	
}	// ApplicationInfoHandler
