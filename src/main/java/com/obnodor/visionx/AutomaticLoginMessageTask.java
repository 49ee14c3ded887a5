package com.obnodor.visionx;

import com.obnodor.apps.projx.ILogin;

/**
 * Updates the login status to the given message. The status is only visible
 * in automatic login mode.
 * 
 * @see Runnable
 */
class AutomaticLoginMessageTask implements Runnable
{
	 
	/**
	 * Placeholder for the message to display.
	 */
	final String message;
	
	/**
	 * Placeholder for the {@link TabLogin} to manipulate.
	 */
	final TabLogin login; 
	 
	/**
	 * Creates a new instance of <code>AutomaticLoginMessageTask</code>.
	 *  
	 * @param login 	the {@link TabLogin} to manipulate.
	 * @param message	 the message to display.
	 */
	AutomaticLoginMessageTask(TabLogin login, String message)
	{ 
		this.login = login;
		this.message = message;
	}
	 
	/**
	 * Performs a sequence of modifications to the invoking login: <br>
	 * <ul>
	 * <li>Change displayed text to given message.</li>
	 * <li>Show the status label only in automatic login mode and if the message is not null.</li>
	 * </ul>
	 */
	public void run()
	{
		// The raw message is stored next to the HTML text so other code can read it without the
		// markup.
		login.statusLabel.putObject("text", message);
		// The message is inserted without escaping. A null message produces the text "null", but
		// the label is then hidden by the next line.
		login.statusLabel.setText("<html><div style='padding-bottom: 10px;padding-top: 10px;'>" + message + "</div></html>");
		// The label is shown only for Automatic mode and a non-null message; any other mode hides
		// it.
		login.statusLabel.setVisible(login.loginMode == ILogin.LoginMode.Automatic && message != null);
	}
}
