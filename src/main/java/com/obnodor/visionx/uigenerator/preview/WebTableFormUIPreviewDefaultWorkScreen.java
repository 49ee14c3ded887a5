/*
 * Acts as the default preview by reusing WebTableFormUIPreviewCols2LeftComponentTableWorkScreen
 * unchanged, with no layout or behaviour of its own.
 */
package com.obnodor.visionx.uigenerator.preview;

import java.util.Map;

import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.remote.AbstractConnection;

public class WebTableFormUIPreviewDefaultWorkScreen extends WebTableFormUIPreviewCols2LeftComponentTableWorkScreen
{
    public WebTableFormUIPreviewDefaultWorkScreen(IWorkScreenApplication pApplication,
                                                  AbstractConnection pConnection,
                                                  Map<String, Object> pWorkScreenParameter) throws Throwable
    {
        // All three arguments pass through as received.
        super(pApplication, pConnection, pWorkScreenParameter);
    }
}
