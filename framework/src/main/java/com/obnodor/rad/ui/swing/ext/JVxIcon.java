/*
 * Paints an image inside the component's insets. When the image is bigger or smaller than the
 * room, it is scaled, keeping or ignoring its aspect ratio, and the leftover room is split by the
 * x and y alignment. The preferred size is the natural image size plus the insets unless a
 * preferred size was set explicitly.
 */
package com.obnodor.rad.ui.swing.ext;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;

import javax.swing.JComponent;

/**
 * A component that shows an image, scaled to its size when it has more or less room than the image needs
 * and placed in the free room by its alignment (x and y alignment).
 */
public class JVxIcon extends JComponent
{
	/** the image. */
	private Image image;

	/** whether the aspect ratio is kept when scaling. */
	private boolean preserveAspectRatio = true;

	/**
	 * Creates an icon without image.
	 */
	public JVxIcon()
	{
		this(null);
	}

	/**
	 * Creates an icon that shows the given image.
	 *
	 * @param pImage the image
	 */
	public JVxIcon(Image pImage)
	{
		image = pImage;
	}

	/**
	 * Sets the image.
	 *
	 * @param pImage the image
	 */
	public void setImage(Image pImage)
	{
		image = pImage;
		revalidate();
		repaint();
	}

	/**
	 * Gets the image.
	 *
	 * @return the image
	 */
	public Image getImage()
	{
		return image;
	}

	/**
	 * Sets whether the aspect ratio is kept when scaling.
	 *
	 * @param pPreserveAspectRatio <code>true</code> to keep the ratio
	 */
	public void setPreserveAspectRatio(boolean pPreserveAspectRatio)
	{
		preserveAspectRatio = pPreserveAspectRatio;
		repaint();
	}

	/**
	 * Whether the aspect ratio is kept when scaling.
	 *
	 * @return <code>true</code> if the ratio is kept
	 */
	public boolean isPreserveAspectRatio()
	{
		return preserveAspectRatio;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Dimension getPreferredSize()
	{
		if (isPreferredSizeSet())
		{
			return super.getPreferredSize();
		}

		Insets insets = getInsets();

		// getWidth and getHeight return -1 while the image is still loading, and max turns that
		// into a size of 0. This component is the image observer, so it is notified when loading
		// goes on.
		int width = image == null ? 0 : Math.max(0, image.getWidth(this));
		int height = image == null ? 0 : Math.max(0, image.getHeight(this));

		return new Dimension(width + insets.left + insets.right, height + insets.top + insets.bottom);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void paintComponent(Graphics pGraphics)
	{
		super.paintComponent(pGraphics);

		// a background color set is painted behind the image
		if (isBackgroundSet())
		{
			pGraphics.setColor(getBackground());
			// The fill covers the whole component, insets included.
			pGraphics.fillRect(0, 0, getWidth(), getHeight());
		}

		if (image != null)
		{
			Insets insets = getInsets();

			int width = getWidth() - insets.left - insets.right;
			int height = getHeight() - insets.top - insets.bottom;
			int imageWidth = image.getWidth(this);
			int imageHeight = image.getHeight(this);

			// Nothing is drawn while the image size is unknown or when the insets leave no room.
			if (imageWidth <= 0 || imageHeight <= 0 || width <= 0 || height <= 0)
			{
				return;
			}

			int w = width;
			int h = height;

			if (preserveAspectRatio)
			{
				// Trace: room 200x100 and image 50x50 give scale = min(4, 2) = 2, so the image is
				// drawn at 100x100. The image may grow as well as shrink.
				double scale = Math.min((double)width / imageWidth, (double)height / imageHeight);

				w = (int)Math.round(imageWidth * scale);
				h = (int)Math.round(imageHeight * scale);
			}

			// With x alignment 0.5, the 100 pixels left over in the trace put the image at
			// insets.left + 50. Without aspect ratio, w and h equal the room, so the offset is 0.
			pGraphics.drawImage(image, insets.left + Math.round((width - w) * getAlignmentX()),
								insets.top + Math.round((height - h) * getAlignmentY()), w, h, this);
		}
	}
}
