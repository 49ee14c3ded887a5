package jvx.rad.application.genui.event.type.content;

import jvx.rad.application.IContent;

/**
 * The listener that is notified when a content is destroyed.
 */
public interface INotifyDestroyListener
{
	/**
	 * Called when the content is destroyed.
	 *
	 * @param pContent the content
	 * @throws Throwable if the listener fails
	 */
	public void notifyContentDestroy(IContent pContent) throws Throwable;
}
