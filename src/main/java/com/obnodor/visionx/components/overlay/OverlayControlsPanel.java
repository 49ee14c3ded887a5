/*
 * Holds the overlay controls and claims only the points over one of its child components, and no
 * points at all while the controls are disabled.
 */
package com.obnodor.visionx.components.overlay;

import java.awt.Component;
import java.awt.LayoutManager;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

class OverlayControlsPanel extends JPanel 
{
	final OverlayControls controls;

	OverlayControlsPanel(OverlayControls pControls, LayoutManager pLm)
	{
		super(pLm);
		this.controls = pControls;
	}

	@Override
    public boolean contains(int x, int y)
    {
        // Swing's hit testing calls contains, so returning false lets mouse events over empty
        // space, or over a disabled panel, reach what lies beneath.
        if (controls.enabled)
        {
        	Component[] components = getComponents();
        	for (int i = 0; i < components.length; i++)
        	{
        		Component c = components[i];
                // The point is converted into the child's own coordinates before the child is
                // asked.
                if (c.contains(SwingUtilities.convertPoint(this, x, y, c)))
                {
                    return true;
                }
        	}
        }
        return false;
    }
}
