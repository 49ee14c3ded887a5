/*
 * A key adapter that only keeps a reference to the overlay content and overrides no key methods.
 */
package com.obnodor.visionx.components.overlay;

import java.awt.event.KeyAdapter;

class OverlayKeyAdapter extends KeyAdapter
{
	final OverlayContent content;

	OverlayKeyAdapter(OverlayContent pContent)
	{
		super();
		this.content = pContent;
	}
}
