/*
 * Print stream that writes to the wrapped output stream as usual and mirrors each printed value to
 * the launcher's debug log. Each override holds the stream's monitor across both steps, so one
 * thread's write and log pair is not interleaved with another thread's pair.
 */
package com.obnodor.visionx;

import java.io.OutputStream;
import java.io.PrintStream;

class LoggingPrintStream extends PrintStream
{
	LoggingPrintStream(OutputStream pOut)
	{
		super(pOut);
	}

	@Override
	public void println()
	{
		synchronized (this)
		{
			super.println();

			// The line break is logged as its own debug entry.
			DesktopLauncher.log.debug("\n");
		}
	}

	@Override
	public void print(boolean pB)
	{
		synchronized (this)
		{
			super.print(pB);

			DesktopLauncher.log.debug(pB);
		}
	}

	@Override
	public void print(char pC)
	{
		synchronized (this)
		{
			super.print(pC);

			// Char and numeric values are turned into strings before logging; boolean values, char
			// arrays, strings and objects are passed to the logger unchanged.
			DesktopLauncher.log.debug(pC + "");// $NON-NLS-1$
		}
	}

	@Override
	public void print(int pI)
	{
		synchronized (this)
		{
			super.print(pI);

			DesktopLauncher.log.debug(pI + "");// $NON-NLS-1$
		}
	}

	@Override
	public void print(long pL)
	{
		synchronized (this)
		{
			super.print(pL);

			DesktopLauncher.log.debug(pL + "");// $NON-NLS-1$
		}
	}

	@Override
	public void print(float pF)
	{
		synchronized (this)
		{
			super.print(pF);

			DesktopLauncher.log.debug(pF + "");// $NON-NLS-1$
		}
	}

	@Override
	public void print(double pD)
	{
		synchronized (this)
		{
			super.print(pD);

			DesktopLauncher.log.debug(pD + "");// $NON-NLS-1$
		}
	}

	@Override
	public void print(char[] pS)
	{
		synchronized (this)
		{
			super.print(pS);

			DesktopLauncher.log.debug(pS);
		}
	}

	@Override
	public void print(String pS)
	{
		synchronized (this)
		{
			super.print(pS);

			DesktopLauncher.log.debug(pS);
		}
	}

	@Override
	public void print(Object pObj)
	{
		synchronized (this)
		{
			super.print(pObj);

			DesktopLauncher.log.debug(pObj);
		}
	}
}
