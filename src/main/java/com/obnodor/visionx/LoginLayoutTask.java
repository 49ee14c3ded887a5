package com.obnodor.visionx;

/**
 * Runs a sequence of visual adjustments to the invoking login:<br>
 * - switches between the status label and the setup panel.
 *  
 * @see Runnable
 */
class LoginLayoutTask implements Runnable
{

	/**
	 * Placeholder for the flag that controls the visibility of the setup panel.
	 */
	final boolean automaticMode;
	
	/**
	 * Placeholder for the {@link TabLogin} to manipulate.
	 */
	final TabLogin login;
	
	/**
	 * Creates a new instance of <code>LoginLayoutTask</code>.
	 * 
	 * @param login 		 the {@link TabLogin} to be displayed.
	 * @param automaticMode	  <code>true</code> to show the setup panel and hide the status label.
	 */
	LoginLayoutTask(TabLogin login, boolean automaticMode)
	{
		this.login = login;
		this.automaticMode = automaticMode;
	}
	
	/**
	 * Performs a sequence of modifications to the invoking login: <br>
	 * <ul>
	 * <li>Hide the details label and show the status label only if the setup panel is hidden and a text is set.</li>
	 * <li>Set the visibility of the setup panel.</li>
	 * </ul>
	 */
	public void run()
	{
		// setText always wraps the message in HTML, so getText is rarely null here. This check
		// mostly reflects the automatic flag.
		login.statusLabel.setVisible(!this.automaticMode && login.statusLabel.getText() != null);
		// The details label is always hidden here, whatever mode is set.
		login.statusDetailsLabel.setVisible(false);
		// The setup panel and the status label are shown in opposite cases.
		login.setupPanel.setVisible(this.automaticMode);
	}

}
