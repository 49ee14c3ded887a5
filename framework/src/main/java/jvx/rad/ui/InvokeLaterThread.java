/*
 * Runs a task in its own thread and lets that task collect UI work in a per-thread queue instead
 * of handing each piece to the UI thread on its own. The static methods always act on the current
 * thread, so only code running inside this thread can enable, query or fill its queue.
 * executeInvokeLater drains the queue in batches through the factory's invokeAndWait, and run
 * calls it in a finally block so queued work is never left behind, even if the task throws. The
 * queue list is guarded by its own monitor, while the enabled flag is a plain field.
 */
package jvx.rad.ui;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

/**
 * The <code>InvokeLaterThread</code> runs code outside the UI thread (see {@link IFactory#invokeInThread(Runnable)}).
 * While its invoke-later queue is enabled, the UI work that the code hands to <code>invokeLater</code> is collected
 * instead of being sent to the UI thread one by one; {@link #executeInvokeLater()} runs the collected work in the
 * UI thread and waits until it is done. Whatever is still queued when the code ends runs then.
 */
public class InvokeLaterThread extends Thread
{
	/** The factory whose UI thread runs the queued work. */
	private IFactory factory;

	/** The code that this thread runs. */
	private Runnable runnable;

	/** Whether UI work is queued instead of being sent to the UI thread at once. */
	private boolean invokeLaterQueueEnabled;

	/** The queued UI work, in the order it was handed over. */
	private List<Runnable> invokeLaterQueue = new ArrayList<Runnable>();

	/**
	 * Creates a new instance of <code>InvokeLaterThread</code>.
	 * 
	 * @param pFactory the factory whose UI thread runs the queued work
	 * @param pRunnable the code that this thread runs
	 */
	public InvokeLaterThread(IFactory pFactory, Runnable pRunnable)
	{
		factory = pFactory;
		runnable = pRunnable;
	}

	/**
	 * Runs the code, then the UI work that is still queued.
	 */
	@Override
	public void run()
	{
		try
		{
			runnable.run();
		}
		finally
		{
			// Turning the flag off first means that any later addToInvokeLaterQueue call on this
			// thread returns false, so the caller hands the work to the UI thread itself instead
			// of adding it to a queue that is no longer drained.
			invokeLaterQueueEnabled = false;

			executeInvokeLater();
		}
	}

	/**
	 * Enables or disables the invoke-later queue of the current thread, if it is an <code>InvokeLaterThread</code>.
	 * Disabling the queue runs the work that is queued. In other threads, nothing happens.
	 * 
	 * @param pEnabled <code>true</code> to queue UI work
	 */
	public static void setInvokeLaterQueueEnabled(boolean pEnabled)
	{
		Thread thread = Thread.currentThread();

		if (thread instanceof InvokeLaterThread)
		{
			InvokeLaterThread ilThread = (InvokeLaterThread)thread;

			ilThread.invokeLaterQueueEnabled = pEnabled;

			// Only disabling drains the queue; enabling keeps anything already queued until the
			// next disable or the end of run.
			if (!pEnabled)
			{
				ilThread.executeInvokeLater();
			}
		}
	}

	/**
	 * Tells whether the current thread is an <code>InvokeLaterThread</code> whose invoke-later queue is enabled.
	 * 
	 * @return <code>true</code> if UI work of the current thread is queued
	 */
	public static boolean isInvokeLaterQueueEnabled()
	{
		Thread thread = Thread.currentThread();

		return thread instanceof InvokeLaterThread && ((InvokeLaterThread)thread).invokeLaterQueueEnabled;
	}

	/**
	 * Queues UI work, if the current thread is an <code>InvokeLaterThread</code> whose invoke-later queue is enabled.
	 * Otherwise nothing is queued, and the caller hands the work to the UI thread itself.
	 * 
	 * @param pRunnable the UI work
	 * @return <code>true</code> if the work was queued
	 */
	public static boolean addToInvokeLaterQueue(Runnable pRunnable)
	{
		if (!isInvokeLaterQueueEnabled())
		{
			return false;
		}

		InvokeLaterThread thread = (InvokeLaterThread)Thread.currentThread();

		// The lock matches the one in executeInvokeLater, which is public and may be called from
		// another thread while this thread adds work.
		synchronized (thread.invokeLaterQueue)
		{
			thread.invokeLaterQueue.add(pRunnable);
		}

		return true;
	}

	/**
	 * Runs the queued UI work in the UI thread, in the order it was queued, and waits until it is done.
	 */
	public void executeInvokeLater()
	{
		// The loop ends only when a check under the lock finds the queue empty, so work queued
		// while a batch runs goes into a later batch.
		while (true)
		{
			final List<Runnable> work;

			synchronized (invokeLaterQueue)
			{
				if (invokeLaterQueue.isEmpty())
				{
					return;
				}

				// Copying and then clearing under the lock lets the batch run without holding the
				// lock, and each runnable runs exactly once.
				work = new ArrayList<Runnable>(invokeLaterQueue);
				invokeLaterQueue.clear();
			}

			Runnable batch = new Runnable()
			{
				public void run()
				{
					for (Runnable run : work)
					{
						run.run();
					}
				}
			};

			try
			{
				// One invokeAndWait covers the whole batch; if one runnable throws, the rest of
				// that batch does not run, and the queue was already cleared.
				factory.invokeAndWait(batch);
			}
			catch (RuntimeException re)
			{
				throw re;
			}
			catch (Exception ex)
			{
				Throwable cause = ex;

				// The cause is unwrapped so callers see the original failure: an
				// InvocationTargetException holding an IllegalStateException rethrows that
				// IllegalStateException, while a checked cause such as an IOException is wrapped
				// in a RuntimeException.
				if (ex instanceof InvocationTargetException && ex.getCause() != null)
				{
					cause = ex.getCause();
				}

				if (cause instanceof RuntimeException)
				{
					throw (RuntimeException)cause;
				}

				if (cause instanceof Error)
				{
					throw (Error)cause;
				}

				throw new RuntimeException(cause);
			}
		}
	}
}
