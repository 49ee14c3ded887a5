package com.obnodor.visionx.persist;

import com.obnodor.rad.server.config.Configuration;
import com.obnodor.visionx.server.AppManager;
import com.obnodor.visionx.util.ClassUtil;

import java.io.File;

import jvx.rad.model.ModelException;

/**
 * <code>AbstractManagedClassStorage</code> provides helper methods for storages which manage the class
 * sources of applications.
 */
public abstract class AbstractManagedClassStorage extends AbstractManagedStorage
{

	/**
	 * Checks if the application is valid and the class name matches.
	 * 
	 * @param pApplicationName the name of the application
	 * @param pName the class name
	 * @param pFullName the full qualified class name including the package
	 * @return the full qualified name split by <code>ClassUtil.splitName()</code>
	 * @throws ModelException if check failed
	 */
	protected String[] checkModification(String pApplicationName, String pName, String pFullName) throws ModelException
	{
		if (!Configuration.isApplication(pApplicationName))
		{
			throw new ModelException("'" + pApplicationName + "' is not a valid application!");
		}
		
		String[] names = ClassUtil.splitName(pFullName);
		
		// names[1] is the simple class name, which must match pName exactly, case included.
		if (!pName.equals(names[1]))
		{
			throw new ModelException("Class name in '" + pFullName + "' does not match with the name '"
					 + pName + "'!");
		}
		
		return names;
	}
	
	/**
	 * Deletes the file from the application.
	 * 
	 * @param pAppManager the application manager
     * @param pSource the file to delete
	 * @throws ModelException if deleting fails
	 */
	protected void deleteFile(AppManager pAppManager, File pSource) throws ModelException
	{
        if (pSource.exists())
        {
            // Removal goes through the app manager, not File.delete.
            if (!pAppManager.deleteSource(pSource))
            {
                throw new ModelException("Can't delete '" + pSource.getAbsolutePath() + "'!");
            }
        }
        else
        {
            // Deleting a file that is absent is an error, not a no-op.
            throw new ModelException("File '" + pSource.getAbsolutePath() + "' was not found!");
        }
	}
	
	/**
	 * Deletes the source file if the target differs, otherwise only the compiled classes of the source.
	 * 
	 * @param pAppManager the application manager
	 * @param pSource the file to delete
	 * @param pTarget the new source
	 * @throws ModelException if deleting fails
	 */
	protected void updateFile(AppManager pAppManager, File pSource, File pTarget) throws ModelException
	{
		// A renamed or moved source loses its old file; an unchanged path keeps the source and
		// drops only its compiled classes.
		if (!pSource.equals(pTarget))
		{
			deleteFile(pAppManager, pSource);
		}
		else
		{
			if (!pAppManager.deleteClasses(pSource))
			{
				throw new ModelException("Can't delete classes for '" + pSource.getAbsolutePath() + "'!");
			}
		}
	}

}
