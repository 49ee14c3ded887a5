/*
 * Callback that receives the newly selected value, typed as Object, which may be any value.
 */
package com.obnodor.apps.components.event;

import java.io.Serializable;

public interface ISelectionChangedListener extends Serializable     
{
	void selectionChanged(Object newSelectedValue) throws Throwable;
}
