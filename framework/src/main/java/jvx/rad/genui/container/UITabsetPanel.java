/*
 * Creates a platform tab panel and keeps a list of untranslated tab texts parallel to the generic
 * child list, index for index. addInternal inserts the text and gives the platform the translated
 * text as constraints, and removeInternal drops the text at the removed child's index.
 * updateTranslation and setTextAt send translations of the kept texts to the platform. The list
 * must stay in step with the children, because texts are addressed by tab index.
 */
package jvx.rad.genui.container;

import java.util.ArrayList;
import java.util.List;

import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIContainer;
import jvx.rad.genui.UIFactoryManager;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.IImage;
import jvx.rad.ui.container.ITabsetPanel;
import jvx.rad.ui.event.TabsetHandler;
import jvx.rad.ui.event.type.tabset.ITabActivatedListener;
import jvx.rad.ui.event.type.tabset.ITabClosedListener;
import jvx.rad.ui.event.type.tabset.ITabDeactivatedListener;
import jvx.rad.ui.event.type.tabset.ITabMovedListener;

/**
 * The <code>UITabsetPanel</code> is a generic panel with tabs. A component is added with its tab text
 * as constraints; the texts are shown translated.
 */
public class UITabsetPanel extends UIContainer<ITabsetPanel> implements ITabsetPanel
{
	/** The untranslated tab texts, by tab index. */
	private transient List<String> texts = new ArrayList<String>();

	/**
	 * Creates a new <code>UITabsetPanel</code>.
	 */
	public UITabsetPanel()
	{
		super(UIFactoryManager.getFactory().createTabsetPanel());
	}

	/**
	 * Adds the component as tab; the constraints are the untranslated tab text.
	 *
	 * @param pParentUIResource the platform container
	 * @param pParentUIResourceIndex the index in the platform container
	 * @param pComponent the component
	 * @param pConstraints the tab text or <code>null</code>
	 * @param pIndex the index or -1 to append
	 */
	@Override
	protected void addInternal(IContainer pParentUIResource, int pParentUIResourceIndex, UIComponent pComponent, Object pConstraints, int pIndex)
	{
		// Any constraint object is turned into its toString text; null stays null.
		String text = pConstraints == null ? null : pConstraints.toString();

		// -1 or an index past the end appends: with three tabs, 7 becomes 3.
		int index = pIndex < 0 || pIndex > components.size() ? components.size() : pIndex;

		// A child that is already a tab is moved by removing it first; afterwards there is one tab
		// fewer, so the index is clamped again. E.g. tabs [A, B, C], add A at 3: index 3, size 2
		// after removal, index 2, result [B, C, A].
		if (pComponent.getParent() == this)
		{
			int oldIndex = indexOf(pComponent);

			remove(oldIndex);

			if (index > components.size())
			{
				index = components.size();
			}
		}

		// The text is inserted at the same index the child receives, keeping both lists aligned.
		texts.add(index, text);

		super.addInternal(pParentUIResource, pParentUIResourceIndex, pComponent, translate(text), index);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void removeInternal(IComponent pComponent)
	{
		// The index is read before super removes the child, because afterwards indexOf no longer
		// finds it; a child that is not a tab removes no text.
		int index = indexOf(pComponent);

		super.removeInternal(pComponent);

		if (index >= 0)
		{
			texts.remove(index);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public String getTextAt(int pIndex)
	{
		return texts.get(pIndex);
	}

	/**
	 * Sets the text of a tab. It is shown translated.
	 *
	 * @param pIndex the tab index
	 * @param pText the untranslated text
	 */
	public void setTextAt(int pIndex, String pText)
	{
		// List.set throws for an index outside the tabs before the platform is changed.
		texts.set(pIndex, pText);

		uiResource.setTextAt(pIndex, translate(pText));
	}

	/**
	 * Selects a tab if it exists.
	 *
	 * @param pIndex the tab index
	 */
	public void setSelectedIndexIfExists(int pIndex)
	{
		// Out-of-range indexes, including -1 and any index when there are no tabs, are ignored
		// instead of reaching the platform.
		if (pIndex >= 0 && pIndex < getComponentCount())
		{
			setSelectedIndex(pIndex);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void updateTranslation()
	{
		super.updateTranslation();

		// Reapplies every kept tab text in the new language, by index.
		for (int i = 0; i < texts.size(); i++)
		{
			uiResource.setTextAt(i, translate(texts.get(i)));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public int getSelectedIndex()
	{
		return uiResource.getSelectedIndex();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setSelectedIndex(int pIndex)
	{
		uiResource.setSelectedIndex(pIndex);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getTabPlacement()
	{
		return uiResource.getTabPlacement();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setTabPlacement(int pPlacement)
	{
		uiResource.setTabPlacement(pPlacement);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getTabLayoutPolicy()
	{
		return uiResource.getTabLayoutPolicy();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setTabLayoutPolicy(int pLayoutPolicy)
	{
		uiResource.setTabLayoutPolicy(pLayoutPolicy);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isDraggable()
	{
		return uiResource.isDraggable();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setDraggable(boolean pDraggable)
	{
		uiResource.setDraggable(pDraggable);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isNavigationKeysEnabled()
	{
		return uiResource.isNavigationKeysEnabled();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setNavigationKeysEnabled(boolean pEnabled)
	{
		uiResource.setNavigationKeysEnabled(pEnabled);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isClosableAt(int pTabPosition)
	{
		return uiResource.isClosableAt(pTabPosition);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setClosableAt(int pTabPosition, boolean pClosable)
	{
		uiResource.setClosableAt(pTabPosition, pClosable);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isEnabledAt(int pTabPosition)
	{
		return uiResource.isEnabledAt(pTabPosition);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setEnabledAt(int pTabPosition, boolean pEnabled)
	{
		uiResource.setEnabledAt(pTabPosition, pEnabled);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isVisibleAt(int pTabPosition)
	{
		return uiResource.isVisibleAt(pTabPosition);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setVisibleAt(int pTabPosition, boolean pVisible)
	{
		uiResource.setVisibleAt(pTabPosition, pVisible);
	}

	/**
	 * {@inheritDoc}
	 */
	public IImage getIconAt(int pIndex)
	{
		return uiResource.getIconAt(pIndex);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setIconAt(int pIndex, IImage pImage)
	{
		uiResource.setIconAt(pIndex, pImage);
	}

	/**
	 * {@inheritDoc}
	 */
	public TabsetHandler<ITabActivatedListener> eventTabActivated()
	{
		return uiResource.eventTabActivated();
	}

	/**
	 * {@inheritDoc}
	 */
	public TabsetHandler<ITabDeactivatedListener> eventTabDeactivated()
	{
		return uiResource.eventTabDeactivated();
	}

	/**
	 * {@inheritDoc}
	 */
	public TabsetHandler<ITabClosedListener> eventTabClosed()
	{
		return uiResource.eventTabClosed();
	}

	/**
	 * {@inheritDoc}
	 */
	public TabsetHandler<ITabMovedListener> eventTabMoved()
	{
		return uiResource.eventTabMoved();
	}
}
