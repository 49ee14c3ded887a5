package com.obnodor.visionx.designer.customizer.component;

import jvx.rad.ui.IImage;

/**
 * The <code>IImageChooserListener</code> provides callback methods for the {@link ImageChooser}.
 * 
 */
public interface IImageChooserListener
{

	/**
	 * The selected {@link IImage} has been changed.
	 * 
	 * @param pImage the newly selected image
	 * @throws Throwable
	 * if do-method throws an exception
	 */
	public void imageChanged(IImage pImage) throws Throwable;

	/**
	 * The selected {@link IImage} has been removed.
	 * 
	 * @throws Throwable
	 * if do-method throws an exception
	 */
	public void imageRemoved() throws Throwable;

}
