/*
 * Gives the default table-form preview exactly the screen of
 * UniversalTableFormUIPreviewCols2LeftTableWorkScreen. It adds no fields or setup of its own and
 * passes the application, connection and preferences straight through.
 */
package com.obnodor.visionx.uigenerator.preview;

import java.util.Map;

import jvx.rad.application.IWorkScreenApplication;
import jvx.rad.remote.AbstractConnection;

public class UniversalTableFormUIPreviewDefaultWorkScreen extends UniversalTableFormUIPreviewCols2LeftTableWorkScreen {

    public UniversalTableFormUIPreviewDefaultWorkScreen(IWorkScreenApplication pApp,
                                                        AbstractConnection pConnection,
                                                        Map<String, Object> pPreferences) throws Throwable {
        super(pApp, pConnection, pPreferences);
    }
}
