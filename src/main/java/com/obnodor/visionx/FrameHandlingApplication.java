/*
 * Swing application that forwards window chrome to the frame handler from SharedUtil when one is
 * present. Titles go to the handler, and the menu bar is passed to it whenever it is set or the
 * window becomes visible. It also installs FrameHandlingUILauncher, so translation updates reach
 * the same handler.
 */
package com.obnodor.visionx;

import com.obnodor.rad.ui.swing.impl.SwingApplication;
import com.obnodor.visionx.util.SharedUtil;

import jvx.rad.application.ILauncher;
import jvx.rad.application.genui.UILauncher;
import jvx.rad.ui.menu.IMenuBar;

class FrameHandlingApplication extends SwingApplication
{
	/**
	 * Re-entry guard: if the handler calls setTitle back while a title is being forwarded, that
	 * call goes to the superclass instead of looping.
	 */
	private boolean inTitleUpdate;
	final DesktopLauncher launcher;

	FrameHandlingApplication(DesktopLauncher launcher)
	{
		this.launcher = launcher;
	}

	@Override
	public void setTitle(String pTitle)
	{
		IFrameHandler handler = SharedUtil.getFrameHandler();
		if (inTitleUpdate || handler == null)
		{
			super.setTitle(pTitle);
		}
		else
		{
			inTitleUpdate = true;
			try
			{
				handler.setTitle(pTitle);
			}
			finally
			{
				inTitleUpdate = false;
			}
		}
	}

	@Override
	public void setMenuBar(IMenuBar pMenuBar)
	{
		super.setMenuBar(pMenuBar);
		IFrameHandler handler = SharedUtil.getFrameHandler();
		if (handler != null)
		{
			handler.configureMenuBar(pMenuBar);
		}
	}

	protected UILauncher createUILauncher(ILauncher launcher)
	{
		return new FrameHandlingUILauncher(this, launcher);
	}

	@Override
	public void setVisible(boolean pVisible)
	{
		super.setVisible(pVisible);
		if (pVisible)
		{
			IFrameHandler handler = SharedUtil.getFrameHandler();
			if (handler != null)
			{
				handler.configureMenuBar(getMenuBar());
			}
		}
	}
}
