/*
 * Lays out dashboard tiles on a grid of 4 columns and 4 equally sized rows, with 10 pixel gaps
 * between tiles and a 10 pixel margin around them. It also carries the dashboard style name so the
 * look can be set by style.
 */
package com.obnodor.apps.components;

import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIGridLayout;
import jvx.rad.ui.Style;

/**
 * A <code>DashboardPanel</code> is the panel of a dashboard: its tiles are placed on a grid of
 * equally sized cells, 4 x 4 by default.
 */
public class DashboardPanel extends UIPanel
{
	/** The default number of grid columns and rows. */
	private static final int DEFAULT_CELLS = 4;

	/** The default gap between the tiles. */
	private static final int DEFAULT_GAP = 10;

	/**
	 * Creates a new instance of <code>DashboardPanel</code>.
	 */
	public DashboardPanel()
	{
		super();

		UIGridLayout layout = new UIGridLayout();
		layout.setColumns(DEFAULT_CELLS);
		layout.setRows(DEFAULT_CELLS);
		layout.setHorizontalGap(DEFAULT_GAP);
		layout.setVerticalGap(DEFAULT_GAP);
		layout.setMargins(DEFAULT_GAP, DEFAULT_GAP, DEFAULT_GAP, DEFAULT_GAP);

		setLayout(layout);

		// The style name lets a stylesheet target dashboard panels apart from plain panels.
		Style.addStyleNames(this, "dashboard");
	}
}
