package com.obnodor.visionx;

/**
 * The steps of the startup logic.
 */
enum StartupStep
{
	/** Startup complete. */
	Complete,
	
	/** Edit the config. */
	Config,
	
	/**
	 * Change the license.
	 */
	ChangeLicense,

	/**
	 * Check the license.
	 */
	License,
	
	/**
	 * Do SaaS specific checks.
	 */
	SaaSCheck
}
