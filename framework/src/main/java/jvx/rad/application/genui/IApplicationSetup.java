package jvx.rad.application.genui;

import jvx.rad.application.IApplication;

/**
 * A setup that configures an application after it was created, e.g. its launcher parameters and
 * listeners. The application applies the setup named by the launcher parameter
 * <code>Application.setup.classname</code>.
 */
public interface IApplicationSetup
{
	/**
	 * Applies the setup to an application.
	 *
	 * @param pApplication the application
	 */
	public void apply(IApplication pApplication);
}
