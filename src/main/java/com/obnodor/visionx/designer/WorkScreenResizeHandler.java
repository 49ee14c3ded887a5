/*
 * Listens for resizes of one work screen and passes them on to the designer. The designer is told
 * only when no screen is active or when the resized screen is the active one.
 */
package com.obnodor.visionx.designer;

import jvx.rad.application.IWorkScreen;
import jvx.rad.ui.event.UIComponentEvent;
import jvx.rad.ui.event.type.component.IComponentResizedListener;

/**
 * The {@link WorkScreenResizeHandler} updates the design panel when the edited work screen is
 * resized.
 */
final class WorkScreenResizeHandler implements IComponentResizedListener
{
	/** the designer. */
	private final UIDesigner designer;
	
	/** the work screen. */
	private final IWorkScreen workScreen;
	
	/**
	 * Creates a new {@link WorkScreenResizeHandler}.
	 * 
	 * @param pDesigner the designer
	 * @param pWorkScreen the edited work screen
	 */
	WorkScreenResizeHandler(UIDesigner pDesigner, IWorkScreen pWorkScreen)
	{
		designer = pDesigner;
		workScreen = pWorkScreen;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void componentResized(UIComponentEvent pComponentEvent)
	{
		IWorkScreen active = designer.getActiveWorkScreen();
		
		// Resizes of screens that are loaded but not active are ignored, so they do not touch the
		// design panel of the active screen.
		if (active == null || active == workScreen)
		{
			designer.componentResized();
		}
	}
	
}	// WorkScreenResizeHandler
