/*
 * Base for all generic buttons. On top of its parent's text handling it adds images, margins,
 * image-text gap, text position, border behaviour, the default-button flag and alignments, and
 * forwards each of them to the platform button unchanged. No state is kept here, so every getter
 * reads the platform button back. The int overload of setMargins only builds a UIInsets and goes
 * through setMargins(IInsets), so overriding the latter covers both.
 */
package jvx.rad.genui.component;

import jvx.rad.genui.UIInsets;
import jvx.rad.ui.IImage;
import jvx.rad.ui.IInsets;
import jvx.rad.ui.component.IButton;

/**
 * The <code>AbstractUIButton</code> is the base of all generic buttons: images, margins, text
 * position and border behaviour are handed to the platform button.
 *
 * @param <C> the type of the platform button
 */
public abstract class AbstractUIButton<C extends IButton> extends AbstractUIActionComponent<C> implements IButton
{
	/**
	 * Creates a new <code>AbstractUIButton</code>.
	 *
	 * @param pButton the platform button
	 */
	protected AbstractUIButton(C pButton)
	{
		// The platform button is passed up unchanged; subclasses get it from the factory or
		// through their own protected constructor.
		super(pButton);
	}

	/**
	 * Sets the margins.
	 *
	 * @param pTop the top margin
	 * @param pLeft the left margin
	 * @param pBottom the bottom margin
	 * @param pRight the right margin
	 */
	public void setMargins(int pTop, int pLeft, int pBottom, int pRight)
	{
		// Argument order is top, left, bottom, right as in UIInsets, so setMargins(2, 8, 2, 8)
		// gives 2 above and below and 8 on each side.
		setMargins(new UIInsets(pTop, pLeft, pBottom, pRight));
	}

	/**
	 * {@inheritDoc}
	 */
	public IImage getImage()
	{
		return uiResource.getImage();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setImage(IImage pImage)
	{
		// The image is forwarded as given; the mouse-over and pressed images are separate settings
		// and are not derived from it.
		uiResource.setImage(pImage);
	}

	/**
	 * {@inheritDoc}
	 */
	public IImage getMouseOverImage()
	{
		return uiResource.getMouseOverImage();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setMouseOverImage(IImage pImage)
	{
		uiResource.setMouseOverImage(pImage);
	}

	/**
	 * {@inheritDoc}
	 */
	public IImage getPressedImage()
	{
		return uiResource.getPressedImage();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setPressedImage(IImage pImage)
	{
		uiResource.setPressedImage(pImage);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isPreserveAspectRatio()
	{
		return uiResource.isPreserveAspectRatio();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setPreserveAspectRatio(boolean pPreserveAspectRatio)
	{
		uiResource.setPreserveAspectRatio(pPreserveAspectRatio);
	}

	/**
	 * {@inheritDoc}
	 */
	public IInsets getMargins()
	{
		// Read from the platform button, since the margins are not stored in this wrapper.
		return uiResource.getMargins();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setMargins(IInsets pMargins)
	{
		uiResource.setMargins(pMargins);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getImageTextGap()
	{
		return uiResource.getImageTextGap();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setImageTextGap(int pImageTextGap)
	{
		// The gap is an int passed on without a range check.
		uiResource.setImageTextGap(pImageTextGap);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getHorizontalTextPosition()
	{
		return uiResource.getHorizontalTextPosition();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setHorizontalTextPosition(int pHorizontalPosition)
	{
		// Text positions are separate from the alignments further down; both are plain ints
		// forwarded unchanged.
		uiResource.setHorizontalTextPosition(pHorizontalPosition);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getVerticalTextPosition()
	{
		return uiResource.getVerticalTextPosition();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setVerticalTextPosition(int pVerticalPosition)
	{
		uiResource.setVerticalTextPosition(pVerticalPosition);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isBorderPainted()
	{
		return uiResource.isBorderPainted();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setBorderPainted(boolean pBorderPainted)
	{
		// Border painting and border on mouse entry are independent flags, each forwarded on its
		// own.
		uiResource.setBorderPainted(pBorderPainted);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isBorderOnMouseEntered()
	{
		return uiResource.isBorderOnMouseEntered();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setBorderOnMouseEntered(boolean pBorderOnMouseEntered)
	{
		uiResource.setBorderOnMouseEntered(pBorderOnMouseEntered);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isDefaultButton()
	{
		return uiResource.isDefaultButton();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setDefaultButton(boolean pDefault)
	{
		// The flag is only forwarded; nothing here clears it on other buttons.
		uiResource.setDefaultButton(pDefault);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getHorizontalAlignment()
	{
		return uiResource.getHorizontalAlignment();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setHorizontalAlignment(int pHorizontalAlignment)
	{
		uiResource.setHorizontalAlignment(pHorizontalAlignment);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getVerticalAlignment()
	{
		return uiResource.getVerticalAlignment();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setVerticalAlignment(int pVerticalAlignment)
	{
		uiResource.setVerticalAlignment(pVerticalAlignment);
	}
}
