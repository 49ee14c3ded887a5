package com.obnodor.rad.server.http.rest.event.type;

/**
 * The <code>IPreviewScreenChangedListener</code> is notified when the screen which is previewed
 * for a menu item changes (e.g. the designer shows another screen in the preview of the
 * application).
 */
public interface IPreviewScreenChangedListener
{
	/**
	 * Invoked when the previewed screen changed.
	 * 
	 * @param pScreenName the class name of the new previewed screen, or <code>null</code> if no
	 *                    screen is previewed any longer
	 */
	public void previewScreenChanged(String pScreenName);
	
}	// IPreviewScreenChangedListener
