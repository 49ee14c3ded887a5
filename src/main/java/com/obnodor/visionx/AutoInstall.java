package com.obnodor.visionx;

import com.obnodor.rad.persist.jdbc.DBCredentials;
import com.obnodor.rad.server.config.ApplicationZone;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.rad.server.http.rest.service.AbstractCustomService;
import com.obnodor.rad.server.http.rest.service.ICustomServicePostDelegate;
import com.obnodor.rad.server.http.rest.service.UserService;
import com.obnodor.rad.server.security.AbstractDBSecurityManager;
import com.obnodor.util.Execute;
import com.obnodor.util.FileSearch;
import com.obnodor.util.ObjectCache;
import com.obnodor.util.ThreadHandler;
import com.obnodor.util.log.ILogger;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.DateUtil;
import com.obnodor.util.type.ExceptionUtil;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.ResourceUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.persist.db.DBManipulation;
import com.obnodor.visionx.server.object.BaseDatabase;
import com.obnodor.visionx.util.HeadlessUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

import jvx.rad.io.RemoteFileHandle;

import org.restlet.data.Form;

/**
 * The AutoInstall is a restlet extension which just installs a database schema from a given schema and data definition.
 * 
 */
@WebListener
public class AutoInstall implements ServletContextListener, ICustomServicePostDelegate
{
	/** the action for exporting the database. */
	public static final String ACTION_EXPORT_DB = "doExportDB";

	/** the action for getting the exported database. */
	public static final String ACTION_GET_EXPORT = "doGetExportDB";

	/** the action for checking the export status. */
	public static final String ACTION_EXPORT_STATUS = "doCheckExportStatus";

	/** the action for importing the database. */
	public static final String ACTION_IMPORT_DB = "doImportDB";

	/** the action for creating a database dump. */
	public static final String ACTION_DUMP_DB = "doDumpDB";

	/** the action for getting the database dump. */
	public static final String ACTION_GET_DUMP = "doGetDumpDB";

	/** the action for checking the dump status. */
	public static final String ACTION_DUMP_STATUS = "doCheckDumpStatus";

	/** the action for importing a database dump. */
	public static final String ACTION_IMPORT_DB_DUMP = "doImportDBDump";

	/** the action for clearing the database. */
	public static final String ACTION_CLEAR_DB = "doClearDB";

	/** the action for updating the ProjX data. */
	public static final String ACTION_UPDATE_PROJX = "doUpdateProjXData";

	/** the action for checking the install status. */
	public static final String ACTION_INSTALL_STATUS = "doCheckInstallStatus";

	/** the action for merging the structure. */
	public static final String ACTION_MERGE_STRUCTURE = "doMergeStructure";
	
	/** logging object */
	private ILogger logger = null;

	/** The key for start file upload method*/
	public static final String ACTION_START_FILE_UPLOAD = "doStartFileUpload";
	
	/** the schema definition. */
	private String sSchemaDef;

	/** the data definition. */
	private String sDataDef;

	/** the used application name. */
	private String sAppName;

	/** <code>true</code>, when context initialized was called. */
	private boolean bInitialized = false;
	/** the install status. */
	private String sInstallStatus = "NOT_STARTED";

	/** the dump status. */
	private String sDumpStatus = "NOT_STARTED";

	/** the export status. */
	private String sExportStatus = "NOT_STARTED";

	/** the created database dump file. */
	private File fileDump;

	/** the resulting combined zip file. */
	private File fiExportZip;

	/** the name of this class. */
	public static final String NAME = AutoInstall.class.getSimpleName();
	
	/** The version of this class */
	public static final String VERSION = "1.0";

