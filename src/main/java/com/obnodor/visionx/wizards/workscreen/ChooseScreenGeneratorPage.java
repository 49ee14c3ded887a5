package com.obnodor.visionx.wizards.workscreen;

import com.obnodor.rad.application.Dialog;
import com.obnodor.rad.application.Dialog.ButtonMode;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.StringUtil;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.visionx.AbstractVisionX;
import com.obnodor.visionx.components.WorkScreenPreview;
import com.obnodor.visionx.components.task.Task;
import com.obnodor.visionx.designer.SimpleJavaSource;
import com.obnodor.visionx.uigenerator.EmptyUIGenerator;
import com.obnodor.visionx.uigenerator.IUIGenerator;
import com.obnodor.visionx.wizard.DecisionWizardPage;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardManager;
import com.obnodor.visionx.wizards.NewWorkScreenWizard;

import java.util.List;
import java.util.Map;

import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.ui.IContainer;
import jvx.rad.util.TranslationMap;

/**
 * <code>ChooseScreenGeneratorPage</code> is a wizard page that collects informations about
 * the screen generator for the work screen.
 */
public class ChooseScreenGeneratorPage extends DecisionWizardPage
{
	//****************************************************************
	// Class members
	//****************************************************************
	
	/** <code>GENERATOR</code> */
	public static final String GENERATOR = "GENERATOR";
	
	/** <code>PREVIEW</code> */
	public static final String PREVIEW = "PREVIEW";
	
	/** <code>DECISIONWIZARDPAGE</code> */
	public static final String DECISIONWIZARDPAGE = "DECISIONWIZARDPAGE";
	
	/** <code>DECISIONENTRY</code> */
	public static final String DECISIONENTRY = "DECISIONENTRY";
	
	//****************************************************************
	// UI members
	//****************************************************************
	
	/** The next wizard for decision entries with a layout option page. */
	private Wizard decisionEntryNextWizard;

	/** A decision entry for empty layout. */
	private DecisionEntry emptyEntry;
	
	/** The preview button. */
	private UIButton previewButton;
	
	//****************************************************************
	// Initialization
	//****************************************************************
	
	/**
	 * Creates a new instance of <code>ChooseScreenGeneratorPage</code>.
	 * 
	 * @param pWizard the parent wizard of this page
	 */
	public ChooseScreenGeneratorPage(Wizard pWizard)
	{
		super(pWizard);
		
		previewButton = new UIButton();
		
		setName("Choose layout");
		setDescription("Choose one of the following layouts for your application screen.");

		setMinimumSize(0, 0);
		setPreferredSize(670, 485);
		
		previewButton.setText("Preview");
		previewButton.setImage(UIImage.getImage("/com/obnodor/visionx/images/24x24/preview.png"));
		previewButton.setImageTextGap(10);
		previewButton.setBackground(null);
		previewButton.setFocusable(false);
		previewButton.setMargins(5, 10, 5, 10);
		previewButton.eventAction().addListener(this, "doPreview");
		previewButton.setEnabled(false);
		
		setOptionPanelFullWidth(true);
	}
	
