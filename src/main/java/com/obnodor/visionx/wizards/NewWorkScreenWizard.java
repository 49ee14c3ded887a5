/*
 * Runs a two-page wizard, an info page and a generator page, that creates a new application
 * screen. A nested data-selection wizard is reached through the generator page's decision entry.
 * startWizard sets up both pages and, when runtime debug is on, adds a "Create Preview" popup
 * button to the frame header; notifyRepaint enables that button only when the generator page is
 * current and its selected entry has a PREVIEW property. finishWizard queues the creation tasks on
 * the info page and hands over to the generator page, and for ProjX applications it adds
 * menu-update and open-screen tasks. doCreateTemplate fills the data selection with sample
 * columns, names the screen after the preview class, and runs finishWizard with creatingTemplate
 * set so the screen is not opened; it then queues preview construction and table cleanup.
 */
package com.obnodor.visionx.wizards;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.rad.model.remote.RemoteDataBook;
import com.obnodor.rad.ui.swing.ext.JVxButton;
import com.obnodor.rad.ui.swing.impl.SwingFactory;
import com.obnodor.visionx.EmbeddedApplication;
import com.obnodor.visionx.VisionXUtil;
import com.obnodor.visionx.components.task.Task;
import com.obnodor.visionx.components.task.TaskWorker;
import com.obnodor.visionx.uigenerator.AbstractUIGenerator;
import com.obnodor.visionx.uigenerator.AbstractUIGeneratorWizardPage;
import com.obnodor.visionx.wizard.DecisionWizardPage.DecisionEntry;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.workscreen.ChooseScreenGeneratorPage;
import com.obnodor.visionx.wizards.workscreen.WorkScreenInfoPage;

import java.math.BigDecimal;

import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIFont;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIPopupMenuButton;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.genui.menu.UIMenuItem;
import jvx.rad.genui.menu.UIPopupMenu;
import jvx.rad.model.IDataBook;
import jvx.rad.model.condition.Equals;
import jvx.rad.ui.event.UIActionEvent;
import jvx.rad.util.SilentAbortException;

/**
 * Wizard for creating a new workscreen.
 */
public class NewWorkScreenWizard extends Wizard
{

	/** InfoPage of wizard */
	WorkScreenInfoPage infoPage = new WorkScreenInfoPage(this);

	/** Generator script page of wizard */
	private ChooseScreenGeneratorPage generatorPage = new ChooseScreenGeneratorPage(this);

	/** Data selection wizard. */
	private WorkScreenDataSelectionWizardNew dataSelectionWizard;
	
	/** Preview button */
	private UIPopupMenuButton previewButton;
	
	/** Whether the template is generating */
	private boolean creatingTemplate = false;
	
	/**
	 * Creates a new instance of <code>NewWorkScreenWizard</code>.
	 *
	 * @param pWizardManager the {@link WizardManager}
	 * @throws Throwable if the setup fails
	 */
	public NewWorkScreenWizard(WizardManager pWizardManager) throws Throwable
	{
		super(pWizardManager);
		setTitle("Add new application screen");
		setDescription("This wizard helps you to create a new screen.");
		setImage(UIImage.getImage("/com/obnodor/visionx/images/wizards/screen.png"));
		
		// The nested wizard is kept in a field because finishWizard and cancelWizard both cancel
		// it after this wizard ends.
		dataSelectionWizard = new WorkScreenDataSelectionWizardNew(pWizardManager);
		dataSelectionWizard.setDontCreateRemoteDataBook(true);
		dataSelectionWizard.setShowVisibleFlagForEditors(true);
		
		// Choosing the generator page's decision entry leads on to the data-selection wizard
		// instead of a further page of this wizard.
		generatorPage.setDecisionEntryNextWizard(dataSelectionWizard);
		
		addWizardPage(infoPage);
		addWizardPage(generatorPage);
	}

