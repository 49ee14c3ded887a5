package com.obnodor.visionx.server.object;

import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.model.remote.RemoteDataSource.MetaDataCacheRole;
import com.obnodor.rad.persist.jdbc.DBAccess;
import com.obnodor.rad.server.Server;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.rad.server.config.Configuration.ApplicationListOption;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.FileSearch;
import com.obnodor.util.SecureHash;
import com.obnodor.util.io.NonClosingInputStream;
import com.obnodor.util.log.ILogger;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.CodecUtil;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.ResourceUtil;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;
import com.obnodor.visionx.AnonymousException;
import com.obnodor.visionx.EncodedClassTable;
import com.obnodor.visionx.ProductFeature;
import com.obnodor.visionx.persist.ApplicationStorage;
import com.obnodor.visionx.persist.DataSourceStorage;
import com.obnodor.visionx.persist.ModuleStorage;
import com.obnodor.visionx.persist.ReactUISettingsStorage;
import com.obnodor.visionx.persist.db.DBManipulation;
import com.obnodor.visionx.server.AppManager;
import com.obnodor.visionx.server.ant.AntRunner;
import com.obnodor.visionx.server.migration.AppMigrationManager;
import com.obnodor.visionx.server.object.util.DataStorage;
import com.obnodor.visionx.server.object.util.WeakStorageMap;
import com.obnodor.visionx.server.security.tunnel.TunnelProvider;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipFile;

import jvx.rad.io.FileHandle;
import jvx.rad.io.IFileHandle;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IChangeableDataRow;
import jvx.rad.model.IDataBook;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.SortDefinition;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.model.datatype.BooleanDataType;
import jvx.rad.server.SessionContext;
import jvx.rad.type.bean.Bean;
import jvx.rad.type.bean.IBean;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;

/**
 * Server object to give access to export project archives from server to client and to import 
 * them back again.
 * 
 */
public final class Repository extends WeakStorageMap
{

	public static final BigDecimal EXPORT_COMPLETE = BigDecimal.valueOf(0);
	
	public static final BigDecimal EXPORT_UPDATE = BigDecimal.valueOf(1);
	
	public static final String ID_IDE = "IDE";
	
	public static final String ID_UI = "UI";
	
	public static final String ID_BUSINESS = "BUSINESS";
	
	public static final String ID_SERVERAPPCONFIG = "SERVERAPPCONFIG";
	
	public static final String ID_SHARED = "SHARED";
	
	public static final String ID_TEST = "TEST";
	
	public static final String ID_HELP = "HELP";
	
	public static final String ID_REPORT = "REPORTS";
	
	public static final String ID_BUILD = "BUILD";
	
	public static final String ID_MODULE = "MODULES";
	
	public static final String ID_DATABASE = "DATABASE";
	
	public static final String ID_OTHER = "OTHER";
	
	public static final String OPTION_LIBS = "LIBS";
	
	/**
	 * The logger.
	 */
	static ILogger logger = LoggerFactory.getInstance(Repository.class);
	
	/**
	 * Creates a new instance of {@link Repository}.
	 */
	public Repository() 
	{
	    // Any failure in this block, including a missing resource or a hash mismatch, ends in the
	    // same AnonymousException. Construction therefore fails as a whole.
	    try
	    {
	        String[] sClasses = EncodedClassTable.getEncodedClasses();

	        SecureHash md5 = new SecureHash("MD5");

	        for (int i = 0; i < sClasses.length; i++)
	        {
	            String sClass = sClasses[i];

	            try
	            {
	                // An entry may be a hex encoded, gzip compressed resource path. If decoding
	                // fails, the catch below treats the raw entry as the path itself.
	                byte[] buffer = CodecUtil.decodeHexAsBytes(sClass);
	                ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
	                GZIPInputStream gis = new GZIPInputStream(bais);
	                String sDecoded = new String(FileUtil.getContent(gis, true), "UTF-8");
	                
	                md5.add(ResourceUtil.getResourceAsStream(sDecoded));

	                // The decoded path replaces the entry, so the caller lookup below compares
	                // against plain paths.
	                sClasses[i] = sDecoded;
	            }
	            catch (Exception e)
	            {
	                try
	                {
	                    // Every listed resource must be readable. Otherwise the hash would not
	                    // cover all entries.
	                    md5.add(ResourceUtil.getResourceAsStream(sClass));
	                }
	                catch (Exception ex)
	                {
	                    // An exception must be thrown if we can't find all class files in our
	                    // encoded class table!
	                    throw new Exception();
	                }
	            }
	        }

	        // EncodedClassTable build ID was tempered!
	        if (!EncodedClassTable.getBuildId().equals(md5.getHash()))
	        {
	            throw new Exception();
	        }

	        // Now we check it the caller is a class from the encoded class table!
	        Exception e = new Exception();
	        // Frame 0 is this constructor's own frame. When that frame is SecurityChecks, frame 1
	        // is checked instead, which is why at least two frames are required.
	        StackTraceElement[] stackTrace = e.getStackTrace();

	        if (stackTrace == null || stackTrace.length < 2)
	        {
	            throw e;
	        }

	        String sClassName = stackTrace[0].getClassName();

	        if ("com.obnodor.visionx.SecurityChecks".equals(sClassName))
	        {
	            sClassName = stackTrace[1].getClassName();
	        }

	        // Turns the class name into a resource path, e.g. "a.b.C" becomes "/a/b/C.class", to
	        // match the form of the table entries.
	        sClassName = "/" + sClassName.replace(".", "/") + ".class";

	        if (ArrayUtil.indexOf(sClasses, sClassName) < 0)
	        {
	            throw e;
	        }
	    }
	    catch (Throwable th)
	    {
	        throw new AnonymousException("License violated!");
	    }			
    }
	
	/**
	 * Creates an export archive of an application available in AppManager
	 * environment. A working copy of all application relevant editor content
	 * and a compiled jar library will be included into the result archive
	 * file, too.
	 * 
	 * @param pApp application name (project name)
	 * @param pExportType @see com.obnodor.visionx.server.object.Repository#EXPORT_COMPLETE
	 * @param pWithStructure database structure included only if true is passed
	 * @param pFullData whether all data is exported, otherwise only the ProjX tables
	 * @return archive
	 * @throws Exception if an error occurs during export
	 */
	public IFileHandle exportArchive(String pApp, BigDecimal pExportType, Boolean pWithStructure,
	        Boolean pFullData) throws Exception 
	{
		LicenseAccess.checkFeature(ProductFeature.ApplicationExport);
		
		AppManager aAppManager = AppManager.getInstance(pApp);
		
		// The application is optimized before the export reads its files.
		aAppManager.optimize();
		
		// The type is compared as an int, so a fractional value such as 1.5 truncates to 1 and is
		// accepted as an update export.
		int iType = pExportType.intValue();
		
		// Type 2 has no constant but maps to the "database" ant target in runExport.
		if (iType != EXPORT_COMPLETE.intValue() 
			&& iType != EXPORT_UPDATE.intValue() 
			&& iType != 2)
		{
			throw new IllegalArgumentException(
				"Export Type '" + pExportType + "' is not supported!");
		}

		return runExport(aAppManager, iType, pWithStructure, pFullData);
	}

