/*
 * A mouse adapter that only stores the overlay content and overrides no mouse methods.
 */
package com.obnodor.visionx.components.overlay;

import java.awt.event.MouseAdapter;

class OverlayMouseAdapter extends MouseAdapter
{
	final OverlayContent content;

	OverlayMouseAdapter(OverlayContent pContent)
	{
		super();
		this.content = pContent;
	}
}
