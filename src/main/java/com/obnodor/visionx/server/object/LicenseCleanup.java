/*
 * Brings the per-application license files in line with the licenses embedded in a LicenseAccess.
 * For each application it searches that application's server directory for license files and
 * deletes the ones no longer wanted. It then writes out embedded licenses that have no file yet or
 * whose file is older than the license file. A failure for one application is logged at debug
 * level and the loop moves on, and the finally block always clears licenseAccess.checkThread.
 */
package com.obnodor.visionx.server.object;

import com.obnodor.rad.server.config.Configuration;
import com.obnodor.util.FileSearch;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;
import com.obnodor.visionx.server.AppManager;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class LicenseCleanup implements Runnable
{ 
	final List appNames;
	final LicenseAccess licenseAccess;
	
	LicenseCleanup(LicenseAccess aLicenseAccess, List aAppNames)
	{
		licenseAccess = aLicenseAccess;
		appNames = aAppNames;
	}
	
	public void run()
	{
		try 
		{
			// Modification time of the license file, used below to decide whether an existing
			// per-app file is stale.
			long lastConfig = licenseAccess.licenseFile != null ? licenseAccess.licenseFile.lastModified() : -1;
			
			Map mEmbedded = new HashMap();
			
			if (licenseAccess.embeddedNode != null)
			{
				List lEmbedded = licenseAccess.embeddedNode.getNodes("/license");
				
				if (lEmbedded != null)
				{
					XmlNode embedded;
					
					for (Iterator it = lEmbedded.iterator(); it.hasNext();)
					{
						embedded = (XmlNode)it.next();
						
						// Embedded licenses are keyed by their /name value; with duplicate names
						// the last node wins.
						mEmbedded.put(embedded.getNodeValue("/name"), embedded);
					}
				}
			}
			
		    FileSearch search = new FileSearch();
		    
		    Map config = new HashMap();
		    
		    for (Iterator it = appNames.iterator(); it.hasNext();)
		    {
		    	String appName = (String)it.next();
		    	
		    	// config is shared across applications; refilling it each round restores entries
		    	// that were removed while handling the previous application.
		    	config.putAll(mEmbedded);
		    	
		    	try 
		    	{
		    		String dirLoc;
		    		
		    		// VisionX applications keep the server directory under resources/application;
		    		// others directly under WebContent.
		    		if (AppManager.isVisionX(appName))
		    		{
		    			dirLoc = "/resources/application/WebContent/WEB-INF/rad/server";
		    		}
		    		else
		    		{
		    			dirLoc = "/WebContent/WEB-INF/rad/server";
		    		}
		    		
		    		File dir = new File(Configuration.getApplicationZone(appName).getDirectory(), dirLoc);
		    	
					search.clear();
					// The include pattern matches files whose names end in license.xml, and the !
					// pattern excludes files named exactly license.xml.
					search.search(
				        dir, 
				        false, 
				        new String[] { "*/*license.xml", "!*/license.xml" });
					

					List lLicenses = search.getFoundFiles();
					
					String license;
					
					String licenseName;
					
					File fLicense;

					boolean bTrial = licenseAccess.isTrial();
					
				    for (Iterator itLic = lLicenses.iterator(); itLic.hasNext(); ) 
				    {
				    	license = (String)itLic.next();

				    	// Key derived from the file name, e.g. ".../abclicense.xml" gives
				    	// "abclicense".
				    	licenseName = FileUtil.removeExtension(FileUtil.getName(license)).toLowerCase();
				    	fLicense = new File(license); 

				    	// In trial mode, or without a license file, every found file is deleted
				    	// and dropped from config so nothing is rewritten for it.
				    	if (bTrial || licenseAccess.licenseFile == null)
				    	{
				    		if (!fLicense.delete())
				    		{
				    			// Fallback when the file can't be removed now.
				    			fLicense.deleteOnExit();
				    		}

				    		config.remove(licenseName);
				    	}
				    	else
				    	{
				    		// Files with no matching embedded license are deleted.
				    		if (!config.containsKey(licenseName))
				    		{
					    		if (!fLicense.delete())
					    		{
					    			fLicense.deleteOnExit();
					    		}
				    		}
				    		else if (lastConfig <= fLicense.lastModified())
				    		{
					    		// the existing file is up to date, so it needn't be written again 
					    		config.remove(licenseName);
					    	}
				    	}
				    }				    

				    // Trial mode writes no license files.
				    if (!bTrial)
				    {
				    	XmlWorker xw = new XmlWorker();
				    	
				    	Map.Entry entry;
				    	
				    	String key;
				    	
				    	XmlNode node;
				    	
				    	for (Iterator it2 = config.entrySet().iterator(); it2.hasNext();)
				    	{
				    		entry = (Map.Entry)it2.next();
				    		
				    		key = (String)entry.getKey();
				    		
				    		if (key != null)
				    		{
				        		// Cloned so that removing /name and /label leaves the embedded
				        		// node intact for the next application.
				        		node = (XmlNode)((XmlNode)entry.getValue()).clone();
				        		
				        		node.removeNode("/name");
				        		node.removeNode("/label");
				    			
				    			// Written as the lowercased key plus ".xml" into the same
				    			// directory that was searched.
				    			xw.write(new File(dir, key.toLowerCase() + ".xml"), node);
				    		}
				    	}
				    }
		    	} 
		    	catch (Exception e) 
		    	{
		    		LoggerFactory.getInstance("license").debug(e);
		    	}
		    }
		}
		finally
		{
			// we are completely done - remove the checkthread for now
			licenseAccess.checkThread = null;
		}
	}
}
