/*
 * Edits a component's name with one text field. updateCustomizer fills the field from the
 * component and, on initialization, keeps the original name. Every key release writes the trimmed
 * text to the component at once. restoreComponent puts the original name back, and
 * finishCustomizing reports a change only if the name differs from that original.
 */
package com.obnodor.visionx.designer.customizer;

import com.obnodor.util.type.CommonUtil;
import com.obnodor.visionx.wizard.WizardManager;

import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.component.UITextField;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.event.UIKeyEvent;

/**
 * The {@link NameCustomizer} edits the name of the customized component (the name that tests and
 * styles use to find it).
 */
public class NameCustomizer extends AbstractCustomizer
{
	/** the text field for the name. */
	private UITextField textField;
	
	/** the name of the component before customizing. */
	private String originalName;
	
	/**
	 * Creates a new {@link NameCustomizer}.
	 * 
	 * @param pWizardManager the wizard manager which uses this customizer
	 */
	public NameCustomizer(WizardManager pWizardManager)
	{
		super(pWizardManager);
		
		UILabel label = new UILabel("Name");
		
		textField = new UITextField();
		textField.setColumns(12);
		// The name is written on every key release, not on commit, so the component always carries
		// the typed text.
		textField.eventKeyReleased().addListener(this, "doKeyReleased");
		
		UIFormLayout formLayout = new UIFormLayout();
		formLayout.setMargins(1, 0, 1, 0);
		
		setLayout(formLayout);
		setBackground(null);
		
		add(label, formLayout.getConstraints(0, 0));
		add(textField, formLayout.getConstraints(1, 0, -1, 0));
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void updateCustomizer(boolean pInitialize)
	{
		IComponent comp = getComponent();
		
		String sName = comp == null ? null : comp.getName();
		
		textField.setText(sName);
		
		if (pInitialize)
		{
			// Only the initial call records the original. Later refreshes keep it, so restore and
			// finish still compare with the state before customizing.
			originalName = sName;
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void restoreComponent()
	{
		if (getComponent() != null)
		{
			getComponent().setName(originalName);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void finishCustomizing()
	{
		// CommonUtil.equals is used so that null names compare. Typing the original name back
		// reports no change.
		if (getComponent() != null && !CommonUtil.equals(getComponent().getName(), originalName))
		{
			notifyComponentChanged();
		}
		
		super.finishCustomizing();
	}
	
	/**
	 * Sets the typed name to the component; an empty name removes the name.
	 * 
	 * @param pEvent the key event
	 */
	public void doKeyReleased(UIKeyEvent pEvent)
	{
		if (getComponent() != null)
		{
			String sName = textField.getText();
			
			// Blank text sets null, e.g. "  " removes the name and " a " becomes "a".
			getComponent().setName(sName == null || sName.trim().length() == 0 ? null : sName.trim());
		}
	}
	
}	// NameCustomizer
