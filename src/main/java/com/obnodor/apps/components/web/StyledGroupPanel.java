/*
 * A titled group panel whose children can be hidden and shown as a block. setCollapsed hides every
 * child and records the visibility it had in an identity map; expanding restores each recorded
 * value and clears the map. The collapsible flag decides whether collapsing is allowed, and
 * turning it off expands a collapsed panel.
 */
package com.obnodor.apps.components.web;

import java.util.IdentityHashMap;
import java.util.Map;

import jvx.rad.genui.container.UIGroupPanel;
import jvx.rad.ui.IComponent;

/**
 * A <code>StyledGroupPanel</code> is a group panel with a title that can be collapsed: a collapsed
 * panel hides its content and shows only the title.
 */
public class StyledGroupPanel extends UIGroupPanel
{
	/** Whether the panel can be collapsed. */
	private boolean collapsible = false;

	/** Whether the panel is collapsed. */
	private boolean collapsed = false;

	/** The visibility of the content before collapsing. */
	private transient Map<IComponent, Boolean> visibleBeforeCollapse = new IdentityHashMap<IComponent, Boolean>();

	/**
	 * Creates a new instance of <code>StyledGroupPanel</code>.
	 */
	public StyledGroupPanel()
	{
		super();
	}

	/**
	 * Creates a new instance of <code>StyledGroupPanel</code> with a title.
	 *
	 * @param pText the title
	 */
	public StyledGroupPanel(String pText)
	{
		super(pText);
	}

	/**
	 * Gets whether the panel can be collapsed.
	 *
	 * @return <code>true</code> if collapsible
	 */
	public boolean isCollapsible()
	{
		return collapsible;
	}

	/**
	 * Sets whether the panel can be collapsed. A panel that is not collapsible is expanded.
	 *
	 * @param pCollapsible <code>true</code> if collapsible
	 */
	public void setCollapsible(boolean pCollapsible)
	{
		collapsible = pCollapsible;

		// Keeps the rule that only a collapsible panel is collapsed.
		if (!collapsible && collapsed)
		{
			setCollapsed(false);
		}
	}

	/**
	 * Gets whether the panel is collapsed.
	 *
	 * @return <code>true</code> if collapsed
	 */
	public boolean isCollapsed()
	{
		return collapsed;
	}

	/**
	 * Collapses or expands the panel. A collapsed panel hides its content; expanding restores the
	 * visibility the content had before. Only a collapsible panel can be collapsed.
	 *
	 * @param pCollapsed <code>true</code> to collapse
	 */
	public void setCollapsed(boolean pCollapsed)
	{
		// A request to collapse a panel that is not collapsible counts as a request to expand. For
		// example, setCollapsed(true) with collapsible false gives false, and returns below if the
		// panel is already expanded.
		boolean bCollapse = pCollapsed && collapsible;

		// Returning when nothing changes keeps a second collapse from overwriting the saved
		// visibility with the already hidden, all-false state.
		if (bCollapse == collapsed)
		{
			return;
		}

		collapsed = bCollapse;

		for (int i = 0, cnt = getComponentCount(); i < cnt; i++)
		{
			IComponent comp = getComponent(i);

			if (collapsed)
			{
				// The identity map keys by component instance, so two components that compare
				// equal still keep separate entries.
				visibleBeforeCollapse.put(comp, Boolean.valueOf(comp.isVisible()));
				comp.setVisible(false);
			}
			else
			{
				Boolean visible = visibleBeforeCollapse.get(comp);

				// A child added while the panel was collapsed has no entry and is shown on expand.
				comp.setVisible(visible == null || visible.booleanValue());
			}
		}

		if (!collapsed)
		{
			// The map is emptied after restoring, so the next collapse records fresh values and no
			// removed child stays referenced.
			visibleBeforeCollapse.clear();
		}
	}
}
