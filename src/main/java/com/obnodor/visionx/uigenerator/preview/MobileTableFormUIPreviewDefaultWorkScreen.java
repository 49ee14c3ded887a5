/*
 * Declares a preview screen identical to MobileTableFormUIPreviewCols1TopComponentTableWorkScreen.
 * It inherits that screen's overview and details layout unchanged through a constructor that only
 * forwards its arguments.
 */
package com.obnodor.visionx.uigenerator.preview;

import java.util.Map;

import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.remote.AbstractConnection;

public class MobileTableFormUIPreviewDefaultWorkScreen extends MobileTableFormUIPreviewCols1TopComponentTableWorkScreen
{
	public MobileTableFormUIPreviewDefaultWorkScreen(IWorkScreenApplication pApp, AbstractConnection pConnection, Map<String, Object> pInitData) throws Throwable
	{
		super(pApp, pConnection, pInitData);
	}

}
