package com.obnodor.rad.server.http.rest.bean.request.api.dal;

/**
 * Command for dynamically resizing a column.
 */
public class ColumnWidthRequest extends ColumnRequest
{
    /**
     * Sets the width.
     * 
     * @param pWidth the new width in pixels
     */
    public void setWidth(int pWidth)
    {
        put("width", pWidth);
    }
    
    /**
     * Gets the width.
     * @return the width in pixels
     */
    public int getWidth()
    {
        // The width shares the key "width" with other requests but belongs to this column only,
        // given in pixels.
        return getInteger("width");
    }
}
