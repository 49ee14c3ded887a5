package jvx.rad.ui.component;

import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.IImage;

/**
 * The <code>IIcon</code> is the platform independent definition of a component that shows an image.
 */
public interface IIcon extends IComponent, IAlignmentConstants
{
	/**
	 * Gets the image.
	 * 
	 * @return the image
	 */
	public IImage getImage();

	/**
	 * Sets the image.
	 * 
	 * @param pImage the image
	 */
	public void setImage(IImage pImage);

	/**
	 * Tells whether the aspect ratio of the image is kept when it is stretched.
	 * 
	 * @return whether the aspect ratio of the image is kept when it is stretched
	 */
	public boolean isPreserveAspectRatio();

	/**
	 * Sets whether the aspect ratio of the image is kept when it is stretched.
	 * 
	 * @param pPreserveAspectRatio the preserve aspect ratio
	 */
	public void setPreserveAspectRatio(boolean pPreserveAspectRatio);
}
