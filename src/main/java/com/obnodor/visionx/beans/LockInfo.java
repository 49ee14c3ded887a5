package com.obnodor.visionx.beans;

import java.util.Date;

/**
 * Simple Transfer-Bean, for lock information.
 */
public class LockInfo 
{
	/**
	 * The name of the user.
	 */
	private String sUserName;
	
	/**
	 * The creation time.
	 */
	private Date datCreation;
	
	/**
	 * Gets the name of the user.
	 * 
	 * @return the name of the user.
	 */
	public String getUserName() 
	{
		return sUserName;
	}
	
	/**
	 * Sets the user name.
	 * 
	 * @param sUserName the name of the user.
	 */
	public void setUserName(String sUserName) 
	{
		// Any value is accepted, including null. No validation is done.
		this.sUserName = sUserName;
	}
	
	/**
	 * Gets the creation time.
	 * 
	 * @return the creation time.
	 */
	public Date getCreation() 
	{
		return datCreation;
	}
	
	/**
	 * Sets the creation time.
	 * 
	 * @param datCreation the creation time.
	 */
	public void setCreation(Date datCreation) 
	{
		// The Date is stored as given, not copied, so changing it afterwards changes this bean.
		this.datCreation = datCreation;
	}
}
