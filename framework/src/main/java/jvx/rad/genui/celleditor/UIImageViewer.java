/*
 * Wraps the image viewer that the factory creates and forwards the default image name and both
 * alignments to it. The wrapper holds no state of its own, so every getter reads the platform
 * viewer back.
 */
package jvx.rad.genui.celleditor;

import jvx.rad.genui.UIFactoryManager;
import jvx.rad.ui.celleditor.IImageViewer;

/**
 * The <code>UIImageViewer</code> shows a binary value as image.
 */
public class UIImageViewer extends UICellEditor<IImageViewer> implements IImageViewer
{
	/**
	 * Creates a new <code>UIImageViewer</code>.
	 */
	public UIImageViewer()
	{
		super(UIFactoryManager.getFactory().createImageViewer());
	}

	/**
	 * Creates a new <code>UIImageViewer</code> with the image that is shown for empty values.
	 *
	 * @param pDefaultImageName the default image name
	 */
	public UIImageViewer(String pDefaultImageName)
	{
		// Runs the no-arg constructor first so the platform viewer exists before the default image
		// name is handed to it.
		this();

		setDefaultImageName(pDefaultImageName);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getDefaultImageName()
	{
		return uiResource.getDefaultImageName();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setDefaultImageName(String pDefaultImageName)
	{
		// The name is forwarded as given; no translation or image lookup happens here.
		uiResource.setDefaultImageName(pDefaultImageName);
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
