package com.obnodor.visionx.wizards;

import com.obnodor.visionx.ProductFeature;
import com.obnodor.visionx.util.HiddenInvalidLicenseException;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.report.OverviewPage;
import com.obnodor.visionx.wizards.report.WorkScreenSelectionPage;

import jvx.rad.genui.UIImage;

/**
 * {@link ReportWizard} is a {@link Wizard} for managing reports for workscreens.
 *
 */
public class ReportWizard extends Wizard
{
	
	/** WorkScreenSelectionPage of wizard */
	private WorkScreenSelectionPage selectionPage;

	/** OverviewPage of wizard */
	private OverviewPage overviewPage;
	
	/**
	 * Creates a new instance of <code>ReportWizard</code>.
	 *
	 * @param pWizardManager the {@link WizardManager}
	 * @throws Exception if the setup fails
	 */
	public ReportWizard(WizardManager pWizardManager) throws Exception
	{
		super(pWizardManager);
		
		// Construction fails with a hidden license exception when the license carries the
		// no-reports limit, before any page is built.
		if (pWizardManager.getVisionX().getLicenseInformation().hasFeature(ProductFeature.LimitNoReports))
		{
			throw new HiddenInvalidLicenseException();
		}
		
		setTitle("Manage Reports");
		setDescription("This wizard helps you manage your reports.");
		setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/report.png"));
		
		selectionPage = new WorkScreenSelectionPage(this);
		overviewPage = new OverviewPage(this);
		
		addWizardPage(selectionPage);
		addWizardPage(overviewPage);
	}

	@Override
	public void startWizard() throws Throwable
	{
		super.startWizard();
		
		// Both pages are initialized on every start so a new run does not show stale selections.
		selectionPage.init();
		overviewPage.init();
	}
	
	@Override
	public void finishWizard() throws Throwable
	{
		super.finishWizard();
		
		// The overview page does the work itself instead of queueing tasks.
		overviewPage.process();
	}
	
}
