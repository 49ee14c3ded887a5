package com.obnodor.visionx.server.compiler.javac;

import com.obnodor.visionx.util.Problem;
import com.obnodor.visionx.util.Problem.Type;

/**
 * The {@link JavacCompileResult} extends a normal {@link Problem} to take extra information from the output of the
 * javac compiler.
 * 
 */
public class JavacCompileResult extends Problem
{

	/**
	 * The symbol which is referenced. For errors from the javac, this is the String before the location.
	 */
	private String symbol = null;

	/**
	 * The location of the error.
	 */
	private String location = null;

	/**
	 * The mark inside the parsed error output with '^', e.g.: '                      ^''
	 */
	private StringBuilder errorMark = null;

	/**
	 * All informations about the error.
	 */
	private StringBuilder origMessage = null;

	/**
	 * Creates a new {@link JavacCompileResult}.
	 * 
	 * @param pType
	 *            {@link Type} of Problem.
	 * @param pFile
	 *            The filename.
	 * @param pLine
	 *            The linenumber.
	 * @param pMessage
	 *            The message describing the problem in detail.
	 * @param pOrigMessage
	 *            The original error as {@link String}.
	 */
	JavacCompileResult(Type pType, String pFile, int pLine, String pMessage, StringBuilder pOrigMessage)
	{
		// Every compile result is created with severity 100, whether error, warning or other.
		super(pType, pFile, pLine, pMessage, 100);
		// The builder is shared with the parser, which keeps appending output lines to it after
		// construction.
		origMessage = pOrigMessage;
	}

	/**
	 * Sets the identifier for the error.
	 * 
	 * @param pSymbol
	 *            The identifier like a variable etc.
	 */
	void setSymbol(String pSymbol)
	{
		this.symbol = pSymbol;
	}

	/**
	 * Returns the identifier to which the javac error was received.
	 * 
	 * @return The identifier, can be <code>null</code>.
	 */
	public String getSymbol()
	{
		return symbol;
	}

	/**
	 * Sets the location where the error was recieved.
	 * 
	 * @param pLocation
	 *            The location as {@link String}.
	 */
	void setLocation(String pLocation)
	{
		this.location = pLocation;
	}

	/**
	 * Returns the location of the javac error. It could be a Type and a method, variable, etc: Example:
	 * 'location: class ziel'.
	 * 
	 * @return The location as {@link String}, can be <code>null</code>.
	 */
	public String getLocation()
	{
		return location;
	}

	/**
	 * Sets the error marker for the result.
	 * 
	 * @param pErrorMark
	 *            The error marker.
	 */
	void setErrorMark(StringBuilder pErrorMark)
	{
		this.errorMark = pErrorMark;
	}

	/**
	 * Returns the errormarker for the error, e.g. '                                    ^'. It can be from one up to the
	 * length of the code line.
	 * 
	 * @return The error marker as {@link String}, can be <code>null</code>.
	 */
	public String getErrorMark()
	{
		// Built lazily from the builder, so the text reflects everything appended until parsing
		// ended.
		return errorMark == null ? null : errorMark.toString();
	}

	/**
	 * Returns the original error string from the error output.
	 * 
	 * @return The original error string as String.
	 */
	public String getOrigMessage()
	{
		return origMessage == null ? null : origMessage.toString();
	}
}
