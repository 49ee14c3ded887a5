package com.obnodor.rad.ui.web.impl.container;

import jvx.rad.ui.container.IScrollPanel;

/**
 * A panel of the web UI that scrolls its content.
 */
public class WebScrollPanel extends WebPanel implements IScrollPanel
{
	//****************************************************************
	// Interface implementation
	//****************************************************************
	
	
}	// WebScrollPanel
