/*
 * Wraps a platform layout and forwards constraint and margin calls to it, after turning generic
 * components and constraints into their platform counterparts. The owning container is recorded
 * either by setContainer or by addNotify. addNotify and removeNotify toggle a flag that tells
 * whether the container is in a shown hierarchy. The protected hooks let the container report
 * child changes; at this level they only translate constraints or do nothing, leaving the behavior
 * to subclasses.
 */
package jvx.rad.genui;

import jvx.rad.ui.IComponent;
import jvx.rad.ui.IInsets;
import jvx.rad.ui.ILayout;

/**
 * The <code>UILayout</code> is the base of all generic layouts. It wraps the platform layout, knows the
 * container it is set to, and translates generic components and constraints to platform ones.
 *
 * @param <L> the type of the platform layout
 * @param <C> the type of the constraints
 */
public class UILayout<L extends ILayout<C>, C> extends UIResource<L> implements ILayout<C>
{
	/** The container that uses this layout. */
	private transient UIContainer<?> container;

	/** Whether the layout is notified. */
	private transient boolean notified;

	/**
	 * Creates a new <code>UILayout</code> for the given platform layout.
	 *
	 * @param pLayout the platform layout
	 */
	public UILayout(L pLayout)
	{
		super(pLayout);
	}

	/**
	 * Gets the container that uses this layout.
	 *
	 * @return the container or <code>null</code>
	 */
	public UIContainer<?> getContainer()
	{
		return container;
	}

	/**
	 * Sets the container that uses this layout. It is called by the container.
	 *
	 * @param pContainer the container or <code>null</code>
	 */
	protected void setContainer(UIContainer<?> pContainer)
	{
		container = pContainer;
	}

	/**
	 * Tells the layout that its container is part of a shown hierarchy now.
	 *
	 * @param pContainer the container
	 */
	public void addNotify(UIContainer pContainer)
	{
		// addNotify also records the container, so the layout knows its container even if
		// setContainer was never called.
		container = pContainer;
		notified = true;
	}

	/**
	 * Tells the layout that its container was removed from a shown hierarchy.
	 */
	public void removeNotify()
	{
		// The container reference is kept; only the flag changes.
		notified = false;
	}

	/**
	 * Gets whether the layout is notified.
	 *
	 * @return <code>true</code> if notified
	 */
	public boolean isNotified()
	{
		return notified;
	}

	/**
	 * Tells the layout that a component was added to the container with the given constraints, before
	 * the component is added to the platform container.
	 *
	 * @param pComponent the generic component
	 * @param pConstraints the generic constraints or <code>null</code>
	 * @return the platform constraints to add the platform component with
	 */
	protected Object addComponentIntern(IComponent pComponent, Object pConstraints)
	{
		// By default the constraints are unwrapped to their platform resource so the platform
		// container receives a platform object; values that are not UIResource pass through
		// unchanged.
		return getPlatformResource(pConstraints);
	}

	/**
	 * Tells the layout that a component will be removed from the container.
	 *
	 * @param pComponent the generic component
	 */
	protected void removeComponentIntern(IComponent pComponent)
	{
	}

	/**
	 * Tells the layout that a component of the container was shown or hidden. The platform layout leaves
	 * hidden components out by itself.
	 *
	 * @param pComponent the generic component
	 */
	protected void visibleChangedIntern(IComponent pComponent)
	{
	}

	/**
	 * Gets the platform component of a generic component.
	 *
	 * @param pComponent a generic or platform component
	 * @return the platform component
	 */
	protected static IComponent toPlatform(IComponent pComponent)
	{
		// Generic components are replaced by their platform component, because the platform layout
		// only knows those; any other component is passed on as it is.
		if (pComponent instanceof UIComponent)
		{
			return ((UIComponent<?>)pComponent).getComponentUIResource();
		}

		return pComponent;
	}

	/**
	 * {@inheritDoc}
	 */
	public C getConstraints(IComponent pComponent)
	{
		return uiResource.getConstraints(toPlatform(pComponent));
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	public void setConstraints(IComponent pComponent, C pConstraints)
	{
		// getPlatformResource returns Object, so the cast to C is unchecked and relies on the
		// unwrapped constraints having the platform constraint type.
		uiResource.setConstraints(toPlatform(pComponent), (C)getPlatformResource(pConstraints));
	}

	/**
	 * {@inheritDoc}
	 */
	public IInsets getMargins()
	{
		return uiResource.getMargins();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setMargins(IInsets pMargins)
	{
		// The insets are handed over as they are; a UIInsets is itself an IInsets.
		uiResource.setMargins(pMargins);
	}

	/**
	 * Sets the margins.
	 *
	 * @param pTop the top margin
	 * @param pLeft the left margin
	 * @param pBottom the bottom margin
	 * @param pRight the right margin
	 */
	public void setMargins(int pTop, int pLeft, int pBottom, int pRight)
	{
		// Builds a generic UIInsets from the four values and routes it through
		// setMargins(IInsets).
		setMargins(new UIInsets(pTop, pLeft, pBottom, pRight));
	}
}
