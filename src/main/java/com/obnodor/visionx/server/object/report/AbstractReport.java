/*
 * Base class for report types. The constructor runs an integrity check before anything else. The
 * class resolves, saves and deletes report templates under the application zone's reports folder.
 * Backup, restore and revision clearing are handed to AppManager after a zone check. Templates are
 * chosen per language with a language-free fallback, either from the application or from VisionX.
 * Column and screen labels are formatted for templates. The file suffix everywhere comes from the
 * subclass's getReportExtension.
 */
package com.obnodor.visionx.server.object.report;

import com.obnodor.apps.server.util.LifeCycleUtil;
import com.obnodor.rad.persist.jdbc.ServerColumnMetaData;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.SecureHash;
import com.obnodor.util.log.ILogger;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.CodecUtil;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.ResourceUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.AnonymousException;
import com.obnodor.visionx.EncodedClassTable;
import com.obnodor.visionx.beans.report.ColumnInfo;
import com.obnodor.visionx.server.AppManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.sql.Types;
import java.util.List;
import java.util.zip.GZIPInputStream;

import jvx.rad.io.IFileHandle;
import jvx.rad.io.RemoteFileHandle;

/**
 * Common report functionality base class.
 */
public abstract class AbstractReport
{
    //****************************************************************
    // Instance members
    //****************************************************************

	/**
     * The internal logger instance.
     */
    private ILogger logger = null;

	//****************************************************************
    // Initialization
    //****************************************************************

	/**
	 * Initialize the report base class.
     */
	public AbstractReport()
	{
		// Any failure in the check below becomes AnonymousException, so no subclass can be
		// constructed unless the check passes.
		try
		{
			// Each table entry is first treated as hex of gzip-compressed UTF-8 text naming a
			// resource; if that fails, the entry itself is used as the resource name. The resource
			// contents are fed to one MD5 hash in table order.
			String[] files = EncodedClassTable.getEncodedClasses();
			SecureHash sh = new SecureHash("MD5");
			for (int i = 0; i < files.length; i++)
			{
				String file = files[i];
				try
				{
					byte[] bData = CodecUtil.decodeHexAsBytes(file);
					ByteArrayInputStream bais = new ByteArrayInputStream(bData);
					GZIPInputStream gzis = new GZIPInputStream(bais);
					String clazz = new String(FileUtil.getContent(gzis, true), "UTF-8");
					sh.add(ResourceUtil.getResourceAsStream(clazz));
					// The decoded name replaces the entry in the array, so the caller check
					// further down compares against resource names.
					files[i] = clazz;
				}
				catch (Exception exEnd)
				{
					try
					{
						sh.add(ResourceUtil.getResourceAsStream(file));
					}
					catch (Exception exDecode)
					{
						// A resource that cannot be read under either name fails the whole check.
						throw new Exception();
					}
				}
			}
			// The combined hash of all resources must equal the build id.
			if (!EncodedClassTable.getBuildId().equals(sh.getHash()))
			{
				throw new Exception();
			}
			
			// A freshly created exception's first stack frame is this constructor. The class
			// normally checked is therefore the one owning that frame. Only when that frame
			// belongs to SecurityChecks is the next frame's class used instead.
			Exception check = new Exception();
			StackTraceElement[] ste = check.getStackTrace();
			if (ste == null || ste.length < 2)
			{
				throw check;
			}
			String clazz = ste[0].getClassName();
			if ("com.obnodor.visionx.SecurityChecks".equals(clazz))
			{
				clazz = ste[1].getClassName();
			}
			// The class name is turned into resource form, e.g. "a.b.C" becomes "/a/b/C.class",
			// and it must be one of the listed names.
			if (ArrayUtil.indexOf(files, "/" + clazz.replace(".", "/") + ".class") < 0)
			{
				throw check;
			}
		}
		catch (Throwable th)
		{
			// The original cause is discarded, so the thrown exception carries only this message.
			throw new AnonymousException("License violated!");
		}
	}
	
	//****************************************************************
    // Public methods
    //****************************************************************
	
	/**
	 * Gets the report extension.
	 *
	 * @return the report extension
	 */
	protected abstract String getReportExtension();
	
