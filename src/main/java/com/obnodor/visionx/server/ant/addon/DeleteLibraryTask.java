package com.obnodor.visionx.server.ant.addon;

import com.obnodor.visionx.server.ServerConnector;
import com.obnodor.visionx.util.LibraryUtil;

import java.io.File;
import java.util.Iterator;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Delete;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Resource;
import org.apache.tools.ant.types.resources.FileProvider;
import org.apache.tools.ant.types.resources.Resources;

/**
 * Extends the default {@link Delete} ant task to release used VisionX libraries.
 * 
 * @see Delete
 * @see ServerConnector
 * @see LibraryUtil
 */
public class DeleteLibraryTask extends Delete
{
	/**
	 * Remembers logging verbosity.
	 */
	private int verbosity = Project.MSG_VERBOSE;

	/**
	 * Remembers if logging is restricted/quiet.
	 */
	private boolean quiet = false;

	/**
	 * Remembers to fail on errors.
	 */
	private boolean failOnError = true;

    /**
     * Do the work.
     * @throws BuildException on error
     */
    public void execute() 
    {
    	// A single file is released before the fileset scan, because the base Delete removes it
    	// afterwards.
    	if (file != null && file.exists() && !file.isDirectory()) 
    	{
    		releaseLibrary(file);
    	}

        Resources resources = new Resources();
        resources.setProject(getProject());
        resources.setCache(true);

        int size = filesets.size();
        for (int i = 0; i < size; i++) 
        {
            FileSet fs = filesets.get(i);
            // A fileset without a project is cloned before the project is set, so the shared
            // original is left unchanged.
            if (fs.getProject() == null) 
            {
                log("Deleting fileset with no project specified; assuming executing project",
                    Project.MSG_VERBOSE);
                fs = (FileSet) fs.clone();
                fs.setProject(getProject());
            }
            File dir = fs.getDir();
            // Missing directories are skipped silently only when the fileset does not require them
            // to exist.
            if (!fs.getErrorOnMissingDir() && (dir == null || !dir.exists())) 
            {
                continue;
            }              
            if (dir == null) 
            {
                throw new BuildException("File or Resource without directory or file specified");
            } 
            else if (!dir.isDirectory()) 
            {
                handleError(new BuildException("Directory does not exist: " + dir));
            } 
            else 
            {
                DirectoryScanner ds = fs.getDirectoryScanner();
                String[] files = ds.getIncludedFiles();
                resources.add(new ScannedFileCollection(this, files, dir));
            }
        }

        try 
        {
            if (resources.isFilesystemOnly()) 
            {
                for (Iterator iter = resources.iterator(); iter.hasNext();) 
                {
                    Resource r = (Resource) iter.next();
                    File f = r.as(FileProvider.class).getFile();

                    if (f.exists()) 
                    {
                    	// Files and empty directories are released; non-empty directories are
                    	// skipped.
                    	if (!(f.isDirectory() && f.list().length != 0)) 
                    	{
	    					releaseLibrary(f);
                    	}
                    }
                }
            } else 
            {
	    		handleError(new BuildException(getTaskName() + " handles only filesystem resources"));
            }
        } catch (Exception e) 
        {
            handleError(e);
        }
        
        // The base Delete performs the actual removal, after every library has been released.
        super.execute();
    }

    /**
     * Set whether to fail if unable to delete a single file; optional, default is on.
     * @param failOnError  whether to fail if unable to delete a single file
     */
    public void setFailOnError(boolean failOnError) 
    {
        super.setFailOnError(failOnError);
        this.failOnError = failOnError;
    }

    /**
     * Whether to print out some information during failures.
     * 
     * @param quiet whether to print out some information during failures.
     */
    public void setQuiet(boolean quiet) 
    {
        super.setQuiet(quiet);
        this.quiet = quiet;
        if (quiet) 
        {
            // Quiet mode always turns off failing, so a later setFailOnError(true) is needed to
            // turn it back on.
            failOnError = false;
        }
    }

    /**
     * Set the logging verbosity to be verbose. Optional, default=false
     * @param verbose <code>boolean</code>
     */
    public void setVerbose(boolean verbose) 
    {
        super.setVerbose(verbose);
        // Verbose raises failure messages from verbose to info level.
        verbosity = verbose ? Project.MSG_INFO : Project.MSG_VERBOSE;
    }

    /**
     * If a failure occurred, OR it into the failure flag, handle the failure, and report if not
     * quiet.
     * 
     * @param e exception thrown by the failed operation.
     */
    private void handleError(Exception e) 
    {
        // When failing is enabled, the error is rethrown, as is for a BuildException and wrapped
        // otherwise; when disabled, it is only logged.
        if (failOnError) 
        {
            throw (e instanceof BuildException) ? (BuildException) e : new BuildException(e);
        }
        log(e, quiet ? Project.MSG_VERBOSE : verbosity);
    }
    
    /**
     * Releases the (VisionX) library at specified file.
     * 
     * @param pFile the (VisionX) library
     */
    private void releaseLibrary(File pFile)
    {
		ServerConnector.sendReleaseVisionXLibrary(pFile);
		LibraryUtil.release(pFile);
		// Marks that the server must restart because a library was released.
		getProject().setProperty("visionx.restart", "true");
    }
}
