package com.obnodor.visionx.wizard;

/**
 * Interface to configure a {@link WizardFrame}.
 */
public interface IWizardFrameConfiguration 
{
    /**
     * Is called when the wizard frame created the controls.
     * 
     * @param pWizardFrame the wizard frame
     */
    public void initialized(WizardFrame pWizardFrame);
    
    /**
     * Is called when the wizard frame remove the controls.
     * 
     * @param pWizardFrame the wizard frame
     */
    public void dispose(WizardFrame pWizardFrame);
    
    /**
     * Is called when the wizard frame was changed i.e. the size was changed.
     * 
     * @param pWizardFrame the wizard frame
     */
    public void update(WizardFrame pWizardFrame);
    
    /**
     * Is called before/after a wizard frame will show.
     * 
     * @param pWizard the wizard
     */
    public void show(Wizard pWizard);
    
    /**
     * Is called before/after a wizard page will show.
     * 
     * @param pWizardPage the wizard page
     */
    public void show(WizardPage pWizardPage);
}
