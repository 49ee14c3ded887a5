package com.obnodor.visionx;

import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIFontAwesome;
import jvx.rad.ui.event.UIMouseEvent;
import jvx.rad.ui.event.type.mouse.IMouseExitedListener;

/**
 * Clears the highlighting from the login panel close button if exiting the component. 
 */
class CloseButtonExitListener implements IMouseExitedListener
{

	/**
	 * Placeholder for the {@link TabLogin} this button refers to.
	 */
	final TabLogin login;
	
	/**
	 * Creates a new instance of <code>CloseButtonExitListener</code>.
	 * 
	 * @param login the {@link TabLogin} this button refers to.
	 */
	CloseButtonExitListener(TabLogin login)
	{
		this.login = login;
	}

	/**
	 * Clears the highlighting from the close button.
	 * 
	 * @event	{@inheritDoc}. <br>
	 * 			<b>source:</b> the login panel close button.<br>
	 * 			<b>source type:</b> {@link UIButton}.		
	 */
	public void mouseExited(UIMouseEvent e) throws Throwable 
	{
		// This restores white for both the icon and the text, undoing what
		// CloseButtonHoverListener set. It does not use a stored colour, so white is the fixed
		// resting state.
		this.login.exitButton.setImage(UIFontAwesome.getImage("FontAwesome.close;size=24", 25, UIColor.white));
		this.login.exitButton.setForeground(UIColor.white);
	}

}
