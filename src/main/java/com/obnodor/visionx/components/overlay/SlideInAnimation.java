/*
 * Slides the controls' marker panel in from the right edge in steps of about 20 ms and stops early
 * once controls.hovered turns false. It then places the panel at its final position in either
 * case.
 */
package com.obnodor.visionx.components.overlay;

class SlideInAnimation implements Runnable
{
	final OverlayControls controls;

	SlideInAnimation(OverlayControls pControls)
	{
		this.controls = pControls;
	}

	@Override
	public void run()
	{
		int fadeDuration = 150;              // slide-in/out duration in ms
		int fps = 50;
		// 50 * 150 / 1000 gives 7 parts, so there are at most 6 moving steps; with an iconSize of
		// 32, each step moves 32 / 7 = 4 px.
		int iParts = (fps * fadeDuration) / 1000;
		int fadeOffset = Math.round(controls.iconSize / iParts);
		int parentWidth = controls.overlayPanel.getWidth();
		int width = controls.markerPanel.getWidth();
		int height = controls.markerPanel.getHeight();

		for (int i = 1; (i < iParts) && (controls.hovered); i++)
		{
		    // Clicks become valid only from the third step, once the panel has moved partway in.
		    controls.patchClickedPending = (i > 2);
		    int startX = parentWidth - controls.margin - i * fadeOffset;
		    controls.markerPanel.setLocation(startX, controls.yOffset);
		    controls.overlayPanel.repaint(startX - 5, controls.yOffset, width, height);
		    try
		    {
		        Thread.sleep(1000 / fps);
		    }
		    catch (Exception ex) { /* nothing to do here */}
		}
		controls.markerPanel.setLocation(parentWidth - controls.iconSize - controls.margin, controls.yOffset);
		controls.overlayPanel.repaint(parentWidth - controls.iconSize - fadeOffset, controls.yOffset, width, height);              		
	}
}