	/**
	 * Creates an export archive of an application available in AppManager
	 * environment. A working copy of all application relevant editor content
	 * and a compiled jar library will be included into the result archive
	 * file, too.
	 * 
	 * @param pAppManager application 
	 * @param pType export type (0 = complete, 1 = update, 2 = database)
	 * @param pWithStructure database structure included only if true is passed
	 * @param pFullData whether all data is exported, otherwise only the ProjX tables
	 * @return archive
	 * @throws Exception if an error occurs during export
	 */
	private IFileHandle runExport(AppManager pAppManager, int pType, Boolean pWithStructure,
	        Boolean pFullData) throws Exception 
	{
		String sAntTarget;
		
		// This duplicates the type check in exportArchive, so runExport stays valid on its own.
		switch (pType)
		{
			case 0  : sAntTarget = "complete";
				break;
			case 1	: sAntTarget = "update";
				break;
			case 2	: sAntTarget = "database";
				break;
			default: throw new IllegalArgumentException(
				"Export Type '" + pType + "' is not supported!");
		}
		
		String sProject = pAppManager.getApplicationName();
		
		// A tunnel for the project is opened before any datasource URL is used for the export.
		TunnelProvider.getInstance().openTunnel(sProject);

		AntRunner aAnt = new AntRunner(sProject, AntRunner.getResourceFile("export.xml"));
		ReactUISettingsStorage.applyProperties(aAnt, sProject);
		
		File fRemoveXml = null;
		File fRemoveDbd = null;

		File fOutputDirectory = AntRunner.createOutputDirectory();
		
		DataSourceStorage aStorage = new DataSourceStorage();
		aStorage.open();
		
		try
		{
			List<IBean> lstDatabases = 
				aStorage.fetchBean(new Equals("APPL_ID", sProject), null, 0, -1);
			
			// Only security manager datasources are exported. Each one overwrites fRemoveXml and
			// fRemoveDbd, so after the loop they refer to the last matching datasource.
			for (IBean bDatabase : lstDatabases)
			{
				if ("Y".equals(bDatabase.get("SECURITYMANAGER")))
				{
					DBManipulation manipulation = 
						DBManipulation.createDBManipulation((String)bDatabase.get("URL"));
					
					manipulation.setUsername((String)bDatabase.get("USERNAME"));
					manipulation.setPassword((String)bDatabase.get("PASSWORD"));
						
					manipulation.open();
					try
					{
						// Both files are named after the datasource. importDatabase later looks
						// for "db_*.xml" and "*.dbd" files in the extracted archive.
						fRemoveXml = new File(fOutputDirectory, "db_" + bDatabase.get("NAME") + ".xml");
						fRemoveDbd = new File(fOutputDirectory, "db_" + bDatabase.get("NAME") + ".dbd");
						
						// The table names come from the generic ProjX definition and limit a
						// partial data export to those tables.
						String[] tableNames = manipulation.getEntityNamesFromXML(
								new File(AppManager.getVisionX().getResourcesDir(), "/db/projx_ansi.xml"), 
								true, false);
						
						// Structure export implies data export. pFullData only widens the data
						// from the ProjX tables to the whole default schema, and it is ignored
						// when there is no structure.
						if (pWithStructure)
						{
							manipulation.exportStructureXML(fRemoveXml, manipulation.getDefaultSchema(), false);
							
							if (pFullData)
							{
							    manipulation.exportData(fRemoveDbd, manipulation.getDefaultSchema(), null);
							}
							else
							{
							    manipulation.exportData(fRemoveDbd, manipulation.getDefaultSchema(), tableNames);
							}
						}
						else
						{
						    // A structure XML is not written here. The later delete of fRemoveXml
						    // then targets a file that may not exist, and its failure is ignored.
						    manipulation.exportData(fRemoveDbd, manipulation.getDefaultSchema(), tableNames);
						}
					}
					finally
					{
						try
						{
							manipulation.close();
						}
						catch (Exception e)
						{
							// Ignore.
						}
					}
				}
			}
		}
		finally
		{
			aStorage.close();
		}
		
		try
		{
		    aAnt.execute(sAntTarget, fOutputDirectory);
		}
		finally
		{
			// The temporary database files are removed whether or not the ant run succeeded. Only
			// the packed result is kept.
			if (fRemoveXml != null)
			{
				try
				{
					FileUtil.delete(fRemoveXml);
				}
				catch (Exception e)
				{
					// ignore
				}
				try
				{
					FileUtil.delete(fRemoveDbd);
				}
				catch (Exception e)
				{
					// ignore
				}
			}
		}
		
		// The result path is read from the "resultfile" property that the ant target sets. The
		// download name is always "<project>.zip".
		FileHandle fileHandle = new FileHandle(aAnt.getProperty("resultfile"));
		fileHandle.setFileName(sProject + ".zip");
		
		return fileHandle;
	}
	
	/**
	 * Checks whether the archives content is valid and what projects are included. This method
	 * works without changing anything on the server's data.
	 *
	 * @param pFile The exported file.
	 * @return The resulting bean.
	 * @throws Exception In case any unexpected error occurs.
	 */
	public IBean checkImport(IFileHandle pFile) throws Exception
	{
		File fTempDir = AntRunner.createOutputDirectory();
		// Only the last path segment of the client file name is used, so a sent name with
		// directories cannot place the copy outside the temp directory.
		File fArchive = new File(fTempDir, getArchiveFileName(pFile.getFileName()));
		
		FileOutputStream fos = null;
		ZipFile zipArchive = null;
		
		try
		{
			try
			{
				fos = new FileOutputStream(fArchive);
				FileUtil.copy(pFile.getInputStream(), fos);
				
				// Opening the ZipFile and calling size() only proves that the copy is a readable
				// zip. Any failure becomes the generic invalid-file message.
				zipArchive = new ZipFile(fArchive);
				zipArchive.size();
			}
			catch (Exception e)
			{
				logger.debug(e);
				
				throw new IllegalArgumentException("The provided file is invalid. "
					+ "Please use a valid '.zip' archive!");
			}
			finally
			{
				try
				{
					// zipArchive is null when the copy or the open failed. The resulting
					// NullPointerException is swallowed here.
					zipArchive.close();
				}
				catch (Exception e)
				{
					// Ignore.
				}
			}
			
			// Slot 0 is filled when a database structure file is found and slot 1 when a data file
			// is found. Both are reported below as DB_XML and DB_DBD.
			String[] sDatabase = new String[2];
			Bean bResult = new Bean();
			
			DataStorage storage = createArchiveStorage();
			
			ArchiveHandler arcHandler = 
				new DeploymentArchiveHandler(this, storage, fTempDir, fArchive, bResult, sDatabase);
			
			arcHandler.analyze(fArchive);
			
			if (storage.getRowCount() == 0)
			{
				throw new Exception("Your archive does not contain relevant content!");
			}
			
			// A random UUID keys the storage in this map. The client passes the name back as
			// pDataName, optionally prefixed with the object name and a dot.
			String sVariableName = UUID.randomUUID().toString();

			this.put(sVariableName, storage);
			
			SessionContext context = SessionContext.getCurrentInstance();
			
			if (context != null)
			{
				bResult.put("DATA_NAME", context.getObjectName() + "." + sVariableName);
			}
			else
			{
				bResult.put("DATA_NAME", sVariableName);
			}
			
			if (bResult.get("DATABASE") != null) 
			{
				if (sDatabase[0] != null) 
				{
					bResult.put("DB_XML", "Y");
				}
				
				if (sDatabase[1] != null) 
				{
					bResult.put("DB_DBD", "Y");
				}
			}
			
			// An archive whose only component is DATABASE is marked DB_ONLY.
			if (storage.getRowCount() == 1 && "DATABASE".equals(storage.getDataBook().getValue("ID")))
			{
				bResult.put("DB_ONLY", "Y");
			}
			
			return bResult;
		}
		finally
		{
			// fos is closed only after analysis. The archive is reopened by name, so the handlers
			// read the file on disk, not this stream.
			if (fos != null)
			{
				try
				{
					fos.close();
				}
				catch (Exception ex)
				{
					// Ignore.
				}
			}
		}
	}
	
