package com.obnodor.visionx.designer.customizer;

import com.obnodor.apps.components.web.SaveButton;
import com.obnodor.visionx.wizard.WizardManager;

import jvx.rad.genui.component.UICheckBox;
import jvx.rad.genui.layout.UIFormLayout;

/**
 * Customizer for SaveButton.
 */
public class SaveButtonCustomizer extends AbstractCustomizer
{
	/** The panles form layout manager. */
	private UIFormLayout formLayout = new UIFormLayout();
	/** Check box to toggle the always enabled state. */
	private UICheckBox alwaysEnabledCheckBox = new UICheckBox();
	/** saved copy of the old value. */
	private boolean savedAlwaysEnabled;
	
	/**
	 * Create a new {@link SaveButtonCustomizer}.
	 * @param pcmWizard reference to the active wizard.
	 */
	public SaveButtonCustomizer(WizardManager pcmWizard)
	{
		super(pcmWizard);
		
		// BUTTONS =============================================================
		//---------------------------------------------------------------------
		alwaysEnabledCheckBox.setText("Always enabled");
		alwaysEnabledCheckBox.eventAction().addListener(this, "doAlwaysEnabled");
		
		// The Form Layout
		formLayout.setMargins(0, 0, 0, 0);
		
		setLayout(formLayout);
		setBackground(null);
		add(alwaysEnabledCheckBox, formLayout.getConstraints(0, 0, -1, 0));
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void restoreComponent()
	{
		SaveButton saveButton = (SaveButton)getComponent();
		saveButton.setAlwaysEnabled(savedAlwaysEnabled);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void updateCustomizer(boolean isNewComponent)
	{
		// Get The Designer's Component
		SaveButton saveButton = (SaveButton)getComponent();
		
		// Update view
		alwaysEnabledCheckBox.setSelected(saveButton.isAlwaysEnabled());
		
		// Save Old State
		if (isNewComponent)
		{
			// Only the value from the first update is kept for restoreComponent; later updates
			// only refresh the check box.
			savedAlwaysEnabled = saveButton.isAlwaysEnabled();
		}
	}
	
	/**
	 * Sets the always enabled state according to the selected checkbox. 
	 */
	public void doAlwaysEnabled()
	{
		SaveButton saveButton = (SaveButton)getComponent();
		saveButton.setAlwaysEnabled(alwaysEnabledCheckBox.isSelected());
		
		notifyComponentChanged();
	}
	
}