	/**
	 * Main entry-point to install from schema and data definition.
	 * 
	 * @param pArgs the command line arguments.
	 * @throws Exception if installation fails.
	 */
	public static void main(String[] pArgs) throws Exception
	{
		// At least the schema and data resources are required; a third argument, when given,
		// selects the application, otherwise it is resolved from the configuration.
		if (pArgs.length < 2)
		{
			System.out.println("Usage: java -jar AutoInstall schemaDefinitionResource dataDefinitionResource [appName]");
			System.out.println();
			System.exit(1);
		}

		AutoInstall install = new AutoInstall();
		install.setSchemaDefinition(pArgs[0]);
		install.setDataDefinition(pArgs[1]);
		
		if (pArgs.length > 2)
		{
			install.setApplicationName(pArgs[2]);
		}
		
		install.install();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void contextInitialized(ServletContextEvent evt)
	{
		// Auto-install runs only once and never when an embedded server URL is set; bInitialized
		// also guards contextDestroyed, so services are unregistered only if they were registered
		// here.
		if (   HeadlessUtil.getEmbeddedServerURL() == null
			&& !bInitialized)
		{
			bInitialized = true;

			// An empty init parameter leaves sAppName unset, so getApplicationNameIntern falls
			// back to the single visible application.
			String sAppName = evt.getServletContext().getInitParameter("dbautoinstall.applicationName");
			
			if (!StringUtil.isEmpty(sAppName))
			{
				setApplicationName(sAppName);
			}

			String sTmp = evt.getServletContext().getInitParameter("dbautoinstall.schema");
			if (StringUtil.isEmpty(sTmp))
			{
				setSchemaDefinition("/autoinstall/db_default.xml");
			}
			else
			{
				setSchemaDefinition(sTmp);
			}

			sTmp = evt.getServletContext().getInitParameter("dbautoinstall.data");
			if (StringUtil.isEmpty(sTmp))
			{
				setDataDefinition("/autoinstall/db_default.dbd");
			}
			else
			{
				setDataDefinition(sTmp);
			}

			// Every action is registered under the same application name, and contextDestroyed
			// must unregister exactly this list.
			UserService.register(getApplicationNameIntern(), ACTION_EXPORT_DB, this);
 			UserService.register(getApplicationNameIntern(), ACTION_EXPORT_STATUS, this);
			UserService.register(getApplicationNameIntern(), ACTION_GET_EXPORT, this);
			UserService.register(getApplicationNameIntern(), ACTION_IMPORT_DB, this);
			UserService.register(getApplicationNameIntern(), ACTION_CLEAR_DB, this);
			UserService.register(getApplicationNameIntern(), ACTION_DUMP_DB, this);
			UserService.register(getApplicationNameIntern(), ACTION_DUMP_STATUS, this);
			UserService.register(getApplicationNameIntern(), ACTION_GET_DUMP, this);
			UserService.register(getApplicationNameIntern(), ACTION_IMPORT_DB_DUMP, this);
			UserService.register(getApplicationNameIntern(), ACTION_INSTALL_STATUS, this);
			UserService.register(getApplicationNameIntern(), ACTION_MERGE_STRUCTURE, this);
			UserService.register(getApplicationNameIntern(), ACTION_UPDATE_PROJX, this);
			UserService.register(getApplicationNameIntern(), ACTION_START_FILE_UPLOAD, this);
			
			// Boolean.valueOf returns false for a missing parameter, so auto-install is on unless
			// disableAutoInstall is explicitly "true".
			if (Boolean.valueOf(evt.getServletContext().getInitParameter("disableAutoInstall")) == false)
			{
				DBManipulation manipulation = null;
				
				try
				{
					DBCredentials dbCredentials = AbstractDBSecurityManager.getCredentials(Configuration.getApplicationZone(getApplicationNameIntern()).getConfig());
	
					manipulation = DBManipulation.getDBManipulationFromUrlAndUsername(
							dbCredentials.getUrl(), 
							dbCredentials.getUserName(), 
							dbCredentials.getPassword());
					
					// The WORKSCREENS table, looked up in upper and lower case, is the marker for
					// an installed schema; only when it is absent is the database treated as empty
					// and installed.
					List tables = manipulation.getTablesAndViews(manipulation.getDefaultSchema(), new String[] {"WORKSCREENS", "workscreens"});
					
					if (tables == null || tables.size() == 0)
					{
						// The install runs on its own thread so context startup is not blocked;
						// install() records its outcome in sInstallStatus, which
						// doCheckInstallStatus returns.
						ThreadHandler.start(new Runnable()
						{
							@Override
							public void run()
							{
								try
								{
									install();
								}
								catch (Exception e)
								{
									error(e);
								}
							}
						});
					}
					else
					{
						info("DB auto-install: Won't install database because schema is not empty!");
					}
				}
				catch (Exception e)
				{
					CommonUtil.close(manipulation);
					// A failure while checking the database is stored as the install status, so it
					// can be read through doCheckInstallStatus instead of stopping startup.
					this.sInstallStatus = ExceptionUtil.dump(e, true);
				}
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void contextDestroyed(ServletContextEvent pEvent)
	{
		if (   bInitialized)
		{
			UserService.unregister(getApplicationNameIntern(), ACTION_EXPORT_DB, this);
			UserService.unregister(getApplicationNameIntern(), ACTION_EXPORT_STATUS, this);
			UserService.unregister(getApplicationNameIntern(), ACTION_GET_EXPORT, this);
			UserService.unregister(getApplicationNameIntern(), ACTION_IMPORT_DB, this);
			UserService.unregister(getApplicationNameIntern(), ACTION_CLEAR_DB, this);
			UserService.unregister(getApplicationNameIntern(), ACTION_DUMP_DB, this);
			UserService.unregister(getApplicationNameIntern(), ACTION_DUMP_STATUS, this);
			UserService.unregister(getApplicationNameIntern(), ACTION_GET_DUMP, this);
			UserService.unregister(getApplicationNameIntern(), ACTION_IMPORT_DB_DUMP, this);
			UserService.unregister(getApplicationNameIntern(), ACTION_INSTALL_STATUS, this);
			UserService.unregister(getApplicationNameIntern(), ACTION_MERGE_STRUCTURE, this);
			UserService.unregister(getApplicationNameIntern(), ACTION_UPDATE_PROJX, this);
			UserService.unregister(getApplicationNameIntern(), ACTION_START_FILE_UPLOAD, this);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object call(final AbstractCustomService pService, String pServicePath, final String pPathInfo, String pBody, final Map<String, Object> pValue) throws Throwable
	{
		// 1. login
		final String sUser = (String)pValue.get("username");
		String sPassword = (String)pValue.get("password");

		String sTmpAppName = getApplicationNameIntern();
		ApplicationZone appZoneByName = Configuration.getApplicationZone(sTmpAppName);
		String sManagerUsername = appZoneByName.getProperty("/application/dbmanager/username");
		String sManagerPassword = appZoneByName.getProperty("/application/dbmanager/password");

		// Both values must be non-empty, so an application without configured manager credentials
		// never authenticates.
		if (   StringUtil.isEmpty(sUser) == false
			&& StringUtil.isEmpty(sPassword) == false
			&& CommonUtil.equals(sUser, sManagerUsername)
			&& CommonUtil.equals(sPassword, sManagerPassword))
		{
			// 2. do action
			DBCredentials dbCredentials = AbstractDBSecurityManager.getCredentials(appZoneByName.getConfig());

			// The connection is opened before dispatch; actions that hand it to a background task
			// rely on that task to close it.
			final DBManipulation manipulation = DBManipulation.getDBManipulationFromUrlAndUsername(
					dbCredentials.getUrl(), 
					dbCredentials.getUserName(), 
					dbCredentials.getPassword());
			
			if (pPathInfo.equals(ACTION_CLEAR_DB))
			{
				info("DB auto-install: clear database with user: " + sUser);

 				try
				{
					manipulation.dropAllTablesAndViews(manipulation.getDefaultSchema());
				}
				finally
				{
					manipulation.close();
				}

				info("DB auto-install: clear database - done!");

				return null;
			}
			else if (pPathInfo.equals(ACTION_EXPORT_DB))
			{
				// sExportStatus is set to "RUNNING" only inside the started thread, so this check
				// rejects a new export only once the previous one has begun.
				if ("RUNNING".equals(sExportStatus))
				{
					throw new IllegalStateException("A DB export is already running, wait a minute.");
				}
				
				ThreadHandler.start(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							sExportStatus = "RUNNING";
							
							exportDB(pService, sUser, manipulation);
							
							sExportStatus = "OK";
						}
						catch (Exception e)
						{
							sExportStatus = ExceptionUtil.dump(e, true);
							
							error(e);
						}
					}
				});

				return null;
			}
			else if (pPathInfo.equals(ACTION_EXPORT_STATUS))
			{
				CommonUtil.close(manipulation);
				return sExportStatus;
			}
			else if (pPathInfo.equals(ACTION_GET_EXPORT))
			{
				// Returns the file of the most recent export; it is only complete after
				// doCheckExportStatus reports "OK".
				CommonUtil.close(manipulation);
				return new RemoteFileHandle(fiExportZip);
			}
			else if (pPathInfo.equals(ACTION_DUMP_DB) || pPathInfo.equals(ACTION_IMPORT_DB_DUMP))
			{
				// Dumps and uploaded dump files share the dbdump folder below the JVM temp
				// directory.
				File fiDumpDir = new File(System.getProperty("java.io.tmpdir"), "/dbdump");
				fiDumpDir.mkdirs();

				// The timestamp keeps file names unique per second, in the form
				// app_dd_MM_yyyy_HH_mm_ss.
				final String sDate = DateUtil.format(DateUtil.getCurrentDate(), "dd_MM_yyyy_HH_mm_ss");

				String sAppName = getApplicationNameIntern().toLowerCase();
				String sUrl = dbCredentials.getUrl();
				sUrl = sUrl.substring(sUrl.indexOf("//") + 2);

				String[] sUrlParts = sUrl.split(":");
				String[] sUrlPortParts = sUrlParts[sUrlParts.length - 1].split("/");

				final String sHost = sUrlParts.length > 1 ? sUrlParts[0] : sUrlPortParts[0];
				final String sPort = sUrlParts.length > 1 ? sUrlPortParts[0] : null;
				final String sDatabaseName = sUrlPortParts[1];
				
				if (pPathInfo.equals(ACTION_DUMP_DB))
				{
					CommonUtil.close(manipulation);
					if ("RUNNING".equals(sDumpStatus))
					{
						throw new IllegalStateException("A DB dump creation is already running, wait a minute.");
					}
					
					ThreadHandler.start(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								sDumpStatus = "RUNNING";
								
								createDbDump(sUser, dbCredentials, fiDumpDir, sDate, sHost, sPort, sDatabaseName);
								
								sDumpStatus = "OK";
							}
							catch (Exception e)
							{
								sDumpStatus = ExceptionUtil.dump(e, true);
								
								error(e);
							}
						}
					});
				}
				else // ACTION_IMPORT_DB_DUMP
				{
					// The import has no status of its own; failures are only logged.
					ThreadHandler.start(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								importDbDump(pValue, sUser, dbCredentials, manipulation, fiDumpDir, sDate, sHost, sPort, sDatabaseName);
							}
							catch (Exception e)
							{
								error(e);
							}
						}
					});
				}