	/**
	 * Imports the content of an archive.
	 *
	 * @param pApplication Application name
	 * @param pFile The project archive file
	 * @param pDataName The name of the databook which contains the import definition
	 * @return Whether the application has no errors after the import.
	 * @throws Throwable In case any unexpected error occurs.
	 */
	public boolean importArchive(String pApplication, 
								 IFileHandle pFile, 
								 String pDataName) throws Throwable
	{
		LicenseAccess.checkFeature(ProductFeature.ApplicationImport);
		
		AppManager.checkAccess(pApplication);
		
		boolean bPropImport = Boolean.parseBoolean(
			AppManager.getVisionX().getApplicationZone().getProperty("/application/options/import", "true"));
		
		if (!bPropImport)
		{
			throw new IllegalStateException("Import is not enabled!");
		}
		
		DataStorage vdataStorage = null;
		
		if (pDataName != null)
		{
			// Only the part after the last dot is used, which strips the object name prefix that
			// checkImport adds.
			vdataStorage = (DataStorage)get(pDataName.substring(pDataName.lastIndexOf('.') + 1));
		}
		
		// Import requires a prior checkImport in the same object. A missing name or an unknown or
		// expired entry throws.
		if (vdataStorage == null)
		{
			throw new IllegalArgumentException("Can't import an archive without validation!");
		}
		
		MemDataBook orderDb = vdataStorage.getDataBook();
		
		boolean bIsApp = Configuration.isApplication(pApplication);
		
		// A new application needs both UI and business components in the archive. An existing one
		// may be updated partially.
		if (!bIsApp)
		{
			if (!containsId(ID_UI, orderDb) || !containsId(ID_BUSINESS, orderDb))
			{
				throw new IllegalArgumentException(
					"Can't import a new application without User interface and Business Logic!");
			}
		}
		
		AppManager.cleanup();
		
		// cleanup runs first so that the deletion mark reflects the current state.
		if (AppManager.isDeleted(pApplication))
		{
			throw new Exception("There is an application with the same name that has been marked for " + 
								"deletion! Please delete the application manually or use a different application name!");
		}
		
		IChangeableDataRow vdataRow = orderDb.getDataRow(0);
		
		// PATH of row 0 is the archive saved by checkImport. If that temp file is gone, the upload
		// is copied again.
		File fArchive = new File(vdataRow.getValueAsString("PATH"));
		
		if (!fArchive.exists())
		{
			File fTempDir = AntRunner.createOutputDirectory();
			
			fArchive = new File(fTempDir, getArchiveFileName(pFile.getFileName()));
			
			FileOutputStream fos = null;
			try
			{
				fos = new FileOutputStream(fArchive);
				
				FileUtil.copy(pFile.getInputStream(), fos);
			}
			finally
			{
				if (fos != null)
				{
					try
					{
						fos.close();
					}
					catch (Exception ex)
					{
						//ignore
					}
				}
			}
		}
		
		FileInputStream fis = null;
		AppManager aAppManager = null;
		
		IBean bCheckInfo = null;
		Bean bResult = new Bean();
		
		ApplicationStorage appStorage = null;
		
		try
		{
			boolean bImportIDE = isSelected(ID_IDE, orderDb);
			boolean bImportUI = isSelected(ID_UI, orderDb);
			boolean bImportBUSINESS = isSelected(ID_BUSINESS, orderDb);
			boolean bImportSERVERAPPCONFIG = isSelected(ID_SERVERAPPCONFIG, orderDb);
			boolean bImportSHARED = isSelected(ID_SHARED, orderDb);
			boolean bImportTEST = isSelected(ID_TEST, orderDb);
			boolean bImportHELP = isSelected(ID_HELP, orderDb);
			boolean bImportREPORT = isSelected(ID_REPORT, orderDb);
			boolean bImportBUILD = isSelected(ID_BUILD, orderDb);
			
			boolean bImportMODULES = isSelected(ID_MODULE, orderDb);
			
			boolean bImportDATABASE = isSelected(ID_DATABASE, orderDb);
			
			boolean bImportOther = isSelected(ID_OTHER, orderDb);
			
			boolean bUICleanup = isCleanup(ID_UI, orderDb);
			boolean bBUSINESSCleanup = isCleanup(ID_BUSINESS, orderDb);
			boolean bREPORTCleanup = isCleanup(ID_REPORT, orderDb);
			
			String sOldProject = null;
			String sNewProject = null;
			
			appStorage = new ApplicationStorage();
			
			try
			{
				if (Configuration.isApplication(pApplication))
				{
					appStorage.setApplicationListOption(ApplicationListOption.Visible);
					appStorage.open();
					
					bCheckInfo = appStorage.fetchBean(new Equals("ID", pApplication));
					
					aAppManager = AppManager.getInstance(pApplication);
					
					IBean bApplications = new Bean();
							
					LaunchCheckHandler lcHandler = new LaunchCheckHandler(bApplications);
					lcHandler.analyze(fArchive);
					
					sNewProject = (String)bCheckInfo.get("TITLE");
					sOldProject = (String)bApplications.get("OLD_PROJECTNAME");
				}
				else
				{
					appStorage.setApplicationListOption(ApplicationListOption.Hidden);
					appStorage.open();
					
					// A full import with at least 30 help files and 10 build files creates the
					// hidden "." directory and an empty config directly. Any other new-application
					// import goes through ApplicationStorage.insert.
					if (bImportIDE && bImportUI && bImportBUSINESS && bImportSERVERAPPCONFIG && bImportTEST &&
						bImportHELP && hasMinFileCount(ID_HELP, 30, orderDb) && bImportBUILD && hasMinFileCount(ID_BUILD, 10, orderDb))
					{
						File fAppDir = new File(Configuration.getApplicationsDir(), "." + pApplication);
						
						// mkdir and createNewFile results are not checked. An existing directory
						// or file is reused.
						fAppDir.mkdir();
						
						File fConfig = new File(fAppDir, "config.xml");
						
						fConfig.createNewFile();
						
						XmlWorker xwNew = new XmlWorker();
						xwNew.write(fConfig, new XmlNode("application"));
						
						aAppManager = AppManager.getInstance("." + pApplication);
					}
					else
					{
						Bean bAppDummy = new Bean();
						bAppDummy.put("NAME", "." + pApplication);
						bAppDummy.put("TITLE", "." + pApplication);
						bAppDummy.put("DESCRIPTION", pApplication);
						
						// The dummy bean serves as both the application bean and the result bean
						// of the info handler. It collects OLD_PROJECTNAME and the description
						// fields from the archive.
						LaunchCheckHandler iiHandler = new ApplicationInfoHandler(this, bAppDummy, bAppDummy, bResult);
						
						iiHandler.userInterfaceEnabled = true;
						iiHandler.serverConfigEnabled = true;
						iiHandler.analyze(fArchive);
						
						try
						{
							// When the archive carries a thumbnail, the default image name is
							// replaced with "none".
							if (Boolean.TRUE.equals(bResult.get("THUMBNAIL")))
							{
								bAppDummy.put("IMAGENAME", "none");
							}
							
							IBean bResponse = (Bean)appStorage.insert(bAppDummy);
							
							// The stored title keeps the leading "." of a hidden application.
							// substring(1) removes it.
							sNewProject = ((String)bResponse.get("TITLE")).substring(1);
						}
						finally
						{
							// The source directories that insert creates are removed even if
							// insert fails. The archive then supplies their content, and the
							// client sources are removed only when the UI is imported.
							aAppManager = AppManager.getInstance((String)bAppDummy.get("NAME"));
							
							if (aAppManager != null)
							{
								if (bImportUI)
								{
									FileUtil.delete(aAppManager.getClientSourceDir());
								}
								
								FileUtil.delete(aAppManager.getServerSourceDir());
							}
						}
						
						sOldProject = (String)bAppDummy.get("OLD_PROJECTNAME");
					}
				}

				fis = new FileInputStream(fArchive);
				
				File fHome = aAppManager.getApplicationZone().getDirectory();
				
				// The old and new titles are normalised the same way so that the handler can map
				// project name references between them.
				sOldProject = ApplicationStorage.formatAppTitle(sOldProject);
				sNewProject = ApplicationStorage.formatAppTitle(sNewProject);
				
				ArchiveHandler arcHandler = 
					new ProjectArchiveHandler(this, fHome, sOldProject, sNewProject, pApplication, bCheckInfo, fArchive.getParentFile());
				
				arcHandler.ideEnabled = bImportIDE;
				arcHandler.userInterfaceEnabled = bImportUI;
				arcHandler.businessLogicEnabled = bImportBUSINESS;
				arcHandler.serverConfigEnabled = bImportSERVERAPPCONFIG;
				// Mobile configuration is always imported. No row in the import definition
				// controls it.
				arcHandler.mobileConfigEnabled = true;
				arcHandler.sharedEnabled = bImportSHARED;
				arcHandler.testEnabled = bImportTEST;
				arcHandler.helpEnabled = bImportHELP;
				arcHandler.reportEnabled = bImportREPORT;
				arcHandler.moduleEnabled = bImportMODULES;
				arcHandler.buildEnabled = bImportBUILD;
				arcHandler.databaseEnabled = bImportDATABASE;
				arcHandler.otherEnabled = bImportOther;

				// The application is released before its files are deleted and overwritten.
				aAppManager.release();
				
				// Cleanup of existing content applies only to an existing application. A new one
				// starts from the emptied directories.
				if (bCheckInfo != null)
				{
					// Cleanup of old client stuff.
					if (bImportUI && bUICleanup)
					{
						FileUtil.deleteSub(aAppManager.getClientSourceDir(), "!*/application.xml");

						boolean bLibs = hasOption(ID_UI, OPTION_LIBS, orderDb);
						
						if (bLibs)
						{
							// With the LIBS option, shared jars are removed except those under a
							// server folder, so the server side keeps its libraries.
							FileUtil.deleteSub(aAppManager.getSharedLibDir(), "*/*.jar", "!*/server/*.jar");
						}
					}
					
					// Cleanup of old server stuff.
					if (bImportBUSINESS && bBUSINESSCleanup)
					{
						FileUtil.deleteSub(aAppManager.getServerSourceDir());
						
						boolean bLibs = hasOption(ID_BUSINESS, OPTION_LIBS, orderDb);
						
						if (bLibs)
						{
							// With the LIBS option, shared jars are removed except those under a
							// client folder.
							FileUtil.deleteSub(aAppManager.getSharedLibDir(), "*/*.jar", "!*/client/*.jar");
						}
					}
					
					// Cleanup of old report layout.
					if (bImportREPORT && bREPORTCleanup)
					{
						FileUtil.deleteSub(new File(aAppManager.getApplicationZone().getDirectory(), "/reports/screens/"));
					}
				}
				
				// Cleanup of old client stuff (custom html).
				if (bImportUI && orderDb.searchNext(new Equals("ID", ID_UI).and(new Equals("HAS_CUSTOMUI", Boolean.TRUE))) >= 0)
				{
					FileUtil.deleteSub(new File(aAppManager.getApplicationZone().getDirectory(), "WebContent/ui/"));
				}
				
				// The archive is unpacked from the stream opened above, after all deletions.
				arcHandler.analyze(fis);
				
				// The zone is reloaded so that the imported config.xml takes effect before
				// migration.
				aAppManager.getApplicationZone().reload();
				
				ApplicationStorage.setMetaDataCacheMode(aAppManager, MetaDataCacheRole.Global);

				try
				{
					// Migration order matters. The mark is removed first, then the application is
					// upgraded to the current version, then converted.
					AppMigrationManager.removeMark(aAppManager);
					AppMigrationManager.toCurrentVersion(aAppManager);
					AppMigrationManager.convert(aAppManager);
					
					// Application will be created by archive import.
					if (bCheckInfo == null)
					{
						IBean stApp = new Bean();
						stApp.put("ID", "." + pApplication);
						stApp.put("NAME", pApplication);
						stApp.put("TITLE", pApplication);
						stApp.put("DESCRIPTION", CommonUtil.nvl(bResult.get("DESCRIPTION"), pApplication));

						// refetch loads the record that the hidden "." directory produced. The
						// update then gives it the real name and title, which renames the
						// application.
						appStorage.refetch(stApp);
						
						appStorage.setUpdateOnlyDefaultLaunchConfig(true);
						
						try
						{
							stApp = (Bean)appStorage.update(stApp);
						}
						finally
						{
							// If the rename succeeded, the manager is switched to the real name.
							// It is switched even when update throws, so the finally below and the
							// error cleanup act on the existing directory.
							if (!Configuration.isApplication("." + pApplication) &&
								Configuration.isApplication(pApplication))
							{
								aAppManager = AppManager.getInstance(pApplication);
							}
						}
						
						appStorage.updateFileProperties(stApp);
					}
					else
					{
						appStorage.updateFileProperties(bCheckInfo);
					}
				}
				finally
				{
					// checkUpdate runs even when migration or storage updates fail.
					aAppManager.checkUpdate();
				}
			}
			finally
			{
				appStorage.close();
			}
			
			LicenseAccess.getInstance().checkLicense(aAppManager);
			
			return !aAppManager.hasErrors();
		}
		catch (Throwable th) 
		{
			// Only a newly created application is deleted on failure. An existing one keeps
			// whatever the failed import left.
			if (bCheckInfo == null && aAppManager != null)
			{
				aAppManager.delete();
			}
			
			throw th;
		}
		finally
		{
			if (fis != null)
			{
				try
				{
					fis.close();
				}
				catch (Exception ex)
				{
					// Ignore.
				}
			}
		}
	}

