package com.obnodor.rad.ui.web;

/**
 * Marks the base package of the web UI implementation. Listeners compare the package of event
 * senders with the package of this type (<code>IPackageSetup.class.getPackage()</code>) to tell
 * internal web events from application events.
 */
public interface IPackageSetup
{
}	// IPackageSetup
