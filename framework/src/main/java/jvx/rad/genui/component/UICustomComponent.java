/*
 * Puts a technology dependent object into the generic component tree by letting the factory wrap
 * it as an IComponent.
 */
package jvx.rad.genui.component;

import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIFactoryManager;
import jvx.rad.ui.IComponent;

/**
 * The <code>UICustomComponent</code> places a technology dependent component, e.g. a Swing component,
 * in the generic hierarchy.
 */
public class UICustomComponent extends UIComponent<IComponent>
{
	/**
	 * Creates a new <code>UICustomComponent</code> for a technology dependent component.
	 *
	 * @param pComponent the technology dependent component
	 */
	public UICustomComponent(Object pComponent)
	{
		// The parameter is typed Object, so any object compiles here; whether it is accepted is up
		// to the factory.
		super(UIFactoryManager.getFactory().createCustomComponent(pComponent));
	}
}
