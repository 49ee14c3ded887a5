package com.obnodor.rad.ui.web.impl.container;

import com.obnodor.rad.ui.web.impl.WebContainer;

import jvx.rad.ui.container.IToolBar;

/**
 * A tool bar of the web UI.
 */
public class WebToolBar extends WebContainer implements IToolBar
{
	//****************************************************************
	// Interface implementation
	//****************************************************************
	
	
}	// WebToolBar
