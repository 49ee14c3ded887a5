package com.obnodor.visionx.designer;

import com.obnodor.visionx.wizard.WizardManager;

import jvx.rad.ui.IComponent;

/**
 * Customizer for a component in a design-panel.
 */
public interface ICustomizer
{
    /**
     * Gets the wizard manager for customizing the component.
     *
     * @return The wizard manager used.
     */
    public WizardManager getWizardManager();

    /**
     * Gets the component which will be customized.
     *
     * @return The component which will be customized.
     */
    public IComponent getComponent();

    /**
     * Set the component which will be customized.
     *
     * @param pComponent The component which will be customized.
     */
    public void setComponent(IComponent pComponent);

    /**
     * Finishes the customizing for this component.
     */
    public void finishCustomizing();

    /**
     * Cancels the customizing for this component.
     */
    public void cancelCustomizing();

    /**
     * Gets the listener informed when this customizing is finished or canceled.
     *
     * @return The listener.
     */
    public ICustomizerListener getCustomizerListener();

    /**
     * Sets the listener informed when this customizing is finished or canceled.
     *
     * @param pCustomizerListener The new listener.
     */
    public void setCustomizerListener(ICustomizerListener pCustomizerListener);
}
