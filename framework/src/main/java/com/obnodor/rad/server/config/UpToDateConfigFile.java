/*
 * Holds the parsed XML of one file and refreshes it lazily. Every read goes through getContent,
 * which parses the file again when its modification time or length differs from what was recorded
 * at the last read or save. While changes are pending (saveImmediate off and setNode called), the
 * in-memory content is kept and disk changes are ignored until save or reload. save records the
 * new time and length, so the file just written is not parsed again.
 */
package com.obnodor.rad.server.config;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;

/**
 * The <code>UpToDateConfigFile</code> is an XML configuration file that is read again whenever it
 * was changed on disk, so every access sees the current content. Changes are written at once, or
 * with {@link #save()} if not {@link #isSaveImmediate()}.
 */
public class UpToDateConfigFile
{
	/** the file. */
	private final File file;
	
	/** the read content (the document node). */
	private XmlNode content;
	
	/** the modification time of the file when it was read. */
	private long lastModified = -1;
	
	/** the length of the file when it was read. */
	private long lastLength = -1;
	
	/** whether the content was changed and not saved. */
	private boolean changed;
	
	/** whether changes are saved immediately (the default, as the storages that set nodes expect). */
	private boolean saveImmediate = true;
	
	/**
	 * Creates a new <code>UpToDateConfigFile</code>.
	 * 
	 * @param pFile the file
	 */
	public UpToDateConfigFile(File pFile)
	{
		file = pFile;
	}
	
	/**
	 * Creates a new <code>UpToDateConfigFile</code>.
	 * 
	 * @param pDirectory the directory
	 * @param pFileName the file name
	 */
	public UpToDateConfigFile(File pDirectory, String pFileName)
	{
		this(new File(pDirectory, pFileName));
	}
	
	/**
	 * Creates the worker that reads and writes the file.
	 * 
	 * @return the xml worker
	 */
	public XmlWorker createXmlWorker()
	{
		XmlWorker worker = new XmlWorker();
		
		// Every worker reads with automatic decryption on. Subclasses override this method to
		// configure more, as Zone does for its encrypted paths.
		worker.setAutomaticDecrypt(true);
		
		return worker;
	}
	
	/**
	 * Gets the file.
	 * 
	 * @return the file
	 */
	public File getFile()
	{
		return file;
	}
	
	/**
	 * Gets the content, read again if the file changed on disk and there are no unsaved changes.
	 * 
	 * @return the document node
	 */
	protected synchronized XmlNode getContent()
	{
		if (!changed)
		{
			// A missing file gives -1 for both values, so deleting the file counts as a change and
			// yields an empty document.
			long lModified = file.exists() ? file.lastModified() : -1;
			long lLength = file.exists() ? file.length() : -1;
			
			// Length is compared as well as time, so a rewrite within the same timestamp is still
			// detected if the size changed. Content null forces the first read.
			if (content == null || lModified != lastModified || lLength != lastLength)
			{
				if (lModified < 0)
				{
					// An empty document with only a declaration, so path lookups return null
					// instead of failing.
					content = XmlNode.createXmlDeclaration();
				}
				else
				{
					try
					{
						content = createXmlWorker().read(file);
					}
					catch (IOException ioe)
					{
						// Thrown before the timestamps are updated, so the old content and
						// timestamps stay and the next call tries the read again.
						throw new UncheckedIOException("Can't read '" + file + "'", ioe);
					}
				}
				
				lastModified = lModified;
				lastLength = lLength;
			}
		}
		
		return content;
	}
	
	/**
	 * Reads the file again; unsaved changes are lost.
	 */
	public synchronized void reload()
	{
		// Clearing changed lets getContent read again, and a null content forces the read even if
		// time and length are unchanged.
		changed = false;
		content = null;
		
		getContent();
	}
	
	/**
	 * Gets a node.
	 * 
	 * @param pPath the path, e.g. <code>/application/datasource</code>
	 * @return the node, or <code>null</code> if it does not exist
	 */
	public XmlNode getNode(String pPath)
	{
		return getContent().getNode(pPath);
	}
	
	/**
	 * Gets all nodes of a path.
	 * 
	 * @param pPath the path
	 * @return the nodes
	 */
	public List<XmlNode> getNodes(String pPath)
	{
		List<XmlNode> liNodes = getContent().getNodes(pPath);
		
		// Callers always get a list, never null.
		return liNodes == null ? new ArrayList<XmlNode>() : liNodes;
	}
	
	/**
	 * Gets the value of a node.
	 * 
	 * @param pPath the path
	 * @return the value, or <code>null</code> if the node does not exist
	 */
	public String getProperty(String pPath)
	{
		return getContent().getNodeValue(pPath);
	}
	
	/**
	 * Sets a node: an {@link XmlNode} replaces the node, <code>null</code> removes it, any other
	 * value becomes the node value. Saved at once if {@link #isSaveImmediate()}.
	 * 
	 * @param pPath the path
	 * @param pValue the node, the value or <code>null</code>
	 * @throws IOException if saving fails
	 */
	public synchronized void setNode(String pPath, Object pValue) throws IOException
	{
		// getContent runs before changed is set, so an edit to clean content first picks up the
		// current disk state.
		getContent().setNode(pPath, pValue);
		
		changed = true;
		
		if (saveImmediate)
		{
			// If save throws, changed stays true, so later reads keep the in-memory edits instead
			// of rereading the file.
			save();
		}
	}
	
	/**
	 * Sets the value of a node; <code>null</code> removes the node. Saved at once if
	 * {@link #isSaveImmediate()}.
	 * 
	 * @param pPath the path
	 * @param pValue the value
	 * @throws IOException if saving fails
	 */
	public void setProperty(String pPath, String pValue) throws IOException
	{
		setNode(pPath, pValue);
	}
	
	/**
	 * Sets whether changes are saved immediately.
	 * 
	 * @param pSaveImmediate <code>true</code> to save every change at once
	 */
	public void setSaveImmediate(boolean pSaveImmediate)
	{
		saveImmediate = pSaveImmediate;
	}
	
	/**
	 * Gets whether changes are saved immediately.
	 * 
	 * @return <code>true</code> if every change is saved at once
	 */
	public boolean isSaveImmediate()
	{
		return saveImmediate;
	}
	
	/**
	 * Writes the content to the file.
	 * 
	 * @throws IOException if writing fails
	 */
	public synchronized void save() throws IOException
	{
		// After setNode, changed is true, so getContent returns the edited content unread. Without
		// pending changes, it may reread the file first and write that back.
		createXmlWorker().write(file, getContent());
		
		changed = false;
		// Recorded after writing, so the next getContent sees the file as unchanged and does not
		// parse it again.
		lastModified = file.lastModified();
		lastLength = file.length();
	}
	
}	// UpToDateConfigFile
