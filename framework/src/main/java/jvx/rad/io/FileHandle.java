/*
 * Holds a named file content in one of three sources at a time: a byte array, a file on disk, or a
 * ByteArrayOutputStream being written to. Every setContent variant and getOutputStream clear the
 * other two, and getContent reads whichever source is set. getInputStream and getLength stream or
 * measure a file directly and otherwise go through getContent. The sources are transient; custom
 * serialization writes the bytes after the file name, so a deserialized handle holds its content
 * in memory.
 */
package jvx.rad.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * The <code>FileHandle</code> is a named file content, held in memory or in a file on disk. When
 * it is serialized, the content is sent along.
 */
public class FileHandle implements IFileHandle
{
	/** The file name. */
	private String fileName;
	
	/** The content in memory, or <code>null</code>. */
	private transient byte[] content;
	
	/** The file that holds the content, or <code>null</code>. */
	private transient File file;
	
	/** The stream the content is written to, or <code>null</code>. */
	private transient ByteArrayOutputStream outputStream;
	
	/**
	 * Creates a new empty <code>FileHandle</code>.
	 */
	public FileHandle()
	{
	}
	
	/**
	 * Creates a new <code>FileHandle</code> for a file on disk.
	 * 
	 * @param pAbsolutePath the path of the file
	 */
	public FileHandle(String pAbsolutePath)
	{
		this(new File(pAbsolutePath));
	}
	
	/**
	 * Creates a new <code>FileHandle</code> for a file on disk; the file name is the name of the file.
	 * 
	 * @param pFile the file
	 */
	public FileHandle(File pFile)
	{
		// A null file passes setContent but fails at getName with a NullPointerException.
		setContent(pFile);
		
		fileName = pFile.getName();
	}
	
	/**
	 * Creates a new <code>FileHandle</code> with the given content.
	 * 
	 * @param pFileName the file name
	 * @param pContent the content
	 */
	public FileHandle(String pFileName, byte[] pContent)
	{
		fileName = pFileName;
		
		setContent(pContent);
	}
	
	/**
	 * Creates a new <code>FileHandle</code> with the content of a stream; the stream is read fully
	 * and closed.
	 * 
	 * @param pFileName the file name
	 * @param pContent the content stream
	 * @throws IOException if the stream cannot be read
	 */
	public FileHandle(String pFileName, InputStream pContent) throws IOException
	{
		fileName = pFileName;
		
		setContent(pContent);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String getFileName()
	{
		return fileName;
	}
	
	/**
	 * Sets the file name.
	 * 
	 * @param pFileName the file name
	 */
	public void setFileName(String pFileName)
	{
		fileName = pFileName;
	}
	
	/**
	 * Sets the content.
	 * 
	 * @param pContent the content
	 */
	public synchronized void setContent(byte[] pContent)
	{
		content = pContent;
		file = null;
		outputStream = null;
	}
	
	/**
	 * Sets a file on disk as the content.
	 * 
	 * @param pFile the file
	 */
	public synchronized void setContent(File pFile)
	{
		content = null;
		file = pFile;
		outputStream = null;
	}
	
	/**
	 * Sets the content of a stream; the stream is read fully and closed.
	 * 
	 * @param pContent the content stream
	 * @throws IOException if the stream cannot be read
	 */
	public void setContent(InputStream pContent) throws IOException
	{
		byte[] byData;
		
		// Try-with-resources closes the stream even when reading fails; a null stream is allowed
		// there and gives null content.
		try (InputStream in = pContent)
		{
			byData = in == null ? null : in.readAllBytes();
		}
		
		setContent(byData);
	}
	
	/**
	 * Gets a stream that replaces the content: everything written to it is the new content.
	 * 
	 * @return the output stream
	 * @throws IOException if the stream cannot be created
	 */
	public synchronized OutputStream getOutputStream() throws IOException
	{
		// Clearing the other sources makes the returned stream the content; bytes written later
		// are seen by each getContent call, because it copies the buffer at that time.
		content = null;
		file = null;
		outputStream = new ByteArrayOutputStream();
		
		return outputStream;
	}
	
	/**
	 * Gets the current content as bytes.
	 * 
	 * @return the content or <code>null</code> if there is none
	 * @throws IOException if the file cannot be read
	 */
	private synchronized byte[] getContent() throws IOException
	{
		if (outputStream != null)
		{
			return outputStream.toByteArray();
		}
		else if (file != null)
		{
			// The file is read again on every call, so changes on disk show up.
			return Files.readAllBytes(file.toPath());
		}
		
		return content;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public synchronized InputStream getInputStream() throws IOException
	{
		// A file is streamed without loading it all into memory; null content yields an empty
		// stream rather than null.
		if (file != null && outputStream == null)
		{
			return new FileInputStream(file);
		}
		
		byte[] byData = getContent();
		
		return new ByteArrayInputStream(byData == null ? new byte[0] : byData);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public synchronized long getLength() throws IOException
	{
		if (file != null && outputStream == null)
		{
			return file.length();
		}
		
		byte[] byData = getContent();
		
		return byData == null ? 0 : byData.length;
	}
	
	/**
	 * Gets the file on disk that holds the content. A content in memory is written to a temporary
	 * file first.
	 * 
	 * @return the file
	 * @throws IOException if the temporary file cannot be written
	 */
	public synchronized File getFile() throws IOException
	{
		if (file == null)
		{
			byte[] byData = getContent();
			
			String sName = fileName == null ? "content" : new File(fileName).getName();
			
			File fiTemp = Files.createTempDirectory("filehandle").resolve(sName).toFile();
			
			// Both the file and its directory are marked for deletion at JVM exit; deleteOnExit
			// deletes in reverse order of registration, so the file goes before its directory.
			fiTemp.deleteOnExit();
			fiTemp.getParentFile().deleteOnExit();
			
			try (OutputStream out = new FileOutputStream(fiTemp))
			{
				if (byData != null)
				{
					out.write(byData);
				}
			}
			
			// The temp file then becomes the content, dropping the in-memory bytes or stream, so
			// later calls return this same file.
			setContent(fiTemp);
		}
		
		return file;
	}
	
	/**
	 * Writes the handle with its content.
	 * 
	 * @param pOut the stream
	 * @throws IOException if writing fails
	 */
	private void writeObject(ObjectOutputStream pOut) throws IOException
	{
		pOut.defaultWriteObject();
		// getContent resolves whichever source is set, so file and stream content are sent as
		// bytes, and null content is written as null.
		pOut.writeObject(getContent());
	}
	
	/**
	 * Reads the handle with its content.
	 * 
	 * @param pIn the stream
	 * @throws IOException if reading fails
	 * @throws ClassNotFoundException if a class is missing
	 */
	private void readObject(ObjectInputStream pIn) throws IOException, ClassNotFoundException
	{
		pIn.defaultReadObject();
		// The transient file and stream stay null after reading, so content is the only source.
		content = (byte[])pIn.readObject();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "[" + fileName + "]";
	}
	
}	// FileHandle
