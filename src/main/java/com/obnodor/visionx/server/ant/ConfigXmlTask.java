package com.obnodor.visionx.server.ant;

import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Ant-Task welcher die Applikationskonfiguration korrigiert. Setzt oder entfernt das Environment des Security-Managers.
 * 
 * 
 */
public class ConfigXmlTask extends Task
{

    //-----------------------------------------------------------------------------------------------------------------
    // Initialization
    //-----------------------------------------------------------------------------------------------------------------

	/**
	 * Creates a new instance of ConfigXmlTask.
	 */
	public ConfigXmlTask() 
	{
		super();
	}

    //-----------------------------------------------------------------------------------------------------------------
    // Interface implementation
    //-----------------------------------------------------------------------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void execute() 
	{
		if (StringUtil.isEmpty(file))
		{
			throw new BuildException("Property 'file' must be set!", getLocation());
		}
		
		XmlWorker worker = new XmlWorker();
		
		File configFile = new File(file);
		
		// Checked outside the try block, so a missing file keeps this message instead of "Can't
		// read config file!".
		if (!configFile.exists())
		{
			throw new BuildException("File '" + configFile.getAbsolutePath() + " was not found!", getLocation());
		}
		
		try
		{
			XmlNode rootNode = worker.read(configFile);
			
			boolean doWrite = false;
			
			// An empty environment removes the node. Any other value sets it.
			if (StringUtil.isEmpty(environment))
			{
				XmlNode environmentNode = rootNode.removeNode("/application/securitymanager/environment");
				doWrite = environmentNode != null;
			}
			else
			{
				//Prüfe auf Rootnode.
				String value = rootNode.getNodeValue("/application/securitymanager/environment");
				
				if (!CommonUtil.equals(environment, value))
				{
					rootNode.setNode("/application/securitymanager/environment", environment);
					doWrite = true;
				}
			}
			

			// The file is only rewritten when the environment actually changed, so an unchanged
			// config keeps its content and timestamp.
			if (doWrite)
			{
				worker.write(configFile, rootNode);			
			}
		}
		catch (Exception ex)
		{
			throw new BuildException("Can't read config file!", ex, getLocation());
		}
	}
	
	
	/** Die aktuelle Konfigurationsdatei */
    private String file;
    /** Welchen Environment-Wert enthält der Security-Manager */
    private String environment;
	
	/**
	 * Legt die Konfigurationdatei fest, die geändert werden soll.
	 * 
	 * @param pFile die Konfigurationdatei, die geändert werden soll.
	 */
	public void setFile(String pFile) {
		file = pFile;
	}
	
	/**
	 * Legt den Wert für das Environment des Security-Managers fest.
	 * 
	 * @param pEnvironment Wert für das Environment.
	 */
	public void setEnvironment(String pEnvironment) {
		environment = pEnvironment;
	}
	
}
