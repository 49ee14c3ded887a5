/*
 * Edits three settings of a TagEditor: its input position, whether tag validation is on, and
 * whether new tags may be added. The constructor first builds a lookup book of every InputPosition
 * constant and a single DataRow whose INPUTPOSITION column picks from it, then lays out that
 * editor and two checkboxes. updateCustomizer copies the component's state into these controls
 * with the updating flag raised, so the change handlers ignore the reload. The handlers write each
 * user change back to the component and call notifyComponentChanged. When pStore is true the
 * opening values are snapshotted, and restoreComponent writes that snapshot back.
 */
package com.obnodor.visionx.designer.customizer;

import com.obnodor.apps.components.TagEditor;
import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.visionx.wizard.WizardManager;

import jvx.rad.genui.UIColor;
import jvx.rad.genui.UIFont;
import jvx.rad.genui.celleditor.UILinkedCellEditor;
import jvx.rad.genui.component.UICheckBox;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IRowDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.datatype.ObjectDataType;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.model.ui.ITableControl;
import jvx.rad.ui.IAlignmentConstants;

public class TagEditorCustomizer extends AbstractCustomizer
{
    /** The input position of the component. */
    private TagEditor.InputPosition savedInputPosition;
	
    /** The last input position of the component */
    private TagEditor.InputPosition inputPosition;
    
    /** the layout. */
    private UIFormLayout layout = new UIFormLayout();

    /** the data row holding the selected input position. */
    private DataRow dataRow;
    
    /** the editor which selects the input position. */
    private UIEditor inputPositionEditor;
    
    /** tag validation enabled checkbox. */
    private UICheckBox tagValidationBox = new UICheckBox();
    
    /** adding new tag enabled checkbox. */
    private UICheckBox addingNewTagBox = new UICheckBox();
    
    /** the rollback value for the tag validation enabled checkbox. */
    private boolean savedTagValidationEnabled;
    
    /** the rollback value for the adding new tag enabled checkbox. */
    private boolean savedAddingNewTagEnabled;
    
    /** whether the customizer is updating its controls and change events are ignored. */
    private boolean updating = false;
    
    public TagEditorCustomizer(WizardManager pWizardManager)
    {
        super(pWizardManager);
        
        try 
        {
            // Must run before the UIEditor is created, because the editor binds to dataRow, which
            // stays null until this method assigns it.
            initInputPositionModel();
            
            UIPanel panel = new UIPanel();
            panel.setBackground(UIColor.gray);
            panel.setPreferredSize(1, 1);
            
            // Row 0 puts this label in column 1 over a one-pixel gray panel that spans the row and
            // is vertically centred. The label's own background hides the line behind the text, so
            // the row reads as a titled separator.
            UILabel label = new UILabel();
            label.setText(" Input position ");
            label.setFont(UIFont.getDefaultFont().deriveFont(UIFont.BOLD));
            label.setHorizontalAlignment(IAlignmentConstants.ALIGN_CENTER);
            label.setBackground(CustomizerFrame.CONTENT_BACKGROUND);
            
            inputPositionEditor = new UIEditor(dataRow, "INPUTPOSITION");
            
            tagValidationBox.setText("Tag validation enabled");
            tagValidationBox.eventAction().addListener(this, "doTagValidationEnabled");

            addingNewTagBox.setText("Adding new tag enabled");
            addingNewTagBox.eventAction().addListener(this, "doAddingNewTagEnabled");
            
            layout.setMargins(-2, 0, 0, 0);
            layout.setAnchorConfiguration("l0=0,r0=0,t2=15");
            
            setLayout(layout);
            setBackground(null);
            add(label, layout.getConstraints(1, 0));
            add(panel, layout.getVCenterConstraints(0, 0, -1, 0));
            add(inputPositionEditor, layout.getConstraints(0, 1, -1, 1));
            add(tagValidationBox, layout.getConstraints(0, 2, -1, 2));
            add(addingNewTagBox, layout.getConstraints(0, 3, -1, 3));
        } 
        catch (ModelException modelException) 
        {
        	error(modelException);
        }
    }
    
    /**
     * Notifies the <code>Customizer</code> to update its model and setup 
     * the <code>IComponent</code> to manipulate.
     * 
     * @param pStore <code>true</code> if the opening (not the changes) of a 
     *               <code>Customizer</code> has to be stored; <code>false</code> otherwise
     */
    protected void updateCustomizer(boolean pStore)
    {
        TagEditor tagEditor = (TagEditor)getComponent();

        // While this is true, all three change handlers return at once. Filling the checkboxes and
        // dataRow below therefore does not push values back into the component.
        updating = true;
        
        tagValidationBox.setSelected(tagEditor.isTagValidationEnabled());
        addingNewTagBox.setSelected(tagEditor.isAddingNewTagEnabled());
        // Adding new tags can only be toggled while validation is off; doTagValidationEnabled
        // applies the same rule when the user clicks.
        addingNewTagBox.setEnabled(!tagValidationBox.isSelected());
        
        try 
        {
        	// Both columns are set together, the translated name for display and the constant
        	// itself, matching the NAME/ENUM pair in the lookup book.
        	dataRow.setValues(new String[] {"INPUTPOSITION", "INPUTPOSITION_ENUM"}, 
        			          new Object[] {translate(tagEditor.getInputPosition().toString()),
        				                    tagEditor.getInputPosition()});
		}
        catch (ModelException modelException) 
        {
        	error(modelException);
		}
        
        // Only an opening call snapshots the rollback values. Later calls with false refresh the
        // controls but keep the snapshot that restoreComponent returns to.
        if (pStore)
        {
            savedInputPosition = tagEditor.getInputPosition();
            savedTagValidationEnabled = tagEditor.isTagValidationEnabled();
            savedAddingNewTagEnabled = tagEditor.isAddingNewTagEnabled();
        }
        
        updating = false;

        notifyComponentChanged();
    }
    