	/**
	 * Imports a database definition from the archive.
	 * 
	 * @param pApplication The application
	 * @param pImportDataName The databook which contains the import definition
	 * @param pValidateDataName The name of the databook which contain validated URL and user information
	 * @param pDropAll Whether all tables and views have to be deleted or not
	 * @param pCheckEmpty Whether it should be checked if the schema is empty
	 * @param pMerge Whether the structure should be merged
	 * @param pSkipCheck Whether the check for multiple database files is skipped
	 * @throws Exception In case any error occurs
	 */
	public void importDatabase(String pApplication, 
							   String pImportDataName, 
							   String pValidateDataName, 
							   boolean pDropAll, 
							   boolean pCheckEmpty, 
							   boolean pMerge,
							   boolean pSkipCheck) throws Exception
	{
		LicenseAccess.checkFeature(ProductFeature.ApplicationImport);
		
		AppManager.checkAccess(pApplication);
		
		// Close open connections of the application.
		Server.getInstance().getMonitoring().closeConnections(pApplication);
		
		// pImportDataName must be non-null. Only its last dot segment is used as the key, as in
		// importArchive.
		DataStorage vdataImportStorage = (DataStorage)get(pImportDataName.substring(pImportDataName.lastIndexOf('.') + 1));
		
		if (vdataImportStorage == null)
		{
			throw new IllegalArgumentException("Can't import database without archive metadata!");
		}
		
		DataSourceStorage vdataValidateStorage = null;
		
		if (pValidateDataName != null)
		{
			vdataValidateStorage = (DataSourceStorage)get(pValidateDataName.substring(pValidateDataName.lastIndexOf('.') + 1));
			
			if (vdataValidateStorage == null)
			{
				throw new IllegalArgumentException("Can't import database without validation!");
			}
		}
		
		DataSourceStorage dbDataSourceStorage = new DataSourceStorage();
		dbDataSourceStorage.open();
		
		try
		{
			List<IBean> lBeans = dbDataSourceStorage.fetchBean(new Equals("APPL_ID", pApplication), null, 0, -1);
			
			IBean bService = null;
			
			IBean bPurgeBean;
			
			int iCount = lBeans.size();
			
			// The first datasource flagged as security manager wins. Without one, import stops.
			for (int i = 0; i < iCount && bService == null; i++)
			{
				bPurgeBean = lBeans.get(i);
				
				if ("Y".equals(bPurgeBean.get("SECURITYMANAGER")))
				{
					bService = bPurgeBean;
				}
			}
			
			if (bService == null) 
			{
				throw new RuntimeException("Can't import database because SecurityManager datasource was not found!");
			}
			
			
			MemDataBook databaseDb = null;
			
			if (vdataValidateStorage != null)
			{
				int iIndex = vdataImportStorage.getDataBook().searchNext(new Equals("ID", ID_SERVERAPPCONFIG));
				
				if (iIndex >= 0)
				{
					IChangeableDataRow idrServerapp = vdataImportStorage.getDataBook().getDataRow(iIndex);
					
					// A validation bean is used only when server app config is not explicitly
					// deselected. Then its security manager row decides whether a new schema is
					// created.
					if (!"N".equals(idrServerapp.getValueAsString("SELECTED")))
					{
						databaseDb = vdataValidateStorage.getDataBook();
						
						iIndex = databaseDb.searchNext(new Equals("SECURITYMANAGER", "Y"));
						
						// searchNext returns a negative index when nothing matches. That index is
						// passed straight to setSelectedRow.
						databaseDb.setSelectedRow(iIndex);
					}
				}
			}
			
			File fArchive = new File(vdataImportStorage.getDataBook().getDataRow(0).getValueAsString("PATH"));
			
			File fTempDir = fArchive.getParentFile();
			
			FileSearch searcher = new FileSearch();
			
			if (!pSkipCheck)
			{
				// The search is not recursive. It counts .dbd files in the archive's temp
				// directory first, then adds structure files to the same result list.
				searcher.search(fTempDir, false, "*/*.dbd");
				
				int iFileCount = searcher.getFoundFiles().size();
				
				if (iFileCount > 1)
				{
					throw new RuntimeException("More than one database data file found!");
				}
				
				searcher.search(fTempDir, false, "*/db_*.xml");
				
				// Subtracting the .dbd count leaves the number of db_*.xml files, e.g. 2 found in
				// total with 1 dbd gives 1 xml.
				if ((searcher.getFoundFiles().size() - iFileCount) > 1)
				{
					throw new RuntimeException("More than one database structure file found!");
				}
			}
			
			boolean bNewSchema = databaseDb != null && "Y".equals(databaseDb.getValue("NEW"));

			String sURL;
			String sUser;
			
			boolean bIsStructureXmlImported = false;

			if (bNewSchema)
			{
				String[] sSchemaAndUser = Database.createSchemaAndUser(databaseDb.getValueAsString("ADMIN_URL"), 
																	   databaseDb.getValueAsString("ADMIN_USERNAME"), 
																	   databaseDb.getValueAsString("ADMIN_PASSWORD"), 
																	   (String)bService.get("USERNAME"), 
																	   (String)bService.get("PASSWORD"));
				
				// A different user means a new schema and user were created. The datasource record
				// is then updated with its URL and user.
				if (!CommonUtil.equals(bService.get("USERNAME"), sSchemaAndUser[1]))
				{
					bService.put("URL", sSchemaAndUser[0]);
					bService.put("USERNAME", sSchemaAndUser[1]);
					
					bService = dbDataSourceStorage.update(bService);
				}
				
				sURL  = sSchemaAndUser[0];
				sUser = sSchemaAndUser[1];
				
				// When the archive has no database files, a new schema only gets the generic ProjX
				// structure and reinstalled modules.
				if (searcher.getFoundFiles().isEmpty())
				{
					File fStruct = new File(AppManager.getVisionX().getResourcesDir(), "/db/projx_ansi.xml");
					
					DBManipulation manipulation = DBManipulation.getDBManipulationFromUrlAndUsername(sURL, 
																									 sUser, 
																									 (String)bService.get("PASSWORD"));
					
					manipulation.importStructureXML(fStruct, 
													manipulation.getDefaultSchema(), 
													null);
					
					DBAccess.clearMetaData(pApplication);
					DBAccess.clearMetaData("visionx");
					
					reinstallModules(pApplication);
					
					return;
				}
			}
			else
			{
				sURL = (String)bService.get("URL");
				sUser = (String)bService.get("USERNAME");
			}

			
			if (!searcher.getFoundFiles().isEmpty())
			{
				// The first found file is either the dbd or the xml. Its name without extension is
				// used to derive both paths, so both must share a stem, e.g. "db_main".
				String sContour = FileUtil.removeExtension(searcher.getFoundFiles().get(0));
				
				if (searcher.getFoundFiles().size() == 2 &&
					!sContour.equals(FileUtil.removeExtension(searcher.getFoundFiles().get(1))))
				{
					throw new RuntimeException("Database structure and data file do not match!");
				}
				
				File fDBData = new File(sContour + ".dbd");
				File fStruct = new File(sContour + ".xml");
				File fGeneric = new File(AppManager.getVisionX().getResourcesDir(), "/db/projx_ansi.xml");
				
				DBManipulation manipulation = 
					DBManipulation.getDBManipulationFromUrlAndUsername(sURL, sUser, (String)bService.get("PASSWORD"));

				String sSchema = manipulation.getDefaultSchema();
				
				boolean bEmptySchema = false;
				
				// Dropping or emptiness checks apply only to an existing schema. A new one is
				// empty by construction.
				if (!bNewSchema)
				{
					if (pDropAll)
					{
						manipulation.dropAllTablesAndViews(sSchema);
					}
					else if (pCheckEmpty)
					{
						Collection<?> coRest = manipulation.getTablesAndViews(sSchema, null);
						
						bEmptySchema = coRest.isEmpty();
					}
				}
				
				Exception exSecondary = null;
				
				// Structure import errors are kept and logged, not thrown, so the data step still
				// runs. They are rethrown or merged into one message afterwards.
				if (bEmptySchema || bNewSchema || pDropAll || pMerge)
				{
					// An empty existing schema cannot be filled without the archive's structure
					// file.
					if (bEmptySchema && !fStruct.exists())
					{
						throw new Exception("Database table definitions were not found in the archive!");
					}
					
					try
					{
						if (fStruct.exists())
						{
							if (pMerge)
							{
								manipulation.mergeStructureXML(fStruct, sSchema, null);
							}
							else
							{
								manipulation.importStructureXML(fStruct, sSchema, null);
							}
						}
						else if (!pMerge)
						{
							manipulation.importStructureXML(fGeneric, sSchema, null);
							
							bIsStructureXmlImported = true;
						}
						
						DBAccess.clearMetaData(pApplication);
						DBAccess.clearMetaData("visionx");
					}
					catch (Exception ex)
					{
						logger.error(ex);
						
						exSecondary = ex;
					}
				}
				
				try
				{
					boolean bImportData = false;
					boolean bImportStructure = false;
					boolean bUpdateData = false;
					
					if (fDBData.exists())
					{
						if (pCheckEmpty)
						{
							// When checking for an empty schema, ProjX data is imported via
							// importProjXData unless this is a fresh schema or a drop without a
							// structure file. In that case a full data import follows.
							if ((!bNewSchema && !pDropAll) || fStruct.exists())
							{
								Database.importProjXData(manipulation, fDBData, fGeneric);
							}
							else
							{
								bImportData = true;
							}
						}
						else
						{
							if (bNewSchema || pDropAll)
							{
								bImportData = true;
							}
							else if (pMerge)
							{
								bUpdateData = true;
							}
							else
							{
								bImportStructure = true;
							}
						}
					}
					else
					{
						bImportStructure = true;
					}
					
					if (bImportStructure)
					{
						// The fallback path looks only at the ProjX tables. If none exist, they
						// are created and the data is fully imported. If they exist with data, the
						// data is updated, and if they exist without data, it is imported. A
						// partial set is completed by a merge that never drops anything.
						Collection<?> coRest = 
							manipulation.getTablesAndViews(
								sSchema, 
								manipulation.getEntityNamesFromXML(fGeneric, true, false));
						
						if (coRest.isEmpty())
						{
							manipulation.importStructureXML(fGeneric, sSchema, null);
							
							DBAccess.clearMetaData(pApplication);
							DBAccess.clearMetaData("visionx");
							
							bImportData = fDBData.exists();
							
							bIsStructureXmlImported = true;
						}
						else
						{
							if (Database.checkTablesExist(manipulation, fGeneric))
							{
								if (Database.checkProjxDataExists(manipulation, fGeneric, logger))
								{
									bUpdateData = fDBData.exists();
								}
								else
								{
									bImportData = fDBData.exists();
								}
							}
							else
							{
								manipulation.mergeStructureXML(fGeneric, sSchema, null, null, 
															   DBManipulation.MergeMode.ONLY_TABLES_NO_DROP);
								
								bImportData = fDBData.exists();
							}
						}
					}
					
					if (bImportData)
					{
						String[] sTableNames = manipulation.getEntityNamesFromXML(fGeneric, true, false);
						
						// Invalid objects are compiled before loading, so the data import is not
						// blocked by views or code left invalid by the structure import.
						manipulation.compileInvalidObjects();
						
						manipulation.importData(fDBData, sSchema, null, sTableNames);
					}
					else if (bUpdateData)
					{
						Database.updateProjXData(manipulation, fDBData);
					}
					
					if (bIsStructureXmlImported)
					{
						reinstallModules(pApplication);
					}
				}
				catch (Exception ex)
				{
					logger.error(ex);
					
					if (exSecondary == null)
					{
						throw ex;
					}
					else
					{
						// When both steps failed, the two messages are joined with a newline. The
						// original exception types are lost.
						throw new Exception(exSecondary.getMessage() + "\n" + ex.getMessage());
					}
				}
				
				if (exSecondary != null)
				{
					throw exSecondary;
				}
			}
		}
		finally
		{
			dbDataSourceStorage.close();
		}
	}
	
