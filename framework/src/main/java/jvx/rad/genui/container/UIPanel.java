/*
 * Creates a platform panel through the current factory; the layout constructor first builds the
 * empty panel via this() and then sets the layout on it.
 */
package jvx.rad.genui.container;

import jvx.rad.genui.UIContainer;
import jvx.rad.genui.UIFactoryManager;
import jvx.rad.ui.ILayout;
import jvx.rad.ui.container.IPanel;

/**
 * The <code>UIPanel</code> is a generic panel that places its components with a layout.
 */
public class UIPanel extends UIContainer<IPanel> implements IPanel
{
	/**
	 * Creates a new <code>UIPanel</code>.
	 */
	public UIPanel()
	{
		super(UIFactoryManager.getFactory().createPanel());
	}

	/**
	 * Creates a new <code>UIPanel</code> with a layout.
	 *
	 * @param pLayout the layout
	 */
	public UIPanel(ILayout pLayout)
	{
		this();

		setLayout(pLayout);
	}
}
