/*
 * Holds a generic cell format whose values are set once in the constructor and never change
 * afterwards. The platform format is built by createUIResource from a given factory, which
 * converts each generic value into its platform resource; the getters return the generic values,
 * not the platform ones.
 */
package jvx.rad.genui.control;

import jvx.rad.genui.AbstractUIFactoryResource;
import jvx.rad.ui.IColor;
import jvx.rad.ui.IFactory;
import jvx.rad.ui.IFont;
import jvx.rad.ui.IImage;
import jvx.rad.ui.control.ICellFormat;

/**
 * The <code>UICellFormat</code> is the generic format of a cell: background, foreground, font, image and
 * left indent. Values that are <code>null</code> keep the default of the control.
 */
public class UICellFormat extends AbstractUIFactoryResource<ICellFormat> implements ICellFormat
{
	/** The background. */
	private final IColor background;

	/** The foreground. */
	private final IColor foreground;

	/** The font. */
	private final IFont font;

	/** The image. */
	private final IImage image;

	/** The left indent. */
	private final int leftIndent;

	/**
	 * Creates a format with a background.
	 *
	 * @param pBackground the background
	 */
	public UICellFormat(IColor pBackground)
	{
		// The shorter constructors all chain to the full one, filling absent values with null and
		// the indent with -1; e.g. new UICellFormat(pImage) gives null colours, a null font, the
		// image and indent -1.
		this(pBackground, null, null, null, -1);
	}

	/**
	 * Creates a format with an image.
	 *
	 * @param pImage the image
	 */
	public UICellFormat(IImage pImage)
	{
		this(null, null, null, pImage, -1);
	}

	/**
	 * Creates a format with background and foreground.
	 *
	 * @param pBackground the background
	 * @param pForeground the foreground
	 */
	public UICellFormat(IColor pBackground, IColor pForeground)
	{
		this(pBackground, pForeground, null, null, -1);
	}

	/**
	 * Creates a format with background, foreground and font.
	 *
	 * @param pBackground the background
	 * @param pForeground the foreground
	 * @param pFont the font
	 */
	public UICellFormat(IColor pBackground, IColor pForeground, IFont pFont)
	{
		this(pBackground, pForeground, pFont, null, -1);
	}

	/**
	 * Creates a format with background, foreground, font and image.
	 *
	 * @param pBackground the background
	 * @param pForeground the foreground
	 * @param pFont the font
	 * @param pImage the image
	 */
	public UICellFormat(IColor pBackground, IColor pForeground, IFont pFont, IImage pImage)
	{
		this(pBackground, pForeground, pFont, pImage, -1);
	}

	/**
	 * Creates a format.
	 *
	 * @param pBackground the background
	 * @param pForeground the foreground
	 * @param pFont the font
	 * @param pImage the image
	 * @param pLeftIndent the left indent or -1 for the default
	 */
	public UICellFormat(IColor pBackground, IColor pForeground, IFont pFont, IImage pImage, int pLeftIndent)
	{
		background = pBackground;
		foreground = pForeground;
		font = pFont;
		image = pImage;
		// -1 asks for the default indent; any other value reaches the factory unchanged.
		leftIndent = pLeftIndent;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected ICellFormat createUIResource(IFactory pFactory)
	{
		// The indent is passed as it is, while the colours, font and image go through
		// getPlatformResource, since the factory works with platform objects.
		return pFactory.createCellFormat((IColor)getPlatformResource(background), (IColor)getPlatformResource(foreground),
				(IFont)getPlatformResource(font), (IImage)getPlatformResource(image), leftIndent);
	}

	/**
	 * {@inheritDoc}
	 */
	public IColor getBackground()
	{
		return background;
	}

	/**
	 * {@inheritDoc}
	 */
	public IColor getForeground()
	{
		return foreground;
	}

	/**
	 * {@inheritDoc}
	 */
	public IFont getFont()
	{
		return font;
	}

	/**
	 * {@inheritDoc}
	 */
	public IImage getImage()
	{
		return image;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getLeftIndent()
	{
		return leftIndent;
	}
}
