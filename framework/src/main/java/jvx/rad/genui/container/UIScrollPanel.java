/*
 * Creates a platform scroll panel through the current factory and leaves the scrolling to it; the
 * layout constructor sets the layout after this() has built the panel.
 */
package jvx.rad.genui.container;

import jvx.rad.genui.UIContainer;
import jvx.rad.genui.UIFactoryManager;
import jvx.rad.ui.ILayout;
import jvx.rad.ui.container.IScrollPanel;

/**
 * The <code>UIScrollPanel</code> is a generic panel that scrolls its content when it is larger than
 * the panel.
 */
public class UIScrollPanel extends UIContainer<IScrollPanel> implements IScrollPanel
{
	/**
	 * Creates a new <code>UIScrollPanel</code>.
	 */
	public UIScrollPanel()
	{
		super(UIFactoryManager.getFactory().createScrollPanel());
	}

	/**
	 * Creates a new <code>UIScrollPanel</code> with a layout.
	 *
	 * @param pLayout the layout
	 */
	public UIScrollPanel(ILayout pLayout)
	{
		this();

		setLayout(pLayout);
	}
}
