package com.obnodor.visionx.wizards;

import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.datasource.NewDataSourcePage;

import jvx.rad.genui.UIImage;

/**
 * The {@link NewUserDataSourceWizard} works on a already running designer.
 * It adds new user data sources to an existing apllication during runtime of the designer.
 */
public class NewUserDataSourceWizard extends Wizard
{
	/** the single page */
	private NewDataSourcePage dataSourcePage;
	
	/**
	 * Creates a new instance of {@link NewUserDataSourceWizard}.
	 * 
	 * @param wizardManager the wizard manager
	 * @throws Exception if the wizard could not be initialized
	 */
	public NewUserDataSourceWizard(WizardManager wizardManager) throws Exception
	{
		super(wizardManager);
		
		setTitle("Create user-defined database connection");
		setDescription("This wizard helps you to create a new database connection.");
		setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/datasource.png"));

		dataSourcePage = new NewDataSourcePage(this);
		addWizardPage(dataSourcePage);
	}

	@Override
	public void startWizard() throws Throwable
	{
		super.startWizard();
		// The page edits the designer's "userDataSources" data book directly, so this must happen
		// before initDataSource.
		dataSourcePage.setWizardData("DATASOURCE_DATABOOK", getDataBook("userDataSources"));
		dataSourcePage.initDataSource();
		// The legend is hidden since this wizard has only one page.
		getWizardFrame().setLegendVisible(false);
	}
	
	@Override
	public void finishWizard() throws Throwable
	{
		super.finishWizard();
		// The data source is created right away on finish instead of through a queued task.
		dataSourcePage.processCreateDataSource();
	}
	
	@Override
	public void cancelWizard() throws Throwable 
	{
		super.cancelWizard();
		// Deselecting the row drops the selection the page made in "userDataSources" when the
		// wizard is cancelled.
		getDataBook("userDataSources").setSelectedRow(-1);
	}
	
	/**
	 * Gets the currently used data source page
	 * 
	 * @return the page
	 */
	protected NewDataSourcePage getDataSourcePage()
	{
		return dataSourcePage;
	}
}
