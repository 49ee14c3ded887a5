/*
 * Runnable for the event thread that sends a prepared list of mouse events, in list order, to the
 * design panel's glass pane.
 */
package com.obnodor.visionx;

import com.obnodor.visionx.designer.DesignPanel;

import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JPanel;

class DispatchEventsTask implements Runnable
{
	final List events;
	final ComponentPicker owner;
	
	DispatchEventsTask(ComponentPicker pOwner, List pEvents)
	{
		this.owner = pOwner;
		this.events = pEvents;
	}
	
	public void run()
	{
		// The glass pane is looked up when the task runs. The resource must be a DesignPanel and
		// every list element a MouseEvent, or a cast fails.
		JPanel glassPane = ((DesignPanel)owner.application.designer.getDesignPanel().getResource()).getGlassPane();
		
	    for (Object obj : events)
	    {
	        glassPane.dispatchEvent((MouseEvent)obj);
	    }
	}
}
