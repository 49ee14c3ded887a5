/*
 * Builds a named request fixed to "feedback.user" that carries feedback text and an optional
 * image.
 */
package com.obnodor.rad.server.http.rest.bean.request.api;

import com.obnodor.rad.server.http.rest.bean.request.NamedRequest;
import com.obnodor.util.type.CodecUtil;

/**
 * Bean for sending user feedback information.
 */
public class UserFeedbackRequest extends NamedRequest
{
    public static final String NAME = "feedback.user";

    public UserFeedbackRequest()
    {
        setName(NAME);
    }

    public void setText(String pText)
    {
        put("text", pText);
    }

    public String getText()
    {
        return getString("text");
    }

    public void setImage(byte[] pImage)
    {
        put("image", pImage);
    }
    
    /**
     * The image may be a byte array, as setImage stores it, or a Base64 string, which is decoded;
     * null passes through as null and any other type fails the cast.
     */
    public byte[] getImage()
    {
        Object image = get("image");
        if (image instanceof String)
        {
            return CodecUtil.decodeBase64((String)image);
        }
        else
        {
            return (byte[])image;
        }
    }
}
