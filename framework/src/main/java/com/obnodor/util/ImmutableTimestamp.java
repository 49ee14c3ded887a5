/*
 * A java.sql.Timestamp whose two public setters, setTime and setNanos, always throw
 * UnsupportedOperationException once the object has been created.
 */
package com.obnodor.util;

import java.sql.Timestamp;

/**
 * A {@link Timestamp} that can't be changed after creation.
 */
public class ImmutableTimestamp extends Timestamp
{
	/**
	 * Creates a timestamp.
	 * 
	 * @param pTime the milliseconds since epoch
	 */
	public ImmutableTimestamp(long pTime)
	{
		super(pTime);
	}
	
	/**
	 * Not allowed, the timestamp is immutable.
	 * 
	 * @param pTime the time
	 */
	@Override
	public void setTime(long pTime)
	{
		// Throws on every call.
		throw new UnsupportedOperationException("The timestamp is immutable");
	}
	
	/**
	 * Not allowed, the timestamp is immutable.
	 * 
	 * @param pNanos the nanos
	 */
	@Override
	public void setNanos(int pNanos)
	{
		// Throws as well, so the nanoseconds can't be changed separately from the time either.
		throw new UnsupportedOperationException("The timestamp is immutable");
	}
	
}	// ImmutableTimestamp
