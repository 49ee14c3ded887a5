package com.obnodor.apps.server.object;

/**
 * The <code>IDynamicContent</code> allows to change the application description 
 * in the runtime. A dynamic content can be added to the application.
 * 
 */
public interface IDynamicContent
{

	/**
	 * Gets the content. The content is normally for over riding the application
	 * or the screen definition.
	 * 
	 * @return the content
	 */
	public Object getDynamicContent();
	
}	// IDynamicContent
