/*
 * Unpacks a project archive into targetDir, checking every entry path so nothing is written
 * outside it. IDE files named after projectName (Eclipse .launch, IntelliJ run configurations, the
 * .iml and the war_exploded artifact) are saved under newProjectName, and the Eclipse web
 * component file gets the new name and context path. When configBean names a CONFIG, only that
 * client application.xml is kept. config.xml and mobile config files are written once each, moved
 * from sourceDir when a copy exists there. Database entries are never written. The per-name flags
 * are not reset, so one instance serves one extraction.
 */
package com.obnodor.visionx.server.object;

import com.obnodor.util.type.FileUtil;
import com.obnodor.util.xml.XmlWorker;
import com.obnodor.visionx.persist.ApplicationStorage;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import jvx.rad.type.bean.IBean;

import org.apache.commons.compress.archivers.ArchiveEntry;

/**
 * The <code>ProjectArchiveHandler</code> is an archive handler which saves
 * the archive parts into a target directory.
 */
class ProjectArchiveHandler extends Repository.ArchiveHandler
{

	//****************************************************************
	// Instance members
	//****************************************************************

	/**
	 * Directory where the archive must be saved, what is done through the given methods.
	 */
	final File targetDir;
	
	/**
	 * The name of the project in case it has to be renamed.
	 */
	final String projectName;
	
	/**
	 * The new name of the project.
	 */
	final String newProjectName;
	
	/**
	 * The new context path.
	 */
	final String contextPath;

	/**
	 * New bean which contains the configuration to know which application.xml can be used.
	 */
	final IBean configBean;
	
	/**
	 * Source dir to find out if there are already existing project files and use them if possible.
	 */
	final File sourceDir;
	
    /**
     * Mobile client config paths already copied?
     */
    private HashMap<String, Boolean> savedMobileConfigs = new HashMap<>();
	
    /**
     * Client config.xml saved?
     */
    private boolean configSaved = false; 

    /** The repository. */
    final Repository repository;
	
    //****************************************************************
	// Initialization
	//****************************************************************
    
	/**
	 * Initialize the <code>ProjectArchiveHandler</code> type.
	 * <p>
	 * 
	 * @param pRepository The repository.
	 * @param pTargetDir Directory where the archive entries must be stored.
	 * @param pProjectName Name of the project which must be renamed.
	 * @param pNewProjectName The new projectname.
	 * @param pContextPath New context path to update.
	 * @param pConfigBean Bean with launch configuration information for client project.
	 * @param pSourceDir Source dir for copying other files from.
	 */
	ProjectArchiveHandler(Repository pRepository, File pTargetDir, String pProjectName, String pNewProjectName, String pContextPath, IBean pConfigBean, File pSourceDir)
	{
		// ArchiveHandler is an inner class of Repository, so the enclosing instance is passed
		// through the qualified superclass constructor call.
		pRepository.super();

		this.repository = pRepository;		
		this.targetDir = pTargetDir;
		this.projectName = pProjectName;
		this.newProjectName = pNewProjectName;
		this.contextPath = pContextPath;
		this.configBean = pConfigBean;
		this.sourceDir = pSourceDir;
	}

