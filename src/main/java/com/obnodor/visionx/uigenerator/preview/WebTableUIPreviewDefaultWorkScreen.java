/*
 * Supplies the default preview by inheriting its entire screen from
 * WebTableUIPreviewCols2LeftComponentTableWorkScreen and passing application, connection and
 * parameters to that constructor unchanged.
 */
package com.obnodor.visionx.uigenerator.preview;

import java.util.Map;

import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.remote.AbstractConnection;

public class WebTableUIPreviewDefaultWorkScreen extends WebTableUIPreviewCols2LeftComponentTableWorkScreen
{
	public WebTableUIPreviewDefaultWorkScreen(IWorkScreenApplication application, AbstractConnection connection, Map<String, Object> parameters) throws Throwable
	{
		super(application, connection, parameters);
	}
}
