package com.obnodor.visionx.designer;

import jvx.rad.util.event.ICallable;

/**
 * The <code>DesignerInvoker</code> class forwards the call with its first parameter to the designer.
 */
class DesignerInvoker implements ICallable
{
	
	/** the designer. */
	final UIDesigner designer;
	
	/**
	 * Creates a invoker.
	 * 
	 * @param designer the designer
	 */
	DesignerInvoker(UIDesigner designer)
	{
		this.designer = designer;
	}
	
	public Object invoke(Object... poParams)
	{
		// Only the first parameter is used and must be a String command; an empty array throws.
		designer.invokeCommand((String)poParams[0]);
		return null;
	}
}
