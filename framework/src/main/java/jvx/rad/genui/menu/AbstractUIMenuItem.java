/*
 * Base for generic menu items that adds image access to an action component; each subclass passes
 * in the platform item it creates, and getImage and setImage read and write that item directly,
 * with no copy of the image kept here.
 */
package jvx.rad.genui.menu;

import jvx.rad.genui.component.AbstractUIActionComponent;
import jvx.rad.ui.IImage;
import jvx.rad.ui.menu.IMenuItem;

/**
 * The <code>AbstractUIMenuItem</code> is the base of generic menu items: an action component with an
 * image.
 *
 * @param <C> the type of the platform menu item
 */
public abstract class AbstractUIMenuItem<C extends IMenuItem> extends AbstractUIActionComponent<C> implements IMenuItem
{
	/**
	 * Creates a new <code>AbstractUIMenuItem</code>.
	 *
	 * @param pMenuItem the platform menu item
	 */
	protected AbstractUIMenuItem(C pMenuItem)
	{
		super(pMenuItem);
	}

	/**
	 * {@inheritDoc}
	 */
	public IImage getImage()
	{
		return uiResource.getImage();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setImage(IImage pImage)
	{
		uiResource.setImage(pImage);
	}
}
