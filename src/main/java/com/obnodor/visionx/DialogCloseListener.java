/*
 * Closes the error dialog it was built for when its action fires, for example on a button press.
 */
package com.obnodor.visionx;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DialogCloseListener implements ActionListener
{
    final ErrorDialog dialog;
    
    DialogCloseListener(ErrorDialog dial)
    {
        this.dialog = dial;
    }

	public void actionPerformed(ActionEvent e) 
	{
		dialog.dispose();
	}
}
