package com.obnodor.visionx.designer.customizer;

import com.obnodor.apps.components.ReloadAllButton;
import com.obnodor.apps.components.ReloadAllButton.ReloadMode;
import com.obnodor.apps.components.SelectionEditor;
import com.obnodor.visionx.wizard.WizardManager;

import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ModelException;

/**
 * Class for customizer.
 */
public class ReloadAllButtonCustomizer extends AbstractCustomizer
{
	
	/** the panles form layout manager. */
	private UIFormLayout formLayout = new UIFormLayout();
	/** Selector to select the correct reload mode. */
	private SelectionEditor modeSelector = new SelectionEditor();
	/** Label describing the mode selector. */
	private UILabel modeLabel = new UILabel();
	
	/** own copy of the old component value.*/
	private ReloadMode savedreloadMode;
	
	/**
	 * Creates a new {@link ReloadAllButtonCustomizer}.
	 * 
	 * @param pcmWizard reference to the active wizard.
	 */
	public ReloadAllButtonCustomizer(WizardManager pcmWizard)
	{
		super(pcmWizard);
		
		// Reload mode
		//---------------------------------------------------------------------
		modeSelector.eventSelectionChanged().addListener(this, "doReloadModeChanged");
		// Allowed and display values are paired by index: Screen shows as "Screen", Application as
		// "Application".
		modeSelector.setAllowedValues(new Object[] {ReloadMode.Screen, ReloadMode.Application});
		modeSelector.setDisplayValues(new String[] {"Screen", "Application"});
		
		// Layout
		//---------------------------------------------------------------------
		modeLabel.setText("Reload for");
		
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
			ReloadAllButton reloadAllButton = (ReloadAllButton)getComponent();
			reloadAllButton.setReloadMode(savedreloadMode);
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
		ReloadAllButton reloadAllButton = (ReloadAllButton)getComponent();
		
		// Save Old State
		if (isNewComponent)
		{
			// Keeps the mode from the first update only, so cancelling reverts to the state before
			// customizing began.
			savedreloadMode = reloadAllButton.getReloadMode();
		}
		
		// The selector shows the component's current mode on every update.
		modeSelector.setSelectedValue(reloadAllButton.getReloadMode());
	}
	
	/**
	 * performs actions if the reload mode has changed. 
	 * @throws ModelException if any error on model occurred.
	 */
	public void doReloadModeChanged() throws ModelException
	{
		ReloadAllButton reloadAllButton = (ReloadAllButton)getComponent();
		// Sets the selector's value on the button without a null check.
		reloadAllButton.setReloadMode((ReloadMode)modeSelector.getSelectedValue());
		
		notifyComponentChanged();
	}
	
}
