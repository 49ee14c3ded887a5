package com.obnodor.visionx.designer;

import com.obnodor.apps.projx.screens.DataSourceWorkScreen;

import jvx.rad.ui.event.UIComponentEvent;
import jvx.rad.ui.event.type.component.IComponentResizedListener;

/**
 * The <code>ComponentResizeListener</code> class validates the design panel once, after the first resize
 * of the work screen. 
 */
class ComponentResizeListener implements IComponentResizedListener
{
	
	/** reference to the designer. */
	final UIDesigner designer;
	
	/** reference to the work screen. */
	final DataSourceWorkScreen screen;
	
	/**
	 * Creates a new <code>ComponentResizeListener</code>.
	 * 
	 * @param designer the designer
	 * @param screen the screen
	 */
	ComponentResizeListener(UIDesigner designer, DataSourceWorkScreen screen)
	{
		this.designer = designer;
		this.screen = screen;
	}

	public void componentResized(UIComponentEvent poEvent) throws Throwable
	{
		// Removes every listener on the screen, not just this one, so validation runs only after
		// the first resize.
		screen.eventComponentResized().removeAllListeners();
		
		designer.designPanel.validate();
	}
}
