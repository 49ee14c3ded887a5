package com.obnodor.visionx.wizards.preview;

/**
 * Defines the possible modes of the preview wizard.
 * 
 * 
 */
public enum PreviewMode
{
	/**
	 * The names alone define the modes; only Manual is a default elsewhere.
	 */
	Direct,
	
    Browser, 
    
    Desktop, 
    
    Html5,
    
    Mobile,

    Manual;
}