	/**
	 * Removes the stored archive data with the given names.
	 * 
	 * @param pNames Names of the stored data to remove
	 */
	public void cleanup(String... pNames)
	{
		if (pNames != null)
		{
			for (String sName : pNames)
			{
				remove(sName);
			}
		}
	}
	
	/**
	 * Gets the plain file name of an archive, without any directory part.
	 * 
	 * @param pFileName the file name as sent
	 * @return the last name segment
	 */
	private static String getArchiveFileName(String pFileName)
	{
		if (pFileName == null)
		{
			return null;
		}
		
		// Both separators are considered. The later one wins, e.g. "C:\\x/y\\a.zip" gives "a.zip".
		// A name without a separator is returned whole.
		return pFileName.substring(Math.max(pFileName.lastIndexOf('/'), pFileName.lastIndexOf('\\')) + 1);
	}
	
	/**
	 * Reinstall Modules into the database
	 * 
	 *@param pAppName name of the application 
	 */
	private void reinstallModules(String pAppName) throws Exception
	{
		ModuleStorage stModuleStorage = new ModuleStorage();
		stModuleStorage.open();
		try
		{
			stModuleStorage.reinstallModules(pAppName);
		}
		finally
		{
			stModuleStorage.close();
		}
	}
	
	/**
	 * Checks if the project component with the given id is selected.
	 * 
	 * @param pID The id.
	 * @return true if the project component is selected.
	 * @throws ModelException If the dataBook cannot be handled.
	 */
	private boolean isSelected(String pID, IDataBook pDataBook) throws ModelException
	{
		return pDataBook.searchNext(new Equals("ID", pID).and(new Equals("SELECTED", "Y"))) >= 0; 
	}
	
	/**
	 * Checks if the assortment of the project component with the given id should be cleaned up.
	 * 
	 * @param pID The id.
	 * @return true if the project component assortment should cleaned up.
	 * @throws ModelException If the dataBook cannot be handled.
	 */
	private boolean isCleanup(String pID, IDataBook pDataBook) throws ModelException
	{
		return pDataBook.searchNext(new Equals("ID", pID).and(new Equals("CLEANUP", "Y"))) >= 0; 
	}
	
