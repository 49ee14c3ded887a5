/*
 * Places a window in the middle of the usable area of its screen, meaning the screen bounds minus
 * the insets the toolkit reports for that screen. It uses the window's own graphics configuration,
 * or the default screen's when the window reports none.
 */
package com.obnodor.util.type;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;

/**
 * Screen helpers.
 */
public final class ScreenUtil
{
	/**
	 * Invisible constructor, because it's a utility class.
	 */
	private ScreenUtil()
	{
	}
	
	/**
	 * Centers a window on the usable area (without task bars) of its screen.
	 * 
	 * @param pWindow the window
	 */
	public static void center(Window pWindow)
	{
		GraphicsConfiguration config = pWindow.getGraphicsConfiguration();
		
		// Without this fallback a window that reports no configuration would make the bounds
		// lookup below fail.
		if (config == null)
		{
			config = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
		}
		
		Rectangle bounds = config.getBounds();
		Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(config);
		
		int iWidth = bounds.width - insets.left - insets.right;
		int iHeight = bounds.height - insets.top - insets.bottom;
		
		// Example: bounds of 1920x1080 at 0,0 with a bottom inset of 40 leave a usable area of
		// 1920x1040, so an 800x600 window lands at x (1920-800)/2 = 560 and y (1040-600)/2 = 220.
		pWindow.setLocation(bounds.x + insets.left + (iWidth - pWindow.getWidth()) / 2, 
				            bounds.y + insets.top + (iHeight - pWindow.getHeight()) / 2);
	}
	
}	// ScreenUtil
