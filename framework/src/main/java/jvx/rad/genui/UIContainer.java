package jvx.rad.genui;

import java.util.ArrayList;
import java.util.List;

import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.IInsets;
import jvx.rad.ui.ILayout;

/**
 * The <code>UIContainer</code> is the base of all generic containers. It keeps the generic children
 * and places their platform components in the platform container, with the constraints of the
 * generic layout. Notify and translation are passed on to the children.
 *
 * @param <C> the type of the platform container
 */
public class UIContainer<C extends IContainer> extends UIComponent<C> implements IContainer
{
	/** The generic children; a platform child is kept in a {@link PlatformComponent}. */
	protected transient List<UIComponent<?>> components = new ArrayList<UIComponent<?>>();

	/** The children added without platform container: notified with this container, but no generic children. */
	private transient List<UIComponent<?>> notifiedComponents = new ArrayList<UIComponent<?>>();

	/** The generic layout. */
	private transient ILayout layout;

	/**
	 * Creates a new <code>UIContainer</code> for the given platform container.
	 *
	 * @param pContainer the platform container
	 */
	public UIContainer(C pContainer)
	{
		super(pContainer);
	}

	/**
	 * {@inheritDoc}
	 */
	public ILayout getLayout()
	{
		return layout;
	}

	/**
	 * Sets the generic layout. The platform container gets the platform layout.
	 *
	 * @param pLayout the layout or <code>null</code>
	 */
	public void setLayout(ILayout pLayout)
	{
		if (layout instanceof UILayout)
		{
			((UILayout<?, ?>)layout).setContainer(null);
		}

		layout = pLayout;

		if (pLayout instanceof UILayout)
		{
			((UILayout<?, ?>)pLayout).setContainer(this);
		}

		uiResource.setLayout((ILayout)getPlatformResource(pLayout));

		if (pLayout instanceof UILayout && isNotified())
		{
			((UILayout<?, ?>)pLayout).addNotify(this);
		}
	}