	@Override
	public void startWizard() throws Throwable
	{
		super.startWizard();
		
		// The preview button is offered only when runtime debugging is enabled for this wizard
		// manager.
		if (VisionXUtil.isRuntimeDebugEnabled(getWizardManager()))
		{
			UIPanel panel = getWizardFrame().getHeaderPanel();
			UIFormLayout layout = (UIFormLayout)panel.getLayout();
			
			// The button is built once and kept in the field; each later start only adds the
			// existing instance to the header again.
			if (previewButton == null)
			{
				UIMenuItem templateItem = new UIMenuItem("Master and Detail Table");
				templateItem.setActionCommand("MASTERDETAIL");
				// Both menu items call doCreateTemplate, which reads the action command:
				// "MASTERDETAIL" adds a detail-table row, and "DETAIL" does not.
				templateItem.eventAction().addListener(this, "doCreateTemplate");
				
				UIMenuItem noMasterDetailTemplateItem = new UIMenuItem("Master Table");
				noMasterDetailTemplateItem.setActionCommand("DETAIL");
				noMasterDetailTemplateItem.eventAction().addListener(this, "doCreateTemplate");
				
				UIPopupMenu popupMenu = new UIPopupMenu();
				popupMenu.add(templateItem);
				popupMenu.add(noMasterDetailTemplateItem);

				previewButton = new UIPopupMenuButton("Create Preview");
				previewButton.setDefaultMenuItem(templateItem);
				previewButton.setPopupMenu(popupMenu);
				previewButton.setFont(UIFont.getDefaultFont().deriveFont(UIFont.BOLD));
				previewButton.setForeground(new UIColor(0, 63, 112));
				previewButton.setMargins(1, 4, 1, 4);
				previewButton.setFocusable(false);
				
				// The resource is cast to JVxButton only under the Swing factory, so the hover
				// border is set only there.
				if (getWizardManager().getVisionX().getFactory() instanceof SwingFactory)
				{
					((JVxButton)previewButton.getResource()).setBorderOnMouseEntered(true);
				}
			}
			// The button goes in at child index 0 of the header panel, with form-layout
			// constraints for column -7, row 0.
			panel.add(previewButton, layout.getConstraints(-7, 0), 0);
		}
	
		// The pages are set up after super.startWizard, so the base setup has already run.
		infoPage.initCreateWorkscreen();
		
		generatorPage.init();
	}

	@Override
	public void finishWizard() throws Throwable
	{
		super.finishWizard();

		// Screen creation is queued before server-object creation, and both come before anything
		// the generator page adds in process().
		addTask(new Task("Create Workscreen", infoPage, "processCreateWorkScreen"));
		addTask(new Task("Create Server objects", infoPage, "processCreateLifeCycleObject"));
		
		generatorPage.process();
	 
		EmbeddedApplication embeddedApp = this.getWizardManager().getVisionX().getCurrentApplication();
		
		// The menu update and the opening of the screen are queued only when the current
		// application exists and is a ProjX instance.
		if (embeddedApp != null && embeddedApp.getApplication() instanceof ProjX)
		{
			Task updateMenuTask = new Task("Update menu", infoPage, "processUpdateMenu");
			
			addPostTask(updateMenuTask);
			
			Task openScreenTask = new Task("Open screen", infoPage, "processOpenScreen");
			
			openScreenTask.setFont(UIFont.getDefaultFont().deriveFont(UIFont.BOLD));
			
			// During a preview, creatingTemplate is true, so this wizard does not open the screen;
			// doCreateTemplate queues its own preview construction instead.
			if (!creatingTemplate)
			{
				addPostTask(openScreenTask);
			}
			
			// The same task objects are also registered as error tasks, so the menu update (and
			// opening, when not previewing) is queued for the failure path too.
			addErrorTask(updateMenuTask);
			if (!creatingTemplate)
			{
				addErrorTask(openScreenTask);
			}
		}	
	
		// The nested data-selection wizard is cancelled once this wizard's tasks are queued, as
		// cancelWizard also does.
		dataSelectionWizard.cancelWizard();
	}

	@Override
	public void cancelWizard() throws Throwable
	{
		super.cancelWizard();
		
		dataSelectionWizard.cancelWizard();
	}

	@Override
	public void notifyRepaint()
	{
		super.notifyRepaint();
		
		if (getWizardFrame() != null && previewButton != null)
		{
			// All three conditions must hold: an entry is selected, that entry has a PREVIEW
			// property, and the generator page is the page on show.
			previewButton.setEnabled(generatorPage.getSelectedDecisionEntry() != null 
					&& generatorPage.getSelectedDecisionEntry().getProperty("PREVIEW") != null
					&& getWizardFrame().getCurrentWizardPage() == generatorPage);
		}
	}
	
