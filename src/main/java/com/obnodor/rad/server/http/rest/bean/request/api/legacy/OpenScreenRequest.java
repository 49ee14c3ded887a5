package com.obnodor.rad.server.http.rest.bean.request.api.legacy;

/**
 * The {@code OpenScreenRequest} is used to call actions in the server.
 */
public class OpenScreenRequest extends ActionRequest
{

    /**
     * Defines if {@code CLOSE} actions must be manually send to the server.
     * @param pAutoClose {@code true} if closing action will be manually send to server, {@code false} otherwise
     */
    public void setManualClose(boolean pAutoClose)
    {
        // The parameter name pAutoClose is misleading: true means close actions are sent manually,
        // and it is stored under "manualClose".
        put("manualClose", pAutoClose);
    }

    /**
     * Returns if {@code CLOSE} actions must be manually send to the server.
     * @return {@code true} if closing action will be manually send to server, {@code false} otherwise
     */
    public boolean isManualClose()
    {
        return getBoolean("manualClose");
    }
}
