package com.obnodor.visionx.api.embed;

/**
 * The {@link IOptionButton} is an option button of the application view; buttons of the same group
 * are shown as one button with a menu.
 */
public interface IOptionButton extends IEmbeddedButton
{
	/**
	 * Gets the group.
	 * 
	 * @return the group name or <code>null</code> for a single button
	 */
	public String getGroup();
	
	/**
	 * Gets the image of the group button.
	 * 
	 * @return the image name or <code>null</code>
	 */
	public String getGroupImage();
	
}	// IOptionButton
