/*
 * Changes JSplitPane in two ways, both applied in doLayout. First, a proportional divider location
 * set while the pane has no size is stored and applied after the next layout with a real size.
 * Second, as long as the divider location is unset or is one the pane chose itself, a lack of room
 * is split in proportion to the components' preferred sizes. That location is stored in
 * sharedLocation and set again if Swing's layout moves it. A location set by the user or the
 * program differs from sharedLocation, and the pane then leaves it alone.
 */
package com.obnodor.rad.ui.swing.ext;

import java.awt.Component;
import java.awt.Insets;

import javax.swing.JSplitPane;

/**
 * A split pane that keeps the divider at a relative position when it was set before the pane has a size. Without a
 * divider location set by the screen or the user, less room than both components want is shared as they want it, if it
 * holds both minimum sizes.
 */
public class JVxSplitPane extends JSplitPane
{
	/** the relative divider location to apply once the pane has a size, or -1. */
	private double pendingProportion = -1;

	/** the divider location that the pane set itself to share its room or that Swing chose, or -1. */
	private int sharedLocation = -1;

	/**
	 * Creates a horizontally split pane.
	 */
	public JVxSplitPane()
	{
		this(HORIZONTAL_SPLIT);
	}

	/**
	 * Creates a split pane.
	 *
	 * @param pOrientation {@link #HORIZONTAL_SPLIT} or {@link #VERTICAL_SPLIT}
	 */
	public JVxSplitPane(int pOrientation)
	{
		super(pOrientation, true);
		// Extra or missing room on a resize is spread evenly between the two sides.
		setResizeWeight(0.5);
	}

	/**
	 * Creates a split pane with two components.
	 *
	 * @param pOrientation {@link #HORIZONTAL_SPLIT} or {@link #VERTICAL_SPLIT}
	 * @param pFirst the left or top component
	 * @param pSecond the right or bottom component
	 */
	public JVxSplitPane(int pOrientation, Component pFirst, Component pSecond)
	{
		super(pOrientation, true, pFirst, pSecond);
		setResizeWeight(0.5);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setDividerLocation(double pProportionalLocation)
	{
		if (getWidth() <= 0 || getHeight() <= 0)
		{
			// The base class would compute the location from a size of 0. The proportion is kept,
			// and doLayout applies it instead.
			pendingProportion = pProportionalLocation;
		}
		else
		{
			pendingProportion = -1;
			super.setDividerLocation(pProportionalLocation);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void doLayout()
	{
		// The location is the pane's own if none was set (-1) or if it still equals the one the
		// pane last chose or recorded.
		boolean own = getDividerLocation() < 0 || getDividerLocation() == sharedLocation;
		
		if (own && getWidth() > 0 && getHeight() > 0 && getLeftComponent() != null && getRightComponent() != null)
		{
			// with less room than both components want, Swing gives the first one only its minimum size: the
			// room is shared as they want it, if it holds both minimum sizes
			boolean horizontal = getOrientation() == HORIZONTAL_SPLIT;
			Insets insets = getInsets();
			int first = horizontal ? getLeftComponent().getPreferredSize().width : getLeftComponent().getPreferredSize().height;
			int want = first + (horizontal ? getRightComponent().getPreferredSize().width : getRightComponent().getPreferredSize().height);
			int firstMin = horizontal ? getLeftComponent().getMinimumSize().width : getLeftComponent().getMinimumSize().height;
			int secondMin = horizontal ? getRightComponent().getMinimumSize().width : getRightComponent().getMinimumSize().height;
			int room = (horizontal ? getWidth() - insets.left - insets.right : getHeight() - insets.top - insets.bottom) - getDividerSize();
			
			if (room >= firstMin + secondMin && room < want)
			{
				// Trace for a horizontal split with no insets: room 300, preferred sizes 200 and
				// 200 (want 400), minimum sizes 50 and 50. 300 * 200 / 400 = 150 is clamped to
				// [50, 250], so the location is 150.
				sharedLocation = (horizontal ? insets.left : insets.top) + Math.min(Math.max(room * first / want, firstMin), room - secondMin);
				setDividerLocation(sharedLocation);
			}
			else if (sharedLocation >= 0)
			{
				// the room suffices, or it can't hold both minimum sizes: Swing lays it out again
				sharedLocation = -1;
				// Going back to -1 lets the base layout place the divider from the preferred sizes
				// again.
				setDividerLocation(-1);
			}
		}
		
		super.doLayout();
		
		// A second layout is needed because the first one moved the divider away from the share
		// computed above.
		if (own && sharedLocation >= 0 && getDividerLocation() != sharedLocation)
		{
			// on a resize, Swing spreads the change by the resize weight instead: the share is laid out again
			setDividerLocation(sharedLocation);
			super.doLayout();
		}
		else if (own)
		{
			// the location that Swing chose stays the pane's own
			sharedLocation = getDividerLocation();
		}

		if (pendingProportion >= 0 && getWidth() > 0 && getHeight() > 0)
		{
			double proportion = pendingProportion;

			pendingProportion = -1;
			// Applied last, through the base method, so it overrides the shared location. It runs
			// only once, because the pending value is cleared before it is applied.
			super.setDividerLocation(proportion);
		}
	}
}
