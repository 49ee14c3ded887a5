package com.obnodor.rad.server.http.rest.bean.application.ui;

/**
 * The <code>MenuEntry</code> represents the entry of a menu.
 * 
 */
public class MenuEntry extends ListEntry
{
    
    /** The group id. */
    private String group;
    /** The side bar text. */
    private String sideBarText;
    /** The quick bar text. */
    private String quickBarText;
    /** The flat property. */
    private boolean flat;

    /**
     * Sets the group id.
     * 
     * @param pGroup
     *            the group id
     */
    public void setGroup(String pGroup)
    {
        // Strings are stored as given, with null allowed and the default. This class adds no
        // constructor, so every value, inherited ones included, is set through setters.
        group = pGroup;
    }
    
    /**
     * Gets the group id.
     * 
     * @return the group id
     */
    public String getGroup()
    {
        return group;
    }

    /**
     * Sets the text for the side bar.
     * 
     * @param pText
     *            the side bar text
     */
    public void setSideBarText(String pText)
    {
        sideBarText = pText;
    }
    
    /**
     * Gets the side bar text.
     * 
     * @return the side bar text
     */
    public String getSideBarText()
    {
        return sideBarText;
    }

    /**
     * Sets the text for the quick bar.
     * 
     * @param pText
     *            the quick bar text
     */
    public void setQuickBarText(String pText)
    {
        quickBarText = pText;
    }
    
    /**
     * Gets the quick bar text.
     * 
     * @return the quick bar text
     */
    public String getQuickBarText()
    {
        return quickBarText;
    }
    
    /**
     * Sets the flat property.
     * 
     * @param pFlat
     *            <code>true</code> means is a leaf,<code>false</code> otherwise
     */
    public void setFlat(boolean pFlat)
    {
        // flat defaults to false, so an entry counts as a leaf only after this is set to true.
        flat = pFlat;
    }
    
    /**
     * Gets whether it is a leaf.
     * 
     * @return <code>true</code> means is a leaf,<code>false</code> otherwise
     */
    public boolean isFlat()
    {
        return flat;
    }

}   // MenuEntry
