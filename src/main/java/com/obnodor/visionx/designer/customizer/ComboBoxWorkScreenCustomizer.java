/*
 * Lets the designer choose the work screen class that a ComboBoxEditor opens from its edit button,
 * using an embedded WorkScreenChooser that calls back screenChanged, screenOpen and screenReset.
 * The restore point is kept in the chooser itself as its initial screen name. A saving
 * updateCustomizer sets it and restoreComponent reads it back. The chooser is enabled only while
 * the edit button is visible, and it is refreshed when ComboBoxCustomizer toggles that button.
 */
package com.obnodor.visionx.designer.customizer;

import com.obnodor.apps.components.ComboBoxEditor;
import com.obnodor.visionx.designer.customizer.component.IWorkScreenChooserListener;
import com.obnodor.visionx.designer.customizer.component.WorkScreenChooser;
import com.obnodor.visionx.wizard.WizardManager;

import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ModelException;
import jvx.rad.ui.ILayout;

/**
 * The {@link ComboBoxWorkScreenCustomizer} customizes a {@link ComboBoxEditor} component.
 */
public class ComboBoxWorkScreenCustomizer extends AbstractCustomizer implements IWorkScreenChooserListener
{
    /** the layout */
    private UIFormLayout layout = new UIFormLayout();
    
    /** the work screen chooser */ 
    private WorkScreenChooser workScreenChooser;
    
	/**
     * Creates a new {@link ComboBoxWorkScreenCustomizer}.
     * 
     * @param wizardManager the wizard manager
     */
    public ComboBoxWorkScreenCustomizer(WizardManager wizardManager)
    {
        super(wizardManager);

        // Passing this as listener routes the chooser's selections into screenChanged and its open
        // action into screenOpen.
        workScreenChooser = new WorkScreenChooser(wizardManager, this);
        
        layout.setMargins(0, 0, 0, 0);

        setLayout(layout);
        setBackground(null);
        
        add(workScreenChooser, layout.getConstraints(0, 0, -1, 0));
    }
    
    /**
     * {@inheritDoc} 
     */
    @Override
    protected void updateCustomizer(boolean aSave)
    {
        ComboBoxEditor comboBox = (ComboBoxEditor)getComponent();
        
        try
        {
            // If getEditorClassName throws ModelException, the chooser keeps its previous name and
            // enabled state, and the error is reported through error.
            String screenName = comboBox.getEditorClassName();
            
            if (aSave)
            {
                // Only a saving refresh records the initial name, so later non-saving refreshes do
                // not overwrite what restoreComponent puts back.
                workScreenChooser.setInitialScreenName(screenName);
            }
            
            workScreenChooser.setScreenName(screenName);

            updateWorkScreenChooserEnabled();
        }
        catch (ModelException e)
        {
            error(e);
        }
    }
    
    /**
     * {@inheritDoc} 
     */
    @Override
    protected void restoreComponent()
    {
        ComboBoxEditor comboBox = (ComboBoxEditor)getComponent();
        
        // The restore relies on an earlier updateCustomizer(true) having stored the initial screen
        // name in the chooser.
        comboBox.setEditorClassName(workScreenChooser.getInitialScreenName());
    }
    
    /**
     * {@inheritDoc} 
     */
    public void screenChanged(String aScreenName)
    {
        ComboBoxEditor comboBox = (ComboBoxEditor)getComponent();
    
        // The name is written straight to the component. The chooser already shows it, so no
        // refresh follows.
        comboBox.setEditorClassName(aScreenName);
        
        notifyComponentChanged();
    }
    
    /**
     * {@inheritDoc} 
     */
    public void screenOpen(String aScreenName)
    {
        // Opening the chosen screen first ends the customizing session, committing the current
        // state.
        finishCustomizing();
    }
    
    /**
     * {@inheritDoc} 
     */
    public void screenReset(String aScreenName)
    {
        // Nothing to do...
    }
    
    /**
     * Updates the enabled state of the {@link WorkScreenChooser}.
     */
    private void updateWorkScreenChooserEnabled()
    {
        ComboBoxEditor comboBox = (ComboBoxEditor)getComponent();
        
        // The chooser is enabled only when the combo box has a visible edit button to open the
        // screen.
        workScreenChooser.setEnabled(comboBox.isEditButtonVisible());
    }
}	// ComboBoxWorkScreenCustomizer
