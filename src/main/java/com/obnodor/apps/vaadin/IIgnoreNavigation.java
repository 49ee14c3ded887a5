package com.obnodor.apps.vaadin;

/**
 * Marker for work screens that do not take part in the browser navigation (history) of the web
 * menu. It has the same effect as the annotation {@link IgnoreNavigation}.
 */
public interface IIgnoreNavigation
{
}	// IIgnoreNavigation
