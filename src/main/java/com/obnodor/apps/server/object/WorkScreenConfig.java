package com.obnodor.apps.server.object;

import com.obnodor.util.type.CommonUtil;

/**
 * Configurationdata for workscreens. It holds the classname, the lifecycle name, the texts, the menu structure,
 * the images and the shortcut of a workscreen.
 * <br/>The menu structure is represented as a path structure with a slash separator, e.g. "1/2".
 */
public class WorkScreenConfig
{

//----------------------------------------------------------------------------------------------------------------------------------------------------------------
// Class members
//----------------------------------------------------------------------------------------------------------------------------------------------------------------
	
    /**
     * The className of the workscreen.
     */
    private String sClassName;
    
    /**
     * The lifecycle name of the workscreen.
     */
    private String sLifeCycleName;    
    
    /**
     * The workscreen title text.
     */
    private String sText;
    
    /**
     * The workscreen text showed inside the sidebar.
     */
    private String sSideBarText;  
    
    /**
     * The workscreen text showed inside the quickbar.
     */
    private String sQuickBarText;      
    
    /**
     * The menu structure as path with slash separator.
     * <br>Sample: 1/2
     */
    private String sMenuStructure;
    
    /**
     * The common image, typically an icon.
     */
    private String sImage;
    
    /**
     * The sidebar image, typically an icon.
     */
    private String sSideBarImage;
    
    /**
     * The keydefinition for the shortcut.
     * <br>Sample ctrl+f10
     */
    private String sShortcut;
    
    /**
     * The quickbar image, typically an icon.
     */
    private String sQuickBarImage;
    
    //----------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Abstract implementation
    //----------------------------------------------------------------------------------------------------------------------------------------------------------------
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        // The quick bar text and image are printed under the labels WebSideBarText and
        // WebSideBarImage, so log output names them that way.
        StringBuilder sbToString = new StringBuilder();
        
        sbToString.append("[ClassName=");
        sbToString.append(sClassName);
        sbToString.append(", LifeCycleName=");
        sbToString.append(sLifeCycleName);        
        sbToString.append(", Text=");
        sbToString.append(sText);
        sbToString.append(", SideBarText=");
        sbToString.append(sSideBarText);
        sbToString.append(", WebSideBarText=");
        sbToString.append(sQuickBarText);
        sbToString.append(", MenuStructure=");
        sbToString.append(sMenuStructure);
        sbToString.append(", Image=");
        sbToString.append(sImage);
        sbToString.append(", SideBarImage=");
        sbToString.append(sSideBarImage);
        sbToString.append(", WebSideBarImage=");
        sbToString.append(sQuickBarImage);        
        sbToString.append(", Shortcut=");
        sbToString.append(sShortcut);
        sbToString.append("]");
        
        return sbToString.toString();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        // Hashes the same ten fields that equals compares, with null counting as 0, so equal
        // configs always hash alike. A new field must be added here and in equals together.
        // Because every field can be changed by a setter, changing one after the object is used as
        // a hash key or set element makes it unreachable there.
        final int iPrime = 31;
        int iResult = 1;
        
        iResult = iPrime * iResult + ((sClassName == null) ? 0 : sClassName.hashCode());
        iResult = iPrime * iResult + ((sImage == null) ? 0 : sImage.hashCode());
        iResult = iPrime * iResult + ((sLifeCycleName == null) ? 0 : sLifeCycleName.hashCode());
        iResult = iPrime * iResult + ((sMenuStructure == null) ? 0 : sMenuStructure.hashCode());
        iResult = iPrime * iResult + ((sShortcut == null) ? 0 : sShortcut.hashCode());
        iResult = iPrime * iResult + ((sSideBarImage == null) ? 0 : sSideBarImage.hashCode());
        iResult = iPrime * iResult + ((sSideBarText == null) ? 0 : sSideBarText.hashCode());
        iResult = iPrime * iResult + ((sQuickBarImage == null) ? 0 : sQuickBarImage.hashCode()); 
        iResult = iPrime * iResult + ((sQuickBarText == null) ? 0 : sQuickBarText.hashCode());        
        iResult = iPrime * iResult + ((sText == null) ? 0 : sText.hashCode());
        
