/*
 * Forwards each key release to the search field's value-changed handler, with the field's current
 * text as the only event argument.
 */
package com.obnodor.visionx.components;

import jvx.rad.ui.event.UIKeyEvent;
import jvx.rad.ui.event.type.key.IKeyReleasedListener;

class SearchFieldKeyListener implements IKeyReleasedListener
{
	
	final SearchField searchField;
	
	SearchFieldKeyListener(SearchField searchField)
	{
		this.searchField = searchField;
	}

	@Override
	public void keyReleased(UIKeyEvent e) throws Throwable
	{
		searchField.valueChangedHandler.dispatchEvent(new Object[]{searchField.getText()});
	}
}
