package com.obnodor.visionx.wizards.app;

/**
 * Local class for module installations.
 */
class ModuleInstaller implements Runnable
{
	
	/** The module type. */
	final Object module;
	
	/** The module selection Page. */
	final ModuleSelectionPage page;

	/**
	 * Creates a new instance with the given module type.
	 * 
	 * @param pPage the page
	 * @param pModuleType the module type
	 */
	ModuleInstaller(ModuleSelectionPage pPage, Object pModuleType)
	{
		page =pPage;
		module = pModuleType;
	}

	/**
	 * Installs the module to the selected application
	 */
	@Override
	public void run()
	{
		try
		{
    		// Any failure is rethrown unchecked, since run() cannot throw checked exceptions.
    		page.getWizardManager().getVisionX().getConnection().call("moduleManager", "install", new Object[] {(String)page.getDataBook("applications").getValue("ID"), module});
		}
		catch (Throwable t)
		{
			throw new RuntimeException(t);
		}
	}

}   // ModuleInstaller
