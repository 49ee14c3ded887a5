/*
 * Response named userData that describes the logged-in user through plain properties: user name,
 * display name, e-mail, profile image bytes and role names. Of these, only the user name can be
 * read back, through getString on the same key it was stored under.
 */
package com.obnodor.rad.server.http.rest.bean.response.api;

/**
 * The <code>UserData</code> describe the logged in user: user name, display name, e-mail, profile
 * image and roles.
 */
public class UserData extends NamedResponse
{
	/** the bean name of this object. */
	public static final String NAME = "userData";
	
	/**
	 * Initializes a new instance of <code>UserData</code>.
	 */
	public UserData()
	{
		setName(NAME);
	}
	
	/**
	 * Sets the user name.
	 * 
	 * @param pUserName the user name
	 */
	public void setUserName(String pUserName)
	{
		// getUserName reads this same key, so the two must be changed together.
		put("userName", pUserName);
	}
	
	/**
	 * Gets the user name.
	 * 
	 * @return the user name
	 */
	public String getUserName()
	{
		return getString("userName");
	}
	
	/**
	 * Sets the display name.
	 * 
	 * @param pDisplayName the display name
	 */
	public void setDisplayName(String pDisplayName)
	{
		put("displayName", pDisplayName);
	}
	
	/**
	 * Sets the e-mail address.
	 * 
	 * @param pEmail the e-mail address
	 */
	public void setEmail(String pEmail)
	{
		put("email", pEmail);
	}
	
	/**
	 * Sets the profile image.
	 * 
	 * @param pProfileImage the profile image
	 */
	public void setProfileImage(byte[] pProfileImage)
	{
		put("profileImage", pProfileImage);
	}
	
	/**
	 * Sets the roles of the user.
	 * 
	 * @param pRoles the roles of the user
	 */
	public void setRoles(String[] pRoles)
	{
		put("roles", pRoles);
	}

}	// UserData
