package com.obnodor.visionx;

import jvx.rad.util.event.ICallable;

/**
 * {@link ICallable} to stop the {@link RepeatableGuide}.
 * 
 * @see #invoke(Object...)
 */
class GuideStopCallable implements ICallable
{
	
	/**
	 * Placeholder for the {@link RepeatableGuide} to stop.
	 */
	final RepeatableGuide guide;
	
	/**
	 * Creates a new instance of <code>GuideStopCallable</code>.
	 * 
	 * @param guide 	 the {@link RepeatableGuide} to stop.
	 */
	GuideStopCallable(RepeatableGuide guide)
	{
		this.guide = guide;
	}
	
	/**
	 * Stops the current Guide.
	 * 
	 * @param parameters {@inheritDoc}: <br>
	 * 					 No parameter expected.
	 * @return {@inheritDoc}: <br> 
	 * 		   <code>null</code>.
	 */
	@Override
	public Object invoke(Object... parameters) 
	{
		// Every invocation stops the guide and ignores any parameters, so a listener that fires
		// more than once stops it again each time.
		guide.stop();
		
		// The callable contract needs a return value, and none is used here.
		return null;
	}

}
