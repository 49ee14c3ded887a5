/*
 * Holds binary values as byte arrays and turns texts, files, streams and objects with a public
 * getInputStream() method into bytes. convertToTypeClass accepts bytes after a size check and
 * keeps such handle objects unread. Every other value is read through the static getContent, which
 * findInputStreamMethod and readAll support. Read failures leave getContent as
 * IllegalArgumentException and become a ModelException through conversionFailed, while checkSize
 * refuses any content longer than getSize().
 */
package jvx.rad.model.datatype;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Types;
import java.util.Arrays;

import jvx.rad.model.ModelException;

/**
 * The data type of binary content (byte[]); files, streams and file handles are read into bytes.
 */
public class BinaryDataType extends DataType
{
	/** the type identifier. */
	public static final int TYPE_IDENTIFIER = Types.BINARY;

	/**
	 * Creates a binary type.
	 */
	public BinaryDataType()
	{
	}

	/**
	 * {@inheritDoc}
	 */
	public int getTypeIdentifier()
	{
		return TYPE_IDENTIFIER;
	}

	/**
	 * {@inheritDoc}
	 */
	public Class<?> getTypeClass()
	{
		return byte[].class;
	}

	/**
	 * Converts a value to bytes, see {@link #getContent(Object)}.
	 * 
	 * @param pObject the value
	 * @return the bytes
	 * @throws ModelException if the content can not be read or is longer than the size
	 */
	public Object convertToTypeClass(Object pObject) throws ModelException
	{
		// A null passes through the cast and checkSize, which ignores null, so null comes back
		// unchanged.
		if (pObject == null || pObject instanceof byte[])
		{
			checkSize((byte[])pObject);
			return pObject;
		}
		
		// file handles are kept as they are, their content is read when needed
		if (findInputStreamMethod(pObject) != null)
		{
			return pObject;
		}
		
		try
		{
			// Texts, files, streams and any other class land here, and getContent throws
			// IllegalArgumentException for values it cannot read or does not support.
			byte[] byContent = getContent(pObject);
			checkSize(byContent);
			
			return byContent;
		}
		catch (IllegalArgumentException iae)
		{
			return conversionFailed(pObject, iae);
		}
	}

	/**
	 * Checks the size of a content.
	 * 
	 * @param pContent the content
	 * @throws ModelException if the content is longer than the size
	 */
	private void checkSize(byte[] pContent) throws ModelException
	{
		// getSize() starts at Integer.MAX_VALUE in DataType, so every array passes until setSize
		// is called; with a size of 4, a 5 byte array is refused.
		if (pContent != null && pContent.length > getSize())
		{
			throw new ModelException("Content is larger than " + getSize() + " bytes!");
		}
	}

	/**
	 * Gets the bytes of a value: bytes as they are, a text as UTF-8, the content of a file or stream, or of a file
	 * handle (an object with a <code>getInputStream()</code> method).
	 * 
	 * @param pObject the value
	 * @return the bytes, or <code>null</code> for null
	 * @throws IllegalArgumentException if the content can not be read
	 */
	public static byte[] getContent(Object pObject)
	{
		if (pObject == null)
		{
			return null;
		}
		if (pObject instanceof byte[])
		{
			return (byte[])pObject;
		}
		// Texts are encoded as UTF-8, so the byte count can exceed the character count: "é" gives
		// 2 bytes.
		if (pObject instanceof String)
		{
			return ((String)pObject).getBytes(StandardCharsets.UTF_8);
		}
		
		try
		{
			// Any exception from reading, including IOException and failures of invoke, is wrapped
			// in one IllegalArgumentException that names the value.
			if (pObject instanceof File)
			{
				// The whole file is read into memory at once.
				return Files.readAllBytes(((File)pObject).toPath());
			}
			if (pObject instanceof InputStream)
			{
				// The stream is read to its end but not closed here, so closing it stays with the
				// caller who passed it.
				return readAll((InputStream)pObject);
			}
			
			Method method = findInputStreamMethod(pObject);
			
			if (method != null)
			{
				// The stream opened through the handle belongs to this method, so the finally
				// below closes it even when reading fails.
				InputStream in = (InputStream)method.invoke(pObject);
				
				try
				{
					return readAll(in);
				}
				finally
				{
					in.close();
				}
			}
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Content of " + pObject + " can not be read!", e);
		}
		
		// Reached only for classes that are none of the handled kinds and have no fitting
		// getInputStream method.
		throw new IllegalArgumentException("No binary content: " + pObject.getClass().getName());
	}

	/**
	 * Finds the public <code>getInputStream()</code> method of a file handle.
	 * 
	 * @param pObject the object
	 * @return the method, or <code>null</code>
	 */
	private static Method findInputStreamMethod(Object pObject)
	{
		try
		{
			// getMethod finds only public methods without parameters, inherited ones included, and
			// a NoSuchMethodException means the object is no handle and null is returned.
			Method method = pObject.getClass().getMethod("getInputStream");
			
			// A getInputStream whose return type is not an InputStream does not make the object a
			// handle.
			if (InputStream.class.isAssignableFrom(method.getReturnType()))
			{
				// Makes invoke work even when the public method is declared in a class that is not
				// public.
				method.setAccessible(true);
				return method;
			}
		}
		catch (Exception e)
		{
			// no file handle
		}
		
		return null;
	}

	/**
	 * Reads a stream to its end.
	 * 
	 * @param pStream the stream
	 * @return the bytes
	 * @throws IOException if reading fails
	 */
	private static byte[] readAll(InputStream pStream) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int iLen;
		
		// read returns -1 only at the end of the stream, so the loop keeps going after a read of 0
		// bytes.
		while ((iLen = pStream.read(buffer)) >= 0)
		{
			out.write(buffer, 0, iLen);
		}
		
		return out.toByteArray();
	}

	/**
	 * Gives bytes as their UTF-8 text, the counterpart of {@link #getContent(Object)} for a text.
	 * 
	 * @param pObject the value
	 * @return the text
	 */
	@Override
	public String convertToString(Object pObject)
	{
		// Bytes are decoded as UTF-8, the reverse of getContent for a text, and other values get
		// the base toString text.
		return pObject instanceof byte[] ? new String((byte[])pObject, StandardCharsets.UTF_8) : super.convertToString(pObject);
	}

	/**
	 * Compares binary contents byte by byte.
	 * 
	 * @param pObject1 the first value
	 * @param pObject2 the second value
	 * @return &lt; 0, 0 or &gt; 0
	 */
	@Override
	public int compareTo(Object pObject1, Object pObject2)
	{
		if (pObject1 instanceof byte[] && pObject2 instanceof byte[])
		{
			// Arrays.compare orders lexicographically with signed bytes, so {1,2} is less than
			// {1,3}, {1} is less than {1,0}, and {-1} is less than {0}.
			return Arrays.compare((byte[])pObject1, (byte[])pObject2);
		}
		
		// Any other pair, such as a kept file handle, goes to the base comparison, which converts
		// both values first.
		return super.compareTo(pObject1, pObject2);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public BinaryDataType clone()
	{
		return (BinaryDataType)super.clone();
	}

}	// BinaryDataType
