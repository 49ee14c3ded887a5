package jvx.rad.ui.control;

import jvx.rad.ui.IColor;
import jvx.rad.ui.IFont;
import jvx.rad.ui.IImage;
import jvx.rad.ui.IResource;

/**
 * The <code>ICellFormat</code> is the format of one cell of a table or tree: colors, font, image and indent. A <code>null</code> value means the default.
 */
public interface ICellFormat extends IResource
{
	/**
	 * Gets the background color.
	 * 
	 * @return the background color
	 */
	public IColor getBackground();

	/**
	 * Gets the foreground color.
	 * 
	 * @return the foreground color
	 */
	public IColor getForeground();

	/**
	 * Gets the font.
	 * 
	 * @return the font
	 */
	public IFont getFont();

	/**
	 * Gets the image shown in front of the value.
	 * 
	 * @return the image shown in front of the value
	 */
	public IImage getImage();

	/**
	 * Gets the indent of the content from the left border, in pixels.
	 * 
	 * @return the indent of the content from the left border, in pixels
	 */
	public int getLeftIndent();
}
