package com.obnodor.rad.ui.web.impl.menu;

import com.obnodor.rad.ui.web.impl.component.AbstractWebActionComponent;

import jvx.rad.ui.menu.IMenuItem;

/**
 * A menu item of the web UI: the client reports the click with {@link #click()}.
 */
public class WebMenuItem extends AbstractWebActionComponent implements IMenuItem
{
	//****************************************************************
	// Interface implementation
	//****************************************************************
	
	
}	// WebMenuItem