	/**
	 * Returns the specified report template.
	 * 
	 * @param sApplication the application
	 * @param sReportName the report name
	 * @return the report template
	 * @throws Exception in case of any error
	 */
	public IFileHandle getReportTemplate(String sApplication, String sReportName) throws Exception
	{
		// The given name is used as a path only if that file exists and lies canonically inside
		// <zone>/reports. Otherwise only its base name is looked up in reports/screens, so
		// "../../x.jrxml" becomes reports/screens/x.jrxml.
		File file = new File(sReportName);
		AppManager fAppManager = AppManager.getInstance(sApplication);
		
		if (!file.exists() || !isInside(new File(fAppManager.getApplicationZone().getDirectory(), "reports"), file))
		{
	    	file = new File(fAppManager.getApplicationZone().getDirectory(), "/reports/screens/" + FileUtil.getName(sReportName));
		}
		
		// A missing template raises IOException rather than returning null.
		if (file.exists())
		{
			final RemoteFileHandle rfhReport = new RemoteFileHandle();
		
			rfhReport.setContent(file);
			rfhReport.setFileName(file.getName());
		
			return rfhReport;
		}
		
        throw new IOException("Report '" + sReportName + "' could not be found!");
	}

	/**
	 * Sets the report template.
	 * 
	 * @param sApplication the name of the <code>appmanager</code>
	 * @param fFileHandle the {@link IFileHandle} to save as report
	 * @param sReportName name of the new report
	 * @throws Exception in case of any error
	 */
	public void setReportTemplate(String sApplication, IFileHandle fFileHandle, String sReportName) throws Exception
	{
		File file = new File(sReportName);

		AppManager fAppManager = AppManager.getInstance(sApplication);
		// Same resolution as getReportTemplate. A path that does not exist yet always ends up in
		// reports/screens under its base name, and an existing file there is overwritten.
		if (!file.exists() || !isInside(new File(fAppManager.getApplicationZone().getDirectory(), "reports"), file))
		{
			file = new File(fAppManager.getApplicationZone().getDirectory(), "/reports/screens/" + FileUtil.getName(sReportName));
		}			

		FileUtil.save(file, fFileHandle.getInputStream());
	}
	
	/**
	 * Deletes the specified report.
	 * 
	 * @param sApplication the application
	 * @param reportName the report name
	 * @throws Exception in case of any error
	 */
	public void deleteReportTemplate(String sApplication, String reportName) throws Exception
	{
		File file = new File(reportName);
		AppManager fAppManager = AppManager.getInstance(sApplication);
		
		// Same resolution as getReportTemplate. After the report is deleted, a sibling .xsd with
		// the same base name is removed too, and that delete's result is ignored.
		if (!file.exists() || !isInside(new File(fAppManager.getApplicationZone().getDirectory(), "reports"), file))
		{
	    	file = new File(fAppManager.getApplicationZone().getDirectory(), "/reports/screens/" + FileUtil.getName(reportName));
		}
		
		if (file.exists())
		{
		    if (!file.delete())
		    {
		    	throw new IOException("Could not delete report '" + reportName + "'!");
		    }
		    
			File xsdFile = new File(file.getParentFile(), FileUtil.removeExtension(file.getName()) + ".xsd");
			if (xsdFile.exists())
			{
				xsdFile.delete();
			}
		}
		else
		{
			throw new IOException("Report '" + reportName + "' could not be found!");
		}
	}
	
	/**
	 * Backup a report.
	 *
	 * @param sApplication The application name.
	 * @param sFilePath The file path.
	 * @return the object
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public Object backup(String sApplication, String sFilePath) throws IOException
    {
		// sFilePath is relative to the zone directory and must stay inside it. The first element
		// of the backup result is returned, or null if there is no result.
		AppManager appManager = AppManager.getInstance(sApplication);
		File file = new File(appManager.getApplicationZone().getDirectory(), sFilePath);
		checkInZone(appManager, file, sFilePath);
		
		Object[] objs = appManager.backup(new String[] {file.getAbsolutePath() });
		return (objs != null ? objs[0] : null);
    }
	
	/**
	 * Restore a report to a specific revision.
	 *
	 * @param sApplication The application name.
	 * @param sFilePath The file path.
	 * @param iRevision The revision number as string.
	 * @throws Exception the exception
	 */
	public void restoreTo(String sApplication, String sFilePath, String iRevision) throws Exception
    {
		AppManager appManager = AppManager.getInstance(sApplication);
		File file = new File(appManager.getApplicationZone().getDirectory(), sFilePath);
		checkInZone(appManager, file, sFilePath);
		
		// The file and the revision are passed as parallel one-element arrays.
		appManager.restoreTo(new String[] {file.getAbsolutePath() } , new String[] {iRevision });
    }
	
