/*
 * Generates REST service documentation from one decision page whose two entries both lead to the
 * same WorkScreenSelectionPage. The choice only sets that page's output mode: the first entry
 * gives an RTF specification document, and the second gives Swagger output. A selection-change
 * listener maps the decision index to the mode. startWizard resets the choice to the first entry
 * and sets up the selection page, and finishWizard queues a task that runs the page's process
 * method.
 */
package com.obnodor.visionx.wizards;

import com.obnodor.visionx.components.task.Task;
import com.obnodor.visionx.wizard.DecisionWizardPage;
import com.obnodor.visionx.wizard.DecisionWizardPage.DecisionEntry;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.rest.WorkScreenSelectionPage;
import com.obnodor.visionx.wizards.rest.WorkScreenSelectionPage.ProcessMode;

import jvx.rad.genui.UIImage;

/**
 * Wizard for generating an overview of REST services.
 *
 */
public class RESTServicesWizard extends Wizard
{
	
	/** DecisionPage of wizard. */
	private DecisionWizardPage decisionPage;

	/** SelectionPage of wizard. */
	private WorkScreenSelectionPage selectionPage;
	
	/**
	 * Creates a new instance of <code>RESTServicesWizard</code>.
	 *
	 * @param pWizardManager the {@link WizardManager}
	 * @throws Exception if the setup fails
	 */
	public RESTServicesWizard(WizardManager pWizardManager) throws Exception
	{
		super(pWizardManager);
		
		setTitle("REST services");
		setDescription("This wizard creates an overview of available REST services.");
		setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/restservices.png"));
		
		selectionPage = new WorkScreenSelectionPage(this);
		
		decisionPage = new DecisionWizardPage(this);
		// The listener is registered before any entry is added, so every later selection change
		// updates the mode.
		decisionPage.eventSelectionChanged().addListener(this, "doSelectionChanged");
		decisionPage.setName("Select option");
		decisionPage.setDescription("Choose one of the following generation options.");
		
		// Both entries pass null as the third argument and selectionPage as the last, so either
		// choice leads to the same page.
		decisionPage.addDecisionEntry(new DecisionEntry(
				UIImage.getImage("/com/obnodor/visionx/images/wizards/report/form.png"), 
				"<html>Create a specification <b>document</b>.</html>", 
				null, 
				selectionPage));		
		
		decisionPage.addDecisionEntry(new DecisionEntry(
				UIImage.getImage("/com/obnodor/visionx/images/wizards/swagger.png"), 
				"<html>Create <b>Swagger</b> documentation.</html>",
				null, 
				selectionPage));
	
		addWizardPage(decisionPage);
	}

	@Override
	public void startWizard() throws Throwable
	{
		super.startWizard();
		
		// Each start resets the choice to the document entry before the selection page is set up.
		decisionPage.setSelectedIndex(0);
		
		selectionPage.init();
	}
	
	@Override
	public void finishWizard() throws Throwable
	{
		super.finishWizard();
		
		// Generation runs as a queued task calling process on the selection page, after the mode
		// has been set by the last selection.
		addTask(new Task("Creating documentation", selectionPage, "process"));
	}
	
	public void doSelectionChanged(DecisionEntry pOldEntry, DecisionEntry pSelectedEntry) throws Exception
	{
		// The entry parameters are not used; the mode comes from the page's index, with 0 giving
		// Rtf and any other index giving Swagger.
		selectionPage.setMode(decisionPage.getSelectedIndex() == 0 ? ProcessMode.Rtf : ProcessMode.Swagger);
	}

}
