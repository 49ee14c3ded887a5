package com.obnodor.visionx;

import jvx.rad.util.event.ICallable;

/**
 * {@link ICallable} to display the guide.
 * 
 * @see #invoke(Object...)
 */
class GuideShowCallable implements ICallable
{
	
	/**
	 * Placeholder for the {@link RepeatableGuide} to display.
	 */
	final RepeatableGuide guide;
	
	/**
	 * Creates a new instance of <code>GuideShowCallable</code>.
	 * 
	 * @param guide 	 the {@link RepeatableGuide} to be displayed.
	 */
	GuideShowCallable(RepeatableGuide guide)
	{
		this.guide = guide;
	}
	
	/**
	 * Displays the guide.
	 * 
	 * @param parameters {@inheritDoc}: <br>
	 * 					 No parameter expected.
	 * @return {@inheritDoc}: <br> 
	 * 		   <code>null</code>.
	 */
	@Override
	public Object invoke(Object... parameters) 
	{
		// Always passes true and ignores any parameters.
		guide.showGuide(true);
		
		// The callable contract needs a return value, and none is used here.
		return null;
	}
	
}