	/**
	 * Gets additional insets of the generic container. Generic containers add no insets to the
	 * insets of the platform container.
	 *
	 * @return <code>null</code> because no insets are added
	 */
	public IInsets getInsets()
	{
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public void add(IComponent pComponent)
	{
		add(pComponent, null, -1);
	}

	/**
	 * {@inheritDoc}
	 */
	public void add(IComponent pComponent, Object pConstraints)
	{
		add(pComponent, pConstraints, -1);
	}

	/**
	 * {@inheritDoc}
	 */
	public void add(IComponent pComponent, int pIndex)
	{
		add(pComponent, null, pIndex);
	}

	/**
	 * Adds a component with constraints at an index. All other add methods end here.
	 *
	 * @param pComponent the component
	 * @param pConstraints the constraints or <code>null</code>
	 * @param pIndex the index or -1 to append
	 */
	public void add(IComponent pComponent, Object pConstraints, int pIndex)
	{
		if (pComponent instanceof UIComponent)
		{
			addInternal(uiResource, pIndex, (UIComponent<?>)pComponent, pConstraints, pIndex);
		}
		else
		{
			// a platform component is placed as it is, the generic child only holds it
			addInternal(uiResource, pIndex, new PlatformComponent(pComponent), pConstraints, pIndex);
		}
	}

	/**
	 * Adds a component to this generic container and its platform component to the given platform
	 * container.
	 *
	 * @param pParentUIResource the platform container or <code>null</code> to have the component, that
	 *                          the caller places itself, only notified with this container
	 * @param pParentUIResourceIndex the index in the platform container; -1 to place it after the
	 *                               platform components of the generic components before it
	 * @param pComponent the component
	 * @param pConstraints the constraints or <code>null</code>
	 * @param pIndex the index or -1 to append
	 */
	protected void addInternal(IContainer pParentUIResource, int pParentUIResourceIndex, UIComponent pComponent, Object pConstraints, int pIndex)
	{
		IContainer oldParent = pComponent.getParent();

		if (oldParent != null)
		{
			oldParent.remove(pComponent);
		}

		if (pParentUIResource == null)
		{
			notifiedComponents.add(pComponent);
			pComponent.setParent(this);

			if (isNotified())
			{
				pComponent.beforeAddNotify(this);
				pComponent.addNotify();
			}

			return;
		}

		int index = pIndex < 0 || pIndex > components.size() ? components.size() : pIndex;

		components.add(index, pComponent);

		pComponent.setParent(this);

		Object platformConstraints;

		if (layout instanceof UILayout)
		{
			platformConstraints = ((UILayout<?, ?>)layout).addComponentIntern(pComponent, pConstraints);
		}
		else
		{
			platformConstraints = getPlatformResource(pConstraints);
		}

		if (pParentUIResource != null)
		{
			int platformIndex = pParentUIResourceIndex;

			if (pParentUIResource == uiResource && platformIndex >= 0 && index < components.size() - 1)
			{
				platformIndex = uiResource.indexOf(toPlatform(components.get(index + 1)));
			}
			else if (pParentUIResource == uiResource && pParentUIResourceIndex >= 0)
			{
				platformIndex = -1;
			}

			pParentUIResource.add(toPlatform(pComponent), platformConstraints, platformIndex);
		}

		if (isNotified())
		{
			pComponent.beforeAddNotify(this);
			pComponent.addNotify();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void remove(int pIndex)
	{
		removeInternal(components.get(pIndex));
	}

	/**
	 * {@inheritDoc}
	 */
	public void remove(IComponent pComponent)
	{
		int index = indexOf(pComponent);

		if (index >= 0)
		{
			remove(index);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeAll()
	{
		for (int i = components.size() - 1; i >= 0; i--)
		{
			remove(i);
		}
	}

	/**
	 * Removes a component from this generic container and its platform component from its platform
	 * container.
	 *
	 * @param pComponent the component
	 */
	protected void removeInternal(IComponent pComponent)
	{
		int index = indexOf(pComponent);

		if (index < 0)
		{
			if (notifiedComponents.remove(pComponent))
			{
				((UIComponent<?>)pComponent).removeNotify();
				((UIComponent<?>)pComponent).setParent(null);
			}

			return;
		}

		pComponent = components.get(index);

		if (pComponent instanceof UIComponent && ((UIComponent<?>)pComponent).isNotified())
		{
			((UIComponent<?>)pComponent).removeNotify();
		}

		if (layout instanceof UILayout)
		{
			((UILayout<?, ?>)layout).removeComponentIntern(pComponent);
		}

		IComponent platform = toPlatform(pComponent);
		IContainer platformParent = platform.getParent();

		if (platformParent != null)
		{
			platformParent.remove(platform);
		}

		components.remove(pComponent);

		if (pComponent instanceof UIComponent)
		{
			pComponent.setParent(null);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public int getComponentCount()
	{
		return components.size();
	}

	/**
	 * {@inheritDoc}
	 */
	public UIComponent getComponent(int pIndex)
	{
		return components.get(pIndex);
	}

	/**
	 * Gets all generic children.
	 *
	 * @return the children
	 */
	public IComponent[] getComponents()
	{
		return components.toArray(new IComponent[components.size()]);
	}

	/**
	 * {@inheritDoc}
	 */
	public int indexOf(IComponent pComponent)
	{
		int index = components.indexOf(pComponent);

		if (index < 0 && pComponent != null && !(pComponent instanceof UIComponent))
		{
			// a platform child is found by the component its holder places
			for (int i = 0, count = components.size(); i < count && index < 0; i++)
			{
				UIComponent<?> comp = components.get(i);

				if (comp instanceof PlatformComponent && comp.getUIResource() == pComponent)
				{
					index = i;
				}
			}
		}

		return index;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void beforeAddNotify(IComponent pParent)
	{
		super.beforeAddNotify(pParent);

		for (IComponent comp : getComponents())
		{
			if (comp instanceof UIComponent)
			{
				((UIComponent<?>)comp).beforeAddNotify(this);
			}
		}
	}

	/**
	 * Notifies this container, its layout and all children.
	 */
	@Override
	public void addNotify()
	{
		if (!isNotified())
		{
			super.addNotify();

			for (IComponent comp : getComponents())
			{
				if (comp instanceof UIComponent)
				{
					UIComponent<?> uiComp = (UIComponent<?>)comp;

					if (!uiComp.isBeforeNotified())
					{
						uiComp.beforeAddNotify(this);
					}

					uiComp.addNotify();
				}
			}

			if (layout instanceof UILayout)
			{
				((UILayout<?, ?>)layout).addNotify(this);
			}

			for (UIComponent<?> comp : notifiedComponents.toArray(new UIComponent<?>[notifiedComponents.size()]))
			{
				comp.beforeAddNotify(this);
				comp.addNotify();
			}
		}
	}

	/**
	 * Removes the notification of this container, its layout and all children.
	 */
	@Override
	public void removeNotify()
	{
		for (UIComponent<?> comp : notifiedComponents.toArray(new UIComponent<?>[notifiedComponents.size()]))
		{
			comp.removeNotify();
		}

		for (IComponent comp : getComponents())
		{
			if (comp instanceof UIComponent)
			{
				((UIComponent<?>)comp).removeNotify();
			}
		}

		if (layout instanceof UILayout)
		{
			((UILayout<?, ?>)layout).removeNotify();
		}

		super.removeNotify();
	}

	/**
	 * Applies the translation to this container and all children.
	 */
	@Override
	public void updateTranslation()
	{
		super.updateTranslation();

		for (IComponent comp : getComponents())
		{
			if (comp instanceof UIComponent && ((UIComponent<?>)comp).isNotified())
			{
				((UIComponent<?>)comp).updateTranslation();
			}
		}
	}

	//****************************************************************
	// Inner classes
	//****************************************************************

	/**
	 * The <code>PlatformComponent</code> holds a platform component that was added to a generic
	 * container as it is, so that every child of a generic container is a generic component. The
	 * platform component keeps its event source.
	 */
	private static final class PlatformComponent extends UIComponent<IComponent>
	{
		/**
		 * Creates a new <code>PlatformComponent</code> for a platform component.
		 *
		 * @param pComponent the platform component
		 */
		private PlatformComponent(IComponent pComponent)
		{
			this(pComponent, pComponent.getEventSource());
		}

		/**
		 * Creates a new <code>PlatformComponent</code> for a platform component and gives it back
		 * its event source.
		 *
		 * @param pComponent the platform component
		 * @param pEventSource the event source of the platform component
		 */
		private PlatformComponent(IComponent pComponent, IComponent pEventSource)
		{
			super(pComponent);

			pComponent.setEventSource(pEventSource);
		}
	}
}