	/**
	 * Checks if the project component with the given id contains at least the
	 * number of given files.
	 * 
	 * @param pID The id.
	 * @param pMinFiles The minimum files.
	 * @return true if the number of files is reached.
	 * @throws ModelException If the dataBook cannot be handled.
	 */
	private boolean hasMinFileCount(String pID, int pMinFiles, IDataBook pDataBook) throws ModelException
	{
		boolean bEnough = false;
		
		int iIndex = pDataBook.searchNext(new Equals("ID", pID));
		
		if (iIndex >= 0)
		{
			IChangeableDataRow idrVerify = pDataBook.getDataRow(iIndex);
			
			// FILECOUNT must be set for a matching row. A null value throws a
			// NullPointerException.
			int iFileCount = ((BigDecimal)idrVerify.getValue("FILECOUNT")).intValue();
			
			// A file count of -1 is always accepted.
			bEnough = iFileCount == -1 || iFileCount >= pMinFiles;
		}
		
		return bEnough; 
	}
	
	/**
	 * Checks if the project component with the given id contains the given
	 * option.
	 * 
	 * @param pID The id.
	 * @param pOption The option.
	 * @return true if the project component has the given option.
	 * @throws ModelException If the dataBook cannot be handled. 
	 */
	private boolean hasOption(String pID, String pOption, IDataBook pDataBook) throws ModelException
	{
		return pDataBook.searchNext(new Equals("ID", pID).and(new Equals("OPTION", pOption))) >= 0; 
	}

	/**
	 * Checks if an project component with the given id exists.
	 * 
	 * @param pID The id.
	 * @return true if an item with the given id exists.
	 * @throws ModelException If the dataBook cannot be handled.
	 */
	private boolean containsId(String pID, IDataBook pDataBook) throws ModelException
	{
		return pDataBook.searchNext(new Equals("ID", pID)) >= 0; 
	}
	
	/**
	 * Creates the datastorage for the archive details.
	 * 
	 * @return The storage.
	 */
	private DataStorage createArchiveStorage() throws ModelException
	{
		RowDefinition rdRow = new RowDefinition();
		rdRow.addColumnDefinition(new ColumnDefinition("ID"));
		rdRow.addColumnDefinition(new ColumnDefinition("PATH"));
		rdRow.addColumnDefinition(new ColumnDefinition("SELECTED"));
		rdRow.addColumnDefinition(new ColumnDefinition("CONTENT"));
		rdRow.addColumnDefinition(new ColumnDefinition("CAN_CHANGE"));
		rdRow.addColumnDefinition(new ColumnDefinition("CLEANUP"));
		rdRow.addColumnDefinition(new ColumnDefinition("SORT", new BigDecimalDataType()));
		rdRow.addColumnDefinition(new ColumnDefinition("FILECOUNT", new BigDecimalDataType()));
		rdRow.addColumnDefinition(new ColumnDefinition("OPTION"));
		rdRow.addColumnDefinition(new ColumnDefinition("HAS_CUSTOMUI", new BooleanDataType()));
		// ID is the primary key, so each component appears at most once. The lookups by ID
		// therefore find a single row.
		rdRow.setPrimaryKeyColumnNames(new String[] {"ID"});

		rdRow.setColumnView(null, new ColumnView(new String[] {"ID", "SELECTED", "CONTENT", "CAN_CHANGE", "CLEANUP"}));
		rdRow.getColumnDefinition("SELECTED").setWidth(40);
		// The "!" values appear to be forced states alongside the plain Y and N choices.
		rdRow.getColumnDefinition("SELECTED").setAllowedValues(new String[] {"Y", "Y!", "N"});
		rdRow.getColumnDefinition("CLEANUP").setWidth(10);
		rdRow.getColumnDefinition("CLEANUP").setAllowedValues(new String[] {"Y", "N", "N!"});
		
		DataStorage storage = new DataStorage();
		storage.setRowDefinition(rdRow);
		storage.setDefaultSort(new SortDefinition(new String[] {"SORT"}));
		storage.open();
		// Rows cannot be deleted. The client can only change the selection and cleanup flags.
		storage.getDataBook().setDeleteEnabled(false);
		
		return storage;
	}
	
	/**
	 * Gets the type of the given archive: "AO" for an addon, "MO" for a module and
	 * "APP" for an application.
	 * 
	 * @param pFile The archive.
	 * @return The archive type.
	 * @throws Exception If the archive can't be read.
	 */
	public String getArchiveType(IFileHandle pFile) throws Exception
	{
		String sType = "APP";
		
		ZipArchiveInputStream zipStream = null;
		
		try
		{
			try
			{
				// Entry names are decoded as CP437, with unicode extra fields used where present.
				// If that constructor fails, the default encoding is used. The stream is fetched
				// again, so the file handle must allow repeated reads.
				zipStream = new ZipArchiveInputStream(pFile.getInputStream(), "CP437", true);
			}
			catch (Exception e)
			{
				zipStream = new ZipArchiveInputStream(pFile.getInputStream());
			}
			
			ArchiveEntry entry = null;
			
			// Only root-level "addon.xml" or "module.xml" entries count. The first one found
			// decides the type, and any other archive is "APP".
			while ((entry = zipStream.getNextEntry()) != null)
			{
				if (!entry.isDirectory())
				{
					String fName = entry.getName();
					
					if (fName.equals("addon.xml"))
					{
						sType = "AO";
						break;
					}
					
					if (fName.equals("module.xml"))
					{
						sType = "MO";
						break;
					}
				}
			}
		}
		finally
		{
			if (zipStream != null)
			{
				try 
				{ 
					zipStream.close(); 
				}
				catch (Exception ex) 
				{
					// Ignore
				}
				
				zipStream = null;
			}
		}
		
		return sType;
	}
	
	/**
	 * Abstract handler, which handles the different types of zip entries.
	 */
	public abstract class ArchiveHandler
	{
		/** Whether IDE entries will be processed. */
		boolean ideEnabled = true;
		
		/** Whether user interface entries will be processed. */
		boolean userInterfaceEnabled = true;
		
		/** Whether business logic entries will be processed. */
		boolean businessLogicEnabled = true;
		
		/** Whether shared entries will be processed. */
		boolean sharedEnabled = true;
		
		/** Whether server configuration entries will be processed. */
		boolean serverConfigEnabled = true;
		
		/** Whether mobile configuration entries will be processed. */
		boolean mobileConfigEnabled = true;
		
		/** Whether test entries will be processed. */
		boolean testEnabled = true;
		
		/** Whether help entries will be processed. */
		boolean helpEnabled = true;
		
		/** Whether report entries will be processed. */
		boolean reportEnabled = true;
		
		/** Whether module entries will be processed. */
		boolean moduleEnabled = true;
		
		/** Whether build entries will be processed. */
		boolean buildEnabled = true;
		
		/** Whether database entries will be processed. */
		boolean databaseEnabled = true;
		
		/** Whether other files will be processed. */
		boolean otherEnabled = true;
		
		/** Whether application configuration file has been analyzed. */
		private boolean appConfigSeen;
		
		/** Whether a server configuration file has been analyzed. */
		private boolean configXmlSeen;
		
		/** Whether a mobile configuration file has been analyzed. */
		private boolean mobileConfigInWebContent;
		
		/** Whether a mobile configuration file has been analyzed in the root. */
		private boolean rootMobileConfigSeen;
		
		/** Whether several files should be ignored during import. */
		private boolean ideIgnored;
		
		/** Helper streams. */
		private ZipArchiveInputStream zipStream = null;
		
		/** Helper streams. */
		private NonClosingInputStream entryStream = null;
		
		
        /**
         * Saves a zip file entry into a file.
         *
         * @param pEntry The zip file entry.
         * @param pFile The file to save.
         * @throws IOException If any error occurs.
         */
        protected void save(ArchiveEntry pEntry, File pFile) throws IOException
        {
        	if (!pEntry.isDirectory())
        	{
        		String sFileDir = FileUtil.getDirectory(pFile.getAbsolutePath());
        		
        		if (sFileDir != null)
        		{
        			new File(sFileDir).mkdirs();
        		}
        		
        		// Copies from the shared zip stream, so save is valid only for the entry that
        		// dispatchEntry is currently handling.
        		FileUtil.copy(zipStream, pFile);
        	}
        	else
        	{
        		pFile.mkdirs();
        	}
        }
        
        /**
         * Gets an input stream for the current entry.
         *
         * @return The input stream.
         */
        protected InputStream getEntryStream()
        {
        	if (entryStream == null)
        	{
        		// The stream is wrapped so that readers closing it do not close the shared zip
        		// stream. It is created once per handler and never reset, even when analyze runs
        		// again with a new zip stream.
        		entryStream = new NonClosingInputStream(zipStream);
        	}
        	
        	return entryStream;
        }
        
