package com.obnodor.visionx.wizards.workscreen;

/**
 * The {@link WorkScreenDataHandler} is the handler of the data of a work screen data page
 * ({@link WorkScreenDataPageNew}). The page holds no handler by default, so the page itself
 * handles its data.
 */
public interface WorkScreenDataHandler
{
}	// WorkScreenDataHandler
