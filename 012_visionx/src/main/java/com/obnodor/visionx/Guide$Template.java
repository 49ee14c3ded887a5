package com.obnodor.visionx;

import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIPanel;

/**
 * A template with default content (panels) that is the base for every Guide.<br>
 * Each content panel is followed by a separator line; the last separator has no title.
 */
public class Guide$Template
{
    /** The content panel. */
    public UIPanel content;
    
    /** The title of the tour. */ 
    public UILabel title;
    
    /** The content of the tour. */
    public UIPanel[] panel;
    
    /** The additional content of the tour (from bottom). */
    public UIPanel[] additional;

    /** The separator lines between content elements. */
    public UIPanel[] separator;
    
    /** The separator lines between additional content elements. */
    public UIPanel[] separatorAdditional;
}
