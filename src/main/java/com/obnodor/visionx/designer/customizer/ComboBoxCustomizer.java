package com.obnodor.visionx.designer.customizer;

import com.obnodor.apps.components.ComboBoxEditor;
import com.obnodor.visionx.wizard.WizardManager;

import jvx.rad.genui.component.UICheckBox;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.ui.ILayout;

/**
 * The {@link ComboBoxCustomizer} customizes a {@link ComboBoxEditor} component.
 */
public class ComboBoxCustomizer extends AbstractCustomizer
{
    /** the layout */
    private UIFormLayout layout = new UIFormLayout();
    
    /** the edit button visibility check box */
    private UICheckBox editButtonCheckBox = new UICheckBox();
    
    /** the initial edit button visible flag */
    private boolean savedEditButtonVisible;
    
    /**
     * Creates a new {@link ComboBoxCustomizer}.
     * 
     * @param wizardManager the wizard manager
     */
    public ComboBoxCustomizer(WizardManager wizardManager)
    {
        super(wizardManager);
        
        editButtonCheckBox.setText("Show Edit button");
        // The listener is bound by method name, so renaming doDChangeEditButtonVisibility breaks
        // the binding without a compile error.
        editButtonCheckBox.eventAction().addListener(this, "doChangeEditButtonVisibility");
        
        layout.setMargins(0, 0, 0, 0);

        setLayout(layout);
        setBackground(null);
        
        add(editButtonCheckBox, layout.getConstraints(0, 0, -1, 0));
    }

    /**
     * {@inheritDoc} 
     */
    @Override
    protected void restoreComponent()
    {
        ComboBoxEditor comboBox = (ComboBoxEditor)getComponent();
        
        // Puts back the visibility captured by the last updateCustomizer(true), undoing changes
        // made while customizing.
        comboBox.setEditButtonVisible(savedEditButtonVisible);
    }
    
    /**
     * {@inheritDoc} 
     */
    @Override
    protected void updateCustomizer(boolean aSave)
    {
        ComboBoxEditor comboBox = (ComboBoxEditor)getComponent();
        
        editButtonCheckBox.setSelected(comboBox.isEditButtonVisible());
        
        if (aSave)
        {
            // Only a saving update records the baseline that restoreComponent later reapplies.
            savedEditButtonVisible = editButtonCheckBox.isSelected();
        }
    }
    
    /**
     * Actions when the edit button visibility was changed.
     */
    public void doChangeEditButtonVisibility()
    {
        ComboBoxEditor comboBox = (ComboBoxEditor)getComponent();
        
        comboBox.setEditButtonVisible(editButtonCheckBox.isSelected());
        
        notifyComponentChanged();
        
        // update the dependent customizers of the edit button
        updateCustomizer(ComboBoxImageCustomizer.class, false);
        updateCustomizer(ComboBoxWorkScreenCustomizer.class, false);
    }
}	// ComboBoxCustomizer
