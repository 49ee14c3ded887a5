/*
 * Slides the marker panel back toward the right edge in steps of about 20 ms while
 * controls.unhovered holds, then parks it at parentWidth - margin.
 */
package com.obnodor.visionx.components.overlay;

class SlideOutAnimation implements Runnable
{
	final OverlayControls controls;

	SlideOutAnimation(OverlayControls pControls)
	{
		this.controls = pControls;
	}

	@Override
	public void run()
	{
		int fadeDuration = 100;              // slide-in/out duration in ms
		int fps = 50;
		int iParts = (fps * fadeDuration) / 1000;
		int parentWidth = controls.overlayPanel.getWidth();
		int width = controls.markerPanel.getWidth();
		int height = controls.markerPanel.getHeight();
		int startX = controls.markerPanel.getLocation().x;
		// 50 * 100 / 1000 gives 5 parts and at most 4 steps: a width of 500, a start of 448 and a
		// margin of 20 leave 32 px, so each step moves 6 px.
		int fadeOffset = Math.round((parentWidth - startX - controls.margin) / iParts);

		for (int i = 1; (i < iParts) && (controls.unhovered); i++)
		{
		    startX += fadeOffset;
		    controls.markerPanel.setLocation(startX, controls.yOffset);
		    controls.overlayPanel.repaint(startX - 5, controls.yOffset, width, height);

		    try
		    {
		        Thread.sleep(1000 / fps);
		    }
		    catch (Exception ex) { /* nothing to do here */}
		}
		controls.markerPanel.setLocation(parentWidth - controls.margin, controls.yOffset);
		controls.overlayPanel.repaint(parentWidth - controls.margin, controls.yOffset, width, height);        		
	}
}
