package com.obnodor.visionx.designer;

import jvx.rad.genui.UIColor;
import jvx.rad.genui.UILayout;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.ui.IColor;

/**
 * The <code>BackgroundPanel</code> keeps a gray background and passes the requested background
 * to the inner panel.
 */
class BackgroundPanel extends UIPanel
{
	
	/** reference to the designer. */
	final UIDesigner designer;
	
	/** reference to the panel. */
	final UIPanel panel;
	
	/** reference to the color. */
	final UIColor color;

	/**
	 * Creates a new <code>BackgroundPanel</code>.
	 * 
	 * @param designer the designer
	 * @param layout the layout
	 * @param panel the panel
	 * @param color the color
	 */
	BackgroundPanel(UIDesigner designer, UILayout layout, UIPanel panel, UIColor color)
	{
		super(layout);
		
		this.designer = designer;
		this.panel = panel;
		this.color = color;
	}
	
	@Override
	public void setBackground(IColor poColor)
	{
		// The outer panel always stays gray whatever color is requested.
		super.setBackground(UIColor.gray);
		
		// A null request restores the default color kept in the constructor.
		if (poColor == null)
		{
			panel.setBackground(color);
		}
		else
		{
			panel.setBackground(poColor);
		}
	}
}
