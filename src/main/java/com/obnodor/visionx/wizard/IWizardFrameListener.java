package com.obnodor.visionx.wizard;

/**
 * Interface to listen to events on a wizard frame ({@link WizardFrame}).
 */
public interface IWizardFrameListener 
{
    /** The different type of ways a wizard can be closed. */
    public enum CloseType
    {
        /** The wizard was closed normally. */
        FINISH, 
        
        /** The wizard was canceled. */
        CANCEL
    }
    
    /**
     * Is called when the wizard frame was closed.
     * 
     * @param pWizardFrame the wizard frame
     * @param pCloseType <code>CloseType.FINISH</code> the wizard was finished normally,
     *            <code>CloseType.CANCEL</code> the wizard was canceled
     * @throws Throwable if handling of the closing goes wrong
     */
    public void frameClosed(WizardFrame pWizardFrame, CloseType pCloseType) throws Throwable;
}
