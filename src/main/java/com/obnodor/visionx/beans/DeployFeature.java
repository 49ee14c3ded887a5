/*
 * Carries four independent yes/no deployment choices as a plain serializable bean: encryption of
 * the configuration, the HTML5 client, the JavaFX client and self installation. A new bean has
 * every flag false, and a flag changes only through its setter. Nothing here checks combinations
 * of flags, so the code reading the bean decides what a combination means, for example self
 * installation with both client flags off.
 */
package com.obnodor.visionx.beans;

import java.io.Serializable;

/**
 * The {@link DeployFeature} holds the chosen deployment options of an application (transfer bean from the deployment wizard to the deployment server object).
 */
public class DeployFeature implements Serializable
{
	/** whether the configuration is encrypted. */
	private boolean encrypt;
	
	/** whether the HTML5 client is deployed. */
	private boolean html5;
	
	/** whether the JavaFX client is deployed. */
	private boolean javaFX;
	
	/** whether the deployment installs itself. */
	private boolean selfInstall;
	
	/**
	 * Creates a new {@link DeployFeature}.
	 */
	public DeployFeature()
	{
	}
	
	/**
	 * Gets whether the configuration is encrypted.
	 * 
	 * @return whether the configuration is encrypted
	 */
	public boolean isEncrypt()
	{
		return encrypt;
	}
	
	/**
	 * Sets whether the configuration is encrypted.
	 * 
	 * @param pEncrypt whether the configuration is encrypted
	 */
	public void setEncrypt(boolean pEncrypt)
	{
		// The bean adds no serialization code of its own, so all four non-transient fields are
		// written with their current values.
		encrypt = pEncrypt;
	}
	
	/**
	 * Gets whether the HTML5 client is deployed.
	 * 
	 * @return whether the HTML5 client is deployed
	 */
	public boolean isHtml5()
	{
		return html5;
	}
	
	/**
	 * Sets whether the HTML5 client is deployed.
	 * 
	 * @param pHtml5 whether the HTML5 client is deployed
	 */
	public void setHtml5(boolean pHtml5)
	{
		html5 = pHtml5;
	}
	
	/**
	 * Gets whether the JavaFX client is deployed.
	 * 
	 * @return whether the JavaFX client is deployed
	 */
	public boolean isJavaFX()
	{
		return javaFX;
	}
	
	/**
	 * Sets whether the JavaFX client is deployed.
	 * 
	 * @param pJavaFX whether the JavaFX client is deployed
	 */
	public void setJavaFX(boolean pJavaFX)
	{
		javaFX = pJavaFX;
	}
	
	/**
	 * Gets whether the deployment installs itself.
	 * 
	 * @return whether the deployment installs itself
	 */
	public boolean isSelfInstall()
	{
		return selfInstall;
	}
	
	/**
	 * Sets whether the deployment installs itself.
	 * 
	 * @param pSelfInstall whether the deployment installs itself
	 */
	public void setSelfInstall(boolean pSelfInstall)
	{
		selfInstall = pSelfInstall;
	}
	
}	// DeployFeature
