/*
 * Extends the screen request, which already carries a component id and parameter map, with the
 * screen class to open, a read-ahead limit and a manual-close flag.
 */
package com.obnodor.rad.server.http.rest.bean.request.api;

/**
 * Request REST bean for devices opening another screen.
 */
public class OpenScreenRequest extends ScreenRequest
{
    public void setManualClose(boolean pAutoClose)
    {
        put("manualClose", pAutoClose);
    }

    public boolean isManualClose()
    {
        return getBoolean("manualClose");
    }

    public void setReadAheadLimit(int pLimit)
    {
        put("readAheadLimit", pLimit);
    }
    
    public int getReadAheadLimit()
    {
        return getInteger("readAheadLimit");
    }

    public void setClassName(String pName)
    {
        put("className", pName);
    }
    
    public String getClassName()
    {
        return getString("className");
    }

}
