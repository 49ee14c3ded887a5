/*
 * Wraps a scroll pane around an inner panel and forwards the container API (layout, add, remove,
 * lookup) to a SwingPanel around that inner panel, so components land inside the scrolled area and
 * not on the scroll pane itself. getContentContainer points the base container at the same inner
 * Swing panel. The inner panel's Scrollable settings stretch it to the viewport when there is room
 * and let it keep its preferred size, with scrolling, when there is not.
 */
package com.obnodor.rad.ui.swing.impl.container;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

import com.obnodor.rad.ui.awt.impl.AwtPoint;
import com.obnodor.rad.ui.swing.ext.JVxScrollPane;
import com.obnodor.rad.ui.swing.impl.SwingContainer;

import jvx.rad.ui.IColor;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IContainer;
import jvx.rad.ui.ILayout;
import jvx.rad.ui.IPoint;
import jvx.rad.ui.container.IScrollPanel;

/**
 * The Swing implementation of {@link IScrollPanel}: a {@link JVxScrollPane} (the resource) around an inner
 * panel that holds the components and the layout. The inner panel fills the viewport and grows beyond it
 * when its preferred size is bigger.
 */
public class SwingScrollPanel extends SwingContainer<JVxScrollPane> implements IScrollPanel
{
	/** the inner panel. */
	private final SwingPanel innerPanel;

	/**
	 * Creates a scroll panel.
	 */
	public SwingScrollPanel()
	{
		// The inner panel is built first because the scroll pane given to the superclass
		// constructor needs it as its view.
		this(new InnerPanel());
	}

	/**
	 * Creates a scroll panel around an inner panel.
	 *
	 * @param pInner the inner Swing panel
	 */
	private SwingScrollPanel(InnerPanel pInner)
	{
		super(new JVxScrollPane(pInner));

		// The SwingPanel shares the Swing panel already inside the scroll pane, so both see the
		// same components.
		innerPanel = new SwingPanel(pInner)
		{
		};
	}

	/**
	 * Gets the inner panel that holds the components.
	 *
	 * @return the inner panel
	 */
	public IContainer getInnerPanel()
	{
		return innerPanel;
	}

	/**
	 * Gets the scroll position, i.e. the position of the visible part of the inner panel.
	 *
	 * @return the scroll position
	 */
	public IPoint getScrollPosition()
	{
		// The view position is the point of the inner panel shown at the viewport's top-left
		// corner, so it is (0,0) when nothing is scrolled.
		Point pos = resource.getViewport().getViewPosition();

		return new AwtPoint(pos);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setBackground(IColor pBackground)
	{
		super.setBackground(pBackground);

		// The viewport gets the color too, because the transparent inner panel lets it show
		// through.
		resource.getViewport().setBackground(pBackground == null ? null : (Color)pBackground.getResource());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Container getContentContainer()
	{
		return (Container)innerPanel.getResource();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@SuppressWarnings("rawtypes")
	public ILayout getLayout()
	{
		return innerPanel.getLayout();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@SuppressWarnings("rawtypes")
	public void setLayout(ILayout pLayout)
	{
		innerPanel.setLayout(pLayout);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void add(IComponent pComponent, Object pConstraints, int pIndex)
	{
		innerPanel.add(pComponent, pConstraints, pIndex);

		// Set last so the component's parent is this scroll panel and not whatever the inner
		// panel's add assigned.
		pComponent.setParent(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void remove(int pIndex)
	{
		// Resolves the index against the inner panel's components, then goes through the component
		// removal below.
		remove(innerPanel.getComponent(pIndex));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void remove(IComponent pComponent)
	{
		// Components not held by the inner panel are ignored.
		if (innerPanel.indexOf(pComponent) >= 0)
		{
			innerPanel.remove(pComponent);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void removeAll()
	{
		innerPanel.removeAll();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getComponentCount()
	{
		return innerPanel.getComponentCount();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IComponent getComponent(int pIndex)
	{
		return innerPanel.getComponent(pIndex);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int indexOf(IComponent pComponent)
	{
		return innerPanel.indexOf(pComponent);
	}

	/**
	 * The inner panel: tracks the viewport size when it is bigger than the preferred size.
	 */
	private static final class InnerPanel extends JPanel implements Scrollable
	{
		/**
		 * Creates the inner panel.
		 */
		private InnerPanel()
		{
			super(null);
			setOpaque(false);
		}

		/**
		 * {@inheritDoc}
		 */
		public Dimension getPreferredScrollableViewportSize()
		{
			return getPreferredSize();
		}

		/**
		 * {@inheritDoc}
		 */
		public int getScrollableUnitIncrement(Rectangle pVisibleRect, int pOrientation, int pDirection)
		{
			// A unit scroll step is a fixed 16 pixels in either orientation and direction.
			return 16;
		}

		/**
		 * {@inheritDoc}
		 */
		public int getScrollableBlockIncrement(Rectangle pVisibleRect, int pOrientation, int pDirection)
		{
			// A block scroll moves one full visible page: the visible height when vertical, the
			// visible width otherwise.
			return pOrientation == SwingConstants.VERTICAL ? pVisibleRect.height : pVisibleRect.width;
		}

		/**
		 * {@inheritDoc}
		 */
		public boolean getScrollableTracksViewportWidth()
		{
			Component parent = getParent();

			// Example: a 400-pixel-wide viewport and a preferred width of 300 give true, so the
			// panel is stretched to 400; a preferred width of 500 gives false, so it keeps 500 and
			// scrolls sideways. Before the panel has a parent nothing is tracked.
			return parent != null && parent.getWidth() >= getPreferredSize().width;
		}

		/**
		 * {@inheritDoc}
		 */
		public boolean getScrollableTracksViewportHeight()
		{
			Component parent = getParent();

			// Same rule for the height, so vertical scrolling starts only when the preferred
			// height exceeds the viewport.
			return parent != null && parent.getHeight() >= getPreferredSize().height;
		}
	}
}
