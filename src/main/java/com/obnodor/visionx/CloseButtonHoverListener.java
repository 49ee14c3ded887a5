package com.obnodor.visionx;

import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIFontAwesome;
import jvx.rad.ui.event.UIMouseEvent;
import jvx.rad.ui.event.type.mouse.IMouseEnteredListener;

/**
 * Highlights the login panel close button if hovered.
 */
class CloseButtonHoverListener implements IMouseEnteredListener
{
	
	/**
	 * Placeholder to the intended color.
	 */
	final UIColor color;
	
	/**
	 * Placeholder to the {@link TabLogin}.
	 */
	final TabLogin login;
	
	/**
	 * Creates a new instance of <code>CloseButtonHoverListener</code>.
	 * 
	 * @param login the {@link TabLogin}.
	 * @param color the intended button {@link UIColor} if hovered.
	 */
	CloseButtonHoverListener(TabLogin login, UIColor color)
	{
		this.login = login;
		this.color = color;
	}

	/**
	 * Highlights the close button.
	 * 
	 * @event	{@inheritDoc}. <br>
	 * 			<b>source:</b> the login panel close button.<br>
	 * 			<b>source type:</b> {@link UIButton}.
	 */
	@Override
	public void mouseEntered(UIMouseEvent e) throws Throwable 
	{
		// The text colour and the icon colour are set together so the glyph matches the label
		// while the button is hovered.
		this.login.exitButton.setForeground(this.color);;
		// The icon is rebuilt in the hover colour because the image carries its own colour and
		// does not follow the foreground.
		this.login.exitButton.setImage(UIFontAwesome.getImage("FontAwesome.close;size=24", 25, color));
	}

}
