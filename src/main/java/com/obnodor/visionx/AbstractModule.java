package com.obnodor.visionx;

import com.obnodor.visionx.api.module.IModule;

/**
 * Base class for modules.
 */
public abstract class AbstractModule extends WorkScreenInstaller implements IModule
{

}
