/*
 * Adapts a value-change callback to the designer's palette filter: the first callback parameter
 * becomes the label text passed to filterComponentsByLabel.
 */
package com.obnodor.visionx.designer;

import jvx.rad.util.event.ICallable;

/**
 * The {@link SearchValueChangedListener} filters the components of the designer palette when the
 * search text changes.
 */
final class SearchValueChangedListener implements ICallable
{
	/** the designer. */
	private final UIDesigner designer;
	
	/**
	 * Creates a new {@link SearchValueChangedListener}.
	 * 
	 * @param pDesigner the designer
	 */
	SearchValueChangedListener(UIDesigner pDesigner)
	{
		designer = pDesigner;
	}
	
	/**
	 * Filters the palette by the new search text (the first parameter; <code>null</code> shows all).
	 * 
	 * @param pParameters the new search text
	 * @return <code>null</code>
	 */
	@Override
	public Object invoke(Object... pParameters)
	{
		// Null parameters, an empty array and a null first value all become null, and any other
		// value goes through toString. The filter therefore always receives a String or null.
		String sText = pParameters != null && pParameters.length > 0 && pParameters[0] != null ? pParameters[0].toString() : null;
		
		designer.filterComponentsByLabel(sText);
		
		return null;
	}
	
}	// SearchValueChangedListener
