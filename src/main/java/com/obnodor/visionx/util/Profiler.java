package com.obnodor.visionx.util;

import com.obnodor.util.ArrayUtil;

import java.text.DecimalFormat;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Simple profiler to identify performance penalties.
 * @see #mark(String, String)
 * @see #toString(String)
 */
public final class Profiler
{
	
	private static DecimalFormat twoDigitFormat = new DecimalFormat("00");
	
	/**
	 * Private constructor.
	 */
	private Profiler()
	{
	}

	/**
	 * Each key maps to its marks in the order they were taken.
	 */
	private static Hashtable<String, ArrayUtil<Mark>> htMarks = new Hashtable<String, ArrayUtil<Mark>>();
	
	/**
	 * Mark current time.
	 * 
	 * @param pKey     the key          
	 * @param pMessage the message
	 */
	public static void mark(String pKey, String pMessage)
	{
		ArrayUtil<Mark> marks = Profiler.htMarks.get(pKey);
		
		if (marks == null)
		{
			marks = new ArrayUtil<Mark>();
			Profiler.htMarks.put(pKey, marks);
		}
		
		marks.add(new Mark(pMessage));
	}
	
	/**
	 * Clears marks.
	 * 
	 * @param pKey the key
	 */
	public static void clear(String pKey)
	{
		Profiler.htMarks.remove(pKey);
	}
	
	/**
	 * Clears all marks in an complete application
	 * based on the application prefix.
	 * 
	 * @param pApplication the root prefix
	 */
	public static void clearAll(String pApplication)
	{
		Map.Entry<String, ArrayUtil<Mark>> entry;

		// Iterates a copy so removals do not disturb the iteration. Matching is by prefix, so
		// "app" also clears "apple".
		for (Iterator<Map.Entry<String, ArrayUtil<Mark>>> itEntries = new Hashtable<String, ArrayUtil<Mark>>(htMarks).entrySet().iterator(); itEntries.hasNext();)
		{
			entry = itEntries.next();
		
			String key = entry.getKey();
			
			if (key.startsWith(pApplication))
			{
				htMarks.remove(key);
			}
			
		}
	}

	/**
	 * Restarts persistent measurement, all previous steps are discarded.
	 * 
	 * @param pKey     the key          
	 * @param pMessage the message
	 */
	public static void restart(String pKey, String pMessage)
	{
		// Create a new list entry (all previous steps are discarded)
		ArrayUtil<Mark> marks = new ArrayUtil<Mark>();
		marks.add(new Mark(pMessage));
		Profiler.htMarks.put(pKey, marks);
	
	}
	
	/**
	 * Prints out a formatted list of all marked calls and its durations.
	 * 
	 * @param pKey the key
	 * @return the output of all marks
	 */
	public static String toString(String pKey)
	{
		ArrayUtil<Mark> marks = Profiler.htMarks.get(pKey);
		
		if (marks != null)
		{
			// Works on a copy so the "<now>" mark is never stored.
			ArrayUtil<Mark> duplicatedList = new ArrayUtil<Mark>(marks);
	
			// When there is only one mark, the current time is appended so that the time elapsed
			// since that mark is shown.
			if (duplicatedList.size() == 1)
			{
				duplicatedList.add(new Mark("<now>"));
			}
			
			StringBuilder buffer = new StringBuilder();
			int offset = 1;
			
			buffer.append("--------------------------------\n");
			
			// Prints one line per consecutive pair. Marks a, b, c give the lines a -> b and b ->
			// c.
			for (int i = offset, size = duplicatedList.size(); i < size; i++)
			{
				if (i > offset)
				{
					buffer.append("\n");
				}
				
				buffer.append("[");
				buffer.append(convertMilliSecondsToTimeString(duplicatedList.get(i).timestamp - duplicatedList.get(i - 1).timestamp));
				buffer.append(" (");
				buffer.append(duplicatedList.get(i - 1).text);
				buffer.append(" -> ");
				buffer.append(duplicatedList.get(i).text);
				buffer.append(")");
				buffer.append("]");
			}

			buffer.append("\n--------------------------------");
			
			return buffer.toString();
		}
		
		return "Undefined mark: [" + pKey + "]";
	}
	
	/**
	 * Prints out the overall time of all steps from first to last. 
	 * 
	 * @param pKey the key
	 * @return the overall time
	 */
	public static String overall(String pKey)
	{
		ArrayUtil<Mark> marks = Profiler.htMarks.get(pKey);

		if (marks != null)
		{
			ArrayUtil<Mark> duplicatedList = new ArrayUtil<Mark>(marks);
			
			if (duplicatedList.size() == 1)
			{
				duplicatedList.add(new Mark("<now>"));
			}
			
			return convertMilliSecondsToTimeString(duplicatedList.last().timestamp - duplicatedList.first().timestamp);
		}
		
		return "Undefined mark: [" + pKey + "]";
	}
	
	/**
	 * Converts a time amount in millis to a printable string.
	 * 
	 * @param pTimestamp the millisecond amount
	 * @return the printable time
	 */
	public static String convertMilliSecondsToTimeString(long pTimestamp)
	{
		String result = "";
		
		// Split timestamp (millis / seconds / minutes / hours / days)
		
		int millis = (int)pTimestamp % 1000;
		// Example: 3723004 ms gives millis 4, seconds 3, minutes 2 and hours 1, printed as
		// "01:02:03.4". Millis are not zero-padded.
		long seconds = pTimestamp / 1000;
		
		int moduloSeconds = (int)(seconds % 60);
		int minutes = (int)((seconds - moduloSeconds) / 60);
		
		int moduloMinutes = minutes % 60;
		int hours = (minutes - moduloMinutes) / 60;
		
		int moduloHours = hours % 24;
		int days = (hours - moduloHours) / 24;
		
		result = twoDigitFormat.format(moduloMinutes) + ":" + twoDigitFormat.format(moduloSeconds) + "." + millis;
		
		// The hour part appears only when it is nonzero. Exactly one day prints "1 Tag(e),
		// 00:00.0".
		if (moduloHours > 0)
		{
			result = twoDigitFormat.format(moduloHours) + ":" + result;
		}

		if (days > 0)
		{
			result = "" + days + " Tag(e), " + result;
		}
		
		return result;
	}
	
	/**
	 * Mark for saving timing and message.
	 */
	private static class Mark
	{

		/** the stored timestamp of the mark */
		private long timestamp;
		
		/** the message */
		private String text;
		
		/**
		 * Initializes the mark.
		 * 
		 * @param pMessage the message
		 */
		Mark(String pMessage)
		{
			timestamp = System.currentTimeMillis();
			text = pMessage;
		}
		
	}
	
}
