/*
 * Keeps a shared registry of threads and stops them cooperatively. start and add register threads
 * in THREADS, and stop marks a thread in STOPPED, unregisters it and interrupts it. The thread's
 * own loop must poll isStopped to end. The stopped mark lasts after the interrupt flag has been
 * cleared, and it goes away when the Thread object is garbage collected, because STOPPED has weak
 * keys.
 */
package com.obnodor.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Starts, registers and stops threads. A thread is stopped cooperatively: it is marked as stopped and
 * interrupted, and its loop checks {@link #isStopped(Thread)}.
 */
public final class ThreadHandler
{
	/** the registered threads. */
	private static final List<Thread> THREADS = Collections.synchronizedList(new ArrayList<Thread>());
	
	/** the threads that were stopped. */
	private static final Map<Thread, Boolean> STOPPED = Collections.synchronizedMap(new WeakHashMap<Thread, Boolean>());
	
	/**
	 * Invisible constructor, because it's a utility class.
	 */
	private ThreadHandler()
	{
	}
	
	/**
	 * Starts a runnable in a new registered thread (daemon like the calling thread).
	 * 
	 * @param pRunnable the runnable
	 * @return the started thread
	 */
	public static Thread start(Runnable pRunnable)
	{
		// A new Thread takes its daemon status and priority from the thread that creates it.
		Thread thread = new Thread(pRunnable);
		
		// Registered before start, so a stop() at the same moment cannot miss it.
		add(thread);
		
		thread.start();
		
		return thread;
	}
	
	/**
	 * Registers a thread, so that {@link #stop()} stops it.
	 * 
	 * @param pThread the thread
	 */
	public static void add(Thread pThread)
	{
		// Duplicates and null are ignored, so add can be called more than once for the same
		// thread.
		if (pThread != null && !THREADS.contains(pThread))
		{
			THREADS.add(pThread);
		}
	}
	
	/**
	 * Unregisters a thread without stopping it.
	 * 
	 * @param pThread the thread
	 */
	public static void remove(Thread pThread)
	{
		THREADS.remove(pThread);
	}
	
	/**
	 * Stops a thread: marks it as stopped, interrupts and unregisters it.
	 * 
	 * @param pThread the thread, or <code>null</code>
	 * @return always <code>null</code>, to clear the field that held the thread
	 */
	public static Thread stop(Thread pThread)
	{
		if (pThread != null)
		{
			// The mark is kept even though catching InterruptedException clears the interrupt
			// flag, so isStopped still returns true after the thread has handled the interrupt.
			STOPPED.put(pThread, Boolean.TRUE);
			THREADS.remove(pThread);
			
			pThread.interrupt();
		}
		
		return null;
	}
	
	/**
	 * Stops all registered threads.
	 */
	public static void stop()
	{
		Thread[] threads;
		
		// Iterating a synchronized list needs its lock, and stop(thread) removes from THREADS. So
		// the copy is made under the lock, and stopping works on the copy.
		synchronized (THREADS)
		{
			threads = THREADS.toArray(new Thread[THREADS.size()]);
		}
		
		for (Thread thread : threads)
		{
			stop(thread);
		}
	}
	
	/**
	 * Gets whether the current thread was stopped.
	 * 
	 * @return <code>true</code> if stopped or interrupted
	 */
	public static boolean isStopped()
	{
		return isStopped(Thread.currentThread());
	}
	
	/**
	 * Gets whether a thread was stopped.
	 * 
	 * @param pThread the thread, or <code>null</code>
	 * @return <code>true</code> if the thread is <code>null</code>, was stopped, is interrupted or has ended
	 */
	public static boolean isStopped(Thread pThread)
	{
		if (pThread == null)
		{
			return true;
		}
		
		// A thread can count as stopped without ever being registered, simply because it was
		// interrupted.
		if (STOPPED.containsKey(pThread) || pThread.isInterrupted())
		{
			return true;
		}
		
		// The current thread is running, so it never counts as ended. Any other thread in the
		// TERMINATED state does.
		return pThread != Thread.currentThread() && pThread.getState() == Thread.State.TERMINATED;
	}
	
}	// ThreadHandler
