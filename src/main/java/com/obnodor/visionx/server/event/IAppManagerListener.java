package com.obnodor.visionx.server.event;

import com.obnodor.visionx.server.event.type.IBuiltListener;

/**
 * For all triggers in the AppManager.
 * 
 */
public interface IAppManagerListener extends IBuiltListener {}
