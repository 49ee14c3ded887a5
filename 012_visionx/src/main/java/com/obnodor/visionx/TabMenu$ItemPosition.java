package com.obnodor.visionx;

/**
 * Item position of the tab menu. 
 */
public enum TabMenu$ItemPosition
{
	/** the left side of a tab menu. */
	Left,
	/** the right side of a tab menu. */
	Right
	
}