    	public final void analyze(File pFile) throws Exception
        {
            FileInputStream fis = null;
            
            try 
            {
                fis = new FileInputStream(pFile);
                
                analyze(fis);
            }
            finally
            {
            	CommonUtil.close(fis);
            }
        }

        /**
         * Analyzes all entries of the given archive stream.
         */
        public final void analyze(InputStream pStream) throws Exception
        {
        	try
        	{
        		try 
        		{
        			// Same encoding fallback as in getArchiveType. A failed first constructor must
        			// not have consumed pStream.
        			zipStream = new ZipArchiveInputStream(pStream, "CP437", true);
        		}
        		catch (Exception e)
        		{
        			zipStream = new ZipArchiveInputStream(pStream);
        		}
        		

        		// Read once per analysis. The value affects IDE, test and driver jar handling for
        		// every entry.
        		ideIgnored = ApplicationStorage.isIDEIgnored();
        		
        		ArchiveEntry entry = null;
        		
        		while ((entry = zipStream.getNextEntry()) != null)
        		{
        		    dispatchEntry(entry);
        		}
        	}
        	finally
        	{
        		if (zipStream != null)
        		{
        			try
        			{
        				zipStream.close();
        			}
        			catch (Exception ex)
        			{
        				//ignore
        			}
        			
        			zipStream = null;
        		}
        	}
        }
        

		private void dispatchEntry(ArchiveEntry pEntry) throws Exception
		{
			String sFileName = pEntry.getName();
			
			if (".classpath".equals(sFileName) || ".classpath_standard".equals(sFileName) ||
				".project".equals(sFileName) || ".project_standard".equals(sFileName) ||
				"checkstyle.xml".equals(sFileName) || "checkstyle_header.txt".equals(sFileName) ||
				"checkstyle_suppressions.xml".equals(sFileName) ||
				sFileName.endsWith(".launch") || sFileName.startsWith(".settings/") ||
				sFileName.startsWith(".idea/") || sFileName.endsWith(".iml") ||
				sFileName.startsWith("nbproject") || "nbbuild.xml".equals(sFileName))
			{
				if (ideEnabled && !ideIgnored)
				{
					// The handler's return value becomes the flag, so a handler that returns false
					// stops all later entries of this category. LaunchCheckHandler relies on this
					// to stop after the first ".launch" file.
					ideEnabled = processIDE(pEntry);
				}
			}
			else if (sFileName.startsWith("src.client/") ||
					 FileUtil.like(sFileName, "WebContent/*.html") ||
					 FileUtil.like(sFileName, "WebContent/*.ico") ||
					 FileUtil.like(sFileName, "WebContent/*.icns") ||
					 FileUtil.like(sFileName, "WebContent/*.jnlp") ||
					 FileUtil.like(sFileName, "WebContent/*.gif") ||
					 FileUtil.like(sFileName, "WebContent/*.css") ||
					 FileUtil.like(sFileName, "WebContent/css/**") ||
					 FileUtil.like(sFileName, "WebContent/images/**") ||
					 FileUtil.like(sFileName, "WebContent/js/**") ||
					 FileUtil.like(sFileName, "WebContent/content/**") ||
					 FileUtil.like(sFileName, "WebContent/data/**") ||
					 FileUtil.like(sFileName, "WebContent/scripts/**") ||
					 FileUtil.like(sFileName, "WebContent/META-INF/**") ||
					 FileUtil.like(sFileName, "WebContent/VAADIN/**") ||
					 FileUtil.like(sFileName, "WebContent/ui/**") ||
					 FileUtil.like(sFileName, "libs/*.jar") ||
					 FileUtil.like(sFileName, "libs/client/*.jar") ||
					 FileUtil.like(sFileName, "libs/client/ext/*.jar") ||
					 sFileName.startsWith("thumbnail."))
			{
				if (userInterfaceEnabled)
				{
					userInterfaceEnabled = processUserInterface(pEntry);
				}
			}
			else if (sFileName.startsWith("src.server/") ||
					 FileUtil.like(sFileName, "libs/*.jar") ||
   					 FileUtil.like(sFileName, "libs/server/*.jar") ||
					 FileUtil.like(sFileName, "libs/server/ext/*.jar") ||
					 sFileName.equals("WebContent/WEB-INF/lib/") ||
					 FileUtil.like(sFileName, "WebContent/*.json"))
			{
				boolean bLibsExclude = false;
				
				// When IDE files are ignored, database driver jars under "libs/server" are dropped
				// from the business logic import.
				if (ideIgnored && 
					(FileUtil.like(sFileName, "libs/server/db2*.jar") ||
					 FileUtil.like(sFileName, "libs/server/mssql-*.jar") ||
					 FileUtil.like(sFileName, "libs/server/mysql-*.jar") ||
					 FileUtil.like(sFileName, "libs/server/oracle*.jar")))
				{
					bLibsExclude = true;
				}
				
				if (businessLogicEnabled && !bLibsExclude)
				{
					businessLogicEnabled = processBusinessLogic(pEntry);
				}
			}
			else if (sFileName.startsWith("src.shared/"))
			{
				if (sharedEnabled)
				{
					sharedEnabled = processShared(pEntry);
				}
			}
			else if (sFileName.startsWith("test/"))
			{
				if (testEnabled && !ideIgnored)
				{
					testEnabled = processTest(pEntry);
				}
			}
			else if ("build.xml".equals(sFileName) || sFileName.startsWith("ant/"))
			{
				if (buildEnabled)
				{
					buildEnabled = processBuild(pEntry);
				}
			}
			else if (sFileName.startsWith("WebContent/help/"))
			{
				if (helpEnabled)
				{
					helpEnabled = processHelp(pEntry);
				}
			}
			else if (sFileName.startsWith("reports/"))
			{
				if (reportEnabled)
				{
					reportEnabled = processReport(pEntry);
				}
			}
			else if (sFileName.startsWith("modules/") || "designer.xml".equals(sFileName) || "action.xml".equals(sFileName))
			{
			    // The bare "modules/" directory entry is skipped. Only files below it,
			    // "designer.xml" and "action.xml" reach processModule.
			    if (!sFileName.equals("modules/") && moduleEnabled)
			    {
			        moduleEnabled = processModule(pEntry);
			    }
			}
			else if (FileUtil.like(sFileName, "db_*.xml") || FileUtil.like(sFileName, "db_*.dbd"))
			{
				if (databaseEnabled)
				{
					databaseEnabled = processDatabase(pEntry);
				}
			}
			else if (FileUtil.like(sFileName, "WebContent/WEB-INF/rad/apps/*/config.xml"))
			{
				if (configXmlSeen)
				{
					throw new Exception("Your archive contains two configuration files!");
				}
				else
				{
					appConfigSeen = true;
				}
				
				if (serverConfigEnabled)
				{
					serverConfigEnabled = processServerApplicationConfig(pEntry);
				}

			}
			else if ("config.xml".equals(sFileName))
			{
				// The two config checks guard each other. A root "config.xml" after an apps
				// config, or the reverse, throws, so one archive cannot carry server configuration
				// in both layouts.
				if (appConfigSeen)
				{
					throw new Exception("Your archive contains two configuration files!");
				}
				else
				{
					configXmlSeen = true;
				}
				
				if (serverConfigEnabled)
				{
					serverConfigEnabled = processServerApplicationConfig(pEntry);
				}
			}
			else if (FileUtil.like(sFileName, "WebContent/WEB-INF/rad/apps/*/mobile.xml") 
					 || FileUtil.like(sFileName, "WebContent/WEB-INF/rad/apps/*/mobile_style.xml"))
			{
				// Mobile files follow the same rule as config files. Once a WebContent mobile file
				// is seen, a root mobile file throws, and the reverse also throws.
				if (rootMobileConfigSeen)
				{
					throw new Exception("Your archive contains configuration files in different locations!");
				}
				else
				{
					mobileConfigInWebContent = true;
				}
				
				if (mobileConfigEnabled)
				{
					mobileConfigEnabled = processMobileConfig(pEntry);
				}
			}
			else if ("mobile.xml".equals(sFileName) || "mobile_style.xml".equals(sFileName))
			{
				if (mobileConfigInWebContent)
				{
					throw new Exception("Your archive contains configuration files in different locations!");
				}
				else
				{
					rootMobileConfigSeen = true;
				}
				
				if (mobileConfigEnabled)
				{
					mobileConfigEnabled = processMobileConfig(pEntry);
				}
			}			
			else if ("WebContent/WEB-INF/web.xml".equals(sFileName) || sFileName.equals("WebContent/WEB-INF/rad/server/config.xml") || 
					 sFileName.equals("WebContent/WEB-INF/rad/apps/"))
			{
				if (serverConfigEnabled)
				{
					serverConfigEnabled = processServerApplicationConfig(pEntry);
				}
			}
			else if ("config_new.xml".equals(sFileName))
			{
				// "config_new.xml" is always passed on, whatever the enabled flags say.
				processInternal(pEntry);
			}
			else if (otherEnabled &&
					 !"WebContent/".equals(sFileName) &&
					 !"WebContent/WEB-INF/".equals(sFileName) &&
					 !"WebContent/WEB-INF/rad/".equals(sFileName) &&
					 !"WebContent/WEB-INF/rad/apps/".equals(sFileName) &&
					 !"WebContent/WEB-INF/rad/server/".equals(sFileName) &&
					 !sFileName.startsWith("libs/") &&
					 !"mobile_style.xml".equals(sFileName) &&
					 !sFileName.equals("WebContent/WEB-INF/jboss-deployment-structure.xml") &&
					 !FileUtil.like(sFileName, "WebContent/WEB-INF/rad/apps/*/"))
			{
				logger.debug(sFileName);
				otherEnabled = processOther(pEntry);
			}
		}
		
