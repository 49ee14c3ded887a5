/*
 * Builds the login bean sent to the client under the name login. Each setter stores one property
 * in the bean's property map: user name, error message, mode, the multi-factor confirmation code
 * or link, the timeout and its reset flag. The nested Link is a bean of its own with URL, window
 * width, height and target, and it is stored whole under the link property. Nothing is checked or
 * defaulted, so a property that is never set stays absent. The setters may be called in any order
 * after construction, and the constructor has already set the name.
 */
package com.obnodor.rad.server.http.rest.bean.response.api;

import com.obnodor.apps.projx.ILogin.LoginMode;
import com.obnodor.rad.server.http.rest.bean.AbstractBean;

/**
 * The <code>LoginView</code> tells the client to show the login in a mode (login, change
 * password, multi-factor wait, ...) with the user name, an error message and for multi-factor
 * authentication the confirmation code or a link and the timeout.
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
		// The name is set first, so the bean identifies itself as a login view even if no other
		// setter is called.
		setName(NAME);
	}
	
	/**
	 * Sets the user name.
	 * 
	 * @param pUserName the user name
	 */
	public void setUserName(String pUserName)
	{
		put("userName", pUserName);
	}
	
	/**
	 * Sets the error message of the last login attempt.
	 * 
	 * @param pMessage the error message, <code>null</code> if there is no error
	 */
	public void setErrorMessage(String pMessage)
	{
		put("errorMessage", pMessage);
	}
	
	/**
	 * Sets the login mode. The mode is sent by its name, e.g. <code>Manual</code>.
	 * 
	 * @param pMode the mode
	 */
	public void setMode(LoginMode pMode)
	{
		// Only the enum constant's name is stored, not the enum itself, and a null mode is stored
		// as a null value instead of calling name() on it.
		put("mode", pMode != null ? pMode.name() : null);
	}
	
	/**
	 * Sets the confirmation code of a multi-factor authentication which the user has to confirm.
	 * 
	 * @param pCode the confirmation code
	 */
	public void setConfirmationCode(String pCode)
	{
		put("confirmationCode", pCode);
	}
	
	/**
	 * Sets the link of a multi-factor authentication which the user has to open.
	 * 
	 * @param pLink the link
	 */
	public void setLink(Link pLink)
	{
		// The Link is nested as the value of link rather than flattened into this view's own
		// properties.
		put("link", pLink);
	}
	
	/**
	 * Sets the time (in milliseconds) the multi-factor authentication waits for the confirmation.
	 * 
	 * @param pTimeout the timeout in milliseconds
	 */
	public void setTimeout(long pTimeout)
	{
		// The long is stored autoboxed, e.g. 30000 for a thirty second wait.
		put("timeout", pTimeout);
	}
	
	/**
	 * Sets whether the timeout of the multi-factor authentication starts again.
	 * 
	 * @param pReset <code>true</code> if the timeout was reset
	 */
	public void setTimeoutReset(boolean pReset)
	{
		put("timeoutReset", pReset);
	}
	
	//****************************************************************
	// Subclass definition
	//****************************************************************
	
	/**
	 * A <code>Link</code> is the URL the user opens to confirm a multi-factor authentication, with
	 * the size and target of the window to open it in.
	 */
	public static class Link extends AbstractBean
	{
		/**
		 * Initializes a new instance of <code>Link</code>.
		 */
		public Link()
		{
		}
		
		/**
		 * Sets the URL.
		 * 
		 * @param pUrl the URL
		 */
		public void setUrl(String pUrl)
		{
			put("url", pUrl);
		}
		
		/**
		 * Sets the width of the window.
		 * 
		 * @param pWidth the width, e.g. <code>400</code> or <code>50%</code>
		 */
		public void setWidth(String pWidth)
		{
			put("width", pWidth);
		}
		
		/**
		 * Sets the height of the window.
		 * 
		 * @param pHeight the height, e.g. <code>300</code> or <code>50%</code>
		 */
		public void setHeight(String pHeight)
		{
			put("height", pHeight);
		}
		
		/**
		 * Sets the target of the window, e.g. <code>_blank</code>.
		 * 
		 * @param pTarget the target
		 */
		public void setTarget(String pTarget)
		{
			put("target", pTarget);
		}
		
	}	// Link
	
}	// LoginView
