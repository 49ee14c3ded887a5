/*
 * Holds licence facts as a serializable bean, so they can pass from the server to the client in
 * one object. Each field is stored and returned exactly as given, with no validation, parsing or
 * cross-checks. The only derived answer is hasFeature, which looks up the feature list that
 * setFeatures stored. String fields stay null, booleans false and the count 0 until their setters
 * are called.
 */
package com.obnodor.visionx.beans;

import java.io.Serializable;
import java.util.List;

import com.obnodor.visionx.ProductFeature;

/**
 * The {@link LicenseInfo} is a transfer bean with the licence information that the server
 * reports to the client (for display and for enabling features in the client). It holds the
 * values only; it checks nothing.
 */
public class LicenseInfo implements Serializable
{
	/** the licence identifier. */
	private String identifier;
	
	/** the licensed company. */
	private String company;
	
	/** the licence type. */
	private String type;
	
	/** whether it is a trial licence. */
	private boolean trial;
	
	/** the licensed version. */
	private String version;
	
	/** the creation date of the licence. */
	private String creation;
	
	/** the product type. */
	private String visionXType;
	
	/** the product version. */
	private String visionXVersion;
	
	/** the licensed features. */
	private List<ProductFeature> features;
	
	/** whether the licence is a software-as-a-service licence. */
	private boolean saaS;
	
	/** whether the licence is a floating licence. */
	private boolean floating;
	
	/** whether the floating licence is used offline. */
	private boolean floatingOffline;
	
	/** the number of concurrent users. */
	private int concurrentCount;
	
	/**
	 * Creates a new, empty {@link LicenseInfo}.
	 */
	public LicenseInfo()
	{
	}
	
	/**
	 * Gets the licence identifier.
	 * 
	 * @return the licence identifier
	 */
	public String getIdentifier()
	{
		// Null until setIdentifier is called; the bean never fills it by itself.
		return identifier;
	}
	
	/**
	 * Sets the licence identifier.
	 * 
	 * @param pIdentifier the licence identifier
	 */
	public void setIdentifier(String pIdentifier)
	{
		identifier = pIdentifier;
	}
	
	/**
	 * Gets the licensed company.
	 * 
	 * @return the licensed company
	 */
	public String getCompany()
	{
		return company;
	}
	
	/**
	 * Sets the licensed company.
	 * 
	 * @param pCompany the licensed company
	 */
	public void setCompany(String pCompany)
	{
		company = pCompany;
	}
	
	/**
	 * Gets the licence type.
	 * 
	 * @return the licence type
	 */
	public String getType()
	{
		return type;
	}
	
	/**
	 * Sets the licence type.
	 * 
	 * @param pType the licence type
	 */
	public void setType(String pType)
	{
		type = pType;
	}
	
	/**
	 * Gets whether it is a trial licence.
	 * 
	 * @return whether it is a trial licence
	 */
	public boolean isTrial()
	{
		// False for a new bean, which is also what a receiver sees if the sender never set it.
		return trial;
	}
	
	/**
	 * Sets whether it is a trial licence.
	 * 
	 * @param pTrial whether it is a trial licence
	 */
	public void setTrial(boolean pTrial)
	{
		trial = pTrial;
	}
	
	/**
	 * Gets the licensed version.
	 * 
	 * @return the licensed version
	 */
	public String getVersion()
	{
		return version;
	}
	
	/**
	 * Sets the licensed version.
	 * 
	 * @param pVersion the licensed version
	 */
	public void setVersion(String pVersion)
	{
		// Kept as given; nothing here compares it with visionXVersion.
		version = pVersion;
	}
	
	/**
	 * Gets the creation date of the licence.
	 * 
	 * @return the creation date of the licence
	 */
	public String getCreation()
	{
		return creation;
	}
	
	/**
	 * Sets the creation date of the licence.
	 * 
	 * @param pCreation the creation date of the licence
	 */
	public void setCreation(String pCreation)
	{
		// The date is kept as text; nothing parses or validates it.
		creation = pCreation;
	}
	
	/**
	 * Gets the product type.
	 * 
	 * @return the product type
	 */
	public String getVisionXType()
	{
		return visionXType;
	}
	
	/**
	 * Sets the product type.
	 * 
	 * @param pVisionXType the product type
	 */
	public void setVisionXType(String pVisionXType)
	{
		visionXType = pVisionXType;
	}
	
	/**
	 * Gets the product version.
	 * 
	 * @return the product version
	 */
	public String getVisionXVersion()
	{
		return visionXVersion;
	}
	
	/**
	 * Sets the product version.
	 * 
	 * @param pVisionXVersion the product version
	 */
	public void setVisionXVersion(String pVisionXVersion)
	{
		visionXVersion = pVisionXVersion;
	}
	
	/**
	 * Gets the licensed features.
	 * 
	 * @return the licensed features
	 */
	public List<ProductFeature> getFeatures()
	{
		// Returns the stored list itself, not a copy, so adding to or removing from it changes
		// what hasFeature answers.
		return features;
	}
	
	/**
	 * Sets the licensed features.
	 * 
	 * @param pFeatures the licensed features
	 */
	public void setFeatures(List<ProductFeature> pFeatures)
	{
		// Stores the given reference, null included; with null every hasFeature call answers
		// false.
		features = pFeatures;
	}
	
	/**
	 * Gets whether the licence is a software-as-a-service licence.
	 * 
	 * @return whether the licence is a software-as-a-service licence
	 */
	public boolean isSaaS()
	{
		return saaS;
	}
	
	/**
	 * Sets whether the licence is a software-as-a-service licence.
	 * 
	 * @param pSaaS whether the licence is a software-as-a-service licence
	 */
	public void setSaaS(boolean pSaaS)
	{
		saaS = pSaaS;
	}
	
	/**
	 * Gets whether the licence is a floating licence.
	 * 
	 * @return whether the licence is a floating licence
	 */
	public boolean isFloating()
	{
		return floating;
	}
	
	/**
	 * Sets whether the licence is a floating licence.
	 * 
	 * @param pFloating whether the licence is a floating licence
	 */
	public void setFloating(boolean pFloating)
	{
		floating = pFloating;
	}
	
	/**
	 * Gets whether the floating licence is used offline.
	 * 
	 * @return whether the floating licence is used offline
	 */
	public boolean isFloatingOffline()
	{
		return floatingOffline;
	}
	
	/**
	 * Sets whether the floating licence is used offline.
	 * 
	 * @param pFloatingOffline whether the floating licence is used offline
	 */
	public void setFloatingOffline(boolean pFloatingOffline)
	{
		floatingOffline = pFloatingOffline;
	}
	
	/**
	 * Gets the number of concurrent users.
	 * 
	 * @return the number of concurrent users
	 */
	public int getConcurrentCount()
	{
		// 0 for a new bean, which cannot be told apart from an explicitly set 0.
		return concurrentCount;
	}
	
	/**
	 * Sets the number of concurrent users.
	 * 
	 * @param pConcurrentCount the number of concurrent users
	 */
	public void setConcurrentCount(int pConcurrentCount)
	{
		// No range check: zero or a negative count is stored as given.
		concurrentCount = pConcurrentCount;
	}
	
	/**
	 * Gets whether a feature is in the reported feature list.
	 * 
	 * @param pFeature the feature
	 * @return <code>true</code> if the feature is listed
	 */
	public boolean hasFeature(ProductFeature pFeature)
	{
		// The null check lets a bean without a feature list answer false instead of throwing.
		// contains compares with equals, so for example a list holding one feature answers true
		// for that feature and false for any other.
		return features != null && features.contains(pFeature);
	}
	
}	// LicenseInfo
