/*
 * Edits a ClearFilterButton's always-apply-filter flag through one check box. updateCustomizer
 * copies the flag into the box, doChangeAlwaysApplyFilter writes the box back and notifies
 * listeners, and restoreComponent resets the flag to the value saved on the first update.
 */
package com.obnodor.visionx.designer.customizer;

import com.obnodor.apps.components.ClearFilterButton;
import com.obnodor.visionx.wizard.WizardManager;

import jvx.rad.genui.component.UICheckBox;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.ui.ILayout;

public class ClearFilterButtonCustomizer extends AbstractCustomizer
{
	private UIFormLayout		formLayout = new UIFormLayout();
	private UICheckBox			alwaysApplyCheckBox = new UICheckBox();
	private boolean				savedAlwaysApplyFilter;

	public ClearFilterButtonCustomizer(WizardManager pWizardManager)
	{
		super(pWizardManager);

		alwaysApplyCheckBox.setText("Immediate Search after clear");
		alwaysApplyCheckBox.eventAction().addListener(this, "doChangeAlwaysApplyFilter");
		
		formLayout.setMargins(0, 0, 0, 0);
		setLayout((ILayout)formLayout);
		setBackground(null);
		
		add(alwaysApplyCheckBox, formLayout.getConstraints(0, 0, -1, 0));
	}

	
	@Override
	protected void restoreComponent()
	{
		((ClearFilterButton)getComponent()).setAlwaysApplyFilter(savedAlwaysApplyFilter);
	}
	
	@Override
	protected void updateCustomizer(boolean pFirstTime)
	{
		ClearFilterButton	button = (ClearFilterButton)getComponent();
		
		alwaysApplyCheckBox.setSelected(button.isAlwaysApplyFilter());
		
		// Only the first update saves the restore value, so later refreshes after edits keep the
		// starting value.
		if (pFirstTime)
		{
			savedAlwaysApplyFilter = alwaysApplyCheckBox.isSelected();
		}
	}

	/**
	 * Change the {@link ClearFilterButton}'s "always apply filter" property
	 */
	public void doChangeAlwaysApplyFilter()
	{
		((ClearFilterButton)getComponent()).setAlwaysApplyFilter(alwaysApplyCheckBox.isSelected());
		
		notifyComponentChanged();
	}
}
