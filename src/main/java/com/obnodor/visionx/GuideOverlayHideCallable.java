package com.obnodor.visionx;

import com.obnodor.visionx.components.overlay.OverlayContent;

import jvx.rad.util.event.ICallable;

/**
 * {@link ICallable} to display the next guide step after the overlay content was hidden.
 * 
 * @see #invoke(Object...)
 */
class GuideOverlayHideCallable implements ICallable
{
	
	/**
	 * The {@link RepeatableGuide} of this instance.
	 */
	final RepeatableGuide guide;
	
	/**
	 * Creates a new instance of <code>GuideOverlayHideCallable</code>.
	 * 
	 * @param guide the {@link RepeatableGuide} of this instance.
	 */
	GuideOverlayHideCallable(RepeatableGuide guide)
	{
		this.guide = guide;
	}

	/**
	 * Removes this listener from the hidden overlay content and displays the next guide step.
	 * 
	 * @param parameters {@inheritDoc}: <br>
	 * 					 0 - The {@link OverlayContent} that was hidden.
	 * @return {@inheritDoc}: <br> 
	 * 		   <code>null</code>.
	 */
	@Override
	public Object invoke(Object... parameters) 
	{
		((OverlayContent)parameters[0]).eventHide().removeListener(guide.overlayHideListener);
		// The listener is removed first so that hiding the content again cannot show a second
		// extra step.
		guide.showPlaceholder();
		
		return null;
	}

}
