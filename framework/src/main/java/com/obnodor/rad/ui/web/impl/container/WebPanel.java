package com.obnodor.rad.ui.web.impl.container;

import com.obnodor.rad.ui.web.impl.WebContainer;

import jvx.rad.ui.container.IPanel;

/**
 * A panel of the web UI: a container with a layout.
 */
public class WebPanel extends WebContainer implements IPanel
{
	//****************************************************************
	// Interface implementation
	//****************************************************************
	
	
}	// WebPanel
