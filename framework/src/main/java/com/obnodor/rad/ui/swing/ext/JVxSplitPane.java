package com.obnodor.rad.ui.swing.ext;

import java.awt.Component;

import javax.swing.JSplitPane;

/**
 * A split pane that keeps the divider at a relative position when it was set before the pane has a size.
 */
public class JVxSplitPane extends JSplitPane
{
	/** the relative divider location to apply once the pane has a size, or -1. */
	private double pendingProportion = -1;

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
		super.doLayout();

		if (pendingProportion >= 0 && getWidth() > 0 && getHeight() > 0)
		{
			double proportion = pendingProportion;

			pendingProportion = -1;
			super.setDividerLocation(proportion);
		}
	}
}
