/*
 * Shows or hides the error dialog's details panel to match a toggle button's selected state, then
 * lets the dialog update the details view and repack to its new size.
 */
package com.obnodor.visionx;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JToggleButton;

class DetailsToggleListener implements ActionListener
{
    final ErrorDialog dialog;
    
    DetailsToggleListener(ErrorDialog dial)
    {
        this.dialog = dial;
    }
	
    public void actionPerformed(ActionEvent e) 
    {
        // The action source must be a JToggleButton, or the cast fails.
        JToggleButton target = (JToggleButton)(e.getSource());
        dialog.detailsPanel.setVisible(target.isSelected());
        dialog.updateDetailsVisibility();
        dialog.pack();
    }
}
