package com.obnodor.visionx.server.security.tunnel;

/**
 * The deploy method
 *
 */
enum DeployMethod
{
	/**
	 * Deploy with git.
	 */
	Git,
	
	/**
	 * Deploy with sftp.
	 */
	SFTP;
	
	
}
