/*
 * Provides the default table preview by passing all arguments unchanged to
 * DesktopTableUIPreviewGroupWorkScreen, which builds the whole screen.
 */
package com.obnodor.visionx.uigenerator.preview;

import java.util.Map;

import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.remote.AbstractConnection;

public class DesktopTableUIPreviewDefaultWorkScreen extends DesktopTableUIPreviewGroupWorkScreen
{
	public DesktopTableUIPreviewDefaultWorkScreen(IWorkScreenApplication application, AbstractConnection connection,
		Map<String, Object> map) throws Throwable
	{
		super(application, connection, map);
	}
}
