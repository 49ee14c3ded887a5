/*
 * Carries an action command string on top of the common UI event data of source, id, time and
 * modifiers; listeners read it back through getActionCommand.
 */
package jvx.rad.ui.event;

import jvx.rad.ui.IComponent;

/**
 * The <code>UIActionEvent</code> tells that an action was performed, for example a button was pressed or a
 * menu item was chosen.
 */
public class UIActionEvent extends UIEvent
{
	/** The id of a performed action. */
	public static final int ACTION_PERFORMED = 1001;

	/** The serialization version. */
	private static final long serialVersionUID = 1L;

	/** The command of the action. */
	private String actionCommand;

	/**
	 * Creates a new instance of <code>UIActionEvent</code>.
	 * 
	 * @param pSource the component that fired the event
	 * @param pId the event id, usually {@link #ACTION_PERFORMED}
	 * @param pWhen the time when the event occurred
	 * @param pModifiers the modifier keys that were down
	 * @param pActionCommand the command of the action
	 */
	public UIActionEvent(IComponent pSource, int pId, long pWhen, int pModifiers, String pActionCommand)
	{
		super(pSource, pId, pWhen, pModifiers);

		// Stored as given, so a null command stays null and getActionCommand returns exactly what
		// the firing component passed; the id is not checked against ACTION_PERFORMED.
		actionCommand = pActionCommand;
	}

	/**
	 * Gets the command of the action.
	 * 
	 * @return the action command
	 */
	public String getActionCommand()
	{
		return actionCommand;
	}
}
