/*
 * Sorts the entries of a deployment archive into named sections and keeps one row per section in a
 * DataStorage. A row is inserted on its first entry with a count of one, and each later entry adds
 * one. The handler also sets the section's flag to "Y" in the shared settings bean. The inherited
 * Repository.ArchiveHandler dispatch calls the process method that fits each entry, and each
 * method returns a flag to that caller. A server config.xml is extracted, opened as a
 * ConnectionValidationStorage and registered in the repository under a random name. Database
 * entries are extracted, and the first .xml and .dbd names go into the shared databaseFiles array.
 */
package com.obnodor.visionx.server.object;

import com.obnodor.util.type.FileUtil;
import com.obnodor.visionx.persist.DataSourceStorage;
import com.obnodor.visionx.server.object.util.DataStorage;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.UUID;

import jvx.rad.model.ModelException;
import jvx.rad.model.condition.Equals;
import jvx.rad.server.SessionContext;
import jvx.rad.type.bean.Bean;
import jvx.rad.type.bean.IBean;

import org.apache.commons.compress.archivers.ArchiveEntry;

class DeploymentArchiveHandler extends Repository.ArchiveHandler
{
	/**
	 * Root for every extracted file; getExtractFile rejects entry names that resolve outside it.
	 */
	final File extractDirectory;
	
	final File targetFile;
	
	final Bean settings;

	/**
	 * Caller-owned array: slot 0 takes the first .xml database entry name and slot 1 the first
	 * .dbd, so it needs a length of at least 2.
	 */
	final String[] databaseFiles;
	
	final DataStorage storage;

	/**
	 * Keeps registerSection to a single call for server configuration entries, so that section's
	 * FILECOUNT stays 1 however many such entries arrive.
	 */
	private boolean serverConfigRegistered = false;
	
	/**
	 * Same single-registration guard for the DATABASE section; processDatabase also sets it after
	 * deleting that section so later entries don't recreate it.
	 */
	private boolean databaseRegistered = false;
	
	final Repository repository;
	
	DeploymentArchiveHandler(Repository aRepository, DataStorage aStorage, File aExtractDirectory, File aTargetFile, Bean aSettings, String[] aDatabaseFiles)
	{
		// Qualified super call binds this handler to the given Repository, since ArchiveHandler is
		// an inner class of it.
		aRepository.super();
		
		repository = aRepository;
		storage = aStorage;
		extractDirectory = aExtractDirectory;
		targetFile = aTargetFile;
		settings = aSettings;
		databaseFiles = aDatabaseFiles;
	}
	
	@Override
	public boolean processIDE(ArchiveEntry aProgress) throws Exception
	{
		registerSection("IDE", "IDE settings", true, 9, false);
		
		return false;
	}

	@Override
	public boolean processUserInterface(ArchiveEntry aProgress) throws Exception
	{
		// While OPTION or HAS_CUSTOMUI is still unset, UI entries return true so later entries
		// keep being inspected; once both are set, the method returns false.
		IBean section = registerSection("UI", "User Interface", true, 1, true);
		
		if (section.get("OPTION") == null || section.get("HAS_CUSTOMUI") == null)
		{
			String filename = aProgress.getName();
			
			// A jar under libs/ or libs/client/ sets OPTION to LIBS only if it has no value yet,
			// so an existing OPTION is never overwritten.
			if (FileUtil.like(filename, "libs/*.jar") || FileUtil.like(filename, "libs/client/*.jar"))
			{
				if (section.get("OPTION") == null)
				{
					section.put("OPTION", "LIBS");
					
					storage.update(section);
				}
			}
			else if ("WebContent/ui/.custom".equals(filename))
			{
				if (section.get("HAS_CUSTOMUI") == null)
				{
					section.put("HAS_CUSTOMUI", Boolean.TRUE);
					
					storage.update(section);
				}
			}
			
			return true;
		}
		
		return false;
	}

