package com.obnodor.visionx;

/**
 * Security exception for anonymous access, with a replaced stack trace.
 */
public class AnonymousException extends SecurityException
{
	AnonymousException(String pMessage, String pClassName, String pMethodName)
	{
		super(pMessage);
		
		// The real trace is replaced by one frame for the given class and method. Line -2 marks it
		// as a native method.
		setStackTrace(new StackTraceElement[] { new StackTraceElement(pClassName, pMethodName, "", -2)});
	}
	
	public AnonymousException(String pMessage)
	{
		super(pMessage);
		
		// This constructor leaves no stack trace at all.
		setStackTrace(new StackTraceElement[0]);
	}

}
