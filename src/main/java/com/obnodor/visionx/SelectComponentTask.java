/*
 * Deferred step of a pick: selects the given component in the designer and, when the stored press
 * event came from the right mouse button, also opens the designer's customizer for it.
 */
package com.obnodor.visionx;

import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

import jvx.rad.ui.IComponent;

class SelectComponentTask implements Runnable
{
	final IComponent component;
	final MouseEvent event;
	final ComponentPicker owner;
	
	SelectComponentTask(ComponentPicker pOwner, IComponent pComponent, MouseEvent pEvent)
	{
		this.owner = pOwner;
		this.component = pComponent;
		this.event = pEvent;
	}
	
	public void run()
	{
		owner.application.designer.doSelectComponent(component);

        if (SwingUtilities.isRightMouseButton(event))
        {
        	owner.application.designer.openCustomizer();
        }

	}
}
