package com.obnodor.rad.ui.web.impl.menu;

import com.obnodor.rad.ui.web.impl.WebComponent;

import jvx.rad.ui.menu.ISeparator;

/**
 * A separator in a menu or tool bar of the web UI.
 */
public class WebSeparator extends WebComponent implements ISeparator
{
	//****************************************************************
	// Interface implementation
	//****************************************************************
	
	
}	// WebSeparator
