/*
 * Presents a choice of installation environments. An on-premise entry exists only when the license
 * lacks LimitInstallation and is created once in the constructor. Further entries are reloaded on
 * every start from an XML resource, and each entry names a Wizard class that is instantiated
 * reflectively. startWizard rebuilds the entries and pages: two or more entries show the decision
 * page, and exactly one entry becomes a RedirectPage that leads straight to that wizard. With no
 * entries, the wizard has no pages. finishWizard hands off to the redirect target or the selected
 * entry, and cancelWizard then cancels the redirect target or every entry's wizard.
 */
package com.obnodor.visionx.wizards;

import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.visionx.ProductFeature;
import com.obnodor.visionx.designer.UIDesigner;
import com.obnodor.visionx.util.SharedUtil;
import com.obnodor.visionx.wizard.DecisionWizardPage;
import com.obnodor.visionx.wizard.RedirectPage;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizard.WizardPage;

import java.util.List;

import jvx.rad.genui.UIImage;

/**
 * The {@link DeploymentWizard} is a wizard to start the deployment process.
 * 
 */
public class DeploymentWizard extends Wizard
{
    
    /**
     * The {@link Wizard} to deploy a custom VisionX installation.
     */
    private DeploymentCustomWizard customWizard;
    
    /**
     * The {@link RedirectPage} used if only one environment is available.
     */
    private WizardPage redirectPage;
    
    /**
     * The environment selection page.
     */
    private DecisionWizardPage environmentPage;
    
    /**
     * Creates a new instance of {@link DeploymentWizard}.
     *
     * @param pWizardManager the wizard manager
     * @throws Throwable if there are problems to initialize the wizard
     */
    public DeploymentWizard(WizardManager pWizardManager) throws Throwable
    {
        super(pWizardManager);

        setTitle("Install Application");
        setDescription("This wizard helps you with the installation of an application.");
        
        setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/install.png"));
        
        environmentPage = new DecisionWizardPage(this);
        environmentPage.setName("Choose environment");
        environmentPage.setDescription("Choose one of the following environments for productive use.");
        
        // customWizard stays null under a limited license, and startWizard uses that null to
        // decide how many leading entries to keep.
        if (!pWizardManager.getVisionX().getLicenseInformation().hasFeature(ProductFeature.LimitInstallation))
        {
            customWizard = new DeploymentCustomWizard(pWizardManager);
            environmentPage.addDecisionEntry(new DecisionWizardPage.DecisionEntry(
                    UIImage.getImage("/com/obnodor/visionx/images/wizards/onpremise.png"),
                    "On-Premise / Own cloud", customWizard));
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void startWizard() throws Throwable
    {
        super.startWizard();
        
        // Keeps the custom entry at index 0 while discarding entries loaded by a previous start;
        // for example, entries [custom, A, B] with start 1 remove A and B and leave [custom],
        // while without custom, start 0 removes every entry.
        int iStartIndex = (customWizard != null ? 1 : 0);
        
        DecisionWizardPage.DecisionEntry[] entries = environmentPage.getDecisionEntries();
        
        for (int i = iStartIndex; i < entries.length; i++)
        {
            environmentPage.removeDecisionEntry(entries[i]);
        }
        
        loadDeploymentEntries();
        
        // Every page is removed and pages are then re-added based on the entry count, so
        // restarting does not stack environmentPage or an earlier RedirectPage.
        WizardPage[] pages = getWizardPages();
        
        for (int i = 0; i < pages.length; i++)
        {
            removeWizardPage(pages[i]);
        }
        
        // Reset so that finish and cancel do not act on the previous run's redirect target.
        redirectPage = null;
        
        entries = environmentPage.getDecisionEntries();
        
        // For example, custom plus one XML entry gives two entries, so the decision page is shown
        // with the first entry selected.
        if (entries.length > 1)
        {
            addWizardPage(environmentPage);
            environmentPage.setSelectedIndex(0);
        }
        else if (entries.length == 1)
        {
            // With custom present and only one entry, nothing was loaded from XML, so the single
            // entry is the custom one and it stays on the environment page.
            if (customWizard != null)
            {
                redirectPage = new RedirectPage(this, customWizard);
                addWizardPage(redirectPage);
            }
            else
            {
                // The single loaded entry is taken off the environment page and reached only
                // through the redirect, and cancelWizard still reaches it via redirectPage.
                DecisionWizardPage.DecisionEntry entry = entries[0];
                environmentPage.removeDecisionEntry(entry);
                redirectPage = new RedirectPage(this, entry.getNextWizard());
                addWizardPage(redirectPage);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void finishWizard() throws Throwable
    {
        super.finishWizard();
        
        if (redirectPage != null)
        {
            redirectPage.getNextWizard().finishWizard();
        }
        else if (environmentPage.getSelectedDecisionEntry() != null)
        {
            environmentPage.getSelectedDecisionEntry().getNextWizard().finishWizard();
        }
        
        // Cancelling after finishing gives the chosen wizard and, without a redirect, all other
        // entry wizards their cancelWizard call.
        cancelWizard();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void cancelWizard() throws Throwable
    {
        super.cancelWizard();
        
        if (redirectPage != null)
        {
            redirectPage.getNextWizard().cancelWizard();
        }
        else
        {
            // Entries whose next wizard is null are skipped.
            for (DecisionWizardPage.DecisionEntry entry : environmentPage.getDecisionEntries())
            {
                if (entry.getNextWizard() != null)
                {
                    entry.getNextWizard().cancelWizard();
                }
            }
        }
    }
    
    /**
     * Load all possible entries for the deployment.
     */
    private void loadDeploymentEntries()
    {
        WizardManager wizardManager = getWizardManager();
        
        // If the resource cannot be loaded, the method returns null and no entries are added.
        XmlNode xmlRoot = UIDesigner.loadXmlWithoutApplication(
                "/com/obnodor/visionx/wizards/deploy/deploymentwizard.xml");
        
        if (xmlRoot != null)
        {
            List<XmlNode> lstEntries = xmlRoot.getNodes("/deployment/entry");
            
            // The external resource loader is preferred, so entry classes can come from outside
            // the application's own class path; otherwise the loader of the VisionX object's class
            // is used.
            ClassLoader loader = SharedUtil.getExternalResourceLoader();
            
            if (loader == null)
            {
                loader = wizardManager.getVisionX().getClass().getClassLoader();
            }
            
            if (lstEntries != null)
            {
                for (XmlNode xmlEntry : lstEntries)
                {
                    try
                    {
                        // Each entry node supplies /class, /image and /text; the class must be a
                        // Wizard with a public constructor taking a WizardManager, and its static
                        // initializers run here.
                        Class<?> clazz = Class.forName(xmlEntry.getNodeValue("/class"), true, loader);
                        
                        DecisionWizardPage.DecisionEntry entry = new DecisionWizardPage.DecisionEntry(
                                UIImage.getImage(xmlEntry.getNodeValue("/image")),
                                xmlEntry.getNodeValue("/text"),
                                (Wizard)clazz.getConstructor(WizardManager.class)
                                             .newInstance(getWizardManager()));
                        environmentPage.addDecisionEntry(entry);
                    }
                    catch (Throwable th)
                    {
                        // Any failure, such as a missing class, a missing constructor, a failing
                        // constructor or a failed cast, is logged at debug level, and only that
                        // entry is skipped.
                        LoggerFactory.getInstance(DeploymentWizard.class).debug(th);
                    }
                    
                }
            }
            
        }
    }

}   // DeploymentWizard
