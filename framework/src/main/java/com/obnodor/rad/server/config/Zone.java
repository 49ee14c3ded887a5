/*
 * Base for a configuration backed by one config file; reads and writes delegate to an
 * UpToDateConfigFile. Its anonymous subclass is created here so that every worker it makes for
 * reading or saving picks up the zone's current set of encrypted paths. A path added later
 * therefore affects the next save without a new file object. getProperty is the single read hook:
 * ApplicationZone overrides it, and the two-argument form calls it, so defaults apply only after
 * any fallback.
 */
package com.obnodor.rad.server.config;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;

import jvx.rad.server.IConfiguration;

/**
 * A <code>Zone</code> is a configuration area: the config.xml of the server or of an application.
 * Nodes added with {@link #addEncryptedNode(String)} are written encrypted.
 */
public abstract class Zone implements IConfiguration
{
	/** the config file. */
	private final UpToDateConfigFile configFile;
	
	/** the paths of the nodes written encrypted. */
	private final Set<String> encryptedNodes = new LinkedHashSet<String>();
	
	/**
	 * Creates a new <code>Zone</code>.
	 * 
	 * @param pFile the config file
	 */
	protected Zone(File pFile)
	{
		configFile = new UpToDateConfigFile(pFile)
		{
			/**
			 * Creates the worker that writes the encrypted nodes of the zone encrypted.
			 * 
			 * @return the xml worker
			 */
			@Override
			public XmlWorker createXmlWorker()
			{
				XmlWorker worker = super.createXmlWorker();
				
				// Locked on the set because addEncryptedNode may add a path while a save iterates.
				// The LinkedHashSet applies paths in the order they were added.
				synchronized (encryptedNodes)
				{
					for (String sPath : encryptedNodes)
					{
						worker.setEncrypted(sPath, true);
					}
				}
				
				return worker;
			}
		};
	}
	
	/**
	 * Gets the config file.
	 * 
	 * @return the file
	 */
	public File getFile()
	{
		return configFile.getFile();
	}
	
	/**
	 * Gets the config file of the zone, for direct reads and changes. It writes the nodes added with
	 * {@link #addEncryptedNode(String)} encrypted; changes made through it are saved at once if {@link #isSaveImmediate()}.
	 * 
	 * @return the config file
	 */
	public UpToDateConfigFile getConfigFile()
	{
		return configFile;
	}
	
	/**
	 * Gets the directory of the config file.
	 * 
	 * @return the directory
	 */
	public File getDirectory()
	{
		// Made absolute first because a bare relative name has no parent. For example, new
		// File("config.xml").getParentFile() is null, whereas the absolute form yields the working
		// directory.
		return configFile.getFile().getAbsoluteFile().getParentFile();
	}
	
	/**
	 * Gets whether the config file exists.
	 * 
	 * @return <code>true</code> if valid
	 */
	public boolean isValid()
	{
		// Checked on each call, so a file created later makes the zone valid without a reload.
		return configFile.getFile().exists();
	}
	
	/**
	 * Gets this zone as configuration.
	 * 
	 * @return the configuration
	 */
	public IConfiguration getConfig()
	{
		return this;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String getProperty(String pName)
	{
		return configFile.getProperty(pName);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String getProperty(String pName, String pDefault)
	{
		// Calls the overridable getProperty, so for an ApplicationZone the default applies only
		// when neither the application nor the server sets the value.
		String sValue = getProperty(pName);
		
		return sValue == null ? pDefault : sValue;
	}
	
	/**
	 * Gets a node.
	 * 
	 * @param pPath the path
	 * @return the node, or <code>null</code>
	 */
	public XmlNode getNode(String pPath)
	{
		return configFile.getNode(pPath);
	}
	
	/**
	 * Gets all nodes of a path.
	 * 
	 * @param pPath the path
	 * @return the nodes
	 */
	public List<XmlNode> getNodes(String pPath)
	{
		return configFile.getNodes(pPath);
	}
	
	/**
	 * Sets a node: an {@link XmlNode} replaces the node, <code>null</code> removes it, any other
	 * value becomes the node value. Saved at once if {@link #isSaveImmediate()}.
	 * 
	 * @param pPath the path
	 * @param pValue the node, value or <code>null</code>
	 * @throws IOException if saving fails
	 */
	public void setNode(String pPath, Object pValue) throws IOException
	{
		// A save triggered here goes through the overridden worker, so the encrypted paths are
		// written encrypted.
		configFile.setNode(pPath, pValue);
	}
	
	/**
	 * Sets the value of a node; <code>null</code> removes it. Saved at once if {@link #isSaveImmediate()}.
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
	 * Writes the config file.
	 * 
	 * @throws IOException if writing fails
	 */
	public void save() throws IOException
	{
		configFile.save();
	}
	
	/**
	 * Reads the config file again; unsaved changes are lost.
	 */
	public void reload()
	{
		configFile.reload();
	}
	
	/**
	 * Adds a node path whose content is written encrypted.
	 * 
	 * @param pPath the path
	 */
	public void addEncryptedNode(String pPath)
	{
		synchronized (encryptedNodes)
		{
			// Takes effect at the next save; values already on disk are rewritten only then.
			encryptedNodes.add(pPath);
		}
	}
	
	/**
	 * Sets whether changes are saved immediately.
	 * 
	 * @param pSaveImmediate <code>true</code> to save every change at once
	 */
	public void setSaveImmediate(boolean pSaveImmediate)
	{
		configFile.setSaveImmediate(pSaveImmediate);
	}
	
	/**
	 * Gets whether changes are saved immediately.
	 * 
	 * @return <code>true</code> if every change is saved at once
	 */
	public boolean isSaveImmediate()
	{
		return configFile.isSaveImmediate();
	}
	
}	// Zone