				return null;
			}
			else if (pPathInfo.equals(ACTION_INSTALL_STATUS))
			{
				CommonUtil.close(manipulation);
				return sInstallStatus;
			}
			else if (pPathInfo.equals(ACTION_DUMP_STATUS))
			{
				CommonUtil.close(manipulation);
				return sDumpStatus;
			}
			else if (pPathInfo.equals(ACTION_GET_DUMP))
			{
				// Returns the most recent dump file; it is only complete after doCheckDumpStatus
				// reports "OK".
				CommonUtil.close(manipulation);
				return new RemoteFileHandle(fileDump);
			}
			else if (pPathInfo.equals(ACTION_MERGE_STRUCTURE))
			{
				info("DB auto-install: merge database schema with user: " + sUser);
				CommonUtil.close(manipulation);

				// SCHEMA_KEY must be a key returned by doStartFileUpload whose file was uploaded
				// before the cache entry expired.
				final RemoteFileHandle rfhSchema = (RemoteFileHandle)ObjectCache.get((String)pValue.get("SCHEMA_KEY"));
				
				ThreadHandler.start(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							merge(rfhSchema.getInputStream());
						}
						catch (Exception e)
						{
							error(e);
						}
					}
				});
				
				return null;
			}
			else if (pPathInfo.equals(ACTION_UPDATE_PROJX))
			{
				info("DB auto-install: update projx data with user: " + sUser);
				CommonUtil.close(manipulation);
				
				final RemoteFileHandle rfhData = (RemoteFileHandle)ObjectCache.get((String)pValue.get("DATA_KEY"));

				ThreadHandler.start(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							updateProjX(rfhData.getInputStream());
						}
						catch (Exception e)
						{
							error(e);
						}
					}
				});
				
				return null;
			}
			else if (pPathInfo.equals(ACTION_IMPORT_DB))
			{
				info("DB auto-install: import database with user: " + sUser);
				CommonUtil.close(manipulation);

				String sSchemaKey = (String)pValue.get("SCHEMA_KEY");
				String sDataKey   = (String)pValue.get("DATA_KEY");

				final RemoteFileHandle rfhSchema = (RemoteFileHandle)ObjectCache.get(sSchemaKey);
				final RemoteFileHandle rfhData   = (RemoteFileHandle)ObjectCache.get(sDataKey);

				// Both uploads must still be in the cache; otherwise nothing is installed and the
				// failure is reported through the install status.
				if (rfhSchema != null && rfhData != null)
				{
					ThreadHandler.start(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								install(rfhSchema.getInputStream(), rfhData.getInputStream());
							}
							catch (Exception e)
							{
								error(e);
							}
						}
					});
					
					return null;
				}
				else
				{
					sInstallStatus = ExceptionUtil.dump(new Exception("Upload of files required for database import failed."), true);
					
					return null;
				}
			}
			// returns the cache key of a new remote file handle for uploading a file
			else if (pPathInfo.equals(ACTION_START_FILE_UPLOAD))
			{
				CommonUtil.close(manipulation);
				String sFileName = (String)pValue.get("FILENAME");
				RemoteFileHandle fileHandle = new RemoteFileHandle(sFileName);
				// The cache entry lives 20 seconds, enough for the client to start the upload; the
				// handle itself times out after 1 * 1000 * 60 * 30 = 1,800,000 ms, i.e. 30
				// minutes.
				String sKey = (String)ObjectCache.put(fileHandle, 20 * 1000L); //20 sec timeout
				fileHandle.setObjectCacheKey(sKey);
				fileHandle.setTimeout(1 * 1000 * 60 * 30); //30 min timeout
				
				info("Remote file handle created for file: " + sFileName);
				// The key is returned as bytes so the client can pass it back as SCHEMA_KEY,
				// DATA_KEY or IMPORT_DUMP_KEY.
				return sKey.getBytes();
			}
			else
			{
				CommonUtil.close(manipulation);
				error("DB auto-install: invalid action path");
				
				throw new SecurityException("Invalid action path!");
			}
		}
		else
		{
			error("DB auto-install: authentication failed for service '" + pPathInfo + "' and username '" + sUser + "'!");
			
			throw new SecurityException("Authentication failed!");
		}
	}
	
	/**
	 * Exports the database structure and/or data into a zip file.
	 * 
	 * @param pService the parent service.
	 * @param pUser the used user.
	 * @param pManipulation the db manipulation.
	 * @throws Exception if fails.
	 */
	private void exportDB(AbstractCustomService pService, String pUser, DBManipulation pManipulation) throws Exception
	{
		info("DB auto-install: export database with user: " + pUser);

		try
		{
			File fiExport = new File(System.getProperty("java.io.tmpdir"), "/dbexport");
			fiExport.mkdirs();

			new FileSearch().search(fiExport, false, "*.zip");
			
			String sDate = DateUtil.format(DateUtil.getCurrentDate(), "dd_MM_yyyy_HH_mm_ss");
			String sAppName = getApplicationNameIntern().toLowerCase();
			
			Form form = pService.getQuery();
			
			File fiDefaultXML = null;
			
			String sNoStructureXML = form.getFirstValue("noStructure");
			
			// The structure is exported unless the query parameter noStructure is exactly a true
			// value; the same rule applies to noData.
			if (StringUtil.isEmpty(sNoStructureXML) || Boolean.parseBoolean(sNoStructureXML) == false)
			{
				fiDefaultXML = new File(fiExport, "/db_default.xml");

				FileOutputStream fos = new FileOutputStream(fiDefaultXML);
				try
				{
					pManipulation.exportStructureXML(fos, pManipulation.getDefaultSchema(), false);
				}
				finally
				{
					fos = CommonUtil.close(fos);
				}
			}

			File fiDefaultDBD = null;
			
			String sNoData = form.getFirstValue("noData");
			
			if (StringUtil.isEmpty(sNoData) || Boolean.parseBoolean(sNoData) == false)
			{
				fiDefaultDBD = new File(fiExport, "/db_default.dbd");
	
				FileOutputStream fos = new FileOutputStream(fiDefaultDBD);
				try
				{
					pManipulation.exportData(fos, pManipulation.getDefaultSchema(), null);
				}
				finally
				{
					fos = CommonUtil.close(fos);
				}
			}
			
			// The zip name uses the lower-cased application name and the timestamp, e.g.
			// "myapp_<timestamp>.zip".
			fiExportZip = new File(fiExport, "/" + sAppName +  "_" + sDate + ".zip");
			
 			FileOutputStream fos = new FileOutputStream(fiExportZip);

 			try
 			{
				// With both noStructure and noData set, the zip file is created but nothing is
				// written into it.
				if (fiDefaultXML != null && fiDefaultDBD != null)
				{
					FileUtil.zip(fos, ZipOutputStream.DEFLATED, fiDefaultXML, fiDefaultDBD);
				}
				else if (fiDefaultXML != null)
				{
					FileUtil.zip(fos, ZipOutputStream.DEFLATED, fiDefaultXML);
				}
				else if (fiDefaultDBD != null)
				{
					FileUtil.zip(fos, ZipOutputStream.DEFLATED, fiDefaultDBD);
				}
 		   }
 		   finally
 		   {
 			  // The intermediate xml and dbd files are removed once zipped, so only the zip
 			  // remains in the export folder.
 			  fos = CommonUtil.close(fos);
 			  
 			  if (fiDefaultXML != null)
 			  {
 			  	FileUtil.delete(fiDefaultXML);
 			  }
 			  
 			  if (fiDefaultDBD != null)
 			  {
 			  	FileUtil.delete(fiDefaultDBD);
 			  }
 		   }
			
			info("DB auto-install: export database - done!");
		}
		finally
		{
			// This method owns the connection passed from call and closes it, even on failure.
			pManipulation.close();
		}
	}
	
	/**
	 * Sets the used application name to pAppName.
	 * 
	 * @param pAppName the application name to set.
	 */
	public void setApplicationName(String pAppName)
	{
		sAppName = pAppName;
	}
	
	/**
	 * Gets the used application name.
	 * 
	 * @return the used application name.
	 */
	public String getApplicationName()
	{
		return sAppName;
	}
	
	/**
	 * Gets the application name.
	 * 
	 * @return the application name.
	 */
	private String getApplicationNameIntern()
	{
		// An explicitly set name wins; otherwise exactly one visible application must exist, and
		// zero or several throw.
		if (sAppName != null)
		{
			return sAppName;
		}
		
		List<String> lsNames = Configuration.listApplicationNames(Configuration.ApplicationListOption.Visible);
		
		if (lsNames.size() == 1)
		{
			return lsNames.get(0);
		}
		else
		{
			throw new IllegalStateException("Application name unknown and number of found applications is: " + lsNames.size());
		}
	}
	
	/**
	 * Sets the data definition resource.
	 * 
	 * @param pDataDef the data definition resource.
	 */
	public void setDataDefinition(String pDataDef)
	{
		sDataDef = pDataDef;
	}
	
	/**
	 * Gets the data definition resource.
	 * 
	 * @return the data definition resource.
	 */
	public String getDataDefinition()
	{
		return sDataDef;
	}

	/**
	 * Sets the schema definition resource.
	 * 
	 * @param pSchemaDef the schema definition resource.
	 */
	public void setSchemaDefinition(String pSchemaDef)
	{
		sSchemaDef = pSchemaDef;
	}
	
	/**
	 * Gets the schema definition resource.
	 * 
	 * @return the schema definition resource.
	 */
	public String getSchemaDefinition()
	{
		return sSchemaDef;
	}
	
	/**
	 * Installs the defined schema and data file.
	 * 
	 * @throws Exception if installation fails.
	 */
	public void install() throws Exception
	{
		// The definitions are read as resources.
		install(ResourceUtil.getResourceAsStream(sSchemaDef), ResourceUtil.getResourceAsStream(sDataDef));
	}
	
	/**
	 * Installs the streams, first the schema, then the data. You can also give <code>null</code> as one stream
	 * so you can just install data or just the schema.
	 * <p>
	 * Be aware: if you only give a data file then the data of the tables contained in the data file
	 * will be deleted before the import.
	 * 
	 * @param pSchemaStream the schema file input stream.
	 * @param pDataStream the data file input stream.
	 * @throws Exception if any error occurs.
	 */
	public void install(InputStream pSchemaStream, InputStream pDataStream) throws Exception
	{
		DBCredentials dbCredentials =
			AbstractDBSecurityManager.getCredentials(Configuration.getApplicationZone(getApplicationNameIntern()).getConfig());

		DBManipulation manipulation = DBManipulation.getDBManipulationFromUrlAndUsername(
				dbCredentials.getUrl(), 
				dbCredentials.getUserName(), 
				dbCredentials.getPassword());
			
		try
		{
			sInstallStatus = "RUNNING";
			long lTimeStart;

			if (pSchemaStream != null)
			{
				try
				{
					info("DB auto-install: import structure!");
					
					lTimeStart = System.currentTimeMillis();
					manipulation.importStructureXML(pSchemaStream, manipulation.getDefaultSchema(), null);
					long lTimeEnd = System.currentTimeMillis();
					
					info("DB auto-install: import structure - done! Duration: " + (lTimeEnd-lTimeStart) + " ms");
				}
				finally
				{
					CommonUtil.close(pSchemaStream);
				}
			}

			if (pDataStream != null)
			{
				// Only when no schema was imported are the tables named in the data file emptied
				// first, so the import starts from empty tables instead of adding to existing
				// rows.
				if (pSchemaStream == null)
				{
					byte[] byData = null;
					try
					{
						byData = pDataStream.readAllBytes();
						info("DB auto-install: delete table and data!");
						
						manipulation.deleteTableData(manipulation.getDefaultSchema(), manipulation.getTablesFromData(new ByteArrayInputStream(byData)));
	
						info("DB auto-install: delete table and data - done!");
					}
					finally
					{
						CommonUtil.close(pDataStream);
					}
					pDataStream = new ByteArrayInputStream(byData);
				}
				
				try
				{
					info("DB auto-install: import data!");
					
					lTimeStart = System.currentTimeMillis();
					manipulation.importData(pDataStream, manipulation.getDefaultSchema(), null, null);
					long lTimeEnd = System.currentTimeMillis();

					info("DB auto-install: import data - done! Duration: " + (lTimeEnd-lTimeStart) + " ms");
				}
				finally
				{
					CommonUtil.close(pDataStream);
				}
			}

			sInstallStatus = "OK";
		}
		catch (Exception e)
		{
			sInstallStatus = ExceptionUtil.dump(e, true);
		}
		finally
		{
			CommonUtil.close(manipulation);
		}
	}

    /**
     * Merges the given schema into the database structure, unless an installation is running.
     * 
     * @param pSchemaStream the schema file input stream.
     * @throws Exception if merging fails.
     */
    public void merge(InputStream pSchemaStream) throws Exception
    {
    	// A running install makes this call return silently without merging and without changing
    	// the status.
    	if ("RUNNING".equals(sInstallStatus))
		{
			return;
		}
    	try
    	{
    		DBCredentials dbCredentials = AbstractDBSecurityManager.getCredentials(Configuration.getApplicationZone(getApplicationNameIntern()).getConfig());
    		DBManipulation manipulation = DBManipulation.getDBManipulationFromUrlAndUsername(
    				dbCredentials.getUrl(), 
    				dbCredentials.getUserName(), 
    				dbCredentials.getPassword());
    			
    		try
    		{
    			sInstallStatus = "RUNNING";

    			// The check is on the configured schema definition, not on the given stream;
    			// without a definition nothing is merged and the status still becomes "OK".
    			if (this.sSchemaDef != null)
    			{
    				try
    				{
    					info("DB auto-install: merge structure!");

    					manipulation.mergeStructureXML(pSchemaStream, manipulation.getDefaultSchema(), null);

    					info("DB auto-install: merge structure - done!");
    				}
					finally
					{
						CommonUtil.close(pSchemaStream);
					}

    				sInstallStatus = "OK";
    			}
    			else
    			{
    				info("DB auto-install: Won't install database because schema is empty!");

    				sInstallStatus = "OK";
    			}
    		}
    		finally
    		{
    			manipulation.close();
    		}
    	}
    	catch (Exception e)
    	{
    		// The error is stored as the status and also rethrown to the calling thread, which
    		// logs it.
    		sInstallStatus = ExceptionUtil.dump(e, true);
    		throw e;
    	}
    }

    /**
     * Logs debug information.
     * 
     * @param pObject the objects to log.
     */
    public void debug(Object... pObject)
    {
    	if (logger == null)
		{
			logger = LoggerFactory.getInstance(this.getClass());
		}
		
		logger.debug(pObject);
    }

    /**
     * Updates the ProjX data from the given stream, unless an installation is running.
     * 
     * @param pInputStream the data input stream.
     * @throws Exception if the update fails.
     */
    public void updateProjX(InputStream pInputStream) throws Exception
    {
    	// Like merge, this returns silently while an install is running.
    	if ("RUNNING".equals(sInstallStatus))
		{
			return;
		}
    	
    	try
    	{
    		sInstallStatus = "RUNNING";
    		
    		// The configured data definition decides whether the update runs; the given stream is
    		// not checked.
    		if (this.sDataDef != null)
    		{
    			DBCredentials dbCredentials = AbstractDBSecurityManager.getCredentials(Configuration.getApplicationZone(getApplicationNameIntern()).getConfig());
    			DBManipulation manipulation = DBManipulation.getDBManipulationFromUrlAndUsername(
    					dbCredentials.getUrl(), 
    					dbCredentials.getUserName(), 
    					dbCredentials.getPassword());

    			try
    			{
    				info("DB auto-install: update ProjX data!");

    				BaseDatabase.updateProjXData(manipulation, pInputStream);

    				info("DB auto-install: update ProjX data finished!");
    			}
    			finally
    			{
    				CommonUtil.close(pInputStream);
    				CommonUtil.close(manipulation);
    			}

    			sInstallStatus = "OK";
    		}
    		else
    		{
    			info("DB auto-install: Won't update projx data because datafile is empty!");

    			sInstallStatus = "OK";
    		}
    	}
    	catch (Exception e)
    	{
    		sInstallStatus = ExceptionUtil.dump(e, true);
    		throw e;
    	}
    }

	/**
	 * Creates a compressed database dump with pg_dump.
	 * 
	 * @param pUser the used user.
	 * @param pDbCredentials the database credentials.
	 * @param fiDumpDir the dump directory.
	 * @param sDate the formatted date for the file name.
	 * @param sHost the database host.
	 * @param sPort the database port.
	 * @param sDatabaseName the database name.
	 * @throws Exception if the dump fails.
	 */
	private void createDbDump(String pUser, DBCredentials pDbCredentials, File fiDumpDir, String sDate, String sHost, String sPort, String sDatabaseName) throws Exception
	{
		info("DB auto-install: dumb database with user: " + pUser);

		String sAppName = getApplicationNameIntern().toLowerCase();

		// pg_dump writes gzip data because of --compress, hence the .sql.gz extension.
		fileDump = new File(fiDumpDir, "/" + sAppName +  "_" + sDate + ".sql.gz");

		Execute execute = new Execute();
		// The password is passed through PGPASSWORD so pg_dump does not prompt for it.
		execute.addEnvironmentParameter("PGPASSWORD", pDbCredentials.getPassword());
		execute.setProgram("pg_dump");
		execute.setWorkingDirectory(fiDumpDir);

		execute.addParameter("--host");
		execute.addParameter(sHost);
		if (sPort != null)
		{
			execute.addParameter("--port");
			execute.addParameter(sPort);
		}
		execute.addParameter("--username");
		execute.addParameter(pDbCredentials.getUserName());
		execute.addParameter("--blobs");
		// --clean puts drop statements into the dump, so restoring it replaces existing objects.
		execute.addParameter("--clean");
		execute.addParameter("--compress");
		execute.addParameter("9");
		execute.addParameter("--format");
		execute.addParameter("p");
		execute.addParameter("--file");
		execute.addParameter(fileDump.getAbsolutePath());
		execute.addParameter(sDatabaseName);

		execute.execute(true);

		info("DB auto-install: dumb database - done!");
	}

	/**
	 * Clears the database and imports an uploaded, gzipped database dump with psql.
	 * 
	 * @param pValue the service input.
	 * @param pUser the used user.
	 * @param pDbCredentials the database credentials.
	 * @param pManipulation the db manipulation.
	 * @param fiDumpDir the dump directory.
	 * @param sDate the formatted date for the file name.
	 * @param sHost the database host.
	 * @param sPort the database port.
	 * @param sDatabaseName the database name.
	 * @throws Exception if the import fails.
	 */
	private void importDbDump(Map<String, Object> pValue, String pUser, DBCredentials pDbCredentials, DBManipulation pManipulation, File fiDumpDir, String sDate, String sHost, String sPort, String sDatabaseName) throws Exception
	{
		info("DB auto-install: import database dump with user: " + pUser);

		String sAppName = getApplicationNameIntern().toLowerCase();

		File fiDumpSql = new File(fiDumpDir, "/" + sAppName +  "_" + sDate + ".sql");

		String sDumpFileKey   = (String)pValue.get("IMPORT_DUMP_KEY");
		RemoteFileHandle rfh = (RemoteFileHandle)ObjectCache.get(sDumpFileKey);

		// psql reads plain SQL, so the uploaded gzip dump is decompressed to a .sql file first.
		FileUtil.copy(new GZIPInputStream(rfh.getInputStream()), fiDumpSql);

		info("DB auto-install: clear database with user: " + pUser);

		try
		{
			// All tables and views are dropped before the restore; the passed connection is closed
			// here and must not be used afterwards.
			pManipulation.dropAllTablesAndViews(pManipulation.getDefaultSchema());
		}
		finally
		{
			pManipulation.close();
		}

		info("DB auto-install: clear database - done!");

		info("DB auto-install: import database file: " + fiDumpSql.getAbsolutePath());

		Execute execute = new Execute();
		// As with pg_dump, the password goes through PGPASSWORD to avoid an interactive prompt.
		execute.addEnvironmentParameter("PGPASSWORD", pDbCredentials.getPassword());
		execute.setProgram("psql");
		execute.setWorkingDirectory(fiDumpDir);

		// --echo-all writes every executed statement to the process output.
		execute.addParameter("--echo-all");
		execute.addParameter("--host");
		execute.addParameter(sHost);
		if (sPort != null)
		{
			execute.addParameter("--port");
			execute.addParameter(sPort);
		}
		execute.addParameter("--username");
		execute.addParameter(pDbCredentials.getUserName());
		execute.addParameter("--dbname");
		execute.addParameter(sDatabaseName);
		execute.addParameter("--file");
		execute.addParameter(fiDumpSql.getAbsolutePath());

		execute.execute(true);

		info("DB auto-install: import database dump - done!");
	}

	/**
	 * Logs information.
	 * 
	 * @param pObject the objects to log.
	 */
	public void info(Object... pObject)
	{
		if (logger == null)
		{
			logger = LoggerFactory.getInstance(this.getClass());
		}
		
		logger.info(pObject);
	}

	/**
	 * Logs errors.
	 * 
	 * @param pObject the objects to log.
	 */
	public void error(Object... pObject)
	{
		if (logger == null)
		{
			logger = LoggerFactory.getInstance(this.getClass());
		}
		
		logger.error(pObject);
	}
}
