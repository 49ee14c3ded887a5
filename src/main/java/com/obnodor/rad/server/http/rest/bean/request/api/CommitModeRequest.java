/*
 * Carries a device's requested commit mode, stored as lower-case text and mapped back to the enum
 * on read.
 */
package com.obnodor.rad.server.http.rest.bean.request.api;

import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.util.type.StringUtil;

/**
 * Request REST bean for devices changing the commit mode.
 */
public class CommitModeRequest extends ApplicationRequest
{
    public enum CommitMode
    {
        Automatic,
        Manual;
    }

    public void setMode(CommitMode pMode)
    {
        put("mode", pMode == null ? null : pMode.toString().toLowerCase());
    }
    
    /**
     * An absent mode means Automatic; a stored "manual" is capitalized to "Manual" for valueOf,
     * which throws on text matching no constant.
     */
    public CommitMode getMode()
    {
        String sMode = (String) get("mode");
        if (sMode == null)
        {
            return CommitMode.Automatic;
        }
        return CommitMode.valueOf(StringUtil.firstCharUpper(sMode));
    }
}
