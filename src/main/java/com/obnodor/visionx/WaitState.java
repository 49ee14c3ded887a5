/*
 * Holds a pattern and an atomic done flag that OutputWaiter and ProcessKiller set when they
 * finish.
 */
package com.obnodor.visionx;

import java.util.concurrent.atomic.AtomicBoolean;

final class WaitState
{
	String pattern = null;
	AtomicBoolean done = new AtomicBoolean();

	WaitState(String pattern)
	{
		this.pattern = pattern;
	}
}