		/**
		 * Processes an IDE section of the archive.
		 *
		 * @param pZip The zip file entry.
		 * @throws Exception In case any error occurs.
		 */
		public abstract boolean processIDE(ArchiveEntry pZip) throws Exception;
		
		/**
		 * Processes a user interface structure of the archive.
		 *
		 * @param pZip The zip file entry.
		 * @throws Exception In case any error occurs.
		 */
		public abstract boolean processUserInterface(ArchiveEntry pZip) throws Exception;
		
		/**
		 * Processes a business logic structure of the archive.
		 *
		 * @param pZip The zip file entry.
		 * @throws Exception In case any error occurs.
		 */
		public abstract boolean processBusinessLogic(ArchiveEntry pZip) throws Exception;
		
		/**
		 * Processes a shared structure of the archive.
		 *
		 * @param pZip The zip file entry.
		 * @throws Exception In case any error occurs.
		 */
		public abstract boolean processShared(ArchiveEntry pZip) throws Exception;
		
		/**
		 * Processes a test structure of the archive.
		 *
		 * @param pZip The zip file entry.
		 * @throws Exception In case any error occurs.
		 */
		public abstract boolean processTest(ArchiveEntry pZip) throws Exception;
		
		/**
		 * Processes a build structure of the archive.
		 *
		 * @param pZip The zip file entry.
		 * @throws Exception In case any error occurs.
		 */
		public abstract boolean processBuild(ArchiveEntry pZip) throws Exception;
		
		/**
		 * Processes a help structure of the archive.
		 *
		 * @param pZip The zip file entry.
		 * @return Whether further help entries should be processed
		 * @throws Exception In case any error occurs.
		 */
		public abstract boolean processHelp(ArchiveEntry pZip) throws Exception;
		
		/**
		 * Processes a report structure of the archive.
		 *
		 * @param pZip The zip file entry.
		 * @return Whether further report entries should be processed
		 * @throws Exception In case any error occurs.
		 */
		public abstract boolean processReport(ArchiveEntry pZip) throws Exception;
		
		/**
		 * Processes a server configuration of the archive.
		 *
		 * @param pZip The zip file entry.
		 * @throws Exception In case any error occurs.
		 */
		public abstract boolean processServerApplicationConfig(ArchiveEntry pZip) throws Exception;
		
		/**
		 * Processes mobile configuration of the archive.
		 * @param pZip Archive entry
		 * @return Whether further mobile configuration entries should be processed
		 * @throws Exception In case any error occurs
		 */
		public abstract boolean processMobileConfig(ArchiveEntry pZip) throws Exception;
		
		/**
		 * Processes a module structure of the archive.
		 *
		 * @param pZip The zip file entry.
		 * @throws Exception In case any error occurs.
		 */
		public abstract boolean processModule(ArchiveEntry pZip) throws Exception;
		
		/**
		 * Processes a database structure of the archive.
		 *
		 * @param pZip The zip file entry.
		 * @throws Exception In case any error occurs.
		 */
		public abstract boolean processDatabase(ArchiveEntry pZip) throws Exception;
		
		/**
		 * Processes other files.
		 *
		 * @param pZip The zip file entry.
		 * @return Whether further other files should be processed
		 * @throws Exception In case any error occurs.
		 */
		public abstract boolean processOther(ArchiveEntry pZip) throws Exception;
		
		/**
		 * Processes internal data.
		 *
		 * @param pZip The zip file entry.
		 * @throws Exception In case any error occurs.
		 */
		public abstract void processInternal(ArchiveEntry pZip) throws Exception;
		
	}
	
	/**
	 * Reads the old project name from launch configurations.
	 */
	public class LaunchCheckHandler extends Repository.ArchiveHandler
	{
		private IBean resultBean;
		
		/**
		 * Creates a project check handler.
		 * 
		 * @param pBean resulting informations
		 */
		public LaunchCheckHandler(IBean pBean)
		{
			resultBean = pBean;
			ideEnabled = true;
			// Only IDE entries are examined, to find a launch file. processReport still runs
			// because reportEnabled is left at true, and it returns false.
			userInterfaceEnabled = false;
			businessLogicEnabled = false;
			sharedEnabled = false;
			serverConfigEnabled = false;
			mobileConfigEnabled = false;
			testEnabled = false;
			helpEnabled = false;
			moduleEnabled = false;
			buildEnabled = false;
			databaseEnabled = false;
			otherEnabled = false;
		}

		/**
		 * {@inheritDoc}
		 */
		public boolean processBuild(ArchiveEntry pZip) throws Exception
		{
			return false;
		}

		/**
		 * {@inheritDoc}
		 */
		public boolean processBusinessLogic(ArchiveEntry pZip) throws Exception
		{
			return false;
		}
		
		/**
		 * {@inheritDoc}
		 */
		public boolean processDatabase(ArchiveEntry pZip) throws Exception
		{
			return false;
		}
		
		/**
		 * {@inheritDoc}
		 */
		public boolean processHelp(ArchiveEntry pZip) throws Exception
		{
			return false;
		}
		
		/**
		 * {@inheritDoc}
		 */
		public boolean processIDE(ArchiveEntry pZip) throws Exception
		{
			
			if (pZip.getName().endsWith(".launch"))
			{
			    XmlWorker aXmlWorker = new XmlWorker();
			    
				// The project name is the value of the stringAttribute whose key is the JDT
				// project attribute.
				XmlNode aLaunchConfig = aXmlWorker.read(getEntryStream()).getNode("/launchConfiguration");
	      		
				int iIndex = aLaunchConfig.indexOf("/stringAttribute/key", "org.eclipse.jdt.launching.PROJECT_ATTR");
			    
			    String sProject = aLaunchConfig.getNodeValue("/stringAttribute(" + iIndex + ")/value");
				
				resultBean.put("OLD_PROJECTNAME", sProject);
				
				// Returning false disables further IDE processing, so only the first launch file
				// is read.
				return false;
			}
			
			return true;
		}

		/**
		 * {@inheritDoc}
		 */
		public boolean processModule(ArchiveEntry pZip) throws Exception
		{
			return false;
		}
		
		/**
		 * {@inheritDoc}
		 */
		public boolean processReport(ArchiveEntry pZip) throws Exception
		{
			return false;
		}
		
		/**
		 * {@inheritDoc}
		 */
		public boolean processServerApplicationConfig(ArchiveEntry pZip) throws Exception
		{
			return false;
		}
		
		/**
		 * {@inheritDoc}
		 */
		public boolean processMobileConfig(ArchiveEntry pEntry) throws Exception
		{
			return false;
		}
		
		/**
		 * {@inheritDoc}
		 */
		public boolean processShared(ArchiveEntry pZip) throws Exception
		{
			return false;
		}
		
		/**
		 * {@inheritDoc}
		 */
		public boolean processTest(ArchiveEntry pZip) throws Exception
		{
			return false;
		}
		
		/**
		 * {@inheritDoc}
		 */
		public boolean processUserInterface(ArchiveEntry pZip) throws Exception
		{
			return false;
		}

		/**
		 * {@inheritDoc}
		 */
		public void processInternal(ArchiveEntry pZip) throws Exception
		{
		}

		/**
		 * {@inheritDoc}
		 */
		public boolean processOther(ArchiveEntry pZip) throws Exception
		{
			return false;
		}
	}		
}
