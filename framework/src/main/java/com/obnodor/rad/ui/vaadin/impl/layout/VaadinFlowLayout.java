/*
 * Flows child components in a CssLayout whose inline CSS for each component is built from this
 * layout's settings. FlowCssLayout holds a back reference, set in the constructor, and reads the
 * orientation, gaps and wrap flag each time Vaadin asks for a component's CSS. The setters of
 * those values mark the layout dirty, so the CSS is built and sent again.
 */
package com.obnodor.rad.ui.vaadin.impl.layout;

import com.obnodor.rad.ui.vaadin.impl.VaadinLayout;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;

import jvx.rad.ui.IComponent;
import jvx.rad.ui.layout.IFlowLayout;

/**
 * The Vaadin implementation of {@link IFlowLayout}: a Vaadin {@link CssLayout} whose components flow side
 * by side (horizontal) or one below the other (vertical), with the gaps as margins.
 */
public class VaadinFlowLayout extends VaadinLayout<VaadinFlowLayout.FlowCssLayout, Object> implements IFlowLayout
{
	/** the orientation. */
	private int orientation = HORIZONTAL;

	/** the component alignment. */
	private int componentAlignment = ALIGN_CENTER;

	/** the horizontal alignment. */
	private int horizontalAlignment = ALIGN_CENTER;

	/** the vertical alignment. */
	private int verticalAlignment = ALIGN_CENTER;

	/** the horizontal gap. */
	private int horizontalGap = 5;

	/** the vertical gap. */
	private int verticalGap = 5;

	/** whether the components wrap. */
	private boolean autoWrap;

	/**
	 * Creates a new flow layout.
	 */
	public VaadinFlowLayout()
	{
		super(new FlowCssLayout());

		// The back reference must be set before Vaadin asks for any CSS, because getCss reads it
		// without a null check.
		resource.layout = this;
		// An undefined size lets the layout grow with its components.
		resource.setSizeUndefined();
		resource.addStyleName("jvxflowlayout");
	}

	/**
	 * {@inheritDoc}
	 */
	public int getOrientation()
	{
		return orientation;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setOrientation(int pOrientation)
	{
		orientation = pOrientation;

		// Marking dirty makes Vaadin repaint the layout, so getCss is applied again with the new
		// orientation.
		resource.markAsDirty();
	}

	/**
	 * {@inheritDoc}
	 */
	public int getComponentAlignment()
	{
		return componentAlignment;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setComponentAlignment(int pComponentAlignment)
	{
		componentAlignment = pComponentAlignment;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getHorizontalAlignment()
	{
		return horizontalAlignment;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setHorizontalAlignment(int pHorizontalAlignment)
	{
		horizontalAlignment = pHorizontalAlignment;

		resource.markAsDirty();
	}

	/**
	 * {@inheritDoc}
	 */
	public int getVerticalAlignment()
	{
		return verticalAlignment;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setVerticalAlignment(int pVerticalAlignment)
	{
		verticalAlignment = pVerticalAlignment;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getHorizontalGap()
	{
		return horizontalGap;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setHorizontalGap(int pHorizontalGap)
	{
		horizontalGap = pHorizontalGap;

		resource.markAsDirty();
	}

	/**
	 * {@inheritDoc}
	 */
	public int getVerticalGap()
	{
		return verticalGap;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setVerticalGap(int pVerticalGap)
	{
		verticalGap = pVerticalGap;

		resource.markAsDirty();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isAutoWrap()
	{
		return autoWrap;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setAutoWrap(boolean pAutoWrap)
	{
		autoWrap = pAutoWrap;

		resource.markAsDirty();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Object validateConstraints(IComponent pComponent, Object pConstraints)
	{
		// Any constraints are accepted, because the insert index alone orders the components.
		return pConstraints;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void place(Component pComponent, Object pConstraints, int pIndex)
	{
		// The index is clamped to 0..count; with 3 components, -1 inserts first and 10 appends at
		// 3.
		resource.addComponent(pComponent, Math.max(0, Math.min(pIndex, resource.getComponentCount())));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void unplace(Component pComponent, Object pConstraints)
	{
		resource.removeComponent(pComponent);
	}

	//****************************************************************
	// Subclass definition
	//****************************************************************

	/**
	 * A {@link CssLayout} that gives its components the CSS of the flow layout.
	 */
	public static class FlowCssLayout extends CssLayout
	{
		/** the flow layout. */
		private VaadinFlowLayout layout;

		/**
		 * Gets the CSS of a component: block display when vertical, the gaps as margins.
		 *
		 * @param pComponent the component
		 * @return the inline CSS
		 */
		@Override
		protected String getCss(Component pComponent)
		{
			// Vertical puts each component on its own line with the vertical gap below it; the
			// horizontal gap is not used. A gap of 5 gives "display: block; margin-bottom: 5px;".
			if (layout.orientation == VERTICAL)
			{
				return "display: block; margin-bottom: " + layout.verticalGap + "px;";
			}

			// Horizontal uses the horizontal gap as right margin and adds nowrap unless auto wrap
			// is on; gap 5 without wrap gives "margin-right: 5px; white-space: nowrap;".
			return "margin-right: " + layout.horizontalGap + "px;" + (layout.autoWrap ? "" : " white-space: nowrap;");
		}

	}	// FlowCssLayout

}	// VaadinFlowLayout
