package com.obnodor.visionx.designer.customizer;

import com.obnodor.apps.components.SaveAllButton;
import com.obnodor.apps.components.SaveAllButton.SaveMode;
import com.obnodor.apps.components.SelectionEditor;
import com.obnodor.visionx.wizard.WizardManager;

import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ModelException;

/**
 * Class for customizer.
 */
public class SaveAllButtonCustomizer extends AbstractCustomizer
{
	
	/** the panles form layout manager. */
	private UIFormLayout formLayout = new UIFormLayout();
	/** Selector to select the correct save mode. */
	private SelectionEditor modeSelector = new SelectionEditor();
	/** Label describing the mode selector. */
	private UILabel modeLabel = new UILabel();
	
	/** own copy of the old component value.*/
	private SaveMode saveMode;
	
	/**
	 * Creates a new {@link SaveAllButtonCustomizer}.
	 * 
	 * @param pcmWizard reference to the active wizard.
	 */
	public SaveAllButtonCustomizer(WizardManager pcmWizard)
	{
		super(pcmWizard);
		
		// Save mode
		//---------------------------------------------------------------------
		modeSelector.eventSelectionChanged().addListener(this, "doSaveModeChanged");
		// Allowed and display values are paired by index: Screen shows as "Screen", Application as
		// "Application".
		modeSelector.setAllowedValues(new Object[] {SaveMode.Screen, SaveMode.Application});
		modeSelector.setDisplayValues(new String[] {"Screen", "Application"});
		
		// Layout
		//---------------------------------------------------------------------
		modeLabel.setText("Save for");
		
		// The Form Layout
		formLayout.setMargins(0, 0, 0, 0);
		
		setLayout(formLayout);
		setBackground(null);
		add(modeLabel, formLayout.getConstraints(0, 0));
		add(modeSelector, formLayout.getConstraints(1, 0, -1, 0));
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void restoreComponent()
	{
		try
		{
			SaveAllButton saveAllButton = (SaveAllButton)getComponent();
			saveAllButton.setSaveMode(saveMode);
		}
		catch (Exception ex)
		{
			error(ex);
		}
	}
	
	/**
	 * Set the ValueComponents to the new Values.
	 */
	@Override
	protected void updateCustomizer(boolean isNewComponent)
	{
		// Get The Designer's Component
		SaveAllButton saveAllButton = (SaveAllButton)getComponent();
		
		// Save Old State
		if (isNewComponent)
		{
			// Keeps the mode from the first update only, so cancelling reverts to the state before
			// customizing began.
			saveMode = saveAllButton.getSaveMode();
		}
		
		// The selector shows the component's current mode on every update.
		modeSelector.setSelectedValue(saveAllButton.getSaveMode());
	}
	
	/**
	 * performs actions if the save mode has changed. 
	 * @throws ModelException if any error on model occurred.
	 */
	public void doSaveModeChanged() throws ModelException
	{
		SaveAllButton saveAllActionButton = (SaveAllButton)getComponent();
		saveAllActionButton.setSaveMode((SaveMode)modeSelector.getSelectedValue());
		
		notifyComponentChanged();
	}
	
}
