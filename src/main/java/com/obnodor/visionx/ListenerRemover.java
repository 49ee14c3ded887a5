/*
 * Runnable that, when run, unregisters the embedded application as a listener of the project's
 * after-communication-exception event.
 */
package com.obnodor.visionx;

import com.obnodor.apps.projx.ProjX;

class ListenerRemover implements Runnable
{
	final ProjX project;
	final EmbeddedApplication application;

	ListenerRemover(EmbeddedApplication application, ProjX project)
	{
		this.application = application;
		this.project = project;
	}

	@Override
	public void run()
	{
		project.eventAfterCommunicationException().removeListener(application);
	}
}
