package jvx.rad.ui.event;

/**
 * The <code>IActionListener</code> is informed when an action was performed (a button was pressed, a menu item was chosen ...).
 */
public interface IActionListener
{
	/**
	 * Called when an action was performed.
	 * 
	 * @param pActionEvent the action event
	 * @throws Throwable if it fails
	 */
	public void action(UIActionEvent pActionEvent) throws Throwable;
}
