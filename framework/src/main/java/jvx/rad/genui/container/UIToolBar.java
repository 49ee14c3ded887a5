/*
 * Creates a platform tool bar through the current factory and adds no behaviour beyond the generic
 * container, so buttons are added like any other child.
 */
package jvx.rad.genui.container;

import jvx.rad.genui.UIContainer;
import jvx.rad.genui.UIFactoryManager;
import jvx.rad.ui.container.IToolBar;

/**
 * The <code>UIToolBar</code> is a generic tool bar for buttons.
 */
public class UIToolBar extends UIContainer<IToolBar> implements IToolBar
{
	/**
	 * Creates a new <code>UIToolBar</code>.
	 */
	public UIToolBar()
	{
		super(UIFactoryManager.getFactory().createToolBar());
	}
}
