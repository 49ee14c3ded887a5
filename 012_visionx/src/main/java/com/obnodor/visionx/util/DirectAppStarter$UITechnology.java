package com.obnodor.visionx.util;

/**
 * The UI toolkit the started application runs with.
 */
public enum DirectAppStarter$UITechnology 
{

	Swing,
	
	JavaFX
	
}
