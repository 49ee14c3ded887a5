package jvx.rad.application;

import jvx.rad.ui.IContainer;

/**
 * A content: a container that an application shows in a frame or dialog and notifies when it becomes
 * visible and when it is destroyed.
 */
public interface IContent extends IContainer
{
	/**
	 * Notifies the content that it became visible.
	 */
	public void notifyVisible();

	/**
	 * Notifies the content that it is destroyed and releases its resources.
	 */
	public void notifyDestroy();
}
