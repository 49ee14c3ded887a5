/*
 * Extends Vaadin's CssLayout so that every instance carries the panel style name from construction
 * and positional adds accept any index.
 */
package com.obnodor.rad.ui.vaadin.ext.ui;

import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;

/**
 * The <code>SimplePanel</code> is the plain web container of a panel: its children are rendered one
 * after another as <code>div</code> elements and positioned only by style sheets. It keeps the
 * style name <code>jvxpanel</code>, so themes can address every panel.
 */
public class SimplePanel extends CssLayout
{
	/** the style name of every simple panel. */
	public static final String STYLE_PANEL = "jvxpanel";

	/**
	 * Creates a new instance of <code>SimplePanel</code>.
	 */
	public SimplePanel()
	{
		// The style name is set in the constructor, so it is present before any component is
		// added.
		addStyleName(STYLE_PANEL);
	}

	/**
	 * Adds a component at the given position. A component that is already a child is moved to
	 * the position. An index out of range appends the component.
	 *
	 * @param pComponent the component
	 * @param pIndex the position, or <code>-1</code> to append
	 */
	@Override
	public void addComponent(Component pComponent, int pIndex)
	{
		// A negative index or one past the child count appends through the one-argument add; an
		// index equal to the count is passed on unchanged.
		if (pIndex < 0 || pIndex > getComponentCount())
		{
			addComponent(pComponent);
		}
		else
		{
			super.addComponent(pComponent, pIndex);
		}
	}

}	// SimplePanel
