package com.obnodor.visionx.server;

import com.obnodor.util.type.CommonUtil;
import com.obnodor.visionx.server.compiler.jdt.CompiledClass;
import com.obnodor.visionx.util.Problem;
import com.obnodor.visionx.util.Problem.Type;

import java.util.List;

/**
 * The <code>CompiledClassEventTask</code> gets executed by the <code>AppManager</code> when 
 * classes have been compiled.
 */
class CompiledClassEventTask implements Runnable
{
	/** Compiled classes which caused a BEV event. */
	final List compiledClasses;
	
	/** Occurred problems during compilation, may be null. */
	final List problems;
	
	/** The app manager from where this runnable was started. */
	final AppManager manager;
	
	/**
	 * Creates a new <code>CompiledClassEventTask</code>.
	 * 
	 * @param pCompilationHandler the <code>AppManager</code> used for firing the events
	 * @param pCompiledClasses the compiled classes which should be sent to the frontend
	 * @param pProblems occurred problems during compilation
	 */
	CompiledClassEventTask(AppManager pCompilationHandler, List pCompiledClasses, List pProblems)
	{
		this.manager = pCompilationHandler;
		this.compiledClasses = pCompiledClasses;
		this.problems = pProblems;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run()
	{
		String appName = manager.getApplicationName();
		CompiledClass compiledClass;
		String fileName;
		int size = compiledClasses.size();
		for (int i = 0; i < size; i++)
		{
			compiledClass = (CompiledClass)compiledClasses.get(i);
			// The source file name links the compiled class to problems, which refer to files
			// rather than classes.
			fileName = manager.getCompiler().getSourceFile(compiledClass.getClassName());
			boolean hasError = false;
			
			if (problems != null)
			{
				// The loop stops at the first error in the same source file; warnings are ignored
				// and a null file name never counts as an error.
				for (int j = 0, jsize = problems.size(); j < jsize && !hasError; j++)
				{
					Problem problem = (Problem)problems.get(j);
					hasError = 
						problem.getType() == Type.Error && 
						fileName != null && 
						CommonUtil.equals(fileName, problem.getFileName());
				}
			}
			
			// can be null if not registered!
			try
			{
				// Failures are logged per class so one failed event does not stop events for the
				// remaining classes.
				ServerConnector.sendBuiltEvent(appName, compiledClass, hasError);

				if (manager.builtHandler != null)
				{
					manager.builtHandler.dispatchEvent(new Object[] { compiledClass, hasError });
				}
			}			
			catch (Throwable th)
			{
				AppManager.LOGGER.error(new Object[] { th });
			}
		}
	}
}
