/*
 * Polls registered files for changes from a single shared daemon thread. add and setEnabled start
 * the thread when watching is enabled and at least one file is watched. The thread sleeps,
 * compares each file with its remembered state under the class lock and collects the listeners of
 * changed files. It then runs them outside the lock. The loop ends by itself once watching is
 * disabled or no file is left, clearing the thread field so that a later call starts a new thread.
 */
package com.obnodor.util;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Watches files for changes: a daemon thread checks the registered files every second and notifies their
 * listeners when the modification time, the length or the existence of a file changed.
 */
public final class FileWatchdog
{
	/** the check interval in milliseconds. */
	private static final long INTERVAL = 1000;
	
	/** the watched files. */
	private static final Map<File, Watch> WATCHES = new LinkedHashMap<File, Watch>();
	
	/** whether watching is enabled. */
	private static boolean enabled = true;
	
	/** the check thread. */
	private static Thread thread;
	
	/**
	 * Invisible constructor, because it's a utility class.
	 */
	private FileWatchdog()
	{
	}
	
	/**
	 * Watches a file.
	 * 
	 * @param pFile the file
	 * @param pListener called when the file changed
	 */
	public static synchronized void add(File pFile, Runnable pListener)
	{
		// The absolute file is the key, so relative and absolute forms of the same path share one
		// watch.
		File file = pFile.getAbsoluteFile();
		
		Watch watch = WATCHES.get(file);
		
		if (watch == null)
		{
			watch = new Watch(file);
			WATCHES.put(file, watch);
		}
		
		// Adding the same listener twice means it is called twice for each change.
		watch.listeners.add(pListener);
		
		startThread();
	}
	
	/**
	 * Stops watching a file.
	 * 
	 * @param pFile the file
	 */
	public static synchronized void remove(File pFile)
	{
		if (pFile != null)
		{
			// Removes all listeners of the file at once; if none are left, the thread ends at its
			// next check.
			WATCHES.remove(pFile.getAbsoluteFile());
		}
	}
	
	/**
	 * Sets whether files are watched. While disabled, no listener is notified; changes made meanwhile are
	 * not reported after enabling again.
	 * 
	 * @param pEnabled <code>true</code> to watch
	 */
	public static synchronized void setEnabled(boolean pEnabled)
	{
		enabled = pEnabled;
		
		if (pEnabled)
		{
			for (Watch watch : WATCHES.values())
			{
				// The remembered state is refreshed, so changes made while disabled are not
				// reported.
				watch.update();
			}
			
			startThread();
		}
	}
	
	/**
	 * Starts the check thread, if needed.
	 */
	private static void startThread()
	{
		// At most one thread runs, because the field is cleared only when the loop ends.
		if (enabled && thread == null && !WATCHES.isEmpty())
		{
			thread = new Thread(new Runnable()
			{
				/**
				 * Checks the files.
				 */
				public void run()
				{
					checkLoop();
				}
			}, "FileWatchdog");
			thread.setDaemon(true);
			thread.start();
		}
	}
	
	/**
	 * Checks the files until watching is disabled or no file is watched.
	 */
	private static void checkLoop()
	{
		while (true)
		{
			try
			{
				Thread.sleep(INTERVAL);
			}
			catch (InterruptedException ie)
			{
				synchronized (FileWatchdog.class)
				{
					// An interrupt ends the loop, and clearing the field lets the next startThread
					// create a new thread.
					thread = null;
				}
				return;
			}
			
			List<Runnable> liNotify = new ArrayList<Runnable>();
			
			synchronized (FileWatchdog.class)
			{
				// Stopping under the lock means an add that follows will see the field cleared and
				// start a new thread.
				if (!enabled || WATCHES.isEmpty())
				{
					thread = null;
					return;
				}
				
				for (Watch watch : WATCHES.values())
				{
					if (watch.isChanged())
					{
						// The new state is remembered before notifying, so each change is reported
						// once.
						watch.update();
						liNotify.addAll(watch.listeners);
					}
				}
			}
			
			// Listeners run outside the lock, so other threads can add or remove watches in the
			// meantime.
			for (Runnable run : liNotify)
			{
				try
				{
					run.run();
				}
				catch (Throwable th)
				{
					// a failing listener doesn't stop the watchdog
				}
			}
		}
	}
	
	/**
	 * The state of a watched file.
	 */
	private static final class Watch
	{
		/** the file. */
		private final File file;
		
		/** the listeners. */
		private final List<Runnable> listeners = new ArrayList<Runnable>();
		
		/** the last modification time. */
		private long lastModified;
		
		/** the last length. */
		private long length;
		
		/** whether the file existed. */
		private boolean exists;
		
		/**
		 * Creates the state of a file.
		 * 
		 * @param pFile the file
		 */
		Watch(File pFile)
		{
			file = pFile;
			
			update();
		}
		
		/**
		 * Remembers the current state.
		 */
		void update()
		{
			exists = file.exists();
			lastModified = file.lastModified();
			length = file.length();
		}
		
		/**
		 * Gets whether the file changed since the last update.
		 * 
		 * @return <code>true</code> if changed
		 */
		boolean isChanged()
		{
			// Any one difference counts; for example, deleting a file flips exists, and File then
			// reports 0 for both the time and the length.
			return exists != file.exists() || lastModified != file.lastModified() || length != file.length();
		}
	}
	
}	// FileWatchdog
