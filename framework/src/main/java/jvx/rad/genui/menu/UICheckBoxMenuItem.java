/*
 * Generic check box menu item whose selection state lives only in the platform item from the
 * factory; isSelected and setSelected pass straight through to it, and the rest comes from
 * AbstractUIMenuItem.
 */
package jvx.rad.genui.menu;

import jvx.rad.genui.UIFactoryManager;
import jvx.rad.ui.menu.ICheckBoxMenuItem;

/**
 * The <code>UICheckBoxMenuItem</code> is a generic menu item that keeps its selection.
 */
public class UICheckBoxMenuItem extends AbstractUIMenuItem<ICheckBoxMenuItem> implements ICheckBoxMenuItem
{
	/**
	 * Creates a new <code>UICheckBoxMenuItem</code>.
	 */
	public UICheckBoxMenuItem()
	{
		super(UIFactoryManager.getFactory().createCheckBoxMenuItem());
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isSelected()
	{
		return uiResource.isSelected();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setSelected(boolean pSelected)
	{
		uiResource.setSelected(pSelected);
	}
}
