package com.obnodor.rad.ui.web.impl.component;

import jvx.rad.ui.component.IPasswordField;

/**
 * A password field of the web UI: the client hides the text.
 */
public class WebPasswordField extends WebTextField implements IPasswordField
{
	//****************************************************************
	// Interface implementation
	//****************************************************************
	
	
}	// WebPasswordField
