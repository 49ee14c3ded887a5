/*
 * Hands an arbitrary platform container object to the current factory and wraps the result as a
 * generic container, so generic children can be added to a container built outside the generic
 * layer.
 */
package jvx.rad.genui.container;

import jvx.rad.genui.UIContainer;
import jvx.rad.genui.UIFactoryManager;
import jvx.rad.ui.IContainer;

/**
 * The <code>UICustomContainer</code> places a technology dependent container, e.g. a Swing panel, in the
 * generic hierarchy, so that generic components can be added to it.
 */
public class UICustomContainer extends UIContainer<IContainer>
{
	/**
	 * Creates a new <code>UICustomContainer</code> for a technology dependent container.
	 *
	 * @param pContainer the technology dependent container
	 */
	public UICustomContainer(Object pContainer)
	{
		super(UIFactoryManager.getFactory().createCustomContainer(pContainer));
	}
}
