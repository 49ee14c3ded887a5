/*
 * Callback that receives the FilterEditor as its source. Implementations may throw any Throwable,
 * and every listener must be Serializable.
 */
package com.obnodor.apps.components.event;

import com.obnodor.apps.components.FilterEditor;

import java.io.Serializable;

public interface IFilterEditorListener extends Serializable     
{
	void configureCustomCondition(FilterEditor pSource) throws Throwable;
}
