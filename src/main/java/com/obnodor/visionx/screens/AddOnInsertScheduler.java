/*
 * Defers an add-on insert: when run, it wraps itself in a new AddOnInsertTask and hands that to
 * UIComponent.invokeLater.
 */
package com.obnodor.visionx.screens;

import jvx.rad.genui.UIComponent;

class AddOnInsertScheduler implements Runnable
{
	final AddOnsWorkScreen screen;
	
	AddOnInsertScheduler(AddOnsWorkScreen screen)
	{
		this.screen = screen;
	}
	
	@Override
	public void run() 
	{
		UIComponent.invokeLater(new AddOnInsertTask(this));
	}
}
