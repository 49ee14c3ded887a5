/*
 * Reuses the two-column table preview of UniversalTableUIPreviewCols2LeftTableWorkScreen unchanged
 * as the default table layout. It only forwards the application, connection and preferences to
 * that constructor.
 */
package com.obnodor.visionx.uigenerator.preview;

import java.util.Map;

import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.remote.AbstractConnection;

public class UniversalTableUIPreviewDefaultWorkScreen extends UniversalTableUIPreviewCols2LeftTableWorkScreen {

    public UniversalTableUIPreviewDefaultWorkScreen(IWorkScreenApplication pApp,
                                                    AbstractConnection pConnection,
                                                    Map<String, Object> pPreferences) throws Throwable {
        super(pApp, pConnection, pPreferences);
    }
}
