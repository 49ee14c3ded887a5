package com.obnodor.visionx.screens;

import com.obnodor.visionx.Session;

/**
 * The <code>DataTypes</code> related data storages.
 * 
 */
public class DataTypes extends Session
{
	
}
