package com.obnodor.visionx.loader;

import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.IResourceArchive;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * <code>ZipResourceArchive</code> loads all file entries of the given zip content into RAM.
 */
public class ZipResourceArchive implements IResourceArchive
{
	/** the entries within the zip file. */
	private Hashtable<String, byte[]> htEntries;
	
	/**
	 * Creates a zip archive interface.
	 * 
	 * @param pData the zip content
	 * @throws IOException if the zip archive can't be read
	 */
	public ZipResourceArchive(byte[] pData) throws IOException
	{
		htEntries = new Hashtable<String, byte[]>();
		
		ZipInputStream zip = null;
		ZipEntry entry = null;
		
		try
		{
			// The whole archive is read once here; lookups afterwards only use the map.
			zip = new ZipInputStream(new ByteArrayInputStream(pData));

			while ((entry = zip.getNextEntry()) != null)
			{
				// Directory entries carry no content and are left out.
				if (!entry.isDirectory())
				{
					// Keys get a leading slash, so lookups must use "/dir/file" and not
					// "dir/file". A later entry with the same name replaces the earlier one.
					htEntries.put("/" + entry.getName(), FileUtil.getContent(zip, false));
				}
			}
		}
		finally
		{
			if (zip != null)
			{
				try
				{
					// Close failures are ignored so they never hide an exception from reading.
					zip.close();
				}
				catch (Exception e)
				{
					// ignore
				}
			}
		}
	}

    @Override
	public InputStream getInputStream(String resourceName)
	{
        byte[] data = htEntries.get(resourceName);
        if (data != null)
        {
            return new ByteArrayInputStream(data);
        }
		// An unknown name yields null, not an exception.
		return null;
	}
    
    @Override
    public URL getURL(String resourceName)
    {
        byte[] data = htEntries.get(resourceName);
        if (data != null)
        {
            try
            {
                return new URL("jvx", "remote", 0, resourceName, new ByteURLStreamHandler(data));
            }
            catch (MalformedURLException e)
            {
                // should not happen...
                throw new RuntimeException(e);
            }
            catch (SecurityException se)
            {
                // When building the URL with a custom handler is refused, the resource is reported
                // as absent.
                return null;
            }
        }
        return null;
    }
}
