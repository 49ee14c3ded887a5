package jvx.rad.ui.component;

import jvx.rad.ui.IAlignmentConstants;
import jvx.rad.ui.IImage;
import jvx.rad.ui.IInsets;

/**
 * The <code>IButton</code> is the platform independent definition of a button. The alignment constants are used for the alignment of image and text and for the text position.
 * A button shows an image like an icon.
 */
public interface IButton extends IActionComponent, IIcon, IAlignmentConstants
{
	/**
	 * Gets the image shown while the mouse is over the button.
	 * 
	 * @return the image shown while the mouse is over the button
	 */
	public IImage getMouseOverImage();

	/**
	 * Sets the image shown while the mouse is over the button.
	 * 
	 * @param pImage the image
	 */
	public void setMouseOverImage(IImage pImage);

	/**
	 * Gets the image shown while the button is pressed.
	 * 
	 * @return the image shown while the button is pressed
	 */
	public IImage getPressedImage();

	/**
	 * Sets the image shown while the button is pressed.
	 * 
	 * @param pImage the image
	 */
	public void setPressedImage(IImage pImage);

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

	/**
	 * Gets the margins between the border and the content.
	 * 
	 * @return the margins between the border and the content
	 */
	public IInsets getMargins();

	/**
	 * Sets the margins between the border and the content.
	 * 
	 * @param pMargins the margins
	 */
	public void setMargins(IInsets pMargins);

	/**
	 * Gets the gap between image and text.
	 * 
	 * @return the gap between image and text
	 */
	public int getImageTextGap();

	/**
	 * Sets the gap between image and text.
	 * 
	 * @param pImageTextGap the image text gap
	 */
	public void setImageTextGap(int pImageTextGap);

	/**
	 * Gets the horizontal position of the text relative to the image: ALIGN_LEFT, ALIGN_CENTER or ALIGN_RIGHT.
	 * 
	 * @return the horizontal position of the text relative to the image: ALIGN_LEFT, ALIGN_CENTER or ALIGN_RIGHT
	 */
	public int getHorizontalTextPosition();

	/**
	 * Sets the horizontal position of the text relative to the image: ALIGN_LEFT, ALIGN_CENTER or ALIGN_RIGHT.
	 * 
	 * @param pHorizontalPosition the horizontal position
	 */
	public void setHorizontalTextPosition(int pHorizontalPosition);

	/**
	 * Gets the vertical position of the text relative to the image: ALIGN_TOP, ALIGN_CENTER or ALIGN_BOTTOM.
	 * 
	 * @return the vertical position of the text relative to the image: ALIGN_TOP, ALIGN_CENTER or ALIGN_BOTTOM
	 */
	public int getVerticalTextPosition();

	/**
	 * Sets the vertical position of the text relative to the image: ALIGN_TOP, ALIGN_CENTER or ALIGN_BOTTOM.
	 * 
	 * @param pVerticalPosition the vertical position
	 */
	public void setVerticalTextPosition(int pVerticalPosition);

	/**
	 * Tells whether the border is painted.
	 * 
	 * @return whether the border is painted
	 */
	public boolean isBorderPainted();

	/**
	 * Sets whether the border is painted.
	 * 
	 * @param pBorderPainted the border painted
	 */
	public void setBorderPainted(boolean pBorderPainted);

	/**
	 * Tells whether the border is shown only while the mouse is over the button.
	 * 
	 * @return whether the border is shown only while the mouse is over the button
	 */
	public boolean isBorderOnMouseEntered();

	/**
	 * Sets whether the border is shown only while the mouse is over the button.
	 * 
	 * @param pBorderOnMouseEntered the border on mouse entered
	 */
	public void setBorderOnMouseEntered(boolean pBorderOnMouseEntered);

	/**
	 * Tells whether the button is the default button of its window (performed with the enter key).
	 * 
	 * @return whether the button is the default button of its window (performed with the enter key)
	 */
	public boolean isDefaultButton();

	/**
	 * Sets whether the button is the default button of its window (performed with the enter key).
	 * 
	 * @param pDefault the default
	 */
	public void setDefaultButton(boolean pDefault);
}
