package com.obnodor.visionx.server.ant;

import com.obnodor.util.ArrayUtil;
import com.obnodor.util.type.StringUtil;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.PropertyHelper;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.ResourceCollection;

/**
 * Creates a space separated string of jar file paths.
 */
public class JarListTask extends Task
{

	/** the prefix. */
	private String prefix;

	/** the property. */
	private String property;

	/** A set of resource collections, e.g. FileSets. */
	private ArrayUtil<ResourceCollection> resources = new ArrayUtil<ResourceCollection>();

	/** The list of additional jar files. */
	private String additionalJars;
	
	/**
	 * Builds the jar list and sets it as new property.
	 */
	@Override
	public void execute()
	{
		// Joins the included files of all FileSets, then the additional jars, into one space
		// separated property value.
		checkParameters();

		StringBuilder jars = new StringBuilder();

		int size = resources.size();

		for (int i = 0; i < size; ++i)
		{
			ResourceCollection rc = resources.get(i);

			// Only file system FileSets are accepted, since only they give relative file names
			// through a directory scanner.
			if (!(rc instanceof FileSet) || !rc.isFilesystemOnly())
			{
				throw new BuildException("Only FileSystem resources are supported.", getLocation());
			}

			FileSet fs = (FileSet) rc;

			for (String strFileName : fs.getDirectoryScanner(getProject()).getIncludedFiles())
			{
				// This is a check for whole entries in the list built so far, so only an entry
				// that is already listed is skipped.
				if ((" " + jars + " ").indexOf(" " + (prefix != null ? prefix : "") + strFileName + " ") < 0)
				{
					if (jars.length() > 0)
					{
						jars.append(" ");
					}

					// The prefix goes in front of scanned files only, never in front of additional
					// jars.
					if (prefix != null)
					{
						jars.append(prefix);
					}

					jars.append(strFileName);
				}
			}
			
		}
		
		// Additional jars are split at commas and added after the scanned files.
		for (String strJarPath : StringUtil.separateList(additionalJars, ",", true))
		{
			if ((" " + jars + " ").indexOf(" " + strJarPath + " ") < 0)
			{
				if (jars.length() > 0)
				{
					jars.append(" ");
				}
				
				jars.append(strJarPath);
			}
		}

		// Set new property
		PropertyHelper ph = PropertyHelper.getPropertyHelper(getProject());
		// setNewProperty does not overwrite a property that already exists.
		ph.setNewProperty(property, jars.toString());
	}

	/**
	 * Checks if all parameters are set correctly.
	 * 
	 * @throws BuildException
	 *             if any parameter is not available
	 */
	protected void checkParameters()
	{
		if (property == null)
		{
			throw new BuildException("Property 'attribute' must be set!", getLocation());
		}
	}

	/**
	 * Sets the prefix.
	 * 
	 * @param pPrefix
	 *            The newPrefix to set.
	 */
	public void setPrefix(String pPrefix)
	{
		prefix = pPrefix;
	}

	/**
	 * Sets the new attribute value.
	 * 
	 * @param pProperty
	 *            The new property value to set.
	 */
	public void setProperty(String pProperty)
	{
		property = pProperty;
	}

	/**
	 * Add a fileset.
	 * 
	 * @param pSet
	 *            the fileset to add.
	 */
	public void addFileset(FileSet pSet)
	{
		add(pSet);
	}

	/**
	 * Add a collection of resources
	 * 
	 * @param pResource
	 *            the resource.
	 */
	public void add(ResourceCollection pResource)
	{
		resources.add(pResource);
	}

	/**
	 * Sets the additional jar paths.
	 * 
	 * @param pAdditionalJars
	 *            the additional jar paths, separated by comma
	 */
	public void setAdditionalJars(String pAdditionalJars)
	{
		this.additionalJars = pAdditionalJars;
	}
	
}
