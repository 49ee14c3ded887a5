package com.obnodor.visionx.api.embed;

/**
 * The {@link ISettingsButton} is an item of the settings menu of the application view.
 */
public interface ISettingsButton extends IEmbeddedButton
{
}	// ISettingsButton
