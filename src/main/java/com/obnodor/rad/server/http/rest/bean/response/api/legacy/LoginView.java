/*
 * Carries the login editors and button of a legacy client as one LoginData value under the key
 * loginData, after the constructor sets the view name.
 */
package com.obnodor.rad.server.http.rest.bean.response.api.legacy;

import com.obnodor.rad.server.http.rest.bean.application.ui.legacy.LoginData;
import com.obnodor.rad.server.http.rest.bean.response.api.ViewResponse;

/**
 * The <code>LoginView</code> shows the login of a legacy client.
 */
public class LoginView extends ViewResponse
{
	/** the bean name of this object. */
	public static final String NAME = "login";
	
	/**
	 * Initializes a new instance of <code>LoginView</code>.
	 */
	public LoginView()
	{
		setName(NAME);
	}
	
	/**
	 * Sets the login editors and button.
	 * 
	 * @param pLoginData the login editors and button
	 */
	public void setLoginData(LoginData pLoginData)
	{
		// A null argument is not checked here.
		put("loginData", pLoginData);
	}

}	// LoginView
