/*
 * Binds one checkbox to the toggle-button visibility of a PasswordEditor. updateCustomizer copies
 * the editor's current state into the checkbox, clicking the checkbox writes it back to the
 * editor, and restoreComponent reapplies the value captured earlier.
 */
package com.obnodor.visionx.designer.customizer;

import com.obnodor.apps.components.PasswordEditor;
import com.obnodor.visionx.wizard.WizardManager;

import jvx.rad.genui.component.UICheckBox;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.ui.ILayout;

/**
 * <code>PasswordEditorCustomizer</code> is used to customize an
 * <code>PasswordEditor</code>.
 * 
 */
public class PasswordEditorCustomizer extends AbstractCustomizer 
{
	/**
	 * The layout for the customizer.
	 */
	private UIFormLayout layout = new UIFormLayout();
	
	/**
	 * Checkbox for changing toggle button visibility
	 */
	private UICheckBox toggleButtonCheckBox = new UICheckBox();
	
	/*saved property to restore default value*/
	private boolean savedToggleButtonVisible;

 	/**
	 * Creates a new customizer for a <code>PasswordEditor</code>.
	 */
	public PasswordEditorCustomizer(WizardManager pWizard) 
	{
		super(pWizard);
		
		toggleButtonCheckBox.setText("Show password Button");
		
		toggleButtonCheckBox.eventAction().addListener(this, "doChangeToggleButtonVisibility");
		
		layout.setMargins(0, 0, 0, 0);
		this.setLayout((ILayout) layout);
		this.setBackground(null);
		
		add(toggleButtonCheckBox, layout.getConstraints(0,0,-1,0));	
	}
	
	/**
	 * Applies the value captured by updateCustomizer; if that never ran with pKeepFlag true, the
	 * field's default of false is applied.
	 */
	@Override
	protected void restoreComponent() 
	{
		((PasswordEditor)getComponent()).setToggleButtonVisible(savedToggleButtonVisible);	
	}
	
	@Override
	protected void updateCustomizer(boolean pKeepFlag) 
	{
		PasswordEditor pwEdit = (PasswordEditor)getComponent();
		// The checkbox is refreshed on every call, but the restore value changes only when
		// pKeepFlag is true, so calls with false keep the previously captured value.
		toggleButtonCheckBox.setSelected(pwEdit.isToggleButtonVisible());
		if (pKeepFlag)
		{	
			savedToggleButtonVisible = toggleButtonCheckBox.isSelected();
		}
	}
	
	/**
	 * Reached through the action listener registered in the constructor; the editor is changed
	 * before notifyComponentChanged is called.
	 */
	public void doChangeToggleButtonVisibility()
	{
		PasswordEditor pwEdit = (PasswordEditor)getComponent();
		pwEdit.setToggleButtonVisible(toggleButtonCheckBox.isSelected());	
		notifyComponentChanged();
	}

}
