package com.obnodor.rad.ui.web.impl.container;

import jvx.rad.ui.container.IDesktopPanel;

/**
 * The desktop of the web UI: it holds the internal frames.
 */
public class WebDesktopPanel extends WebPanel implements IDesktopPanel
{
	//****************************************************************
	// Interface implementation
	//****************************************************************
	
	
}	// WebDesktopPanel