	@Override
	public boolean processBusinessLogic(ArchiveEntry aProgress) throws Exception
	{
		IBean section = registerSection("BUSINESS", "Business Logic", true, 2, true);
		
		String filename = aProgress.getName();
		
		// Unlike the UI case, every matching server jar rewrites OPTION and updates the storage,
		// and returns false for that entry.
		if (FileUtil.like(filename, "libs/*.jar") || FileUtil.like(filename, "libs/server/*.jar"))
		{
			section.put("OPTION", "LIBS");
			
			storage.update(section);
			
			return false;
		}
		
		return true;
	}

	@Override
	public boolean processServerApplicationConfig(final ArchiveEntry aProgress) throws Exception
	{
		if (!serverConfigRegistered)
		{
			registerSection("SERVERAPPCONFIG", "Server Configuration", true, 5, false);
			
			serverConfigRegistered = true;
		}
		
		String filename = aProgress.getName();
		
		// Both a top-level config.xml and one inside an application directory go to the same
		// extractDirectory/config.xml, so a later one overwrites the earlier file.
		if ("config.xml".equals(filename) || FileUtil.like(aProgress.getName(), "WebContent/WEB-INF/rad/apps/*/config.xml"))
		{
			File configFile = new File(extractDirectory, "config.xml");
			
			save(aProgress, configFile);
			
			DataSourceStorage dsStorage = new ConnectionValidationStorage(this);
			dsStorage.setConfigFile(configFile);
			
			dsStorage.open();
    				    			
			// A fresh UUID per config entry gives each opened storage its own repository key.
			String configName = UUID.randomUUID().toString();
			
			repository.put(configName, dsStorage);
		
			SessionContext ctx = SessionContext.getCurrentInstance();
			
			// With a current session the key is prefixed with the session object's name, e.g.
			// object "Repo" gives "Repo." followed by the UUID.
			if (ctx != null)
			{
				settings.put("CONFIG_NAME", ctx.getObjectName() + "." + configName);
			}
			else
			{
				settings.put("CONFIG_NAME", configName);
			}
    		
    		return false;
		}
		
		return true;
	}
	
	@Override
	public boolean processMobileConfig(ArchiveEntry aProgress) throws Exception
	{
		// Mobile configuration entries register no section.
		return false;
	}

	@Override
	public boolean processShared(ArchiveEntry aProgress) throws Exception
	{
		registerSection("SHARED", "Shared Objects", true, 6, false);
		return false;
	}

	@Override
	public boolean processTest(ArchiveEntry aProgress) throws Exception
	{
		registerSection("TEST", "Test cases", true, 7, false);
		return false;
	}

	@Override
    public boolean processHelp(ArchiveEntry aProgress) throws Exception
	{
		IBean section = registerSection("HELP", "Online Help", true, 3, false);

		// FILECOUNT already includes this entry, so the first 99 help entries return true and the
		// 100th and later return false.
		return ((BigDecimal)section.get("FILECOUNT")).intValue() < 100;
	}

	@Override
    public boolean processReport(ArchiveEntry aProgress) throws Exception
	{
		registerSection("REPORTS", "Reports", true, 8, true);
		return false;
	}

	@Override
    public boolean processBuild(ArchiveEntry aProgress) throws Exception
	{
		IBean section = registerSection("BUILD", "Build", true, 10, false);

		// Same 100-entry cutoff as the help section.
		return ((BigDecimal)section.get("FILECOUNT")).intValue() < 100;
    }

    @Override
    public boolean processModule(ArchiveEntry aProgress) throws Exception
    {
    	registerSection("MODULES", "Modules", true, 11, false);
		return false;
    }
    
	@Override
	public void processInternal(ArchiveEntry aProgress) throws Exception
	{
	}
	
