/*
 * Shows an IImage through a JVxIcon. The IImage is kept for the getter, while only its AWT image
 * goes to the component. The framework alignments are stored and translated into Swing alignment
 * values, and each change is followed by a repaint.
 */
package com.obnodor.rad.ui.swing.impl.component;

import java.awt.Image;

import javax.swing.ImageIcon;

import com.obnodor.rad.ui.swing.ext.JVxIcon;
import com.obnodor.rad.ui.swing.impl.SwingComponent;

import jvx.rad.ui.IImage;
import jvx.rad.ui.component.IIcon;

/**
 * The Swing implementation of {@link IIcon}, backed by a {@link JVxIcon}.
 */
public class SwingIcon extends SwingComponent<JVxIcon> implements IIcon
{
	/** the image. */
	private IImage image;

	/** the horizontal alignment. */
	private int horizontalAlignment = ALIGN_CENTER;

	/** the vertical alignment. */
	private int verticalAlignment = ALIGN_CENTER;

	/**
	 * Creates an icon without image.
	 */
	public SwingIcon()
	{
		super(new JVxIcon());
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
	public void setImage(IImage pImage)
	{
		image = pImage;

		Image awtImage = null;

		if (pImage != null)
		{
			Object res = pImage.getResource();

			// An ImageIcon resource is unwrapped and a plain Image is used as is; any other
			// resource, like a null image, leaves the component without a picture while getImage
			// still returns the given IImage.
			if (res instanceof ImageIcon)
			{
				awtImage = ((ImageIcon)res).getImage();
			}
			else if (res instanceof Image)
			{
				awtImage = (Image)res;
			}
		}

		resource.setImage(awtImage);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isPreserveAspectRatio()
	{
		return resource.isPreserveAspectRatio();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setPreserveAspectRatio(boolean pPreserveAspectRatio)
	{
		resource.setPreserveAspectRatio(pPreserveAspectRatio);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getHorizontalAlignment()
	{
		return horizontalAlignment;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setHorizontalAlignment(int pHorizontalAlignment)
	{
		horizontalAlignment = pHorizontalAlignment;
		// Left maps to 0, right to 1 and every other value to 0.5, e.g. ALIGN_CENTER centers the
		// picture horizontally.
		resource.setAlignmentX(pHorizontalAlignment == ALIGN_LEFT ? 0f : pHorizontalAlignment == ALIGN_RIGHT ? 1f : 0.5f);
		resource.repaint();
	}

	/**
	 * {@inheritDoc}
	 */
	public int getVerticalAlignment()
	{
		return verticalAlignment;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setVerticalAlignment(int pVerticalAlignment)
	{
		verticalAlignment = pVerticalAlignment;
		resource.setAlignmentY(pVerticalAlignment == ALIGN_TOP ? 0f : pVerticalAlignment == ALIGN_BOTTOM ? 1f : 0.5f);
		resource.repaint();
	}
}
