/*
 * Groups the user name field, the password field and the login action of a login view in one bean.
 * Each setter stores its argument by reference and each getter returns it unchanged. All three
 * stay null until set.
 */
package com.obnodor.rad.server.http.rest.bean.application.ui.legacy;

/**
 * The <code>LoginData</code> are the editors and the login button of the login view of a legacy
 * client.
 */
public class LoginData
{
	/** user name field. */
	private Text userName;
	
	/** password field. */
	private Text password;
	
	/** login action. */
	private Action action;
	
	/**
	 * Initializes a new instance of <code>LoginData</code>.
	 */
	public LoginData()
	{
	}
	
	/**
	 * Sets the user name field.
	 * 
	 * @param pUserName the user name field
	 */
	public void setUserName(Text pUserName)
	{
		userName = pUserName;
	}
	
	/**
	 * Gets the user name field.
	 * 
	 * @return the user name field
	 */
	public Text getUserName()
	{
		return userName;
	}
	
	/**
	 * Sets the password field.
	 * 
	 * @param pPassword the password field
	 */
	public void setPassword(Text pPassword)
	{
		password = pPassword;
	}
	
	/**
	 * Gets the password field.
	 * 
	 * @return the password field
	 */
	public Text getPassword()
	{
		return password;
	}
	
	/**
	 * Sets the login action.
	 * 
	 * @param pAction the login action
	 */
	public void setAction(Action pAction)
	{
		// Uses the same Action type as menu entries and action items; here it is the one action of
		// the login view.
		action = pAction;
	}
	
	/**
	 * Gets the login action.
	 * 
	 * @return the login action
	 */
	public Action getAction()
	{
		return action;
	}

}	// LoginData
