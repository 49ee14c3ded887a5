package com.obnodor.visionx.wizard;

/**
 * Interface which is responsible for reacting to changed data objects managed by the
 * {@link WizardManager}.
 */
public interface IWizardDataListener 
{
    /**
     * Is called when the a object was changed.
     * 
     * @param pKey the key for the stored object
     * @param pOldValue the old value
     * @param pNewValue the new value
     * @throws Throwable if handling of the data change goes wrong
     */
    public void wizardDataChanged(String pKey, Object pOldValue, Object pNewValue) throws Throwable;
}
