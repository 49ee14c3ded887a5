/*
 * Declares a preview screen that only forwards its three constructor arguments to
 * DataSourceWorkScreen and adds no components, layout or data wiring of its own.
 */
package com.obnodor.visionx.uigenerator.preview;

import com.obnodor.apps.projx.screens.DataSourceWorkScreen;

import java.util.Map;

import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.remote.AbstractConnection;

public class EmptyUIPreviewDefaultWorkScreen extends DataSourceWorkScreen
{
	public EmptyUIPreviewDefaultWorkScreen(IWorkScreenApplication pApp, AbstractConnection pConnection, Map<String, Object> pInitData) throws Throwable
	{
		super(pApp, pConnection, pInitData);
	}

}
