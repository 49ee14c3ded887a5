/*
 * UI launcher that runs the normal translation update and then asks the SharedUtil frame handler,
 * if one is registered, to update its translation too.
 */
package com.obnodor.visionx;

import com.obnodor.visionx.util.SharedUtil;

import jvx.rad.application.ILauncher;
import jvx.rad.application.genui.UILauncher;

class FrameHandlingUILauncher extends UILauncher
{
	final FrameHandlingApplication application;

	FrameHandlingUILauncher(FrameHandlingApplication application, ILauncher launcher)
	{
		super(launcher);
		this.application = application;
	}

	@Override
	public void updateTranslation()
	{
		super.updateTranslation();
		IFrameHandler handler = SharedUtil.getFrameHandler();
		if (handler != null)
		{
			handler.updateTranslation();
		}
	}
}
