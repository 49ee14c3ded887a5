package com.obnodor.visionx.components.overlay;

import java.awt.event.MouseMotionAdapter;

/**
 * Holds the shared overlay content; it adds no handling of its own.
 */
class OverlayMouseMotionAdapter extends MouseMotionAdapter
{
	final OverlayContent content;

	OverlayMouseMotionAdapter(OverlayContent pContent)
	{
		super();
		this.content = pContent;
	}
}
