package com.obnodor.visionx.uigenerator.preview;

import java.util.Map;

import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.remote.AbstractConnection;

/**
 * Default mobile form preview, identical to the single column top label variant it extends.
 */
public class MobileFormUIPreviewDefaultWorkScreen extends MobileFormUIPreviewCols1TopComponentTableWorkScreen
{
	/**
	 * Only forwards the arguments; all layout comes from the parent class.
	 */
	public MobileFormUIPreviewDefaultWorkScreen(IWorkScreenApplication pApp, AbstractConnection pConnection, Map<String, Object> pInitData) throws Throwable
	{
		super(pApp, pConnection, pInitData);
	}

}
