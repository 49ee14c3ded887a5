/*
 * A UIPanel that passes every background color it receives on to the wrapped component, so the two
 * always share one color.
 */
package com.obnodor.visionx.designer.generator;

import jvx.rad.genui.UILayout;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.ui.IColor;
import jvx.rad.ui.IComponent;

class SyncedBackgroundPanel extends UIPanel
{
	final IComponent component;
	final EditorsGenerator editorsGenerator;
	
	SyncedBackgroundPanel(EditorsGenerator editorsGenerator, UILayout uiLayout, IComponent component)
	{
		super(uiLayout);
		this.editorsGenerator = editorsGenerator;
		this.component = component;
	}
	
	@Override
	public void setBackground(IColor color)
	{
		// The panel's own background is set first and then copied to the wrapped component.
		super.setBackground(color);
		this.component.setBackground(color);
	}
}