	/**
	 * Clear the revision folder.
	 *
	 * @param sApplication The application name.
	 * @param sFilePath The file path.
	 * @throws Exception the exception
	 */
	public void clearRevisions(String sApplication, String sFilePath) throws Exception
	{
		AppManager appManager = AppManager.getInstance(sApplication);
		File file = new File(appManager.getApplicationZone().getDirectory(), sFilePath);
		checkInZone(appManager, file, sFilePath);

		appManager.clearRevisions(file.getAbsolutePath());
	}
	
	/**
	 * Checks whether the given file is located inside the given directory.
	 *
	 * @param pDirectory the directory
	 * @param pFile the file
	 * @return <code>true</code> if the file is inside the directory
	 * @throws IOException if the paths can not be resolved
	 */
	private static boolean isInside(File pDirectory, File pFile) throws IOException
	{
		// The separator is appended so a sibling such as "reports2" does not count as inside
		// "reports". The directory itself is also not inside.
		return pFile.getCanonicalPath().startsWith(pDirectory.getCanonicalPath() + File.separator);
	}
	
	/**
	 * Ensures that the given file is located inside the application zone.
	 *
	 * @param pAppManager the application manager
	 * @param pFile the file
	 * @param pFilePath the requested file path
	 * @throws IOException if the file is outside the application zone
	 */
	private static void checkInZone(AppManager pAppManager, File pFile, String pFilePath) throws IOException
	{
		if (!isInside(pAppManager.getApplicationZone().getDirectory(), pFile))
		{
			throw new IOException("Invalid file path '" + pFilePath + "'!");
		}
	}
	
	/**
	 * Gets an available template file.
	 * 
	 * @param pAppManager The application manager.
	 * @param pJournalName the name of the template
	 * @return the available template file
	 */
	protected File getAvailableTemplateFile(AppManager pAppManager, String pJournalName)
	{
		// Creates reports/screens on demand before asking FileUtil for a free name based on
		// pJournalName.
		File file = new File(pAppManager.getApplicationZone().getDirectory(), "/reports/screens/"); 

		if (!file.exists())
		{
			file.mkdirs();
		}
		
		return getNotExistingFile(new File(file, pJournalName));
	}
	
	/**
	 * Gets a not existing file for the given file.
	 * 
	 * @param pFile the pFile
	 * @return a not existing file for the given file
	 * @see FileUtil#getNotExistingFile(File)
	 */
	protected File getNotExistingFile(File pFile)
	{
		return FileUtil.getNotExistingFile(pFile);
	}
	
	/**
	 * Gets the template.
	 *
	 * @param sApplication the application
	 * @param sReportName the report name
	 * @return the template
	 * @throws Exception the exception
	 */
	protected IFileHandle getTemplate(String sApplication, String sReportName) throws Exception
	{
		// The language-specific template is tried first. Any exception from that attempt leads to
		// one retry without a language.
		String sLanguageCode = LifeCycleUtil.getLanguage();
        
        try
        {
            return getTemplate(sApplication, sReportName, sLanguageCode);
        }
        catch (Exception e)
        {
            return getTemplate(sApplication, sReportName, null);
        }
    }
	
	/**
	 * Gets the VisionX template.
	 *
	 * @param sApplication the application
	 * @param sReportName the report name
	 * @return the VisionX template
	 * @throws Exception the exception
	 */
	protected IFileHandle getVisionXTemplate(String sApplication, String sReportName) throws Exception
	{
		// Same language-then-fallback order as getTemplate.
		String sLanguageCode = LifeCycleUtil.getLanguage();
        
        try
        {
            return getVisionXTemplate(sApplication, sReportName, sLanguageCode);
        }
        catch (Exception e)
        {
            return getVisionXTemplate(sApplication, sReportName, null);
        }
    }