        return iResult;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object pObject)
    {
        if (this == pObject)
        {
            return true;
        }
        
        if (pObject == null)
        {
            return false;
        }
        
        // Compares the exact runtime classes rather than using instanceof, so an instance of a
        // subclass never equals a plain WorkScreenConfig, even with identical fields. This keeps
        // equals symmetric.
        if (getClass() != pObject.getClass())
        {
            return false;
        }
        
        WorkScreenConfig wsconOther = (WorkScreenConfig)pObject;
        
        // Every field takes part, including the display-only texts and images, so two configs with
        // the same class name differ if any label or icon differs.
        return CommonUtil.equals(sClassName, wsconOther.sClassName) &&
               CommonUtil.equals(sImage, wsconOther.sImage) &&
               CommonUtil.equals(sLifeCycleName, wsconOther.sLifeCycleName) &&
               CommonUtil.equals(sMenuStructure, wsconOther.sMenuStructure) &&
               CommonUtil.equals(sShortcut, wsconOther.sShortcut) &&
               CommonUtil.equals(sSideBarImage, wsconOther.sSideBarImage) &&
               CommonUtil.equals(sSideBarText, wsconOther.sSideBarText) &&
               CommonUtil.equals(sQuickBarImage, wsconOther.sQuickBarImage) &&
               CommonUtil.equals(sQuickBarText, wsconOther.sQuickBarText) &&
               CommonUtil.equals(sText, wsconOther.sText);
    }
	
	//----------------------------------------------------------------------------------------------------------------------------------------------------------------
	// Setter/Getter
	//----------------------------------------------------------------------------------------------------------------------------------------------------------------
    
	/**
	 * Sets the className of the workscreen.
	 * @param pClassName the className
	 */
	public void setClassName(String pClassName)
	{
		// No validation is done here or in the other setters; null is stored as given and shows up
		// as null in toString and getContent.
		sClassName = pClassName;
	}
	
	/**
	 * Gets the className of the workscreen.
	 * @return the classname
	 */
	public String getClassName()
	{
		return sClassName;
	}
	
	 /**
     * Sets the lifecycle name of the workscreen.
     * @param pLifeCycleName the LifeCycleName.
     */
    public void setLifeCycleName(String pLifeCycleName)
    {
        sLifeCycleName = pLifeCycleName;
    }
    
    /**
     * The lifecycle name of the workscreen. 
     * @return the LifeCycleName
     */
    public String getLifeCycleName()
    {
        return sLifeCycleName;
    }    
	
	/**
	 * Sets the menu title text for the work screen.
	 * @param pText the menu title text
	 */
	public void setText(String pText)
	{
		sText = pText;
	}
	
	/**
	 * Gets the title text.
	 * @return the title text
	 * @see #setText
	 * @see #getContent
	 */
	public String getText()
	{
		return sText;
	}
	
	/**
	 * Sets the menu title text for the work screen which is used within the side bar area.
	 * @param pText the side bar text
	 */
	public void setSideBarText(String pText)
	{
		sSideBarText = pText;
	}
	
	/**
	 * Gets the title text which is used within the side bar area.
	 * @return the title text
	 */
	public String getSideBarText()
	{
		return sSideBarText;
	}
	
    /**
     * Sets the menu title text for the work screen which is used within the quick bar area.
     * @param pText the quick bar text
     */
    public void setQuickBarText(String pText)
    {
        sQuickBarText = pText;
    }
    
    /**
     * Gets the title text which is used within the quick bar area.
     * @return the title text
     */
    public String getQuickBarText()
    {
        return sQuickBarText;
    }    
	
	/**
	 * Sets the menustructure for the workscreen as path, e.g. menu/workscreen-group.
	 * @param pStructure the menu structure
	 */
	public void setMenuStructure(String pStructure)
	{
		// The value is stored as given; the slash-separated path, e.g. 1/2, is not split or
		// checked here.
		sMenuStructure = pStructure;
	}
	
	/**
	 * Gets the menu structure.
	 * @return as string.
	 */
	public String getMenuStructure()
	{
		return sMenuStructure;
	}
	
	/**
	 * Set the common image, typically an icon.
	 * @param pImage the common image
	 */
	public void setImage(String pImage)
	{
		sImage = pImage;
	}
	
	/**
	 * Gets the common image
	 * @return the common image
	 */
	public String getImage()
	{
		return sImage;
	}
	
	/**
	 * Sets the sidebar image, typically an icon.
	 * @param pImage the sidebar image
	 */
	public void setSideBarImage(String pImage)
	{
		sSideBarImage = pImage;
	}
	
    /**
     * Sets the quickbar image, typically an icon.
     * @param pImage the quickbar image
     */
    public void setQuickBarImage(String pImage)
    {
        sQuickBarImage = pImage;
    }
    
	/**
	 * Gets the side bar image
	 * @return the sidebar image
	 */
	public String getSideBarImage()
	{
		return sSideBarImage;
	}

    /**
     * Gets the quick bar image
     * @return the quickbar image
     */
    public String getQuickBarImage()
    {
        return sQuickBarImage;
    }	
	/**
	 * Sets the key definition. It is possible to use combined keys like ctrl+f1.
	 * @param pKey the key
	 */
	public void setShortcut(String pKey)
	{
		sShortcut = pKey;
	}
	
	/**
	 * Gets the key definition. 
	 * @return the keystring or null if no keystring is defined.
	 */
	public String getShortcut()
	{
		// Stays null until setShortcut is called, because the field has no default.
		return sShortcut;
	}	
	
	/**
	 * Gets the configration data as a string array. The count is fixed an contains the following content:
	 * <pre>
	 * {@code 0: classname
	 * 1: lifecyclename
	 * 2: text
	 * 3: sidebartext
	 * 4: structure
	 * 5: image
	 * 6: sidebarimage
	 * 7: shortcut
	 * 8: quickbartext
	 * 9: quickbarimage}
	 * </pre>
	 * @return the configuration data
	 */
	public final String[] getContent()
	{
		// The index layout is fixed and differs from the field order: shortcut sits at 7, before
		// the quick bar text at 8 and the quick bar image at 9. Callers read by position, so
		// adding or moving an entry shifts every later index. A new array is built on each call,
		// so changing it leaves this object untouched. The method is final so subclasses cannot
		// alter the layout.
		return new String[] { sClassName, sLifeCycleName, sText, sSideBarText, sMenuStructure, sImage, sSideBarImage, sShortcut, sQuickBarText, sQuickBarImage  };
	}
}
