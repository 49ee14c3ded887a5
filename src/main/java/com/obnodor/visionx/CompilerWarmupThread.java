package com.obnodor.visionx;

import com.obnodor.visionx.persist.ast.util.SimpleSourceFile;

import java.io.ByteArrayInputStream;

/**
 * Parses a small dummy source file in the background.
 */
class CompilerWarmupThread extends Thread
{
	final Application application;

	CompilerWarmupThread(Application aApplication)
	{
		application = aApplication;
	}

	@Override
	public void run()
	{
		//Parse a dummy source
		try
		{
			// Parsing a small source once in the background spreads out the parser's first-use
			// cost; the parse result is discarded.
			new SimpleSourceFile(new ByteArrayInputStream("public class Test { public Test() { super(); }}".getBytes()));
		}
		catch (Throwable e)
		{
			// Errors are only printed, because the warmup is optional.
			e.printStackTrace();
		}
	}
}
