package com.obnodor.util.net;

import com.obnodor.rad.remote.ISerializer;
import com.obnodor.util.io.MagicByteInputStream;
import com.obnodor.util.io.NonClosingOutputStream;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * The <code>ZippedSerializerProtocol</code> is an extension of the {@link SerializerProtocol} and uses a compressed connection.
 * <p>
 * This class provides compression on every read and write.
 * </p>
 * <p>
 * The protocol does read to the end of an object, in order to avoid side effects and to make  many read and writes over one single stream possible.
 * Since the {@link GZIPInputStream} is buffering the read a magic read byte sequence has to be defined.
 * </p>
 * <p>
 * By default {@link ZippedSerializerProtocol} uses the magic byte sequence:
 * <code>0x9018FFEEEEFF</code>
 * </p> 
 * @see SerializerProtocol
 */
public class ZippedSerializerProtocol extends SerializerProtocol
{
	/**
	 * Magic bytes.
	 */
	private static final byte[] MAGIC_BYTES = new byte[] { (byte)0x90, 0x18, (byte)0xFF, (byte)0xEE, (byte)0xEE, (byte)0xFF };

    /**
     * Creates a new instance of <code>ZippedSerializerProtocol</code>.
     */
    public ZippedSerializerProtocol()
    {
        super();
    }
    
	/**
	 * Creates a new instance of <code>ZippedSerializerProtocol</code>.
	 * 
	 * @param pSerializer the serializer
	 */
    public ZippedSerializerProtocol(ISerializer pSerializer)
    {
    	super(pSerializer);
    }

    /**
	 * {@inheritDoc}
	 */
	@Override
	public Object read() throws ProtocolException
	{
		try
		{
			InputStream is = getInputStream();
			
			// Each message sits between a gzip stream and a trailing magic sequence, so the same
			// stream can carry many messages without the gzip reader's read-ahead consuming the
			// next one.
			MagicByteInputStream mbis = new MagicByteInputStream(is, MAGIC_BYTES, true);
			
			try
			{
				// The gzip reader buffers beyond the end of its data; it reads through the
				// magic-byte stream so that buffering stops at the marker rather than in the next
				// message.
				GZIPInputStream gzin = new GZIPInputStream(new BufferedInputStream(mbis)); 
				DataInputStream dis = new DataInputStream(gzin);
		        
		        return getSerializer().read(dis);
			}
			finally
			{
				// Runs even when deserialization fails, so the stream is moved past this message's
				// marker and stays aligned for the next read.
				mbis.readMagicByte();
			}
		}
		catch (Exception e)
		{
			throw new ProtocolException("Failed to read from stream.", e);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
    public void write(final Object pObject) throws ProtocolException
	{
		try 
		{		
			OutputStream os = getOutputStream();
			
			// The wrapper keeps the close of the gzip stream from closing the shared connection
			// stream.
			GZIPOutputStream zosContent = new GZIPOutputStream(new NonClosingOutputStream(os));
	        
	        DataOutputStream dos = new DataOutputStream(zosContent);
	        getSerializer().write(dos, pObject);
	        
	        // The gzip trailer must be written before the magic bytes, or the reader would find
	        // the marker inside unfinished compressed data.
	        zosContent.finish();
	        zosContent.close();
	        
	        // Written uncompressed after the gzip data; read() uses it to find where this message
	        // ends.
	        os.write(MAGIC_BYTES);
	        os.flush();
		}
		catch (Exception e)
		{
			throw new ProtocolException("Failed to write to the stream.", e);
		}
    }
	
}
