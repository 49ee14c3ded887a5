package com.obnodor.visionx.server.ant;

import com.obnodor.visionx.util.SharedUtil;

import org.apache.tools.ant.AntClassLoader;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.types.Path;

/**
 * The <code>RunnerProject</code> uses the external resource loader, if available, as parent
 * for created class loaders.
 */
class RunnerProject extends Project
{

	/** The parent {@link AntRunner}. */
	final AntRunner runner;

	/**
	 * Creates a new Project and sets the {@link AntRunner}.
	 * 
	 * @param pRunner
	 *            the {@link AntRunner}
	 */
	RunnerProject(AntRunner pRunner)
	{
		super();

		this.runner = pRunner;
	}

	/**
	 * With an external resource loader present it becomes the parent of every class loader;
	 * otherwise Ant's default is used.
	 */
	@Override
	public AntClassLoader createClassLoader(Path pPath)
	{
		if (SharedUtil.getExternalResourceLoader() != null)
		{
			return createClassLoader(SharedUtil.getExternalResourceLoader(), pPath);
		}
		else
		{
			return super.createClassLoader(pPath);
		}
	}
}
