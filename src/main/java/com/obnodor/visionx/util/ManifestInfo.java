package com.obnodor.visionx.util;

import com.obnodor.util.type.CommonUtil;

/** Simple wrapper for the manifest informations */
public class ManifestInfo
{
	/** the application name */
	private String name;
	
	/** the application version */
	private String version;
	
	/** the build number of the application */
	private String buildNumber;
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		// Null fields print as "null". For example, name "App", version "1.0" and build "42" give
		// "App: 1.0 42".
		StringBuilder sbName = new StringBuilder();
		
		sbName.append(name);
		sbName.append(": ");
		sbName.append(version);
		sbName.append(" ");
		sbName.append(buildNumber);
		
		return sbName.toString();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object pObj)
	{
		// Subclass instances can be equal too, because the check uses instanceof rather than the
		// exact class.
		if (pObj instanceof ManifestInfo)
		{
			ManifestInfo miOther = (ManifestInfo) pObj;
			
			return CommonUtil.equals(name, miOther.name) && 
				   CommonUtil.equals(version, miOther.version) && 
				   CommonUtil.equals(buildNumber, miOther.buildNumber);
		}
		
		return false;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode()
	{
		// Returns 0 when all three fields are null. Otherwise it starts at 1 and skips null
		// fields. For example, only name "a" gives 5 * 1 + 97 = 102.
		int hashCode = 0;
		
		if (name != null || version != null || buildNumber != null)
		{
			hashCode = 1;
			
			if (name != null)
			{
				hashCode = 5 * hashCode + name.hashCode();
			}
			
			if (version != null)
			{
				hashCode = 11 * hashCode + version.hashCode();
			}
			
			if (buildNumber != null)
			{
				hashCode = 17 * hashCode + buildNumber.hashCode();
			}
		}
		
		return hashCode;
	}

	/**
	 * Sets the application name.
	 * 
	 * @param pName the application name
	 */
	public void setName(String pName)
	{
		this.name = pName;
	}

	/**
	 * Gets the application name.
	 *
	 * @return the application name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Sets the application version.
	 * 
	 * @param pVersion the application version
	 */
	public void setVersion(String pVersion)
	{
		this.version = pVersion;
	}

	/**
	 * Gets the application version.
	 *
	 * @return the application version
	 */
	public String getVersion()
	{
		return version;
	}

	/**
	 * Sets the build number.
	 * 
	 * @param pBuildNumber the build number
	 */
	public void setBuildNumber(String pBuildNumber)
	{
		this.buildNumber = pBuildNumber;
	}

	/**
	 * Gets the build number.
	 *
	 * @return the build number
	 */
	public String getBuildNumber()
	{
		return buildNumber;
	}
    
}
