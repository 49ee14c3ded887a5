/*
 * Presents the add-on archives in the add-ons directory as an in-memory table and installs or
 * uninstalls them. Rows come from scanning that directory: plain zip archives count as not
 * installed, files renamed with an '.ok.' part count as installed, and each row's name, version
 * and other details come from the archive's addon.xml. Installing or removing an archive unzips it
 * to a temporary directory and runs a target of its build.xml through Ant. If the descriptor names
 * a class, that class is then loaded from the archive's jars and its install or uninstall is
 * called with a database context. The restart flag records what the last Ant run asked for and is
 * read through isRestart.
 */
package com.obnodor.visionx.persist;

import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.persist.AbstractMemStorage;
import com.obnodor.rad.persist.jdbc.DBAccess;
import com.obnodor.rad.server.security.DBSecurityManager;
import com.obnodor.util.FileSearch;
import com.obnodor.util.SecureHash;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;
import com.obnodor.visionx.api.addon.IAddOn;
import com.obnodor.visionx.persist.api.addon.VisionXAddOnContext;
import com.obnodor.visionx.persist.db.DBManipulation;
import com.obnodor.visionx.server.AppManager;
import com.obnodor.visionx.server.ant.AntRunner;
import com.obnodor.visionx.server.loader.AppClassLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jvx.rad.io.IFileHandle;
import jvx.rad.io.RemoteFileHandle;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.condition.ICondition;
import jvx.rad.model.datatype.ObjectDataType;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.model.event.DataBookEvent;
import jvx.rad.server.SessionContext;

/**
 * The <code>AddOnStorage</code> install and uninstall add-ons. The list of add-ons will be loaded
 * from the add-on directory and it's not allowed to edit them.
 */
public class AddOnStorage extends AbstractMemStorage
{
	/**
	 * Flag if VisionX has to be restarted after install an addon.
	 */
	private boolean restart = false;
	
