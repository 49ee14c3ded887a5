package com.obnodor.rad.server.http.rest.bean.application.ui;

/**
 * The <code>ListEntry</code> represents the entry of a list.
 * 
 */
public class ListEntry extends Component
{

    /** The text. */
    private String text;
    /** The navigation name. */
    private String navigationName;
    /** The class name. */
    private String className;
    /** The image. */
    private String image;
    
    /**
     * Sets the text.
     * 
     * @param pText
     *            the text
     */
    public void setText(String pText)
    {
        // All four values are stored as given without checks. Null is allowed and is also the
        // default. The inherited component id must come from setComponentId, since this class has
        // only the implicit no-argument constructor.
        text = pText;
    }
    
    /**
     * Gets the text.
     * 
     * @return the text
     */
    public String getText()
    {
        return text;
    }

    /**
     * Sets the image.
     * 
     * @param pImage
     *            the image
     */
    public void setImage(String pImage)
    {
        image = pImage;
    }
    
    /**
     * Gets the image.
     * 
     * @return the image
     */
    public String getImage()
    {
        return image;
    }

    /**
     * Sets the navigation name.
     * 
     * @param pName
     *            the navigation name
     */
    public void setNavigationName(String pName)
    {
        navigationName = pName;
    }
    
    /**
     * Gets the navigation name.
     * 
     * @return the navigation name
     */
    public String getNavigationName()
    {
        return navigationName;
    }

    /**
     * Sets the class name.
     * 
     * @param pClassName
     *            the class name
     */
    public void setClassName(String pClassName)
    {
        className = pClassName;
    }
    
    /**
     * Gets the class name.
     * 
     * @return the class name
     */
    public String getClassName()
    {
        return className;
    }

}   // ListEntry