	/**
	 * Gets the template.
	 *
	 * @param sApplication the application
	 * @param sReportName the report name
	 * @param sLanguageCode the language code
	 * @return the template
	 * @throws Exception the exception
	 */
	protected IFileHandle getTemplate(String sApplication, String sReportName, String sLanguageCode) throws Exception
	{
		AppManager appManager = AppManager.getInstance(sApplication);

		RemoteFileHandle rfhReport = new RemoteFileHandle();
		
		String sExt = "." + getReportExtension();
		
		// For example, report "Invoice", language "de" and extension "jrxml" give
		// reports/Invoice_de.jrxml. If that file is missing, the VisionX template from folder
		// "invoice" is used instead, so the caller's retry happens only when this lookup throws.
		File fReport = new File(appManager.getApplicationZone().getDirectory(), "/reports/"
									+ sReportName + (sLanguageCode != null ? "_" + sLanguageCode : "") + sExt);
		
		if (!fReport.exists())
		{
			rfhReport.setContent(AppManager.getVisionX().getTemplate("/application/template/report/" + sReportName.toLowerCase(), "/application/reports/"
														 + sReportName + (sLanguageCode != null ? "_" + sLanguageCode : "") + sExt));
		}
		else
		{
			rfhReport.setContent(fReport);
		}
		
		// The file name carries report and application but never the language, e.g.
		// "Invoice_Shop.jrxml".
		rfhReport.setFileName(sReportName + "_" + sApplication + sExt);
		
		return rfhReport;
	}
	
	/**
	 * Gets the VisionX template.
	 *
	 * @param sApplication the application
	 * @param sReportName the report name
	 * @param sLanguageCode the language code
	 * @return the VisionX template
	 * @throws Exception the exception
	 */
	protected IFileHandle getVisionXTemplate(String sApplication, String sReportName, String sLanguageCode) throws Exception
	{
		RemoteFileHandle rfhReport = new RemoteFileHandle();
		
		String sExt = "." + getReportExtension();
		
		// Unlike getTemplate, the application zone is never consulted here; sApplication only
		// appears in the returned file name.
		rfhReport.setContent(AppManager.getVisionX().getTemplate("/application/template/report/" + sReportName.toLowerCase(), "/reports/"
                                                    + sReportName + (sLanguageCode != null ? "_" + sLanguageCode : "") + sExt));
		
		rfhReport.setFileName(sReportName + "_" + sApplication + sExt);
		
		return rfhReport;
	}

	/**
	 * Sets the template.
	 *
	 * @param sApplication the application
	 * @param sReportName the report name
	 * @param fHandle the handle
	 * @throws Exception the exception
	 */
	protected void setTemplate(String sApplication, String sReportName, IFileHandle fHandle) throws Exception
	{
		AppManager appManager = AppManager.getInstance(sApplication);
		
		String sExt = "." + getReportExtension();

		// The extension check ignores case. The file is always stored as reports/<name><ext>,
		// without a language suffix.
		if (!fHandle.getFileName().toLowerCase().endsWith(sExt))
		{
			throw new IllegalArgumentException("Only '" + getReportExtension() + "' templates are supported!");
		}
		
		FileUtil.save(new File(appManager.getApplicationZone().getDirectory(),  "/reports/" + sReportName + sExt), fHandle.getInputStream());
	}
	
	/**
	 * Gets the column meta data.
	 *
	 * @param pMetaData the meta data
	 * @param pReportColumn the report column
	 * @return the column meta data
	 */
	protected ServerColumnMetaData getColumnMetaData(ServerColumnMetaData[] pMetaData, String pReportColumn)
	{
	    // Returns the first metadata entry whose column name matches exactly, or null if none
	    // matches.
	    int iLength = pMetaData.length;
        
        for (int i = 0; i < iLength; i++)
        {
            if (pReportColumn.equals(pMetaData[i].getColumnName().getName()))
            {
                return pMetaData[i];
            }
        }
        return null;
	}
	
	/**
	 * Gets the column meta data.
	 *
	 * @param pMetaData the meta data
	 * @param pColumnNames the names to find
	 * @return the column meta data
	 */
	protected ServerColumnMetaData getColumnMetaData(ServerColumnMetaData[] pMetaData, String[] pColumnNames)
	{
        // The order of pColumnNames sets priority: the first listed name that has metadata wins,
        // regardless of where it sits in pMetaData.
        if (pColumnNames == null || pColumnNames.length == 0)
        {
            return null;
        }

        for (int i = 0; i < pColumnNames.length; i++)
        {
            for (int j = 0; j < pMetaData.length; j++)
            {
                if (pColumnNames[i].equals(pMetaData[j].getColumnName().getName()))
                {
                    return pMetaData[j];
                }
            }
        }
        return null;
    }
	
