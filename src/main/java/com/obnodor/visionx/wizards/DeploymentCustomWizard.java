/*
 * Provides a custom installation wizard, and construction fails with HiddenInvalidLicenseException
 * when the license has the LimitInstallation feature. Otherwise it offers a decision page with
 * three sub-wizards: application plus database, application only, and database only. All three are
 * built in the constructor and each is linked to one decision entry. startWizard preselects an
 * entry, and finishWizard hands off to the selected entry's wizard. Afterwards cancelWizard runs
 * on this wizard and on all three sub-wizards, whichever one ran.
 */
package com.obnodor.visionx.wizards;

import com.obnodor.visionx.ProductFeature;
import com.obnodor.visionx.util.HiddenInvalidLicenseException;
import com.obnodor.visionx.wizard.DecisionWizardPage;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardManager;

import jvx.rad.genui.UIImage;

/**
 * The {@link DeploymentCustomWizard} is a wizard to choose a custom installation mode.
 * 
 */
public class DeploymentCustomWizard extends Wizard
{
    
    /**
     * The installation mode page.
     */
    private DecisionWizardPage installModePage;
    
    /**
     * The {@link Wizard} to deploy both an application and a database.
     */
    private DeployApplicationAndDatabaseWizard applicationAndDatabaseWizard;
    
    /**
     * The {@link Wizard} to deploy an application.
     */
    private DeployApplicationWizard applicationWizard;
    
    /**
     * The {@link Wizard} to deploy a database.
     */
    private DeployDatabaseWizard databaseWizard;
    
    /**
     * Creates a new instance of {@link DeploymentCustomWizard}.
     *
     * @param pWizardManager the wizard manager
     * @throws Throwable if there are problems to initialize the wizard
     */
    public DeploymentCustomWizard(WizardManager pWizardManager) throws Throwable
    {
        super(pWizardManager);
        
        // The license check comes before any page or sub-wizard is created, so a limited license
        // produces no partial state; DeploymentWizard checks the same feature and only constructs
        // this class when it is absent.
        if (pWizardManager.getVisionX().getLicenseInformation().hasFeature(ProductFeature.LimitInstallation))
        {
            throw new HiddenInvalidLicenseException();
        }

        setTitle("Install Application");
        setDescription("This wizard helps you with the installation of an application.");
        
        setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/install.png"));
        
        applicationAndDatabaseWizard = new DeployApplicationAndDatabaseWizard(pWizardManager);
        applicationWizard = new DeployApplicationWizard(pWizardManager);
        databaseWizard = new DeployDatabaseWizard(pWizardManager);
        
        installModePage = new DecisionWizardPage(this);
        installModePage.setName("Installation mode");
        installModePage.setDescription("Choose one of the following installation modes.");
        installModePage.addDecisionEntry(new DecisionWizardPage.DecisionEntry(
                UIImage.getImage("/com/obnodor/visionx/images/wizards/scratch_db.png"),
                "<html><b>Application</b> and <b>Database</b></html>", applicationAndDatabaseWizard));
        installModePage.addDecisionEntry(new DecisionWizardPage.DecisionEntry(
                UIImage.getImage("/com/obnodor/visionx/images/wizards/application.png"),
                "<html>Only <b>Application</b></html>", applicationWizard));
        installModePage.addDecisionEntry(new DecisionWizardPage.DecisionEntry(
                UIImage.getImage("/com/obnodor/visionx/images/wizards/datasource.png"),
                "<html>Only <b>Database</b></html>", databaseWizard));
        addWizardPage(installModePage);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void startWizard() throws Throwable
    {
        super.startWizard();
        
        // Index 1 is the "Only Application" entry because of the order in which the constructor
        // adds entries; reordering those calls changes the default.
        installModePage.setSelectedIndex(1);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void finishWizard() throws Throwable
    {
        super.finishWizard();
        
        // This relies on a selection existing, which startWizard sets, and the selected entry's
        // wizard does the actual installation.
        installModePage.getSelectedDecisionEntry().getNextWizard().finishWizard();
        
        // cancelWizard is called even after a successful finish so that every sub-wizard, chosen
        // or not, gets its cancelWizard call.
        cancelWizard();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void cancelWizard() throws Throwable
    {
        super.cancelWizard();
        
        // All three are cancelled unconditionally in this order; if one throws, the Throwable
        // propagates and the later ones are not cancelled.
        applicationAndDatabaseWizard.cancelWizard();
        applicationWizard.cancelWizard();
        databaseWizard.cancelWizard();
    }

}   // DeploymentCustomWizard
