/*
 * Builds a panel whose background color shows as a thin frame around a white scroll panel; callers
 * put their content into scrollPanel.
 */
package com.obnodor.visionx;

import jvx.rad.genui.UIColor;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.container.UIScrollPanel;
import jvx.rad.genui.layout.UIBorderLayout;

/**
 * The {@link BorderFramePanel} is a panel with a thin frame around a scroll panel. The content is
 * added to the {@link #scrollPanel}.
 */
final class BorderFramePanel extends UIPanel
{
	/** the color of the frame. */
	private static final UIColor FRAME_COLOR = new UIColor(220, 224, 228);
	
	/** the scroll panel for the content. */
	final UIScrollPanel scrollPanel;
	
	/**
	 * Creates a new {@link BorderFramePanel}.
	 */
	BorderFramePanel()
	{
		UIBorderLayout layout = new UIBorderLayout();
		// The one-pixel margins on every side leave a strip of the panel background visible around
		// the center, and that strip is the frame.
		layout.setMargins(1, 1, 1, 1);
		
		setLayout(layout);
		setBackground(FRAME_COLOR);
		
		scrollPanel = new UIScrollPanel();
		// The white scroll panel covers everything inside the margins, so FRAME_COLOR is visible
		// only in the frame strip.
		scrollPanel.setBackground(UIColor.white);
		
		add(scrollPanel, UIBorderLayout.CENTER);
	}
	
}	// BorderFramePanel
