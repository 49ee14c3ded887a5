package com.obnodor.visionx;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

import jvx.rad.genui.component.UIButton;
import jvx.rad.ui.component.IButton;
import jvx.rad.ui.event.UIActionEvent;

/**
 * Navigates with the mouse wheel through the application pages.
 * 
 * @see MouseWheelListener
 */
class ApplicationWheelNavigator implements MouseWheelListener
{
	
	/**
	 * The {@link VisionX}.
	 */
	final VisionX visionX;
	
	/**
	 * Initialize a new <code>ApplicationWheelNavigator</code>.
	 * 
	 * @param visionX the {@link VisionX}.
	 */
	ApplicationWheelNavigator(VisionX visionX)
	{
		this.visionX = visionX;
	}
	
	/**
	 * Changes the application button selection, dependent to the wheel movement. <br>
	 * 
	 * @param e The {@inheritDoc} instance.
	 * 
	 * @event 	{@inheritDoc}.
	 * 			<b>source:</b> the application buttons.<br>
	 * 			<b>source type:</b> {@link UIButton}.
	 *
	 * @note	Wheel events within 50 ms after the previous one don't change the page.
	 */
	@Override
	public void mouseWheelMoved(MouseWheelEvent e) 
	{
		if (this.visionX.selectedPageButton != null)
		{
			UIButton button = this.visionX.selectedPageButton.get();
			
			if (button != null)
			{
				// Wheel events less than 50 ms apart are ignored, so one flick moves only a single
				// page.
				if (e.getWhen()-50 > this.visionX.scrollStartTime)
				{
					// the index of the button
					int idx = this.visionX.pageButtonPanel.indexOf(button);
					
					// If the selected button is no longer in the panel, the search starts as if it
					// were at index 0.
					if (idx < 0)
					{
						idx = 0;
					}
					
					IButton buttonToSelect = null;
					
					// get the button to select
					if (e.getPreciseWheelRotation() < 0)
					{
						// from the left to the right -> "forward"
						
						for (int i=idx+1, size = this.visionX.pageButtonPanel.getComponentCount(); i<size && buttonToSelect == null; i++)
						{
							if (this.visionX.pageButtonPanel.getComponent(i) instanceof IButton)
							{
								buttonToSelect = (IButton)this.visionX.pageButtonPanel.getComponent(i);
							}
						}
						
						//--> Run through: start from the first button.
						for (int i=0, size = this.visionX.pageButtonPanel.getComponentCount(); i<size && buttonToSelect == null; i++)
						{
							if (this.visionX.pageButtonPanel.getComponent(i) instanceof IButton)
							{
								buttonToSelect = (IButton)this.visionX.pageButtonPanel.getComponent(i);
							}
						}
					}
					else
					{
						// from the right to the left -> "backward"
						
						for (int i=idx-1; i>=0 && buttonToSelect == null; i--)
						{
							if (this.visionX.pageButtonPanel.getComponent(i) instanceof IButton)
							{
								buttonToSelect = (IButton)this.visionX.pageButtonPanel.getComponent(i);
							}
						}

						// --> Run through: start from the last button.
						for (int i=this.visionX.pageButtonPanel.getComponentCount()-1; i >= 0 && buttonToSelect == null; i--)
						{
							if (this.visionX.pageButtonPanel.getComponent(i) instanceof IButton)
							{
								buttonToSelect = (IButton)this.visionX.pageButtonPanel.getComponent(i);
							}
						}
					}

					if (buttonToSelect != null)
					{
						// This builds a synthetic action event so the normal page change path
						// runs.
						this.visionX.doChangeApplicationPage(new UIActionEvent(buttonToSelect, UIActionEvent.ACTION_PERFORMED, System.currentTimeMillis(), 0, buttonToSelect.getActionCommand()));
					}						
				}
				
				// This is updated for every event, even ignored ones, so a continuous scroll keeps
				// being held back.
				this.visionX.scrollStartTime = e.getWhen();
			}
		}
	}
}
