/*
 * Finds and focuses the first component that can take keyboard focus in a component tree.
 * requestFirstFocusableComponentFocus unwraps a framework component to its Vaadin resource and
 * hands it to findFirstFocusable, which walks the tree depth first.
 */
package com.obnodor.rad.ui.vaadin.impl.container;

import java.util.Iterator;

import com.vaadin.ui.Component;
import com.vaadin.ui.Component.Focusable;
import com.vaadin.ui.HasComponents;

import jvx.rad.ui.IComponent;

/**
 * The <code>VaadinInternalFrame</code> holds the focus handling of internal frames in the web: when
 * a frame or work screen is shown, the first component that can take the focus gets it.
 */
public final class VaadinInternalFrame
{
	/**
	 * Invisible constructor, the class offers only the focus handling.
	 */
	private VaadinInternalFrame()
	{
	}

	/**
	 * Gives the focus to the first visible and enabled focusable component in the component tree.
	 *
	 * @param pComponent a Vaadin component, or an {@link IComponent} whose resource is one
	 * @return <code>true</code> if a component got the focus
	 */
	public static boolean requestFirstFocusableComponentFocus(Object pComponent)
	{
		Object comp = pComponent;

		// An object that is both an IComponent and a Vaadin Component is used as it is rather than
		// unwrapped.
		if (comp instanceof IComponent && !(comp instanceof Component))
		{
			comp = ((IComponent)comp).getResource();
		}

		if (comp instanceof Component)
		{
			Focusable focusable = findFirstFocusable((Component)comp);

			if (focusable != null)
			{
				focusable.focus();

				return true;
			}
		}

		return false;
	}

	/**
	 * Searches the first focusable component, depth first in the order of the children.
	 *
	 * @param pComponent the root of the search
	 * @return the component or <code>null</code> if there is none
	 */
	static Focusable findFirstFocusable(Component pComponent)
	{
		// A hidden or disabled component ends the search of its whole subtree.
		if (pComponent == null || !pComponent.isVisible() || !pComponent.isEnabled())
		{
			return null;
		}

		// A negative tab index excludes the component itself, but if it also holds children they
		// are still searched.
		if (pComponent instanceof Focusable && ((Focusable)pComponent).getTabIndex() >= 0)
		{
			return (Focusable)pComponent;
		}

		if (pComponent instanceof HasComponents)
		{
			// Children are tried in iteration order and the first hit returns. For example, a
			// layout holding a hidden field and then a text field yields the text field.
			for (Iterator<Component> it = ((HasComponents)pComponent).iterator(); it.hasNext();)
			{
				Focusable found = findFirstFocusable(it.next());

				if (found != null)
				{
					return found;
				}
			}
		}

		return null;
	}

}	// VaadinInternalFrame