	/**
	 * Creates a preview screen with sample columns for the selected generator.
	 *
	 * @param pEvent the action event of the chosen menu item
	 * @throws Throwable if creating the preview fails
	 */
	public void doCreateTemplate(UIActionEvent pEvent) throws Throwable
	{
		try
		{
			// finishWizard reads this flag; the finally block clears it, so an exception does not
			// leave it set.
			creatingTemplate = true;
			dataSelectionWizard.getDataPage().initDataTable();
			 
			IDataBook detailDatabook = dataSelectionWizard.getDataPage().getDataBook();
			
			// The detail table's label is "Sub" plus the label of row 0; for example, a row 0
			// label of "Contacts" gives "SubContacts".
			String mDetailTableName = "Sub" + detailDatabook.getDataRow(0).getValue("LABEL");
			
			// Sample columns are built only when no row carries that label yet, so running the
			// preview again does not add them twice.
			if (detailDatabook.searchNext(new Equals("LABEL", mDetailTableName)) < 0)
			{
				// Walks backwards so deleting a row does not shift the indices still to be
				// visited; row 0, the table itself, stays.
				for (int i = detailDatabook.getRowCount() - 1; i > 0; i--)
				{
					detailDatabook.setSelectedRow(i);
					
					// A row is deleted if its LABEL is non-null, is not "id" in any case, and has
					// a TABLE_SORT equal to zero; a null TABLE_SORT does not equal zero, so such
					// rows stay.
					if (detailDatabook.getValue("LABEL") != null && !"id".equalsIgnoreCase(detailDatabook.getValueAsString("LABEL")) && BigDecimal.valueOf(0).equals((BigDecimal)detailDatabook.getValue("TABLE_SORT")))
					{
						detailDatabook.delete();
					}
				}
				
				// Each setValue writes to the selected row, and each insert(false) adds and
				// selects a new row, so "First name", "Last name" and "Birthday" land on
				// consecutive rows starting at the last row left.
				detailDatabook.setSelectedRow(detailDatabook.getRowCount() - 1);
				
				detailDatabook.setValue("LABEL", "First name");
				detailDatabook.insert(false);
				
				detailDatabook.setValue("LABEL", "Last name");
				detailDatabook.insert(false);
				
				detailDatabook.setValue("LABEL", "Birthday");
				
				// In master-detail mode, one more row receives the detail table's label and
				// doConvertToTable is called with that row selected.
				if (pEvent.getActionCommand().equals("MASTERDETAIL"))
				{
					detailDatabook.insert(false);			
					detailDatabook.setValue("LABEL", mDetailTableName);
					dataSelectionWizard.getDataPage().doConvertToTable();
				}
				
			}
			
			int row = detailDatabook.searchPrevious(  
					new Equals("COLUMNNAME", "SUB" + detailDatabook.getDataRow(0).getValueAsString("LABEL").toUpperCase()));
			
			if (row >= 0)
			{
				detailDatabook.setSelectedRow(row);
				detailDatabook.setValue("LABEL", "Todo");
				detailDatabook.setValue("COLUMNNAME", "TODO");
			}
			
			// The workScreens row takes NAME, TEXT and CLASSNAME from the preview class name
			// below.
			RemoteDataBook dbWorkScreen = (RemoteDataBook)getDataBook("workScreens");
			
			DecisionEntry decisionEntry = generatorPage.getSelectedDecisionEntry();
				
			// With no selected entry nothing is generated, though the finally block still clears
			// the flag.
			if (decisionEntry != null)
			{
				String className = (String)decisionEntry.getProperty("PREVIEW");				
				AbstractUIGenerator generator = (AbstractUIGenerator)decisionEntry.getProperty("GENERATOR");
				
				if (generator != null)
				{
					AbstractUIGeneratorWizardPage wizardPage = generator.getLayoutOptionWizardPage();
					
					if (wizardPage != null)
					{
						// The generator's layout-option settings string is appended before the
						// short name is cut, so it becomes part of both names.
						className += wizardPage.getSettingsAsString();
					}
				}
				
				// The short name is the text after the last dot; for "a.b.MasterDetail" it is
				// "MasterDetail", which gives NAME "MasterDetailWorkScreen", and a name with no
				// dot is kept whole.
				String shortClassName = className.substring(className.lastIndexOf('.') + 1);
				
				dbWorkScreen.setValues(new String[] {"NAME", "TEXT", "CLASSNAME"}, new String[] {shortClassName + "WorkScreen", shortClassName, className + "WorkScreen"});
				
				TaskWorker taskWorker = getWizardFrame().getTaskWorker();
				
				// Tasks still pending are cleared, so the worker runs only what this preview
				// queues.
				taskWorker.removeAllTasks();
				
				getWizardManager().getDesigner().setTranslationEnabled(false);
	
				// finishWizard is called directly while creatingTemplate is true, so it queues the
				// creation tasks but skips opening the screen.
				finishWizard();
				
				Task task = new Task(">> POST create", new PreviewScreenConstructor(this, dbWorkScreen));
				Task taskTableCleaner = new Task(">> POST init", new WorkScreenTableCleaner(this, detailDatabook));
				
				
				// These post tasks follow those queued by finishWizard; the cleaner is also added
				// as an error task, so it runs on the failure path too.
				taskWorker.addPostTask(task);
				taskWorker.addPostTask(taskTableCleaner);
				taskWorker.addErrorTask(taskTableCleaner);
				
				taskWorker.start();
			}
		}
		catch (Throwable th)
		{
			// A SilentAbortException is wrapped in a RuntimeException, and any other throwable is
			// rethrown unchanged.
			if (th instanceof SilentAbortException)
			{
				throw new RuntimeException(th);
			}
			
			throw th;
			
		}
		finally
		{	
			creatingTemplate = false;
		}
	}
}
