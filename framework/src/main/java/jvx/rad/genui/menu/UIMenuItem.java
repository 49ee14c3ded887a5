/*
 * Plain generic menu item built on a factory menu item, with constructors that set text, image and
 * an action in one step. Each constructor chains to the one before it, so the platform item always
 * exists before any setter runs.
 */
package jvx.rad.genui.menu;

import jvx.rad.genui.UIFactoryManager;
import jvx.rad.ui.IImage;
import jvx.rad.ui.event.IActionListener;
import jvx.rad.ui.menu.IMenuItem;

/**
 * The <code>UIMenuItem</code> is a generic menu item. Its action listeners are called when it is chosen.
 */
public class UIMenuItem extends AbstractUIMenuItem<IMenuItem>
{
	/**
	 * Creates a new <code>UIMenuItem</code>.
	 */
	public UIMenuItem()
	{
		super(UIFactoryManager.getFactory().createMenuItem());
	}

	/**
	 * Creates a new <code>UIMenuItem</code> with a text.
	 *
	 * @param pText the untranslated text
	 */
	public UIMenuItem(String pText)
	{
		this();

		setText(pText);
	}

	/**
	 * Creates a new <code>UIMenuItem</code> with a text, an image and an action listener.
	 *
	 * @param pText the untranslated text
	 * @param pImage the image
	 * @param pActionListener the action listener
	 */
	public UIMenuItem(String pText, IImage pImage, IActionListener pActionListener)
	{
		this(pText);

		setImage(pImage);
		eventAction().addListener(pActionListener);
	}

	/**
	 * Creates a new <code>UIMenuItem</code> with a text, an image and an action method.
	 *
	 * @param pText the untranslated text
	 * @param pImage the image
	 * @param pListener the object with the action method
	 * @param pMethodName the action method
	 */
	public UIMenuItem(String pText, IImage pImage, Object pListener, String pMethodName)
	{
		this(pText);

		setImage(pImage);
		// Here the action handler gets an object and a method name instead of a listener instance.
		eventAction().addListener(pListener, pMethodName);
	}
}
