package com.obnodor.visionx.wizards;

import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.report.ColumnOverviewPage;
import com.obnodor.visionx.wizards.report.EditReportPage;

import jvx.rad.genui.UIImage;

/**
 * The {@link EditReportWizard} is a class that wizard to edit an existing report.
 */
public class EditReportWizard extends Wizard
{
    
    /**
     * The page to choose basic settings.
     */
    private EditReportPage reportPage;

    /**
     * The page to view all report columns in an overview.
     */
    private ColumnOverviewPage columnOverviewPage;

    /**
     * Creates a new instance of {@link EditReportWizard}.
     * 
     * @param pWizardManager the wizard manager
     * @throws Exception if the wizard cannot be initialized
     */
    public EditReportWizard(WizardManager pWizardManager) throws Exception
    {
        super(pWizardManager);

        setTitle("Edit Report");
        setDescription("This wizard helps you edit your report.");
        setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/report.png"));

        reportPage = new EditReportPage(this);
        columnOverviewPage = new ColumnOverviewPage(this);
        
        addWizardPage(reportPage);
        addWizardPage(columnOverviewPage);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void startWizard() throws Throwable
    {
        super.startWizard();
        
        // Both pages are reinitialized on every start so they show the current report, not
        // leftovers from the last run.
        reportPage.init();
        columnOverviewPage.init();
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void finishWizard() throws Throwable
    {
        super.finishWizard();
        
        // Only the report page is processed on finish; the column overview page has no step of its
        // own here.
        reportPage.process();
    }

}   // EditReportWizard
