package com.obnodor.visionx;

/**
 * Runs a sequence of visual adjustments to set the given login message.
 * 
 * @see Runnable
 */
class LoginMessageTask implements Runnable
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
	 * Creates a new instance of <code>LoginMessageTask</code>.
	 * 
	 * @param login 	the {@link TabLogin} to manipulate.
	 * @param message	 the message to display.
	 */
	LoginMessageTask(TabLogin login, String message)
	{
		this.login = login;
		this.message = message;
	}
	
	/**
	 * Performs a sequence of modifications to the invoking login: <br>
	 * <ul>
	 * <li>Change displayed text to given message.</li>
	 * <li>Ensure the {@link #login} status details label is visible if message not null.</li>
	 * </ul>
	 */
	public void run()
	{
		// The raw message is stored next to the HTML text so other code can read it without the
		// markup.
		login.statusDetailsLabel.putObject("text", message);
		// A null message still becomes the text "null" inside the HTML, which is why the
		// visibility below tests the message and not the text.
		login.statusDetailsLabel.setText("<html><div style='padding-bottom: 3px;padding-top: 3px;'>" + message + "</div></html>");
		// Unlike AutomaticLoginMessageTask, this label does not depend on the login mode.
		login.statusDetailsLabel.setVisible(message != null);
	}

}
