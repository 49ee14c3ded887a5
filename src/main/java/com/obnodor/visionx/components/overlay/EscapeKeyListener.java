/*
 * Closes the overlay content when the Escape key is typed.
 */
package com.obnodor.visionx.components.overlay;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class EscapeKeyListener extends KeyAdapter
{
	final OverlayContent content;

	EscapeKeyListener(OverlayContent pContent)
	{
		super();
		this.content = pContent;
	}    
    @Override  
    public void keyTyped(KeyEvent e)
    {
        // VK_ESCAPE is 27, the same code as the escape character, so the typed char can be
        // compared to it directly.
        if (e.getKeyChar() == KeyEvent.VK_ESCAPE)
        {
            content.doClose();
        }
    }
}
