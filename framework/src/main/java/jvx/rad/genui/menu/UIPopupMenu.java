/*
 * Generic popup menu over a factory popup that prepares itself on the first show call. Until it
 * has been notified, show borrows the invoking component's translation if the popup has none, then
 * runs the add-notify steps with that component before handing the platform component and
 * coordinates to the platform popup.
 */
package jvx.rad.genui.menu;

import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIContainer;
import jvx.rad.genui.UIFactoryManager;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.event.PopupMenuHandler;
import jvx.rad.ui.event.type.popupmenu.IPopupMenuWillBecomeVisibleListener;
import jvx.rad.ui.menu.IPopupMenu;

/**
 * The <code>UIPopupMenu</code> is a generic popup menu that holds menu items and separators. It is notified
 * before it is shown for the first time.
 */
public class UIPopupMenu extends UIContainer<IPopupMenu> implements IPopupMenu
{
	/**
	 * Creates a new <code>UIPopupMenu</code>.
	 */
	public UIPopupMenu()
	{
		super(UIFactoryManager.getFactory().createPopupMenu());
	}

	/**
	 * Adds a separator after the last item.
	 */
	public void addSeparator()
	{
		add(UIFactoryManager.getFactory().createSeparator());
	}

	/**
	 * Shows the popup menu at a location relative to a component.
	 *
	 * @param pComponent the component
	 * @param pX the x coordinate relative to the component
	 * @param pY the y coordinate relative to the component
	 */
	public void show(IComponent pComponent, int pX, int pY)
	{
		if (!isNotified())
		{
			// Only a UIComponent carries a translation, and a translation set earlier on the popup
			// wins over the invoker's.
			if (pComponent instanceof UIComponent && getTranslation() == null)
			{
				setTranslation(((UIComponent<?>)pComponent).getTranslation());
			}

			beforeAddNotify(pComponent);
			addNotify();
		}

		uiResource.show(toPlatform(pComponent), pX, pY);
	}

	/**
	 * {@inheritDoc}
	 */
	public PopupMenuHandler<IPopupMenuWillBecomeVisibleListener> eventPopupMenuWillBecomeVisible()
	{
		return uiResource.eventPopupMenuWillBecomeVisible();
	}
}
