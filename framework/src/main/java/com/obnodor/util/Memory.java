/*
 * Asks the JVM to collect garbage twice, pausing between rounds, as a best effort to free memory.
 */
package com.obnodor.util;

/**
 * Memory helpers.
 */
public final class Memory
{
	/**
	 * Invisible constructor, because it's a utility class.
	 */
	private Memory()
	{
	}
	
	/**
	 * Runs finalization and the garbage collector, twice, to free as much memory as possible.
	 */
	public static void gc()
	{
		for (int i = 0; i < 2; i++)
		{
			System.gc();
			
			try
			{
				Thread.sleep(50);
			}
			catch (InterruptedException ie)
			{
				// The interrupt flag is set again so the caller can still see it, and the
				// remaining rounds are skipped.
				Thread.currentThread().interrupt();
				return;
			}
		}
	}
	
}	// Memory
