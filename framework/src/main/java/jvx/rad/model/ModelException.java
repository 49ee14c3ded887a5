/*
 * Defines the single checked exception of the data model. The three constructors pass the message,
 * the cause, or both straight to Exception, so getMessage and getCause behave as that class
 * defines.
 */
package jvx.rad.model;

/**
 * The exception thrown by the data model when a model operation fails, e.g. an unknown column name,
 * a closed data book or a failing write back.
 */
public class ModelException extends Exception
{
	/**
	 * Creates a new ModelException with a message.
	 * 
	 * @param pMessage the error message
	 */
	public ModelException(String pMessage)
	{
		super(pMessage);
	}

	/**
	 * Creates a new ModelException for a cause; the message is the one of the cause.
	 * 
	 * @param pCause the cause
	 */
	public ModelException(Throwable pCause)
	{
		super(pCause);
	}

	/**
	 * Creates a new ModelException with a message and its cause.
	 * 
	 * @param pMessage the error message
	 * @param pCause the cause
	 */
	public ModelException(String pMessage, Throwable pCause)
	{
		super(pMessage, pCause);
	}

}	// ModelException
