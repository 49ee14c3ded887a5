package com.obnodor.visionx;

import com.obnodor.apps.components.StackPanel;

import jvx.rad.genui.component.UIButton;
import jvx.rad.ui.event.IActionListener;
import jvx.rad.ui.event.UIActionEvent;

/**
 * Replaces a button of the launcher with a panel in the west area.
 */
class ApplistPanelSwapAction implements IActionListener
{
	 
	/**
	 * Placeholder for the button to replace.
	 */
	final UIButton button;
	
	/**
	 * Placeholder for the panel to display instead.
	 */
	final StackPanel panel;
	
	/**
	 * Placeholder for the {@link VisionX} to manipulate.
	 */
	final VisionX visionX;
	
	/**
	 * Creates a new instance of <code>ApplistPanelSwapAction</code>.
	 *  
	 * @param visionX 	the {@link VisionX} to manipulate.
	 * @param button   the button to replace.
	 * @param panel	  the panel to display.
	 */
	ApplistPanelSwapAction(VisionX visionX, UIButton button, StackPanel panel)
	{
		this.visionX = visionX;
		this.button = button;
		this.panel = panel;
	}

	/**
	 * Removes the button from the launcher and adds the panel to the west area.
	 * 
	 * @param e {@inheritDoc}
	 */
	@Override
	public void action(UIActionEvent e) 
	{
		// The button is removed before the panel is added, so both are never in the launcher at
		// once.
		visionX.getLauncher().remove(button);
		// The panel is placed in the "West" area. Running this again would add the same panel a
		// second time.
		visionX.getLauncher().add(panel, "West");
	}

}
