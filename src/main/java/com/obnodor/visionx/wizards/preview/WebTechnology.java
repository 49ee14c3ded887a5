package com.obnodor.visionx.wizards.preview;

/**
 * Technology used for web client.
 * 
 */
public enum WebTechnology
{
    /** Use Vaadin to display application. */
    Vaadin,
    
    /** Use React by HTML5 to display application. */
    React
}
