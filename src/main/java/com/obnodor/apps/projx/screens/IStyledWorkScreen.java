package com.obnodor.apps.projx.screens;

import jvx.rad.application.IWorkScreen;
import jvx.rad.ui.IImage;

/**
 * The <code>IStyledWorkScreen</code> is a work screen with a header (title and image) and a footer
 * with buttons that depend on its {@link ButtonMode}.
 */
public interface IStyledWorkScreen extends IWorkScreen
{
	/**
	 * The buttons of the footer.
	 */
	public enum ButtonMode
	{
		/** No buttons. */
		None,
		/** An OK button. */
		OK,
		/** OK and cancel buttons. */
		OKCancel,
		/** Finish and cancel buttons. */
		FinishCancel
	}

	/**
	 * Sets the title of the header.
	 * 
	 * @param pTitle the title
	 */
	public void setHeaderTitle(String pTitle);

	/**
	 * Gets the title of the header.
	 * 
	 * @return the title
	 */
	public String getHeaderTitle();

	/**
	 * Sets the image of the header.
	 * 
	 * @param pImage the image
	 */
	public void setHeaderImage(IImage pImage);

	/**
	 * Gets the image of the header.
	 * 
	 * @return the image
	 */
	public IImage getHeaderImage();

	/**
	 * Shows or hides the header.
	 * 
	 * @param pVisible <code>true</code> to show the header
	 */
	public void setHeaderVisible(boolean pVisible);

	/**
	 * Gets whether the header is visible.
	 * 
	 * @return <code>true</code> if visible
	 */
	public boolean isHeaderVisible();

	/**
	 * Sets the buttons of the footer.
	 * 
	 * @param pButtonMode the button mode
	 */
	public void setButtonMode(ButtonMode pButtonMode);

	/**
	 * Gets the buttons of the footer.
	 * 
	 * @return the button mode
	 */
	public ButtonMode getButtonMode();

}	// IStyledWorkScreen
