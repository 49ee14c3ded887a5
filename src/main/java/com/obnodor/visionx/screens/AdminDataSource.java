package com.obnodor.visionx.screens;

/**
 * The <code>AdminDataSource</code> overwrites {@link UserDataSource} to support
 * administrative datasources.
 * 
 */
public class AdminDataSource extends UserDataSource
{
	
}
