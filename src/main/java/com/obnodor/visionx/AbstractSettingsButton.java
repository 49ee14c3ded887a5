package com.obnodor.visionx;

import com.obnodor.visionx.api.embed.ISettingsButton;

/**
 * Base class for settings buttons.
 */
public abstract class AbstractSettingsButton extends AbstractEmbeddedButton implements ISettingsButton
{

}
