package com.obnodor.visionx.wizards.preview;

/**
 * Defines which display to use for mobile and tablet devices.
 * 
 */
public enum MobileDisplay
{
    /** Uses the VisionX app. */
    Device,
    
    /** Use the browser to display the application. */
    Browser
}
