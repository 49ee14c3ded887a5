package com.obnodor.visionx.components;

import jvx.rad.ui.event.UIFocusEvent;
import jvx.rad.ui.event.type.focus.IFocusLostListener;

/**
 * {@link IFocusLostListener} which fires a value change event
 * for the {@link SearchField}
 */
class SearchFieldFocusListener implements IFocusLostListener
{
	final SearchField searchField;
	
	SearchFieldFocusListener(SearchField pSearchField)
	{
		searchField = pSearchField;
	}
	
	
	/** {@inheritDoc} */
	@Override
	public void focusLost(UIFocusEvent pFocusEvent) throws Throwable
	{
		// Dispatches the current text on every focus loss, even when it has not changed since the
		// last dispatch.
		searchField.valueChangedHandler.dispatchEvent(searchField.getText());			
	}
	
}