	/**
	 * Creates a new instance of <code>AddOnStorage</code>.
	 */
	public AddOnStorage()
	{
	}
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public RowDefinition getRowDefinition() throws ModelException
	{
		// Column order matters: index 5 below is INSTALLED and index 0 is NAME, so inserting a
		// column before them shifts those indexes.
		RowDefinition rdef = new RowDefinition();
		rdef.addColumnDefinition(new ColumnDefinition("NAME", new StringDataType()));
		rdef.addColumnDefinition(new ColumnDefinition("VERSION", new StringDataType()));
		rdef.addColumnDefinition(new ColumnDefinition("AUTHOR", new StringDataType()));
		rdef.addColumnDefinition(new ColumnDefinition("COPYRIGHT", new StringDataType()));
		rdef.addColumnDefinition(new ColumnDefinition("CLASS", new StringDataType()));
		rdef.addColumnDefinition(new ColumnDefinition("INSTALLED", new StringDataType()));
		rdef.addColumnDefinition(new ColumnDefinition("PATH", new StringDataType()));
		rdef.addColumnDefinition(new ColumnDefinition("ARCHIVE", new ObjectDataType()));
		
		// INSTALLED holds only 'Y' or 'N' and defaults to 'N'; loadAddOnRows sets it from the file
		// name.
		rdef.getColumnDefinition(5).setAllowedValues(new String[] {"Y", "N"});
		rdef.getColumnDefinition(5).setDefaultValue("N");
		
		// NAME, filled from addon.xml, is the primary key and, like INSTALLED, may not be null.
		rdef.getColumnDefinition(0).setNullable(false);
		rdef.getColumnDefinition(5).setNullable(false);
		rdef.setPrimaryKeyColumnNames(new String[] {"NAME"});
		
		// Only name, version, author and the archive handle are shown by default; PATH and CLASS
		// stay in the row for delete and for the lifecycle step.
		rdef.setColumnView(null, new ColumnView(new String[] {"NAME", "VERSION", "AUTHOR", "ARCHIVE"}));
		
		return rdef;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void loadData(MemDataBook dataBook, ICondition condition) throws ModelException
	{
		// Closing and reopening without a filter discards the previous rows, so every load
		// rebuilds the list from the directory.
		dataBook.close();
		dataBook.setFilter(null);
		dataBook.open();
		
		// A null archive name makes loadAddOnRows scan the whole directory and insert one row per
		// file.
		loadAddOnRows(dataBook, null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void insert(DataBookEvent event) throws ModelException
	{
		// The new row carries only the uploaded archive; every other column is filled after
		// installation.
		IFileHandle file = (IFileHandle)event.getChangedDataBook().getValue("ARCHIVE");
		insertArchive(file);
		// Refills the inserted row from the installed copy: for an upload named 'foo.zip' the
		// search looks for 'foo.ok.*'.
		loadAddOnRows(event.getChangedDataBook(), file.getFileName());
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void update(DataBookEvent event) throws ModelException
	{
		// Updates are refused; the restart flag is cleared so isRestart does not report an earlier
		// run.
		restart = false;
		throw new UnsupportedOperationException("AddOn update is not supported");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void delete(DataBookEvent event) throws ModelException
	{
		// PATH is set by loadAddOnRows to the file found on disk, so rows filled there carry it.
		String path = event.getChangedDataBook().getValueAsString("PATH");
		
		if (path == null)
		{
			throw new ModelException("Can't uninstall the AddOn without archive path!");
		}
		
		File file = new File(path);
		
		try
		{
			// The add-on's uninstall steps run before its file is removed, so the archive can
			// still be unzipped; any failure, including from the delete, becomes a ModelException
			// naming the file.
			uninstall(file);
			FileUtil.delete(file);
		}
		catch (Throwable th)
		{
			throw new ModelException("Uninstallation of AddOn '" + file.getName() + "' failed!", th);
		}
	}

	/**
	 * Loads all add-on rows from the add-ons directory. If the add on description can't be read,
	 * the error will be logged.
	 * 
	 * @param book the data book
	 * @param installedFile archive name or <code>null</code> to load the whole directory
	 * @throws ModelException if a failure occur
	 */
	private void loadAddOnRows(IDataBook book, String installedFile) throws ModelException
	{
		// With a null name the whole directory is listed; otherwise only the installed copy of the
		// given archive is looked up.
		FileSearch fs = new FileSearch();
		
		if (installedFile == null)
		{
			fs.search(AppManager.getVisionX().getAddOnsDir(), false, "!*/.*/*", "*.zip", "*/*.ok.*");
		}
		else
		{
			fs.search(AppManager.getVisionX().getAddOnsDir(), false, "!*/.*/*", "*/" + FileUtil.removeExtension(installedFile) + ".ok.*");
		}
		
		FileInputStream fis = null;
		
		for (String archive : fs.getFoundFiles())
		{
			File file = new File(archive);
			
			try
			{
				// Each file gets its own stream, closed in the finally block before the next file
				// is opened.
				fis = new FileInputStream(file);
				RemoteFileHandle rfh = new RemoteFileHandle(archive);
				rfh.setContent(file);
				
				//insert a new row or use the selected row
				if (installedFile == null)
				{
					// During a directory load each file gets a new row; for a single installed
					// file the row inserted by the caller is the selected one and is filled in
					// place.
					book.insert(false);
				}
				
				// A path ending in '.zip' is not yet installed ('N'); any other match is an
				// installed '.ok.' copy ('Y').
				book.setValues(new String[] {"PATH", "INSTALLED", "ARCHIVE"}, new Object[] {archive, archive.endsWith(".zip") ? "N" : "Y", rfh});
				
				// Reads addon.xml from the zip stream into the same row; a missing descriptor
				// throws and lands in the catch below.
				readAddOnDescriptor(fis, book);
			}
			catch (Exception e)
			{
				// A failing file does not stop the loop: the selected row's changes are reverted
				// and the error is logged.
				book.restoreSelectedRow();
				error(e);
			}
			finally
			{
				fis = CommonUtil.close(fis);
			}
		}
	}
	
	/**
	 * Installs the given file into the add-ons directory.
	 * 
	 * @param fh the archive
	 * @throws ModelException if the check failed
	 */
	public void insertArchive(IFileHandle fh) throws ModelException
	{
		// An insert event without an archive value reaches here with null.
		if (fh == null)
		{
			throw new ModelException("Can't install an AddOn without archive!");
		}
		
		// Cleared so the flag reflects only this installation's Ant runs.
		restart = false;
		
		// install add on
		File addOnsDir = AppManager.getVisionX().getAddOnsDir();
		// The archive is first saved under its uploaded name, so that name must not lead out of
		// the directory.
		File installedFile = new File(addOnsDir, fh.getFileName());
		
		try
		{
			// E.g. a name like '../x.zip' resolves outside the add-ons directory and is rejected
			// before anything is written.
			if (!isInDirectory(addOnsDir, installedFile))
			{
				throw new ModelException("Invalid AddOn archive name '" + fh.getFileName() + "'!");
			}
		}
		catch (IOException ioe)
		{
			throw new ModelException("Invalid AddOn archive name '" + fh.getFileName() + "'!", ioe);
		}
		
		InputStream is = null;
		
		try
		{
			is = fh.getInputStream();
			// The saved zip is then installed like any archive found by checkAddOns, which renames
			// it to its '.ok.' form.
			FileUtil.save(installedFile, is);
			
			install(installedFile);
		}
		catch (Throwable th)
		{
			// On any failure the uninstall steps are tried to undo partly run install steps; their
			// own errors are only debug-logged so the original cause is reported.
			try
			{
				uninstall(installedFile);
			}
			catch (Throwable tex)
			{
				debug(tex);
			}
			finally
			{
				// A failed installation never asks for a restart, whatever the uninstall's Ant run
				// set.
				restart = false;
			}

			// Removes the saved zip so a failed archive is not picked up by the next directory
			// load or by checkAddOns.
			FileUtil.delete(installedFile);
			
			throw new ModelException("Installation of AddOn '" + installedFile.getName() + "' failed!", th);
		}
		finally
		{
			CommonUtil.close(is);
		}
	}
	
	/**
	 * Checks whether the given file is located inside the given directory.
	 * 
	 * @param pDirectory the directory
	 * @param pFile the file
	 * @return <code>true</code> if the file is inside the directory
	 * @throws IOException if a path can't be resolved
	 */
	private static boolean isInDirectory(File pDirectory, File pFile) throws IOException
	{
		// Canonical paths resolve '..' and links, so the prefix test compares real locations.
		String dirPath = pDirectory.getCanonicalPath();
		
		// The trailing separator keeps a sibling such as 'addons2' from matching the prefix
		// 'addons'.
		if (!dirPath.endsWith(File.separator))
		{
			dirPath += File.separator;
		}
		
		return pFile.getCanonicalPath().startsWith(dirPath);
	}
	
	/**
	 * Reads the add on descriptor and write it in the applications data book.
	 * 
	 * @param is the input stream
	 * @param row the data row
	 * @throws Exception if a read failure occur
	 */
	private void readAddOnDescriptor(InputStream is, IDataRow row) throws Exception
	{
		ZipEntry ze;
		ZipInputStream zis = null;
		
		try
		{
			zis = new ZipInputStream(is);
			while ((ze = zis.getNextEntry()) != null)
			{
				// Only an entry named exactly 'addon.xml' at the archive root counts; the first
				// match is used and the rest of the zip is skipped.
				if ("addon.xml".equals(ze.getName()))
				{
					XmlWorker xw = new XmlWorker();
					
					// The XML is read straight from the current entry's data.
					XmlNode xn = xw.read(zis);
	
					// CLASS names the IAddOn implementation that runLifecycleStep loads; the other
					// values are for display.
					row.setValues(new String[] {"NAME", "VERSION", "AUTHOR", "COPYRIGHT", "CLASS"}, 
								  new Object[] {xn.getNodeValue("/addon/name"), 
												xn.getNodeValue("/addon/version"), 
												xn.getNodeValue("/addon/author"),
												xn.getNodeValue("/addon/copyright"),
												xn.getNodeValue("/addon/class")});
					return;
				}
			}
			
			// Reached only when no entry was named addon.xml, so such archives are rejected.
			throw new IllegalArgumentException("The addon.xml is missing!");
		}
		finally
		{
			// Closing the zip wrapper also closes the stream the caller passed in.
			zis = CommonUtil.close(zis);
		}
	}
	
	/**
	 * Check all add-ons which should be installed in VisionX.
	 */
	public static void checkAddOns()
	{
		// Finds uploaded zip archives waiting in the add-ons directory; installed '.ok.' copies do
		// not match this pattern.
		FileSearch fs = new FileSearch();

		//VisionX addons
		fs.search(AppManager.getVisionX().getAddOnsDir(), false, "*/*.zip");
		
		// One storage instance serves all archives and is closed afterwards.
		AddOnStorage aos = new AddOnStorage();
		
		try
		{
			for (String archive : fs.getFoundFiles())
			{
				try
				{
					aos.install(new File(archive));
				}
				catch (Throwable th)
				{
					// Errors are logged per archive so one broken add-on does not stop the others.
					LoggerFactory.getInstance(AddOnStorage.class).error(th);
				}
			}
		}
		finally
		{
			aos.close();
		}
	}
	
	/**
	 * Installs the archive with the given file to VisionX. The archive will be renamed 
	 * to add an md5 hash and moved to the add-ons directory.
	 * 
	 * @param archive the Addon zip file
	 * @throws Throwable if the installation failed
	 */
	public void install(File archive) throws Throwable
	{
		
		// The MD5 of the archive content becomes part of the installed name, so a changed archive
		// with the same name counts as a new version.
		SecureHash md5 = new SecureHash("MD5");
		
		debug("Try to install Add-On: '", archive, "'");

		FileInputStream fis = null;
		
		try
		{
			fis = new FileInputStream(archive);
			md5.reset();
			md5.add(fis);
			
			// Closed right after hashing so the file is no longer open when it is moved or deleted
			// below.
			CommonUtil.close(fis);
			
			String fileName = FileUtil.removeExtension(archive.getName());

			File addOnsDir = AppManager.getVisionX().getAddOnsDir();
			// E.g. 'foo.zip' becomes 'foo.ok.' followed by its hash.
			File installedFile = new File(addOnsDir, fileName + ".ok." + md5.getHash());
			
			// An existing file with that name means the same content is already installed.
			if (!installedFile.exists())
			{
				//uninstall old ones for version update
				FileSearch fs = new FileSearch();
				// Any other 'foo.ok.*' file is an earlier version and is uninstalled and deleted
				// first.
				fs.search(addOnsDir, false, "*/" + fileName + ".ok.*");
				
				for (String oldAddOnFile : fs.getFoundFiles())
				{
					File oldAddOn = new File(oldAddOnFile);
					
					// Old versions run the Ant uninstall target and then the add-on class's
					// uninstall.
					runBuildTarget(oldAddOn, "uninstall");
					runLifecycleStep(oldAddOn, 0);
					
					if (!oldAddOn.delete())
					{
						error("Couldn't delete old AddOn '", oldAddOn, "'!");
					}
					else
					{
						debug("AddOn: '", fileName, "' successfully uninstalled!");
					}
				}
				
				debug("Installing AddOn: '", fileName, "'");
				
				// install listener to install hooks in the model
				runBuildTarget(archive, "install");
				// The archive is renamed only after both install steps succeed, so a failure
				// leaves it as a plain zip that is offered again.
				runLifecycleStep(archive, 1);

				try
				{
					FileUtil.move(archive, installedFile);
					
					debug("Successfully installed AddOn: '", fileName, "'!");
				}
				catch (Exception e)
				{
					error(e);
					// A failed rename counts as a failed installation even though the install
					// steps already ran; insertArchive then runs the uninstall steps.
					throw new Exception("Couldn't rename successfully installed Addon '" + archive + "' to '" + installedFile + "'!", e);
				}
			}
			else
			{
				// The duplicate upload is discarded; a failed delete is only logged.
				if (!archive.delete())
				{
					debug("Can't delete archive for already installed AddOn '", fileName, "'");
				}
				else
				{
					debug("AddOn: '", fileName, "' already installed!");
				}
			}
		}
		finally
		{
			CommonUtil.close(fis);
		}
	}

	/**
	 * Uninstall the add on.
	 * 
	 * @param file the add on file
	 * @throws Throwable if the removal failed
	 */
	public void uninstall(File file) throws Throwable
	{
		// Reset so an earlier run's request is not reported if the Ant target fails before setting
		// it.
		restart = false;

		runBuildTarget(file, "uninstall");
		runLifecycleStep(file, 0);
	}
	
	/**
	 * Run an target of an add on buildfile.
	 * 
	 * @param archive the add on file
	 * @param target buildfile target
	 * @throws Exception if the target failed
	 */
	private void runBuildTarget(File archive, String target) throws Exception
	{
		//get outputdir and delete it
		File out = AntRunner.createOutputDirectory();

		// Each call unzips into a fresh output directory that is deleted in finally, even when the
		// target fails.
		FileUtil.unzip(archive, out.getAbsolutePath());
		
		try
		{
			File build = new File(out, "build.xml");
			
			// Every add-on archive needs a build.xml at its root, for uninstall as well as
			// install.
			if (!build.exists())
			{
				throw new IOException("AddOn doesn't contain build.xml");
			}
			
			AntRunner ar = new AntRunner(build);
			ar.execute(target, out);
			
			// The Ant property 'visionx.restart' decides the flag; anything other than 'true'
			// (ignoring case) clears it.
			restart = Boolean.parseBoolean(ar.getProperty("visionx.restart"));
		}
		finally
		{
			FileUtil.delete(out);
		}
	}

	/**
	 * Gets whether VisionX has to be restarted after an add-on installation or uninstallation.
	 * 
	 * @return whether VisionX has to be restarted
	 */
	public boolean isRestart()
	{
		return restart;
	}

	/**
	 * Run an install or uninstall step.
	 * 
	 * @param archive the archive 
	 * @param type type 1 = install, 0 = uninstall
	 * @throws Throwable if an error occur
	 */
	private void runLifecycleStep(File archive, int type) throws Throwable
	{
		// A detached row with this storage's columns holds the descriptor values, so CLASS can be
		// read without touching any data book.
		DataRow dr = new DataRow(getRowDefinition());
	
		FileInputStream fis = new FileInputStream(archive);
		
		try
		{
			readAddOnDescriptor(fis, dr);
		}
		catch (Exception e)
		{
			debug(e);
			// Any read problem, including a missing addon.xml, is reported as an invalid archive;
			// the cause only goes to debug.
			throw new ModelException("Invalid module archive. Use a zip compressed file.");
		}
		finally
		{
			CommonUtil.close(fis);
		}
		
		String clazz = dr.getValueAsString("CLASS");
		
		//no listener
		if (StringUtil.isEmpty(clazz))
		{
			// Archives without a class only run their Ant targets.
			return;
		}
		
		//get outputdir and delete it
		File out = AntRunner.createOutputDirectory();

		FileUtil.unzip(archive, out.getAbsolutePath());
		
		// Database credentials come from the current session's configuration, so the lifecycle
		// step needs a running session.
		if (SessionContext.getCurrentInstance() == null)
		{
			throw new SecurityException("Can't use AddOn without SessionContext");
		}

		DBAccess dba = DBAccess.getDBAccess(DBSecurityManager.getCredentials(SessionContext.getCurrentSessionConfig()));
		
		try
		{
			dba.open();
			
			DBManipulation dm = DBManipulation.createDBManipulation(dba);
	
			AppClassLoader acl = null;
			
			try
			{
				//class loader for the jars of the add-on
				acl = new AppClassLoader(getClass().getClassLoader());
		        
				// Jars under lib and visionx in the unpacked archive form the add-on's classpath,
				// with this class's loader as parent.
				FileSearch fs = new FileSearch();
				
				fs.search(new File(out, "/lib"), false, "*.jar");
				fs.search(new File(out, "/visionx"), false, "*.jar");
				
				for (String path : fs.getFoundFiles())
				{
					acl.addRepository(path);
				}
				
				IAddOn addon = null;
				
				// The class needs an accessible no-argument constructor and must implement IAddOn,
				// otherwise newInstance or the cast throws.
				addon = (IAddOn)acl.loadClass(clazz).newInstance();
				
				// The context hands the add-on the descriptor row and a DBManipulation over the
				// session's database.
				VisionXAddOnContext aoc = new VisionXAddOnContext(dr, dm);
				
				// Type 1 installs; every other value uninstalls.
				if (type == 1)
				{
					addon.install(aoc);
				}
				else
				{
					addon.uninstall(aoc);
				}
			}
			finally
			{
				// The manipulation is closed before the class loader is cleared and closed; the
				// database access and unpacked files are released last.
				CommonUtil.close(dm);
				if (acl != null)
				{
					acl.clear();
					acl = CommonUtil.close(acl);
				}
			}
		}
		finally
		{
			CommonUtil.close(dba);
	
			FileUtil.delete(out);
		}
	}
}
