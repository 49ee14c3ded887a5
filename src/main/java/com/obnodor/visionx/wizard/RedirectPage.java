package com.obnodor.visionx.wizard;

/**
 * The <code>RedirectPage</code> class is an empty invisible wizard page, which is used
 * to redirect the wizard flow directly to another wizard, without requiring
 * the user to click the forward button.
 * 
 * @see WizardPage
 * @see Wizard
 */
public class RedirectPage extends WizardPage
{
    /**
     * Creates an invisible wizard page which when entered, will automatically
     * redirect to the given wizard.
     * @param pWizard initial, parent wizard to which this page belongs
     * @param pNextWizard wizard on which redirect should go
     */
    public RedirectPage(Wizard pWizard, Wizard pNextWizard)
    {
        super(pWizard);
        // The next wizard is set before the page name, because the name is built from that
        // wizard's title and pNextWizard must not be null.
        setNextWizard(pNextWizard);
        setName("RedirectPage: " + pNextWizard.getTitle());
        // The page is invisible, so it is never shown to the user and only forwards the flow.
        setVisible(false);
    }
}
