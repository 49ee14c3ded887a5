/*
 * Keeps two lifecycle flags for a panel that is shown and later destroyed. notifyVisible marks it
 * shown and clears the destroyed flag; notifyDestroy sets destroyed, clears visible and calls the
 * destroy listeners only when it was not destroyed yet, so repeated destroy calls fire once, while
 * a content that is shown again can fire again. The handler is created lazily by
 * eventNotifyDestroy, which is where listeners register.
 */
package jvx.rad.application.genui;

import jvx.rad.application.IContent;
import jvx.rad.application.genui.event.type.content.INotifyDestroyListener;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.util.RuntimeEventHandler;

/**
 * The <code>Content</code> is a panel that an application opens in a frame or dialog. It is told
 * when it becomes visible and when it is destroyed; listeners of {@link #eventNotifyDestroy()} are
 * told about the destruction.
 */
public class Content extends UIPanel implements IContent
{
	/** The listeners that are told when the content is destroyed. */
	private transient RuntimeEventHandler<INotifyDestroyListener> eventNotifyDestroy;

	/** Whether the content was made visible. */
	private boolean contentVisible;

	/** Whether the content is destroyed. */
	private boolean contentDestroyed;

	/**
	 * Creates a new <code>Content</code>.
	 */
	public Content()
	{
		super();
	}


	/**
	 * Gets the event handler that is called when the content is destroyed.
	 *
	 * @return the event handler
	 */
	public RuntimeEventHandler<INotifyDestroyListener> eventNotifyDestroy()
	{
		if (eventNotifyDestroy == null)
		{
			eventNotifyDestroy = new RuntimeEventHandler<INotifyDestroyListener>(INotifyDestroyListener.class);
		}

		return eventNotifyDestroy;
	}

	/**
	 * Notifies the content that it became visible.
	 */
	public void notifyVisible()
	{
		contentVisible = true;
		// Clearing the flag lets a reopened content be destroyed, and its listeners called, once
		// more.
		contentDestroyed = false;
	}

	/**
	 * Notifies the content that it is destroyed; the destroy listeners are called once.
	 */
	public void notifyDestroy()
	{
		if (!contentDestroyed)
		{
			contentDestroyed = true;
			contentVisible = false;

			// The handler exists only after eventNotifyDestroy was called, so a content nobody
			// listened to dispatches nothing.
			if (eventNotifyDestroy != null)
			{
				eventNotifyDestroy.dispatchEvent(this);
			}
		}
	}

	/**
	 * Gets whether the content was made visible and is not destroyed.
	 *
	 * @return <code>true</code> if visible
	 */
	protected boolean isContentVisible()
	{
		return contentVisible;
	}

	/**
	 * Gets whether the content is destroyed.
	 *
	 * @return <code>true</code> if destroyed
	 */
	protected boolean isContentDestroyed()
	{
		return contentDestroyed;
	}
}