	@Override
	public boolean processDatabase(ArchiveEntry aProgress) throws Exception
	{
		if (!databaseRegistered)
		{
			registerSection("DATABASE", "Database", true, 12, false);
			
			databaseRegistered = true;
		}
		
		String filename = aProgress.getName();
		
		// Resolved first so that an entry escaping the extract directory throws before any
		// database bookkeeping or deletion.
		File targetEntry = getExtractFile(filename);
		
		int idx = -1;
		
		// .xml maps to slot 0 and .dbd to slot 1; any other file type is extracted but not
		// recorded.
		if (filename.endsWith(".xml"))
		{
			idx = 0; 
		}
		else if (filename.endsWith(".dbd"))
		{
			idx = 1;
		}
		
		if (idx >= 0)
		{
			// A second file of the same kind removes the whole DATABASE section row and clears its
			// settings flag.
			if (databaseFiles[idx] != null)
			{
				// remove the existing database section
				storage.getDataBook().setDeleteEnabled(true);
				
				Bean filter = new Bean();
				filter.put("ID", "DATABASE");
				
				try 
				{
					storage.delete(filter);
				}
				finally 
				{
					// Deletion is enabled only for this call and switched off again in finally,
					// even when the delete throws.
					storage.getDataBook().setDeleteEnabled(false);
				}
				
				settings.put("DATABASE", null);
				
				databaseRegistered = true;
			}
			else
			{
				databaseFiles[idx] = filename;
			}
		}
		
		// extract the entry into the extract directory
		save(aProgress, targetEntry);
		
		return true;
	}
	
	/**
	 * Gets the file for the given entry name inside the extract directory.
	 * 
	 * @param aName the entry name
	 * @return the file inside the extract directory
	 * @throws IOException if the entry name points outside the extract directory
	 */
	private File getExtractFile(String aName) throws IOException
	{
		File file = new File(extractDirectory, aName);
		
		// Canonical paths resolve ".." and links, so e.g. "../x.xml" lands in the parent of
		// extractDirectory and fails the prefix test.
		if (!file.getCanonicalFile().toPath().startsWith(extractDirectory.getCanonicalFile().toPath()))
		{
			throw new IOException("Invalid archive entry: " + aName);
		}
		
		return file;
	}
	
    @Override
    public boolean processOther(ArchiveEntry aProgress) throws Exception
    {
    	registerSection("OTHER", "Additional Content", true, 99, false);
		return false;
    }
    
	/**
	 * Update the section information for the package archive.
	 * 
	 * @param aId the pack section id 
	 * @param aContent the content description
	 * @param aSelected <code>true</code> if the selection of the section can be changed, <code>false</code> otherwise
	 * @param aSort the sorting id for the section
	 * @param aCleanup the cleanup flag of the section
	 * @return the inserted or updated section
	 * @throws ModelException if updating the section fails
	 */
	private IBean registerSection(String aId, String aContent, boolean aSelected, int aSort, boolean aCleanup) throws ModelException
	{		
		// Looks up the section row by ID; null means this is the section's first entry.
		IBean section = storage.fetchBean(new Equals("ID", aId));

		IBean ret;
		
		BigDecimal bigOne = BigDecimal.valueOf(1);
		
		if (section == null)
		{
			section = new Bean();
			section.put("ID", aId);
			section.put("SELECTED", "Y");
			section.put("CONTENT", aContent);
			// SELECTED always starts as "Y"; aSelected only decides CAN_CHANGE.
			section.put("CAN_CHANGE", aSelected ? "Y" : "N");
			section.put("SORT", BigDecimal.valueOf(aSort));
			section.put("FILECOUNT", bigOne);
			// A true cleanup flag stores "N" and a false one stores "N!".
			section.put("CLEANUP", aCleanup ? "N" : "N!");
			section.put("PATH", targetFile.getAbsolutePath());
			
			ret = storage.insert(section);
			
			settings.put(aId, "Y");
		}
		else
		{
			// Existing rows get FILECOUNT plus one, and the updated bean from storage is returned
			// to the caller.
			section.put("FILECOUNT", ((BigDecimal)section.get("FILECOUNT")).add(bigOne));
			
			ret = storage.update(section);
		}
		
		return ret;
	}
}
