package com.obnodor.visionx.designer.customizer;

import com.obnodor.visionx.wizard.WizardManager;

import jvx.rad.genui.component.UICheckBox;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.ui.component.IEditable;

/**
 * The <code>EditableCustomizer</code> allows to set the <code>editable</code>
 * property of a <code>IEditable</code> container.
 * 
 */
public class EditableCustomizer extends AbstractCustomizer
{
	
	/**
	 * The formLayout
	 */
	private UIFormLayout formLayout;
	
	/**
	 * The editableBox
	 */
	private UICheckBox editableBox;
	
	/**
	 * The saved editable property.
	 */
	private boolean savedEditable;
	
	/**
	 * Creates a new instance of <code>EditableCustomizer</code>
	 * 
	 * @param pWizardManager the wizard manager
	 */
	public EditableCustomizer(WizardManager pWizardManager)
	{
		super(pWizardManager);
		
		formLayout = new UIFormLayout();
		editableBox = new UICheckBox();
		
		editableBox.setText("Allow editing");
		editableBox.eventAction().addListener(this, "doChangeEditable");
		
		formLayout.setMargins(0, 0, 0, 0);
		
		setLayout(formLayout);
		setBackground(null);
		
		add(editableBox, formLayout.getConstraints(0, 0, -1, 0));
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void restoreComponent()
	{
		((IEditable)getComponent()).setEditable(savedEditable);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void updateCustomizer(boolean pIsInitial)
	{
		IEditable editable = (IEditable)getComponent();
		editableBox.setSelected(editable.isEditable());
		
		// Only the first update captures the value; later updates see edits already applied to the
		// component, and restoreComponent must undo those.
		if (pIsInitial)
		{
			savedEditable = editable.isEditable();
		}

	}
	
	/**
	 * Listener method for the editable property
	 */
	public void doChangeEditable()
	{
		((IEditable)getComponent()).setEditable(editableBox.isSelected());
		
		// The check box changes the component directly; this call reports the change.
		notifyComponentChanged();
	}
}
