/*
 * Edits whether an AssignmentTable shows its search area through a single check box.
 * updateCustomizer copies the table's flag into the box and, when asked to store, remembers it;
 * the box's action handler writes the box state back to the table and signals the change, and
 * restoreComponent reapplies the remembered value.
 */
package com.obnodor.visionx.designer.customizer;

import com.obnodor.apps.components.AssignmentTable;
import com.obnodor.visionx.wizard.WizardManager;

import jvx.rad.genui.component.UICheckBox;
import jvx.rad.genui.layout.UIFormLayout;

public class AssignmentTableCustomizer extends AbstractCustomizer
{
	/** the layout of panel. */
    private UIFormLayout layout;
	
    /** shows the search area. */
    private UICheckBox searchCheckBox;
    
    /** stored value. */
    private boolean originalSearchVisible;
    
    /**
     * Creates a new instance of <code>AssignmentTableCustomizer</code>.
     * 
     * @param pManager wizard manager
     */
    public AssignmentTableCustomizer(WizardManager pManager)
    {
        super(pManager);
        
        searchCheckBox = new UICheckBox();
        
        searchCheckBox.setText("Show Search Area");
        searchCheckBox.eventAction().addListener(this, "doSetSearchHeaderVisible");
        
        layout = new UIFormLayout();
        layout.setMargins(0, 0, 0, 0);
        
        setLayout(layout);
        setBackground(null);

        // Constraints from column 0 to the rightmost column (-1) of row 0 let the check box span
        // the whole row.
        add(searchCheckBox, layout.getConstraints(0, 0, -1, 0));
    }
    
    /**
    * {@inheritDoc}
    */
    @Override
    protected void updateCustomizer(boolean pStoreOriginal)
    {
    	AssignmentTable table = (AssignmentTable)getComponent();

    	searchCheckBox.setSelected(table.isSearchVisible());
        
        if (pStoreOriginal)
        {
        	// The stored value is read back from the box just set, so it equals
        	// table.isSearchVisible() at this moment.
        	originalSearchVisible = searchCheckBox.isSelected();
        }
    }
    
    /**
    * {@inheritDoc}
    */
    @Override
    protected void restoreComponent()
    {
        AssignmentTable table = (AssignmentTable)getComponent();
        table.setSearchVisible(originalSearchVisible);
    }

    /**
     * Set the changes of search header (determine is search header visible or not).
     */
    public void doSetSearchHeaderVisible()
    {
    	AssignmentTable table = (AssignmentTable)getComponent();
    	// The table takes the box's current state directly, then notifyComponentChanged reports
    	// the edit.
    	table.setSearchVisible(searchCheckBox.isSelected());

        notifyComponentChanged();
	}
}
