package com.obnodor.visionx.wizards;

import com.obnodor.visionx.wizard.DecisionWizardPage;
import com.obnodor.visionx.wizard.DecisionWizardPage.DecisionEntry;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.spec.DatabaseSelectionPage;
import com.obnodor.visionx.wizards.spec.WorkScreenSelectionPage;

import jvx.rad.genui.UIImage;

/**
 * This is the wizard to create a specification. 
 */
public class CreateSpecificationWizard extends Wizard
{
	/** the decision page. */
	private DecisionWizardPage decisionPage;
	/** the application screen page. */
	private WorkScreenSelectionPage workScreenSelectionPage;
	/** the database page. */
	private DatabaseSelectionPage databaseSelectionPage;
	/** true, if the database page is already initialized. */
	private boolean databaseInitialized;
	
	/**
	 * Create the wizard.
	 * 
	 * @param wizardManager wizard manager
	 * @throws Exception if the wizard creation fails.
	 */
	public CreateSpecificationWizard(WizardManager wizardManager) throws Exception
	{
		super(wizardManager);
		
		setTitle("Specification generation");
		setDescription("This wizard helps you create an application specification.");
		setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/specgeneration.png"));
		
		workScreenSelectionPage = new WorkScreenSelectionPage(this);
		databaseSelectionPage = new DatabaseSelectionPage(this);
		
		decisionPage = new DecisionWizardPage(this);
		// The listener is registered by method name, so renaming doSelectionChanged breaks it
		// without a compile error.
		decisionPage.eventSelectionChanged().addListener(this, "doSelectionChanged");
		decisionPage.setName("Select option");
		decisionPage.setDescription("Choose one of the following generation options.");
		// Entry order fixes the indexes: 0 is the screen specification, 1 the database
		// specification, as read in finishWizard and doSelectionChanged.
		decisionPage.addDecisionEntry(new DecisionEntry(UIImage.getImage("/com/obnodor/visionx/images/wizards/screen.png"), "<html>Create <b>application screen</b> specification</html>", null, workScreenSelectionPage));
		decisionPage.addDecisionEntry(new DecisionEntry(UIImage.getImage("/com/obnodor/visionx/images/wizards/datasource.png"), "<html>Create <b>database</b> specification</html>", null, databaseSelectionPage));
		
		addWizardPage(decisionPage);
	}
	
	@Override
	public void startWizard() throws Throwable
	{
		super.startWizard();
		
		// Preselects the screen option, so only the screen page needs eager init here.
		decisionPage.setSelectedIndex(0);
		
		workScreenSelectionPage.init();
	
		// Reset on every start so the database page is initialized again, lazily, the first time
		// index 1 is chosen in this run.
		databaseInitialized = false;
	}
	
	@Override
	public void finishWizard() throws Throwable
	{
		super.finishWizard();

		// Only the page of the chosen option is processed; any index other than 0 means the
		// database page.
		if (decisionPage.getSelectedIndex() == 0)
		{
			workScreenSelectionPage.process();
		}
		else 
		{
			databaseSelectionPage.process();			
		}
	}
	
	/**
	 * Called if event selection changes.
	 * 
	 * @param oldEntry old selected entry
	 * @param newEntry new selected entry
	 */
	public void doSelectionChanged(DecisionEntry oldEntry, DecisionEntry newEntry) throws Exception
	{
		// Defers the database page init until it is first selected, so its setup cost is paid only
		// if needed.
		if (decisionPage.getSelectedIndex() == 1)
		{
			if (!databaseInitialized)
			{
				databaseSelectionPage.init();
				databaseInitialized = true;
			}
		}
	}
}
