package com.obnodor.apps.projx;

import jvx.rad.application.IApplication;
import jvx.rad.ui.IComponent;

/**
 * The <code>ILogin</code> is the login of a {@link ProjX} application. It shows the input for the
 * user name and password, the change of a password, the lost password request and the multi factor
 * authentication steps, depending on its {@link LoginMode}.
 */
public interface ILogin
{
	/**
	 * The modes of a login.
	 */
	public enum LoginMode
	{
		/** The user enters user name and password. */
		Manual,
		/** The login runs automatically with stored credentials. */
		Automatic,
		/** The user changes the password. */
		ChangePassword,
		/** The user has to change a one time password. */
		ChangeOneTimePassword,
		/** The user requests a new password. */
		LostPassword,
		/** The user enters a multi factor confirmation code. */
		MFTextInput,
		/** The login waits for the multi factor confirmation. */
		MFWait,
		/** The login waits for the confirmation of a multi factor URL. */
		MFURL
	}

	/**
	 * Configures the login for the given application.
	 * 
	 * @param pApplication the application
	 */
	public void configure(IApplication pApplication);

	/**
	 * Sets the login visible or invisible.
	 * 
	 * @param pVisible <code>true</code> to show the login
	 */
	public void setVisible(boolean pVisible);

	/**
	 * Gets whether the login is visible.
	 * 
	 * @return <code>true</code> if the login is visible
	 */
	public boolean isVisible();

	/**
	 * Sets the user name.
	 * 
	 * @param pUserName the user name
	 */
	public void setUserName(String pUserName);

	/**
	 * Gets the user name.
	 * 
	 * @return the user name
	 */
	public String getUserName();

	/**
	 * Sets the password.
	 * 
	 * @param pPassword the password
	 */
	public void setPassword(String pPassword);

	/**
	 * Gets the password.
	 * 
	 * @return the password
	 */
	public String getPassword();

	/**
	 * Sets the new password for a password change.
	 * 
	 * @param pNewPassword the new password
	 */
	public void setNewPassword(String pNewPassword);

	/**
	 * Gets the new password of a password change.
	 * 
	 * @return the new password
	 */
	public String getNewPassword();

	/**
	 * Sets the error message to show.
	 * 
	 * @param pError the error message or <code>null</code> to hide the error
	 */
	public void setError(String pError);

	/**
	 * Gets the shown error message.
	 * 
	 * @return the error message
	 */
	public String getError();

	/**
	 * Sets the login mode.
	 * 
	 * @param pMode the login mode
	 */
	public void setMode(LoginMode pMode);

	/**
	 * Gets the login mode.
	 * 
	 * @return the login mode
	 */
	public LoginMode getMode();

	/**
	 * Sets whether the authentication should be saved for an automatic login.
	 * 
	 * @param pSave <code>true</code> to save the authentication
	 */
	public void setSaveAuthentication(boolean pSave);

	/**
	 * Gets whether the authentication should be saved for an automatic login.
	 * 
	 * @return <code>true</code> to save the authentication
	 */
	public boolean isSaveAuthentication();

	/**
	 * Gets the UI component that shows this login.
	 * 
	 * @return the component
	 */
	public IComponent getComponent();

	/**
	 * Sets the confirmation code of a multi factor authentication.
	 * 
	 * @param pCode the confirmation code
	 */
	public void setConfirmationCode(String pCode);

	/**
	 * Gets the confirmation code of a multi factor authentication.
	 * 
	 * @return the confirmation code
	 */
	public String getConfirmationCode();

	/**
	 * Sets the timeout of a multi factor authentication, in milliseconds.
	 * 
	 * @param pTimeout the timeout
	 */
	public void setTimeout(long pTimeout);

	/**
	 * Gets the timeout of a multi factor authentication, in milliseconds.
	 * 
	 * @return the timeout
	 */
	public long getTimeout();

	/**
	 * Sets the start time of a multi factor authentication, in milliseconds.
	 * 
	 * @param pTime the start time
	 */
	public void setTime(long pTime);

	/**
	 * Gets the start time of a multi factor authentication, in milliseconds.
	 * 
	 * @return the start time
	 */
	public long getTime();

}	// ILogin
