package com.obnodor.rad.server.http.rest.bean.response.api;

/**
 * The <code>AuthenticationData</code> contains data like the authentication key
 * for the login process but this class can be extended.
 */
public class AuthenticationData extends NamedResponse
{
	/** the bean name of this object. */
	public static final String NAME = "authenticationData";
	
	/**
	 * Initializes a new instance of <code>AuthenticationData</code>.
	 */
	public AuthenticationData()
	{
		// Fixed bean name "authenticationData".
		setName(NAME);
	}
	
	/**
	 * Sets the authentication key.
	 * 
	 * @param pAuthKey authentication key
	 */
	public void setAuthenticationKey(String pAuthKey)
	{
		// The key is the short form "authKey", not "authenticationKey". Setter and getter must
		// keep using the same key.
		put("authKey", pAuthKey);
	}
	
	/**
	 * Gets the authentication key.
	 * 
	 * @return the authentication key
	 */
	public String getAuthenticationKey()
	{
		return getString("authKey");
	}
}
