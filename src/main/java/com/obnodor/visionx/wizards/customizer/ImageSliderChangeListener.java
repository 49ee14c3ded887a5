package com.obnodor.visionx.wizards.customizer;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Listener that triggers image refresh when the slider changed.
 * 
 */
class ImageSliderChangeListener implements ChangeListener
{
	/**
	 * Back reference to the image chooser page.
	 */
	private final ImageChooserPage page;
	
	ImageSliderChangeListener(ImageChooserPage page)
	{
		this.page = page;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void stateChanged(ChangeEvent e)
	{
		// Images are refreshed only once the slider is released and only when the size really
		// changed, to avoid reloading on every drag step.
		if (!page.sizeSlider.getValueIsAdjusting())
		{
			if(page.sizeSlider.getValue() != page.iconSize)
			{
				page.iconSize = page.sizeSlider.getValue();
				page.refreshImages();
			}
		}
	}
}
