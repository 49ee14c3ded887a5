/*
 * Carries the direction a device moves through a component's screens, storing the enum as
 * lower-case text.
 */
package com.obnodor.rad.server.http.rest.bean.request.api;

import com.obnodor.util.type.StringUtil;

/**
 * Request REST bean for devices changing the screen further or back.
 */
public class NavigationRequest extends ComponentRequest
{
    public enum NavigationDirection
    {
        Forward,
        Back;
    }

    public void setDirection(NavigationDirection pDirection)
    {
        put("direction", pDirection == null ? null : pDirection.toString().toLowerCase());
    }

    /**
     * A missing direction defaults to Back, not Forward; "forward" is capitalized to "Forward"
     * before valueOf, which throws on unknown text.
     */
    public NavigationDirection getDirection()
    {
        String sDirection = (String) get("direction");
        if (sDirection == null)
        {
            return NavigationDirection.Back;
        }
        return NavigationDirection.valueOf(StringUtil.firstCharUpper(sDirection));
    }
}
