/*
 * Shows an IImage as a Vaadin image tagged with the jvxicon CSS class. Each alignment is written
 * as a CSS class built from its number, so the theme decides placement. The aspect-ratio flag is
 * held in a field and returned by its getter.
 */
package com.obnodor.rad.ui.vaadin.impl.component;

import com.obnodor.rad.ui.vaadin.impl.VaadinComponent;
import com.vaadin.server.Resource;
import com.vaadin.ui.Image;

import jvx.rad.ui.IImage;
import jvx.rad.ui.component.IIcon;

/**
 * The Vaadin implementation of {@link IIcon}: a Vaadin {@link Image}. The alignments become CSS classes.
 */
public class VaadinIcon extends VaadinComponent<Image> implements IIcon
{
	/** the image. */
	private IImage image;

	/** whether the image keeps its aspect ratio. */
	private boolean preserveAspectRatio = true;

	/** the horizontal alignment. */
	private int horizontalAlignment = ALIGN_CENTER;

	/** the vertical alignment. */
	private int verticalAlignment = ALIGN_CENTER;

	/**
	 * Creates a new icon.
	 */
	public VaadinIcon()
	{
		super(new Image());

		// No alignment classes are added here, so until a setter runs the element carries only
		// this class.
		resource.addStyleName("jvxicon");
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

		// A null image, or one whose resource is not a Vaadin Resource, clears the source while
		// the field still keeps pImage.
		resource.setSource(pImage == null || !(pImage.getResource() instanceof Resource) ? null : (Resource)pImage.getResource());
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isPreserveAspectRatio()
	{
		return preserveAspectRatio;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setPreserveAspectRatio(boolean pPreserveAspectRatio)
	{
		preserveAspectRatio = pPreserveAspectRatio;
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
		// The old class is removed before the field changes, so exactly one horizontal class
		// remains. For example, moving from 2 to 4 swaps jvxalign-h2 for jvxalign-h4.
		resource.removeStyleName("jvxalign-h" + horizontalAlignment);
		horizontalAlignment = pHorizontalAlignment;
		resource.addStyleName("jvxalign-h" + horizontalAlignment);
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
		// Same swap for the vertical class, with the prefix jvxalign-v.
		resource.removeStyleName("jvxalign-v" + verticalAlignment);
		verticalAlignment = pVerticalAlignment;
		resource.addStyleName("jvxalign-v" + verticalAlignment);
	}

}	// VaadinIcon