    /**
     * Restores the component to the original state and ignores the changes.
     */
    protected void restoreComponent()
    {
        try 
        {
        	TagEditor tagEditor = (TagEditor)getComponent();
        	// Writes back the values captured by the last updateCustomizer(true), discarding every
        	// change made since then.
        	tagEditor.setInputPosition(savedInputPosition);
			tagEditor.setTagValidationEnabled(savedTagValidationEnabled);
			tagEditor.setAddingNewTagEnabled(savedAddingNewTagEnabled);
		} 
        catch (Exception modelException) 
        {
			error(modelException);
		}
    }
    
	/**
	 * Initializes the DataRow of the Element.
	 */
	private void initInputPositionModel() throws ModelException
	{		
		try 
		{
			// The lookup book holds one row per InputPosition constant: NAME is the translated
			// text shown to the user and ENUM is the constant itself.
			MemDataBook published = new MemDataBook();
			published.setName("InputPosition");
			published.getRowDefinition().addColumnDefinition(new ColumnDefinition("NAME"));
			published.getRowDefinition().addColumnDefinition(new ColumnDefinition("ENUM", new ObjectDataType()));

			published.open();
			// Restricts table views of the lookup book to the NAME column, so the raw enum column
			// is not listed in the selection table.
			published.getRowDefinition().setColumnView(
					ITableControl.class,
					new ColumnView(
							new String[] { "NAME" }));

			Object[] positions = TagEditor.InputPosition.values();
			
			for (Object obj : positions)
			{
				published.insert(false);
				
				published.setValues(new String[] { "NAME", "ENUM" }, 
						new Object[] {translate(obj.toString()), obj});
			}
			
			published.saveAllRows();
			
			// Maps NAME to INPUTPOSITION and ENUM to INPUTPOSITION_ENUM. Picking a lookup row
			// therefore fills both columns of dataRow in one step.
			UILinkedCellEditor editor = new UILinkedCellEditor(
					new ReferenceDefinition(new String[] { "INPUTPOSITION", "INPUTPOSITION_ENUM" }, 
							published, new String[] { "NAME", "ENUM" }));
			
			IRowDefinition rowDef = new RowDefinition();			
			rowDef.addColumnDefinition(new ColumnDefinition("INPUTPOSITION"));
			rowDef.addColumnDefinition(new ColumnDefinition("INPUTPOSITION_ENUM", new ObjectDataType()));
			// Attaching the linked editor to the INPUTPOSITION data type is what makes the
			// UIEditor bound to that column offer the lookup list.
			rowDef.getColumnDefinition("INPUTPOSITION").getDataType().setCellEditor(editor);
			
			dataRow = new DataRow(rowDef);
			// This listener also fires for the setValues call in updateCustomizer, which is why
			// doInputPositionValueChanged checks updating.
			dataRow.eventValuesChanged().addListener(this, "doInputPositionValueChanged");
		} 
		catch (ModelException e) 
		{
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Applies the selected input position to the component.
	 */
	public void doInputPositionValueChanged(DataRowEvent pEvent) throws ModelException
	{
		if (!updating)
		{
			TagEditor tagEditor = (TagEditor)getComponent();
			
			// The enum column, not the display text, drives the component. If it holds no value,
			// FloatRight is applied as the fallback.
			if (dataRow.getValue("INPUTPOSITION_ENUM") == null)
			{
				tagEditor.setInputPosition(TagEditor.InputPosition.FloatRight);
			}
			else
			{
				tagEditor.setInputPosition((TagEditor.InputPosition) dataRow.getValue("INPUTPOSITION_ENUM"));
			}
			
			notifyComponentChanged();
		}
	}
	
	/**
	 * Enables or disables tag validation.
	 */
	public void doTagValidationEnabled()
	{
		if (!updating)
		{
			TagEditor tagEditor = (TagEditor)getComponent();
			tagEditor.setTagValidationEnabled(tagValidationBox.isSelected());
			
			// Switching validation on only disables the adding checkbox. Its selected state and
			// the component's adding flag are left as they were.
			addingNewTagBox.setEnabled(!tagValidationBox.isSelected());
			
			notifyComponentChanged();
		}
	}
	
	/**
	 * Enables or disables adding new tags.
	 */
	public void doAddingNewTagEnabled()
	{
		// Guarded like the other handlers, so the setSelected calls in updateCustomizer cannot
		// change the component.
		if (!updating)
		{
			TagEditor tagEditor = (TagEditor)getComponent();
			tagEditor.setAddingNewTagEnabled(addingNewTagBox.isSelected());
			
			notifyComponentChanged();
		}
	}
}