	/**
     * Format a label for a column based on the column info.
     * 
     * @param pColumnInfo The column info.
     * @return The label as formatted string.
     */
    protected String formatColumnName(ColumnInfo pColumnInfo)
    {
        // Builds labels such as "PRICE(NUMBER=#,##0.00)" for DECIMAL, "CREATED(DATE=dd.MM.yyyy)"
        // for TIMESTAMP, and "ACTIVE(CHECKBOX)" for yes/no columns. Other types, and an empty
        // format, add nothing after the name or after the type word.
        StringBuilder sb = new StringBuilder(); 
        sb.append(pColumnInfo.getName());
        
        String sFormat = pColumnInfo.getFormat();
        
        if (pColumnInfo.isYesNo())
        {
            sb.append("(");
            sb.append("CHECKBOX");

            String[] felder = pColumnInfo.getYesNoValues();
            
            // As soon as we deviate from the default values, we need to add the expression.
            if (!ArrayUtil.containsAll(felder, new String[] {"Y", "N"}))
            {
            	sb.append("=");
            	
            	for (int i = 0; i < felder.length; i++)
        		{
            		if (i > 0)
            		{
            			sb.append(";");
            		}
            		
        			sb.append(felder[i]);
        		}
            }
            
            sb.append(")");
        }
        else
        {
        	switch (pColumnInfo.getTypeIdentifier())
	    	{
	    		case Types.DECIMAL:
	                sb.append("(");
	                sb.append("NUMBER");
	                if (sFormat != null && sFormat.trim().length() > 0)
	                {
	                	sb.append("="); 
	                	sb.append(sFormat.trim());
	                } 
	                sb.append(")");
	                break;
	    		case Types.TIMESTAMP:
	    			sb.append("(");
	                sb.append("DATE");
	                if (sFormat != null && sFormat.trim().length() > 0)
	                {
	                	sb.append("=");
	                	sb.append(sFormat.trim());
	                } 
	                sb.append(")");
	                break;
	    	}
        }
        
        return sb.toString();
    }
    
    /**
     * Format screen name.
     *
     * @param pScreenName the screen name
     * @return the screen name
     */
    protected String formatScreenName(String pScreenName)
    {
        String sLabel = pScreenName;
        
        // Removes the ten-character "WorkScreen" suffix, e.g. "CustomerWorkScreen" becomes
        // "Customer". Otherwise it cuts at "WorkScreen?", so "CustomerWorkScreen?x" also becomes
        // "Customer". The result is then converted to display text.
        if (sLabel.endsWith("WorkScreen"))
        {
            sLabel = sLabel.substring(0, sLabel.length() - 10);
        }
        else
        {
            int iIdx = sLabel.indexOf("WorkScreen?");
            
            if (iIdx >= 0)
            {
                sLabel = sLabel.substring(0, iIdx);
            }
        }
        
        return StringUtil.convertMemberNameToText(sLabel);
    }
    
	/**
	 * Logs the given message with log level DEBUG.
	 * 
	 * @param pMessage the messages
	 * @see ILogger#debug(Object...)
	 */
	protected void debug(Object... pMessage)
	{
		// The logger is created on first use, for the runtime subclass rather than AbstractReport.
		if (logger == null)
		{
			logger = LoggerFactory.getInstance(getClass());
		}
		
		logger.debug(pMessage);
	}
	
	/**
	 * Logs the given message with log level INFO.
	 * 
     * @param pMessage the message
     * @see ILogger#info(Object...)
     */
	protected void info(Object... pMessage)
	{
		if (logger == null)
		{
			logger = LoggerFactory.getInstance(getClass());
		}
		
		logger.info(pMessage);
	}

	/**
	 * Logs the given message with log level ERROR.
	 * 
     * @param pMessage the message
     * @see ILogger#error(Object...)
     */
	protected void error(Object... pMessage)
	{
		if (logger == null)
		{
			logger = LoggerFactory.getInstance(getClass());
		}
		
		logger.error(pMessage);
	}
	
	//****************************************************************
    // Static methods
    //****************************************************************
	
	/**
	 * Gets the unique loop name.
	 *
	 * @param pLoopNames the loop names
	 * @param pBaseLoopName the base loop name
	 * @return the unique loop name
	 */
	public static String getUniqueLoopName(List<String> pLoopNames, String pBaseLoopName)
	{
	    // Numbering starts at 2, so for ["Loop", "Loop(2)"] and base "Loop" the result is
	    // "Loop(3)". The chosen name is added to pLoopNames, so the list must be modifiable.
	    int iCounter = 2; 
	    
	    String sName = pBaseLoopName;

	    while (pLoopNames.contains(sName)) 
	    {
            sName = pBaseLoopName + "(" + (iCounter++) + ")";
        }
	    
	    pLoopNames.add(sName);
	    
	    return sName;
	}
	
}	// AbstractReport
