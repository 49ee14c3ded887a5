/*
 * Generic button that opens a popup menu. The generic menu is kept in popupMenu for getPopupMenu,
 * while the platform button receives the platform resource behind it. The default menu item is
 * converted the same way but not kept, so it has no getter here.
 */
package jvx.rad.genui.component;

import jvx.rad.genui.UIFactoryManager;
import jvx.rad.ui.component.IPopupMenuButton;
import jvx.rad.ui.menu.IMenuItem;
import jvx.rad.ui.menu.IPopupMenu;

/**
 * The <code>UIPopupMenuButton</code> is a generic button that shows a popup menu; a default menu item is called on a click.
 */
public class UIPopupMenuButton extends AbstractUIButton<IPopupMenuButton> implements IPopupMenuButton
{
	/** The generic popup menu. */
	private transient IPopupMenu popupMenu;

	/**
	 * Creates a new <code>UIPopupMenuButton</code>.
	 */
	public UIPopupMenuButton()
	{
		this(UIFactoryManager.getFactory().createPopupMenuButton());
	}

	/**
	 * Creates a new <code>UIPopupMenuButton</code> for the given platform component.
	 *
	 * @param pResource the platform component
	 */
	protected UIPopupMenuButton(IPopupMenuButton pResource)
	{
		super(pResource);
	}

	/**
	 * Creates a new <code>UIPopupMenuButton</code> with a text.
	 *
	 * @param pText the untranslated text
	 */
	public UIPopupMenuButton(String pText)
	{
		this();

		setText(pText);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IPopupMenu getPopupMenu()
	{
		return popupMenu;
	}

	/**
	 * Sets the popup menu that the button shows.
	 *
	 * @param pPopupMenu the popup menu
	 */
	@Override
	public void setPopupMenu(IPopupMenu pPopupMenu)
	{
		// Kept so that getPopupMenu returns the generic menu the caller passed; the field is
		// transient, so Java serialization does not write it.
		popupMenu = pPopupMenu;

		uiResource.setPopupMenu((IPopupMenu)getPlatformResource(pPopupMenu));
	}

	/**
	 * Sets the menu item that is called when the button itself is clicked.
	 *
	 * @param pMenuItem the menu item
	 */
	public void setDefaultMenuItem(IMenuItem pMenuItem)
	{
		// The cast needs getPlatformResource to return an IMenuItem for this argument; otherwise a
		// ClassCastException is thrown.
		uiResource.setDefaultMenuItem((IMenuItem)getPlatformResource(pMenuItem));
	}
}
