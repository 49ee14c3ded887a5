package com.obnodor.visionx;

import jvx.rad.util.event.ICallable;

/**
 * {@link ICallable} to display the next Guide step.
 * 
 * @see #invoke(Object...)
 */
class GuideStepCallable implements ICallable
{
	
	/**
	 * Placeholder for the {@link RepeatableGuide} to display.
	 */
	final RepeatableGuide guide;
	
	/**
	 * Creates a new instance of <code>GuideStepCallable</code>.
	 * 
	 * @param guide 	 the {@link RepeatableGuide} to be displayed.
	 */
	GuideStepCallable(RepeatableGuide guide)
	{
		this.guide = guide;
	}
	
	/**
	 * Displays the next Guide step.
	 * 
	 * @param parameters {@inheritDoc}: <br>
	 * 					 No parameter expected.
	 * @return {@inheritDoc}: <br> 
	 * 		   <code>null</code>.
	 */
	@Override
	public Object invoke(Object... parameters) 
	{
		// Parameters are ignored; the guide itself decides which step comes next, and this
		// callable only triggers it.
		guide.showPlaceholder();
		
		// The callable contract needs a return value, and none is used here.
		return null;
	}

}
