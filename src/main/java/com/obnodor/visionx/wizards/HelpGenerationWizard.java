package com.obnodor.visionx.wizards;

import com.obnodor.visionx.wizard.DecisionWizardPage;
import com.obnodor.visionx.wizard.DecisionWizardPage.DecisionEntry;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.help.ChangeApplicationImagePage;
import com.obnodor.visionx.wizards.help.NewHelpPage;
import com.obnodor.visionx.wizards.help.ReUseHelpPage;

import jvx.rad.genui.UIImage;

/**
 * Displays the wizard for the automatic generation of help pages.
 */
public class HelpGenerationWizard extends Wizard
{

    /**
     * The "Start" / selection page.
     */
    private DecisionWizardPage optionPage;

    /**
     * The page to create new help pages.
     */
    private NewHelpPage newHelpPage;
    
    /**
     * The page to create new help pages using existing help pages.
     */
    private ReUseHelpPage reUseHelpPage;
    
    /**
     * The page to change the application image.
     */
    private ChangeApplicationImagePage changeImagePage;
    
    /**
     * Creates a new instance of {@link HelpGenerationWizard}.
     * 
     * @param pWizardManager the wizard manager
     * @throws Exception if the wizard cannot be initialized
     */
    public HelpGenerationWizard(WizardManager pWizardManager) throws Exception
    {
        super(pWizardManager);
        
        setTitle("Help generation");
        setDescription("This wizard helps you create help pages for your application screens.");
        setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/helpgeneration.png"));

        newHelpPage = new NewHelpPage(this);
        reUseHelpPage = new ReUseHelpPage(this);
        changeImagePage = new ChangeApplicationImagePage(this);
        
        optionPage = new DecisionWizardPage(this);
        // The listener is registered before the entries are added and before any selection is
        // made, so setSelectedIndex in startWizard triggers initialization of the chosen page.
        optionPage.eventSelectionChanged().addListener(this, "doSelectionChanged");
        optionPage.setName("Select option");
        optionPage.setDescription("Choose one of the following generation options.");
        // The entries have no next wizard, only a follow-up page; their order fixes the indices 0,
        // 1 and 2 used in finishWizard and doSelectionChanged.
        optionPage.addDecisionEntry(new DecisionEntry(
                UIImage.getImage("/com/obnodor/visionx/images/wizards/help/new.png"),
                "<html>Create <b>new help pages</b> and delete existing pages</html>", null, newHelpPage));
        optionPage.addDecisionEntry(new DecisionEntry(
                UIImage.getImage("/com/obnodor/visionx/images/wizards/help/reuse.png"),
                "<html>Use <b>existing help pages</b> and create additional pages</html>", null, reUseHelpPage));
        optionPage.addDecisionEntry(new DecisionEntry(
                UIImage.getImage("/com/obnodor/visionx/images/wizards/help/camera.png"),
                "<html>Change the application image of general information</html>", null, changeImagePage));
        
        addWizardPage(optionPage);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void startWizard() throws Throwable
    {
        super.startWizard();

        // Selecting index 0 on each start fires the selection listener, which initializes the
        // new-help page.
        optionPage.setSelectedIndex(0);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void finishWizard() throws Throwable
    {
        super.finishWizard();
        
        int iSelectedIndex = optionPage.getSelectedIndex();
        
        if (iSelectedIndex == 0)
        {
            newHelpPage.process();
        }
        else if (iSelectedIndex == 1)
        {
            reUseHelpPage.process();
        }
        else
        {
            changeImagePage.process();
        }
    }

    /**
     * Called when a new entry was selected.
     * 
     * @param pPreviousEntry the previous entry
     * @param pSelectedEntry the new entry
     * @throws Exception if the new entry cannot be initialized
     */
    public void doSelectionChanged(DecisionEntry pPreviousEntry, DecisionEntry pSelectedEntry)
            throws Exception
    {
        // Pending changes to the help databook are discarded before switching, so edits made under
        // one option do not carry over to another.
        getDataBook("help").restoreAllRows();
        
        int iSelectedIndex = optionPage.getSelectedIndex();
        
        if (iSelectedIndex == 0)
        {
            newHelpPage.init();
        }
        else if (iSelectedIndex == 1)
        {
            reUseHelpPage.init();
        }
        else
        {
            changeImagePage.init();
        }
    }

}   // HelpGenerationWizard
