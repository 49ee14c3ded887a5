package com.obnodor.visionx;

import com.obnodor.util.ObjectCache;

import java.awt.KeyEventDispatcher;
import java.awt.event.KeyEvent;

/**
 * Monitors and handles shortcuts.
 * 
 * @see KeyEventDispatcher
 */
class VisionXKeyDispatcher implements KeyEventDispatcher 
{

	/**
	 * The {@link VisionX} to interact.
	 */
	final VisionX visionX;
	
	/**
	 * Creates a new instance of <code>VisionXKeyDispatcher</code>.
	 *  
	 * @param visionX the {@link VisionX} to manipulate.
	 */
	VisionXKeyDispatcher(VisionX visionX)
	{
		this.visionX = visionX;
	}
	
	
	/**
	 * Monitors and handles the following keyboard actions: <br>
	 * <ul>
	 * <li>ctrl + shift + backspace - toggles the debug mode.</li>
	 * <li>shift + alt - toggles the recorder panel and the extended application view.</li>
	 * </ul>
	 */
	public boolean dispatchKeyEvent(KeyEvent event) 
	{
		////////////ctrl + shift + backspace - Toggle Debug
		if (event.isControlDown() && event.isShiftDown() && event.getKeyCode() == KeyEvent.VK_BACK_SPACE && event.getID() == KeyEvent.KEY_PRESSED)
		{
			if (ObjectCache.get("visionx$debug") == null)
			{
				System.out.println("Enabled DEBUG mode");
				
				ObjectCache.put("visionx$debug", true, -1);
			}
			else
			{
				System.out.println("Disabled DEBUG mode");

				ObjectCache.remove("visionx$debug");
			}
			
			// Returning true consumes the event.
			return true;
		}
		
		////////////SHIFT + ALT - TOGGLE RECORDER / EXTENDED APPLICATION VIEW
		if (event.getKeyCode() == KeyEvent.VK_ALT)
		{
			if (event.isShiftDown() && event.getID() == KeyEvent.KEY_PRESSED)
			{
				//whether a toggle was done
				boolean bDone = false;
				
				EmbeddedApplication currentApp = visionX.getCurrentApplication();
				
				if (this.visionX.recorder != null)
				{
					//shortcut just pressed?
					if (ObjectCache.get("visionx$recorder.pressed") == null)
					{
						if (ObjectCache.get("visionx$recorder") != null && 
						   (this.visionX.recorder.isShowing() || this.visionX.isExtendedApplicationViewEnabled()))
						{
							// The recorder stays visible while no application is open and the
							// extended view is off, as long as a connection exists.
							if (currentApp != null || this.visionX.isExtendedApplicationViewEnabled() || !this.visionX.isConnected())
							{
								this.visionX.recorder.setVisible(false);
								ObjectCache.remove("visionx$recorder");
							}
						}
						else 
						{
							this.visionX.recorder.setVisible(true);
							
							ObjectCache.put("visionx$recorder", true, -1);
						}
						
						bDone = true;
					}
					
					
					if (bDone)	 
					{
						ObjectCache.put("visionx$recorder.pressed", true, 2000);
					}
					
					// Reset so the extended-view block tracks its own toggle.
					bDone = false;
				}

				// The extended view can only be toggled from the app list while connected.
				if (currentApp == null && this.visionX.isConnected())
				{
					if (ObjectCache.get("visionx$extendedAppView.pressed") == null)
					{
						if (ObjectCache.get("visionx$extendedAppView") == null)
						{
							this.visionX.setExtendedApplicationViewEnabled(true);
							ObjectCache.put("visionx$extendedAppView", true, -1);
						}
						else 
						{
							this.visionX.setExtendedApplicationViewEnabled(false);
							ObjectCache.remove("visionx$extendedAppView");
						}

						bDone = true;
					}
					
					if (bDone)	
					{
						ObjectCache.put("visionx$extendedAppView.pressed", true, 2000);
					}
				}
				
				// Every shift+alt press is consumed, even if nothing toggled.
				return true;
			}
			else if (event.getID() == KeyEvent.KEY_RELEASED)
			{
				ObjectCache.remove("visionx$recorder.pressed");
				
				if (this.visionX.getCurrentApplication() == null)
				{
					// This lock is cleared only on the app list; inside an application it waits
					// until it expires after 2 s.
					ObjectCache.remove("visionx$extendedAppView.pressed");
				}
			}
		}
		
		return false;
	}
	
}