	//****************************************************************
	// Overwritable methods
	//****************************************************************
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void activatePage() throws Throwable
	{
		super.activatePage();
		
		setPreviewVisible(true);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void finishPage() throws Throwable
	{
		super.finishPage();
		
		setPreviewVisible(false);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void cancelPage() throws Throwable
	{
		super.cancelPage();
		
		setPreviewVisible(false);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void notifyRepaint()
	{
		super.notifyRepaint();
		
		DecisionEntry decisionEntry = getSelectedDecisionEntry();
		
		// The preview stays disabled unless the selected entry names a preview resource; the empty
		// entry never sets PREVIEW, so it can never be previewed.
		previewButton.setEnabled(decisionEntry != null && !StringUtil.isEmpty((String)decisionEntry.getProperty(PREVIEW)));
	}
	
	//****************************************************************
	// Public methods
	//****************************************************************
	
	/**
	 * Reloads the decision entries and preselects the configured screen generator.
	 * 
	 * @throws Throwable if an error occurs
	 */
	public void init() throws Throwable
	{
		// Disabled until a repaint sees a selection that has a preview.
		previewButton.setEnabled(false);
		
		reloadDecisionEntries();
		
		String screenGenerator = (String)getWizardData("SCREEN_GENERATOR");
		
		// A missing value or "default" (in any case) means no preselection by name; anything else
		// is lowered once here so the loop can compare against lowered class names.
		if (!StringUtil.isEmpty(screenGenerator) && !screenGenerator.equalsIgnoreCase("default"))
		{
			screenGenerator = screenGenerator.toLowerCase();
		}
		else
		{
			screenGenerator = null;
		}
		
		IUIGenerator generator;
		DecisionEntry[] decisionEntries = getDecisionEntries();
		
		for (int i = 0; i < decisionEntries.length; i++)
		{
			generator = (IUIGenerator)decisionEntries[i].getProperty(GENERATOR);
			
			if (generator != null)
			{
				if (generator.getLayoutOptionWizardPage() != null)
				{
					generator.getLayoutOptionWizardPage().init();
				}
				
				// Matching is a case-insensitive substring test on the generator's fully qualified
				// class name, so a configured value of "form" selects any generator whose class
				// name contains "form". Every match calls setSelectedIndex, so when several
				// entries match, the last one in list order stays selected.
				if (screenGenerator != null && generator.getClass().getName().toLowerCase().contains(screenGenerator))
				{
					setSelectedIndex(i);
				}
			}
		}
	}
	
	/**
	 * Sets the next wizard in this page. This wizard will be started, when the next button is
	 * pressed and the selected {@link DecisionEntry} has a layout option page.
	 * 
	 * @param pNextWizard the next wizard
	 */
	public void setDecisionEntryNextWizard(Wizard pNextWizard)
	{
		decisionEntryNextWizard = pNextWizard;
	}
	
	/**
	 * Gets the next wizard of this page. This wizard will be started, when the next button is
	 * pressed and the selected {@link DecisionEntry} has a layout option page.
	 * 
	 * @return the next wizard
	 */
	public Wizard getDecisionEntryNextWizard()
	{
		return decisionEntryNextWizard;
	}
	
	//****************************************************************
	// Protected methods
	//****************************************************************
	
	/**
	 * Sets the preview visible.
	 * 
	 * @param pVisible <code>true</code> to make the preview visible, <code>false</code> to hide it
	 * @throws Throwable if an error occurs
	 */
	protected void setPreviewVisible(boolean pVisible) throws Throwable
	{
		UIPanel optionPanel = getOptionPanel();
		
		if (pVisible)
		{
			// Assumes the option panel uses a UIFormLayout; any other layout makes this cast fail.
			UIFormLayout layout = (UIFormLayout)optionPanel.getLayout();
			
			// Called on every activation, so finishing or cancelling has to remove the button
			// again, otherwise it is added a second time when the page comes back.
			optionPanel.add(previewButton, layout.getHCenterConstraints(0, 0, -1, 0));
		}
		else
		{
			optionPanel.remove(previewButton);
		}
	}
	
	//****************************************************************
	// Private methods
	//****************************************************************
	
	/**
	 * Reloads all decision entries.
	 */
	private void reloadDecisionEntries()
	{
		// Entries are removed before rebuilding so that calling init again does not add every
		// generator a second time.
		for (DecisionEntry decisionEntry : getDecisionEntries())
		{
			removeDecisionEntry(decisionEntry);
		}
		
		try
		{
			//add empty layout
			EmptyUIGenerator uiGenerator = new EmptyUIGenerator(getWizard());
			
			// The next wizard is attached only when the generator has a layout option page;
			// entries without one finish on this page. decisionEntryNextWizard must therefore be set before
			// init runs, or entries get a null next wizard.
			emptyEntry = new DecisionEntry(new DecisionEntryGroup(
										   UIImage.getImage("/com/obnodor/visionx/images/wizards/workscreen/category_empty.png"), "Other"),
										   UIImage.getImage("/com/obnodor/visionx/images/wizards/workscreen/group_empty.png"), "Empty",
										   uiGenerator.getLayoutOptionWizardPage(), (uiGenerator.getLayoutOptionWizardPage() == null ? null : decisionEntryNextWizard));
			emptyEntry.setProperty(GENERATOR, uiGenerator);

			if (uiGenerator.getLayoutOptionWizardPage() != null)
			{
				// The option page keeps a back reference to this page and to its own entry, so it
				// can tell which decision it belongs to.
				uiGenerator.getLayoutOptionWizardPage().setProperty(DECISIONWIZARDPAGE, this);
				uiGenerator.getLayoutOptionWizardPage().setProperty(DECISIONENTRY, emptyEntry);
			}
			
			addDecisionEntry(emptyEntry);
		}
		catch (Throwable th)
		{
			LoggerFactory.getInstance(NewWorkScreenWizard.class).error(th);
		}
		
		XmlNode xmlMenu;
		
		xmlMenu = getWizardManager().getDesigner().loadXml("/com/obnodor/visionx/wizards/workscreen/screengenerator.xml");
		
		DecisionEntryGroup defaultGroup = null;
		DecisionEntryGroup decisionGroup;
		
		if (xmlMenu != null)
		{
			List<XmlNode> groupNodes = xmlMenu.getNodes("/generator/group");
			
			String groupName;
			boolean defaultEntries;
			
			if (groupNodes != null)
			{
				for (XmlNode group : groupNodes)
				{
					groupName = group.getNodeValue("/text");
					
					// Groups are looked up by display text first, so several XML groups with the
					// same text share one group instead of creating duplicates.
					decisionGroup = getDecisionEntryGroup(groupName);
					
					if (decisionGroup == null)
					{
						decisionGroup = new DecisionEntryGroup(UIImage.getImage(group.getNodeValue("/image")), groupName);
					}
					
					defaultEntries = Boolean.parseBoolean(group.getNodeValue("/default"));
					
					if (defaultEntries)
					{
						defaultGroup = decisionGroup;
					}
					
					addEntriesFromNodes(decisionGroup, group.getNodes("/entry"), defaultEntries);
				}
			}
			
			//entries without a group belong to the other group
			addEntriesFromNodes(getDecisionEntryGroup("Other"), xmlMenu.getNodes("/generator/entry"), false);
		}
		
		//select a group if nothing is selected
		if (getSelectedIndex() < 0)
		{
			if (defaultGroup == null)
			{
				setSelectedGroupIndex(0);
			}
			else
			{
				selectDecisionEntryGroup(defaultGroup);
			}
		}
	}
	
	/**
	 * Parses an xml node and adds the informations to the given decision entry group.
	 * 
	 * @param pGroup the decision entry group the decision entry belongs to
	 * @param pNodes the node with the information
	 * @param pForcePreselect <code>true</code> to force the preselection when default entry exists, <code>false</code> otherwise
	 */
	private void addEntriesFromNodes(DecisionEntryGroup pGroup, List<XmlNode> pNodes, boolean pForcePreselect)
	{
		if (pNodes != null)
		{
			DecisionEntry decisionEntry;
			IUIGenerator uiGenerator;
			Wizard wizard = getWizard();
			WizardManager wizardManager = getWizardManager();
			
			for (XmlNode entry : pNodes)
			{
				// Each entry is loaded separately, so one generator class that is missing or fails
				// to construct is logged and skipped without losing the rest.
				try
				{
					// Generators are loaded through the application class loader and need a public
					// constructor that takes a Wizard.
					uiGenerator = (IUIGenerator)Class.forName(entry.getNodeValue("/class"), true, 
														wizardManager.getApplicationClassLoader())
														.getConstructor(Wizard.class).newInstance(wizard);
				
					decisionEntry = new DecisionEntry(pGroup, UIImage.getImage(entry.getNodeValue("/image")), 
													entry.getNodeValue("/text"), uiGenerator.getLayoutOptionWizardPage(), 
													(uiGenerator.getLayoutOptionWizardPage() == null ? null : decisionEntryNextWizard));
					
					decisionEntry.setProperty(GENERATOR, uiGenerator);
					decisionEntry.setProperty(PREVIEW, entry.getNodeValue("/preview"));
					
					if (uiGenerator.getLayoutOptionWizardPage() != null)
					{
						uiGenerator.getLayoutOptionWizardPage().setProperty(DECISIONWIZARDPAGE, this);
						uiGenerator.getLayoutOptionWizardPage().setProperty(DECISIONENTRY, decisionEntry);
					}
					
					//make sure that the empty layout is shown last
					addDecisionEntry(ArrayUtil.indexOf(getDecisionEntries(), emptyEntry), decisionEntry);
					
					//preferred view
					if (Boolean.parseBoolean(entry.getNodeValue("/default")))
					{
						//do not force if not necessary
						selectDecisionEntry(decisionEntry, !pForcePreselect);
					}
				}
				catch (Throwable th)
				{
					LoggerFactory.getInstance(NewWorkScreenWizard.class).error(th);
				}
			}
		}
	}
	
	//****************************************************************
	// Event handling
	//****************************************************************
	
	/**
	 * Open the preview for the selected layout.
	 * 
	 * @throws Throwable if the task could not process this action
	 */
	public void doPreview() throws Throwable
	{
		DecisionEntry decisionEntry = getSelectedDecisionEntry();
		
		if (decisionEntry != null)
		{
			WorkScreenPreview preview = new WorkScreenPreview(getWizardManager().getVisionX(), (IUIGenerator)decisionEntry.getProperty(GENERATOR), (String)decisionEntry.getProperty(PREVIEW));
			preview.setTranslation(getWizardFrame().getTranslation());
			
			Dialog dialog = new Dialog(preview);
			dialog.setButtonMode(ButtonMode.Ok);
			dialog.getOkButton().setText("Close");
			dialog.getOkButton().setDefaultButton(false);
			dialog.setPreferredSize(null);
			
			AbstractVisionX visionX = getWizardManager().getVisionX();
			
			visionX.openContent(this, "Preview", true, dialog);
			
			IContainer container = visionX.getContainer(dialog);
			
			TranslationMap translation = getWizardFrame().getTranslation();
			
			// The translation is applied to the hosting container when that is a UI component, so
			// the dialog's frame and buttons are translated too; otherwise only the dialog gets
			// it.
			if (container instanceof UIComponent)
			{
				((UIComponent)container).setTranslation(translation);
			}
			else
			{
				dialog.setTranslation(translation);
			}
		}
	}
	
	/**
	 * Finishes the next wizard, if any, and adds the task that creates the layout.
	 * 
	 * @throws Throwable if an error occurs
	 */
	public void process() throws Throwable
	{
		//finish the next wizard, if any
		Wizard wizard = getNextWizard();
		
		if (wizard != null)
		{
			// The follow-up option wizard is finished before the task is queued, so its settings
			// are in place when the generator runs.
			wizard.finishWizard();
		}
		
		//add the create ui task
		addTask(new Task("Create Layout", this, "processCreateUI"));
	}
	
	/**
	 * Generates the UI with the configured or the selected generator.
	 * 
	 * @throws Throwable if the task could not process this action
	 */
	public void processCreateUI() throws Throwable
	{
		DecisionEntry decisionEntry;
		IUIGenerator uiGenerator = null;
		// An explicitly configured generator class wins over the user's choice on this page. If it
		// cannot be loaded, the problem is only logged at debug level and the selected entry is
		// used instead.
		String className = (String)getWizardData("SCREEN_GENERATOR_CLASS");
		
		if (!StringUtil.isEmpty(className))
		{
			try
			{
				uiGenerator = (IUIGenerator)Class.forName(className, true, getWizardManager().getApplicationClassLoader()).getConstructor(Wizard.class).newInstance(getWizard());
			}
			catch (Throwable th)
			{
				debug(th);
			}
		}
		
		if (uiGenerator == null)
		{
			decisionEntry = getSelectedDecisionEntry();
			// This assumes an entry is selected; with no selection, getSelectedDecisionEntry
			// returning null would fail here.
			uiGenerator = (IUIGenerator)decisionEntry.getProperty(GENERATOR);
		}
		
		if (uiGenerator != null)
		{
			// Without a data book the generator works from a plain property map; with one, it
			// builds the layout from the master table metadata.
			if (getWizardData("SCREENDATA_DATABOOK") == null)
			{
				uiGenerator.generate((Map)getWizardData("SCREENDATA_UI_PROPERTIES"));
			}
			else
			{
				uiGenerator.generate((MemDataBook)getWizardData("SCREENDATA_DATABOOK"),
										(String)getWizardData("SCREENDATA_MASTER_TABLE_SCHEMA"),
											(String)getWizardData("SCREENDATA_MASTER_TABLE"),
												(String)getWizardData("SCREENDATA_MASTER_TABLE_LABEL"),
													(String)getWizardData("SCREENDATA_MASTER_SERVER_OBJECT_NAME"));
			}
			
			// the screen's own properties that the generator set (such as its style) go into the source too
			SimpleJavaSource source = (SimpleJavaSource)getWizardManager().getDataBook("workScreens").getValue("INSTANCES");
			
			if (source != null && getWizardManager().getDesigner().doSynchronizeModelSelection(source.getFieldValue("this"), false) != null)
			{
				getWizardManager().getDesigner().mergeProperties(source.getFieldValue("this"), source);
			}
		}
	}
	
}   // ChooseScreenGeneratorPage
