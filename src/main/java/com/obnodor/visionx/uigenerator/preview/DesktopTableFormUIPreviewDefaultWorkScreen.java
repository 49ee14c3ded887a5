/*
 * Provides the default form preview, which is exactly the two-columns-per-row group layout: it
 * adds nothing and passes its arguments straight to DesktopTableFormUIPreviewCols2GroupWorkScreen.
 */
package com.obnodor.visionx.uigenerator.preview;

import java.util.Map;

import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.remote.AbstractConnection;

public class DesktopTableFormUIPreviewDefaultWorkScreen extends DesktopTableFormUIPreviewCols2GroupWorkScreen
{
	public DesktopTableFormUIPreviewDefaultWorkScreen(IWorkScreenApplication application, AbstractConnection connection,
		Map<String, Object> map) throws Throwable
	{
		super(application, connection, map);
	}
}
