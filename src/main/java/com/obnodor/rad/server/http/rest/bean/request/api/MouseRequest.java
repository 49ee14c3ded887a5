/*
 * Carries a mouse event on a component: the button, the x and y position and the click count, sent
 * together with the inherited component id. The button is stored as lower-case text.
 */
package com.obnodor.rad.server.http.rest.bean.request.api;

import com.obnodor.util.type.StringUtil;

/**
 * Request REST bean for devices sending mouse events.
 */
public class MouseRequest extends ComponentRequest
{
    public enum MouseButton
    {
        Left,
        Right,
        Middle;
    }

    public void setButton(MouseButton pButton)
    {
        put("button", pButton == null ? null : pButton.toString().toLowerCase());
    }
    
    /**
     * No stored button reads as Left; "right" becomes "Right" before valueOf, which throws on
     * unknown text.
     */
    public MouseButton getButton()
    {
        String sButton = (String) get("button");
        if (sButton == null)
        {
            return MouseButton.Left;
        }
        return MouseButton.valueOf(StringUtil.firstCharUpper(sButton));
    }

    public void setX(int pX)
    {
        put("x", pX);
    }

    public int getX()
    {
        return getInteger("x");
    }

    public void setY(int pY)
    {
        put("y", pY);
    }

    public int getY()
    {
        return getInteger("y");
    }

    public void setClickCount(int pCount)
    {
        put("clickCount", pCount);
    }

    public int getClickCount()
    {
        return getInteger("clickCount");
    }
}
