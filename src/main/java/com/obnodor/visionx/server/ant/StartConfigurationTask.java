package com.obnodor.visionx.server.ant;

import com.obnodor.apps.server.util.ServerUtil;
import com.obnodor.util.type.DateUtil;
import com.obnodor.util.type.FileUtil;
import com.obnodor.visionx.persist.ApplicationStorage;
import com.obnodor.visionx.server.AppManager;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

/**
 * Der <code>StartConfigurationTask</code> passt die Einstellungen in der jnlp oder html Datei fuer das Starten einer Anwendung an.
 * Hierbei wird der codebase Eintrag gesetzt und der jnlp_href wird einzigartig gemacht.
 */
public class StartConfigurationTask extends Task
{

	/** Name der Datei, welche untersucht werden soll. */
	private String file;

	/** Ausgabedatei. */
	private String toFile;

	/** Die codeBase. */
	private String codebase;

	/** Name der Anwendung. */
	private String applicationName;
	
	/** Flag whether jnlp_href should be unique or not. */
	private boolean uniqueJnlpHref = false;
	
	@Override
	public void execute()
	{
		// checkParameters also normalizes codebase, so it must run before the codebase is used.
		checkParameters();

		String strFileIn = file;
		String strFileResult;

		if (toFile != null)
		{
			strFileResult = toFile;
		}
		else
		{
			strFileResult = strFileIn;
		}

		File fFileResult = new File(strFileResult);

		try
		{
			// JNLP files only get the codebase set; applicationName is needed only for HTML.
			if (file.toLowerCase().endsWith(".jnlp"))
			{
				ServerUtil.setJnlpServer(strFileIn, strFileResult, codebase);
			}
			else
			{
				//load application
				
				AppManager appManager = AppManager.getInstance(this.applicationName);
				
				//html
				StringBuilder content = new StringBuilder(new String(FileUtil.getContent(strFileIn)));
				
				//set separate jvm by application properties
				ApplicationStorage.replaceAttrib(content, "separate_jvm", Boolean.toString(Boolean.parseBoolean(appManager.getApplicationZone().getProperty("/application/html/separateJVM", "true"))));
				
				//unique jnlp_href
				if (uniqueJnlpHref)
				{
				    String sJnlpHref = ApplicationStorage.getAttrib(content, "jnlp_href");
				    
				    // With no or an empty jnlp_href nothing is changed.
				    if (sJnlpHref != null && sJnlpHref.length() > 0)
				    {
    				    //remove old parameter
    				    int iIndex = sJnlpHref.indexOf("?");
    				    
    				    // Any old query string is cut off, so repeated runs keep a single install
    				    // parameter.
    				    if (iIndex >= 0)
    				    {
    				        sJnlpHref = sJnlpHref.substring(0, iIndex);
    				    }
    				    
    				    // The timestamp changes the URL on every run, down to the second, so
    				    // clients do not reuse a cached JNLP.
    				    ApplicationStorage.replaceAttrib(content, "jnlp_href", sJnlpHref + "?install=" + DateUtil.format(System.currentTimeMillis(), "ddMMyyyy_HHmmss"));
				    }
				}
				
				FileUtil.save(fFileResult, content.toString().getBytes());
			}
		}
		catch (Exception e)
		{
			throw new BuildException(e, this.getLocation());
		}
	}

	/**
	 * Prueft die Parameter, die dieser Task benoetigt.
	 * 
	 * @throws BuildException
	 *             falls ein Parameter nicht vorhanden ist
	 */
	protected void checkParameters()
	{
		if (file == null)
		{
			throw new BuildException("Property 'file' must be set!", getLocation());
		}

		String strFileLower = file.toLowerCase();
		if (!strFileLower.endsWith(".jnlp") && !strFileLower.endsWith(".html"))
		{
			throw new BuildException("Only 'jnlp' and 'html' files are supported!", getLocation());
		}
		
		if (codebase == null)
		{
			throw new BuildException("Property 'codeBase' must be set!", getLocation());
		}
		
		if (!codebase.endsWith("/"))
		{
			codebase += "/";
		}
		
		String strCodeBaseLower = codebase.toLowerCase();
		if (!strCodeBaseLower.startsWith("http:") && !strCodeBaseLower.startsWith("https:"))
		{
			codebase = "http://" + codebase;
		}
		
		if (applicationName == null)
		{
			throw new BuildException("Property 'applicationName' must be set!", getLocation());
		}
	}

	/**
	 * Setzt den Namen der Input jnlp Datei.
	 * 
	 * @param pFile
	 *            Name der Input jnlp Datei
	 */
	public void setFile(String pFile)
	{
		this.file = pFile;
	}

	/**
	 * Setzt den Namen der Ausgabedatei.
	 * 
	 * @param pFile
	 *            Name der Ausgabedatei
	 */
	public void setTofile(String pFile)
	{
		this.toFile = pFile;
	}

	
	/**
	 * Der neue codeBase Eintrag
	 * 
	 * @param pCodeBase
	 *            der neue Eintrag
	 */
	public void setCodebase(String pCodeBase)
	{
		this.codebase = pCodeBase;
	}

	/**
	 * Setzt den Namen der Applikation
	 * 
	 * @param pName
	 *            Name der Applikation
	 */
	public void setApplicationName(String pName)
	{
		this.applicationName = pName;
	}
	
	/**
	 * Sets whether jnlp_href should be unique or not.
	 * 
	 * @param pFlag unique flag
	 */
	public void setUniqueJnlpHref(boolean pFlag)
	{
	    this.uniqueJnlpHref = pFlag;
	}
	
}
