package com.obnodor.rad.ui.web.impl.menu;

import com.obnodor.rad.ui.web.impl.WebContainer;

import jvx.rad.ui.menu.IMenuBar;

/**
 * The menu bar of a frame of the web UI.
 */
public class WebMenuBar extends WebContainer implements IMenuBar
{
	//****************************************************************
	// Interface implementation
	//****************************************************************
	
	
}	// WebMenuBar
