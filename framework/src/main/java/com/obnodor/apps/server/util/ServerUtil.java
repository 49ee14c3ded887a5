package com.obnodor.apps.server.util;

import java.io.File;
import java.io.IOException;

import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;

/**
 * The {@link ServerUtil} offers helpers for the deployment of applications on a server.
 */
public final class ServerUtil
{
	/**
	 * Invisible constructor, because the {@link ServerUtil} is a utility class.
	 */
	private ServerUtil()
	{
	}
	
	/**
	 * Sets the server address (code base) of a JNLP file.
	 * 
	 * @param pFileIn the JNLP file to read
	 * @param pFileOut the JNLP file to write (may be the same file)
	 * @param pCodebase the code base, e.g. <code>http://server:8080/app/</code>
	 * @throws IOException if the file can not be read or written, or is no JNLP file
	 */
	public static void setJnlpServer(String pFileIn, String pFileOut, String pCodebase) throws IOException
	{
		XmlWorker worker = new XmlWorker();
		
		XmlNode root = worker.read(new File(pFileIn));
		
		XmlNode jnlp = root.getNode("/jnlp");
		
		if (jnlp == null)
		{
			throw new IOException("No JNLP file: " + pFileIn);
		}
		
		jnlp.setNode("/codebase", pCodebase);
		
		worker.write(new File(pFileOut), root);
	}
	
}	// ServerUtil