	//****************************************************************
    // Overridable methods
    //****************************************************************

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean processIDE(ArchiveEntry pEntry) throws Exception
	{
		// By default the entry keeps its own path under targetDir. The branches below replace that
		// path only when the file name is derived from projectName. With a null projectName,
		// nothing is renamed.
		String filename = pEntry.getName();
		
		// The launch file name can also be other than the project name (=> Must change)
		File targetFile = getTargetFile(pEntry.getName());

		if (filename.endsWith(".launch"))
		{
			if (projectName != null)
			{
				// Unlike the .xml branches, the whole entry name is compared here, not only
				// FileUtil.getName of it.
				String launchName = FileUtil.removeExtension(filename);
				if (projectName.equals(launchName))
				{
					// For example, projectName "Demo" and newProjectName "Shop" turn "Demo.launch"
					// into targetDir/Shop.launch.
					targetFile = new File(this.targetDir, newProjectName + ".launch");
				}
			}
		}
		else if (filename.endsWith("TomcatLaunch.xml"))
		{
			if (projectName != null)
			{
				String launchName = FileUtil.removeExtension(FileUtil.getName(filename));
				// The TomcatLaunch.xml branch must come before Launch.xml, because
				// "DemoTomcatLaunch.xml" also ends with "Launch.xml". In that branch it would
				// compare "DemoTomcatLaunch" with "DemoLaunch" and keep its old name.
				if ((projectName + "TomcatLaunch").equals(launchName))
				{
					// The renamed file always goes to .idea/runConfigurations, whatever folder the
					// entry came from. java.io.File resolves the leading slash below targetDir.
					targetFile = new File(this.targetDir, "/.idea/runConfigurations/" + newProjectName + "TomcatLaunch.xml");
				}
			}
		}
		else if (filename.endsWith("Launch.xml"))
		{
			if (projectName != null)
			{
				String launchName = FileUtil.removeExtension(FileUtil.getName(filename));
				if ((projectName + "Launch").equals(launchName))
				{
					targetFile = new File(this.targetDir, "/.idea/runConfigurations/" + newProjectName + "Launch.xml");
				}
			}
		}
		else if (filename.endsWith(".iml"))
		{
			if (projectName != null)
			{
				String imlName = FileUtil.removeExtension(filename);
				if (projectName.equals(imlName))
				{
					targetFile = new File(this.targetDir, newProjectName + ".iml");
				}
			}
		}
		else if (filename.endsWith("_war_exploded.xml"))
		{
			if (projectName != null)
			{
				String artName = FileUtil.removeExtension(FileUtil.getName(filename));
				// For example, "Demo_war_exploded.xml" is saved as
				// .idea/artifacts/Shop_war_exploded.xml.
				if ((projectName + "_war_exploded").equals(artName))
				{
					targetFile = new File(this.targetDir, "/.idea/artifacts/" + newProjectName + "_war_exploded.xml");
				}
			}
		}
		
		// Save now it with the new name
		save(pEntry, targetFile);
		
		// Update the given context path.
		if (filename.endsWith("org.eclipse.wst.common.component"))
		{
			// This runs after save because it rewrites the file just written, in place, with the
			// new project name and context path.
			ApplicationStorage.setWebComponentProperties(new XmlWorker(), targetFile, targetFile, newProjectName, contextPath);
		}
		
		return true;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean processUserInterface(ArchiveEntry pEntry) throws Exception
	{
		if (configBean != null)
		{
			// Take only the configured application.xml and ignore the other ones.
			String filename = pEntry.getName();
			String prjFile = (String)configBean.get("CONFIG");
			
			// prjFile is appended directly to "src.client", so it is expected to start with a
			// slash. For example, CONFIG "/com/acme/application.xml" keeps
			// "src.client/com/acme/application.xml" and skips every other client application.xml.
			if (prjFile != null && FileUtil.like(filename, "src.client/**/application.xml") && !filename.equals("src.client" + prjFile))
			{
				Repository.logger.info("Ignore: ", filename, "because the current config is: ", prjFile);
				
				return true;
			}
		}

		save(pEntry, getTargetFile(pEntry.getName()));
		
		return true;
	}
	
	/**
	 * {@inheritDoc}
	 */
    @Override
	public boolean processBusinessLogic(ArchiveEntry pEntry) throws Exception
    {
		save(pEntry, getTargetFile(pEntry.getName()));
		
		return true;
	}
	
	/**
	 * {@inheritDoc}
	 */
    @Override
	public boolean processServerApplicationConfig(ArchiveEntry pEntry) throws Exception
    {
    	String sName = pEntry.getName();
    	
    	// Only names ending in "/web.xml" take this branch; a root-level "web.xml" falls through
    	// to the final else and is still saved.
    	if (sName.endsWith("/web.xml"))
    	{
    		// Take over web.xml
    		save(pEntry, getTargetFile(pEntry.getName()));
    	}
    	else if (sName.equals("config.xml") 
	             || FileUtil.like(sName, "**/rad/apps/*/config.xml"))
    	{
            // Only the first matching config.xml is handled, and it is always written as
            // targetDir/config.xml. An existing sourceDir copy is moved rather than copied, so it
            // no longer exists in sourceDir afterwards.
            if (!configSaved)
            {
            	File configFile = new File(sourceDir, "config.xml");
            	if (configFile.exists())
            	{
            		FileUtil.move(configFile, new File(this.targetDir, "config.xml"));
            	}
            	else
            	{
	        		save(pEntry, new File(this.targetDir, "config.xml"));
            	}
        		
        		configSaved = true;
            }
    	}
    	else
    	{
    		save(pEntry, getTargetFile(pEntry.getName()));
    	}
		
		return true;
	}	    
	
	/**
	 * {@inheritDoc}
	 */
    @Override
	public boolean processMobileConfig(ArchiveEntry pEntry) throws Exception
    {
    	// Configs are keyed by file name only, so entries with the same name in different folders
    	// produce a single file in targetDir.
    	String name = FileUtil.getName(pEntry.getName());
    	
    	if (savedMobileConfigs.get(name) == null)
    	{
        	File configFile = new File(sourceDir, name);
        	// As with config.xml, a file already present in sourceDir takes precedence over the
        	// archive's copy.
        	if (configFile.exists())
        	{
        		FileUtil.move(configFile, new File(this.targetDir, name));
        	}
        	else
        	{
        		save(pEntry, new File(targetDir, name));
        	}
    		
    		savedMobileConfigs.put(name, Boolean.TRUE);
    	}
    	
		return true;
	}	
	
	/**
	 * {@inheritDoc}
	 */
    @Override
	public boolean processShared(ArchiveEntry pEntry) throws Exception
    {
		save(pEntry, getTargetFile(pEntry.getName()));
		
		return true;
	}	
    
    /**
     * {@inheritDoc}
     */
    @Override
	public boolean processTest(ArchiveEntry pEntry) throws Exception
    {
		save(pEntry, getTargetFile(pEntry.getName()));
		
		return true;
	}
    
	/**
	 * {@inheritDoc}
	 */
    @Override
	public boolean processHelp(ArchiveEntry pEntry) throws Exception
    {
		save(pEntry, getTargetFile(pEntry.getName()));
		
		return true;
	}	
    
	/**
	 * {@inheritDoc}
	 */
    @Override
	public boolean processReport(ArchiveEntry pEntry) throws Exception
    {
		save(pEntry, getTargetFile(pEntry.getName()));
		
		return true;
	}	
    
    /**
     * {@inheritDoc}
     */
    @Override
	public boolean processBuild(ArchiveEntry pEntry) throws Exception
    {
		save(pEntry, getTargetFile(pEntry.getName()));
		
		return true;
	}
    
	/**
	 * {@inheritDoc}
	 */
    @Override
	public boolean processModule(ArchiveEntry pEntry) throws Exception
    {
		save(pEntry, getTargetFile(pEntry.getName()));
		
		return true;
	}
    
    /**
     * {@inheritDoc}
     */
    @Override
	public boolean processDatabase(ArchiveEntry pEntry) throws Exception
    {
    	// Database entries are skipped; this is the only process method here that returns false.
    	return false;
    }
    
	/**
	 * {@inheritDoc}
	 */
    @Override
	public void processInternal(ArchiveEntry pEntry) throws Exception
    {
		save(pEntry, getTargetFile(pEntry.getName()));
	}	
    
	/**
	 * {@inheritDoc}
	 */
    @Override
	public boolean processOther(ArchiveEntry pEntry) throws Exception
    {
		save(pEntry, getTargetFile(pEntry.getName()));
		
		return true;
	}	
    
	/**
	 * Gets the file for the given entry name within the target directory.
	 * 
	 * @param pName the entry name
	 * @return the file inside the target directory
	 * @throws IOException if the entry name points outside the target directory
	 */
	private File getTargetFile(String pName) throws IOException
	{
		// getTargetFile compares canonical paths, so ".." and links are resolved before the check.
		// For example, with targetDir /t, the entry "../x" resolves to /x, which does not start
		// with "/t/", and an IOException is raised.
		File file = new File(this.targetDir, pName);
		
		String sBase = new File(this.targetDir, "").getCanonicalPath();
		String sPath = file.getCanonicalPath();
		
		// The separator is added only when missing, so a root target directory such as "/" still
		// works. A name that resolves to targetDir itself is accepted.
		if (!sPath.equals(sBase)
			&& !sPath.startsWith(sBase.endsWith(File.separator) ? sBase : sBase + File.separator))
		{
			throw new IOException("Invalid archive entry: " + pName);
		}
		
		return file;
	}
	
}	// ProjectArchiveHandler
