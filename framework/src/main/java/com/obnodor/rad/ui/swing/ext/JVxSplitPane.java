package com.obnodor.rad.ui.swing.ext;

import java.awt.Component;
import java.awt.Insets;

import javax.swing.JSplitPane;

/**
 * A split pane that keeps the divider at a relative position when it was set before the pane has a size. Without a
 * divider location set by the screen or the user, less room than both components want is shared as they want it.
 */
public class JVxSplitPane extends JSplitPane
{
	/** the relative divider location to apply once the pane has a size, or -1. */
	private double pendingProportion = -1;

	/** the divider location that the pane set itself to share its room, or -1. */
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
		if ((getDividerLocation() < 0 || getDividerLocation() == sharedLocation) && getWidth() > 0 && getHeight() > 0 && getLeftComponent() != null && getRightComponent() != null)
		{
			// with less room than both components want, Swing gives the first one only its minimum size: the
			// room is shared as they want it
			boolean horizontal = getOrientation() == HORIZONTAL_SPLIT;
			Insets insets = getInsets();
			int first = horizontal ? getLeftComponent().getPreferredSize().width : getLeftComponent().getPreferredSize().height;
			int want = first + (horizontal ? getRightComponent().getPreferredSize().width : getRightComponent().getPreferredSize().height);
			int room = (horizontal ? getWidth() - insets.left - insets.right : getHeight() - insets.top - insets.bottom) - getDividerSize();
			
			if (room > 0 && room < want)
			{
				sharedLocation = (horizontal ? insets.left : insets.top) + room * first / want;
				setDividerLocation(sharedLocation);
			}
			else if (sharedLocation >= 0)
			{
				// the room suffices: Swing lays it out again
				sharedLocation = -1;
				setDividerLocation(-1);
			}
		}
		
		super.doLayout();

		if (pendingProportion >= 0 && getWidth() > 0 && getHeight() > 0)
		{
			double proportion = pendingProportion;

			pendingProportion = -1;
			super.setDividerLocation(proportion);
		}
	}
}
