package com.obnodor.visionx.util;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** Special stream implementation to stream out text line by line */
public class ProgressStream extends FilterOutputStream
{
	/** the buffer of newlined text */
	private ByteArrayOutputStream completed;
	
	/** the buffer, which contains the current line */
    private ByteArrayOutputStream lineBuffer;
    
    /** the lock for accessing the buffers */
    private Object lock;
	
	/**
     * Creates a stream without an underlying output stream.
     */
    public ProgressStream()
    {
        // Without an underlying stream, text is only buffered. Every method checks out before
        // delegating.
        super(null);
     
        completed = new ByteArrayOutputStream();
        lineBuffer = new ByteArrayOutputStream();
        lock = new Object();
    }

	/**
     * Creates a stream that also writes to the given output stream.
     * 
     * @param pOut the underlying output stream
     */
    public ProgressStream(OutputStream pOut)
    {
        super(pOut);
     
        completed = new ByteArrayOutputStream();
        lineBuffer = new ByteArrayOutputStream();
        lock = new Object();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void write(int pByte) throws IOException
    {
    	// FilterOutputStream routes array writes through write(int), so every byte passes through
    	// here.
    	if (out != null)
		{
    		super.write(pByte);
		}
    	
    	synchronized (lock)
        {
	        lineBuffer.write(pByte);
	        
	        // A line is committed to completed as soon as its newline is written.
	        if (lineBuffer.toByteArray()[lineBuffer.size() - 1] == '\n')
	        {
	        	if (pByte == '\n')
	        	{
	        		commitLine();
	        	}
	        }
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void flush() throws IOException
    {
    	if (out != null)
		{
    		super.flush();
		}
    	
    	// Also commits a partial line, so dump includes text that has no trailing newline.
    	commitLine();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws IOException
    {
    	if (out != null)
		{
    		// FilterOutputStream.close flushes first, which commits the pending line through
    		// flush.
    		super.close();
		}
    	else
    	{
    		commitLine();
    	}
    }
	
    private void commitLine() throws IOException
    {
    	synchronized (lock)
        {
	        completed.write(lineBuffer.toByteArray());
	        
	        // A fresh buffer is used, so the array just copied into completed is not reused.
	        lineBuffer = new ByteArrayOutputStream();
        }
    }
    
    /**
     * Gets a copy of the completed progress line buffer.
     * 
     * @return the line buffer
     */
    public byte[] dump()
    {
    	synchronized (lock)
        {
    		// completed is never cleared, so each dump returns all text committed so far.
    		return completed.toByteArray();
        }
    }
    
    /**
     * Writes a string to the stream and flushes directly.
     * 
     * @param pString the string to be sent
     * @throws IOException if anything goes wrong
     */
    public void write(String pString) throws IOException
    {
        // The platform default charset is used for encoding.
        this.write(pString.getBytes());
        this.flush();
    }

    /**
     * Writes a string to the stream as a line.
     * 
     * @param pString the string
     * @throws IOException if anything goes wrong
     */
    public void writeln(String pString) throws IOException
    {
        write((pString + '\n').getBytes());
        this.flush();
    }

}
