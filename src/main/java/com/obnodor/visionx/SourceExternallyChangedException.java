package com.obnodor.visionx;

/**
 * The {@link SourceExternallyChangedException} is thrown if the projects source file has been altered outside of VisionX while VisionX is
 * open.
 */
public class SourceExternallyChangedException extends IllegalStateException
{
	/**
	 * Default constructor.
	 */
	public SourceExternallyChangedException()
	{
		// Extends IllegalStateException, so it is unchecked and needs no throws declarations.
		super();
	}

	/**
	 * Creates a new instance of {@link SourceExternallyChangedException}.
	 * 
	 * @param pS
	 *          The detailed message.
	 */
	public SourceExternallyChangedException(String pS)
	{
		super(pS);
	}

	/**
	 * Creates a new instance of {@link SourceExternallyChangedException}.
	 * 
	 * @param pS
	 *          The detailed message.
	 * @param pCause
	 *          The cause.
	 */
	public SourceExternallyChangedException(String pS, Throwable pCause)
	{
		// Keeps the original failure as the cause.
		super(pS, pCause);
	}

	/**
	 * Creates a new instance of {@link SourceExternallyChangedException}.
	 * 
	 * @param pCause
	 *          The cause.
	 */
	public SourceExternallyChangedException(Throwable pCause)
	{
		// The message is taken from the cause as IllegalStateException defines it.
		super(pCause);
	}
}
