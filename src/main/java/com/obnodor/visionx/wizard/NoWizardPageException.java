package com.obnodor.visionx.wizard;

/**
 * The <code>NoWizardPageException</code> is raised when a wizard page is needed but not available.
 */
@SuppressWarnings("serial")
public class NoWizardPageException extends RuntimeException
{

    /**
     * Create a new instance of NoWizardPageException.
     * 
     * @param pMessage the detail message
     */
    public NoWizardPageException(String pMessage)
    {
        // The exception is unchecked, so callers are not forced to declare it.
        super(pMessage);
    }
}
