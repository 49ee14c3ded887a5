package com.obnodor.rad.server.http.rest.bean.request.api.comp;

import com.obnodor.rad.server.http.rest.bean.request.api.ComponentRequest;

/**
 * Request which allows the change of the bounds of a component.
 */
public class BoundsRequest extends ComponentRequest
{
    /**
     * Sets the x position.
     * 
     * @param pX the new x position
     */
    public void setX(int pX)
    {
        // Each setter stores its value under a fixed key, and the matching getter must read the
        // same key, so renaming one side alone breaks the round trip.
        put("x", pX);
    }
    
    /**
     * Gets the x position.
     * @return the x position
     */
    public int getX()
    {
        // The value is read back through getInteger, so a bounds request reads and writes x, y,
        // width and height as integers under the keys "x", "y", "width" and "height".
        return getInteger("x");
    }
    
    /**
     * Sets the y position.
     * 
     * @param pY the new y position
     */
    public void setY(int pY)
    {
        put("y", pY);
    }
    
    /**
     * Gets the y position.
     * @return the y position
     */
    public int getY()
    {
        return getInteger("y");
    }
    
    /**
     * Sets the width.
     * 
     * @param pWidth the new width
     */
    public void setWidth(int pWidth)
    {
        put("width", pWidth);
    }
    
    /**
     * Gets the width.
     * @return the width
     */
    public int getWidth()
    {
        return getInteger("width");
    }
    
    /**
     * Sets the height.
     * 
     * @param pHeight the new height
     */
    public void setHeight(int pHeight)
    {
        put("height", pHeight);
    }
    
    /**
     * Gets the height.
     * @return the height
     */
    public int getHeight()
    {
        return getInteger("height");
    }
}
