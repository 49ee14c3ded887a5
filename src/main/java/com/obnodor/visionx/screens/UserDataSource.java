package com.obnodor.visionx.screens;

import com.obnodor.visionx.Session;

/**
 * The user data source, based on {@link Session}.
 *
 * @see Session
 */
public class UserDataSource extends Session
{
}
