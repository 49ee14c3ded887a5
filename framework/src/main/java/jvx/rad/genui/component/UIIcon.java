/*
 * Generic icon that shows an image on a platform icon. All public constructors pass through the
 * no-arg constructor, which asks the factory for the platform icon and hands it to the protected
 * one; the other constructors then set the image and the alignment on it, in that order. The
 * image, the aspect-ratio flag and the alignments are not stored here but read back from the
 * platform icon.
 */
package jvx.rad.genui.component;

import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIFactoryManager;
import jvx.rad.genui.UIImage;
import jvx.rad.ui.IImage;
import jvx.rad.ui.component.IIcon;

/**
 * The <code>UIIcon</code> is a generic component that shows an image.
 */
public class UIIcon extends UIComponent<IIcon> implements IIcon
{
	/**
	 * Creates a new <code>UIIcon</code>.
	 */
	public UIIcon()
	{
		// The platform icon goes to the protected IIcon constructor, while the public IImage
		// constructor instead chains back here through this().
		this(UIFactoryManager.getFactory().createIcon());
	}

	/**
	 * Creates a new <code>UIIcon</code> with an image.
	 *
	 * @param pImage the image
	 */
	public UIIcon(IImage pImage)
	{
		this();

		setImage(pImage);
	}

	/**
	 * Creates a new <code>UIIcon</code> with the image of the given name.
	 *
	 * @param pImageName the image name, mapped name or class path resource name
	 * @see UIImage#getImage(String)
	 */
	public UIIcon(String pImageName)
	{
		// UIImage.getImage turns the name into an image before the icon exists, and the result
		// then follows the IImage path.
		this(UIImage.getImage(pImageName));
	}

	/**
	 * Creates a new <code>UIIcon</code> with an image and its alignment.
	 *
	 * @param pImage the image
	 * @param pHorizontalAlignment the horizontal alignment
	 * @param pVerticalAlignment the vertical alignment
	 */
	public UIIcon(IImage pImage, int pHorizontalAlignment, int pVerticalAlignment)
	{
		this(pImage);

		// Both alignments are set after the image, each forwarded as a plain int without a range
		// check.
		setHorizontalAlignment(pHorizontalAlignment);
		setVerticalAlignment(pVerticalAlignment);
	}

	/**
	 * Creates a new <code>UIIcon</code> for the given platform icon.
	 *
	 * @param pResource the platform icon
	 */
	protected UIIcon(IIcon pResource)
	{
		super(pResource);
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
		uiResource.setImage(pImage);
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
