package jvx.rad.ui.component;

import jvx.rad.ui.IComponent;
import jvx.rad.ui.IImage;
import jvx.rad.ui.event.ActionHandler;
import jvx.rad.ui.event.Key;

/**
 * The <code>IActionComponent</code> is a component that performs an action (a button, a menu item ...).
 */
public interface IActionComponent extends IComponent
{
	/**
	 * Gets the text.
	 * 
	 * @return the text
	 */
	public String getText();

	/**
	 * Sets the text.
	 * 
	 * @param pText the text
	 */
	public void setText(String pText);

	/**
	 * Gets the image.
	 * 
	 * @return the image
	 */
	public IImage getImage();

	/**
	 * Sets the image.
	 * 
	 * @param pImage the image
	 */
	public void setImage(IImage pImage);

	/**
	 * Gets the command that is sent with the action event.
	 * 
	 * @return the command that is sent with the action event
	 */
	public String getActionCommand();

	/**
	 * Sets the command that is sent with the action event.
	 * 
	 * @param pActionCommand the action command
	 */
	public void setActionCommand(String pActionCommand);

	/**
	 * Gets the key that performs the action.
	 * 
	 * @return the key that performs the action
	 */
	public Key getAccelerator();

	/**
	 * Sets the key that performs the action.
	 * 
	 * @param pKey the key
	 */
	public void setAccelerator(Key pKey);

	/**
	 * Gets the handler of the performed actions.
	 * 
	 * @return the handler of the performed actions
	 */
	public ActionHandler eventAction();
}
