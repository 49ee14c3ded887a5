package com.obnodor.visionx;

import com.obnodor.visionx.api.addon.IAddOn;

/**
 * Base class for add-ons.
 */
public abstract class AbstractAddOn extends WorkScreenInstaller implements IAddOn
{

}
