/*
 * Lets the designer choose which column supplies a Hyperlink's text. The in-memory book
 * "allColumns" holds one row per candidate column, with NAME (display text), DATAROW (the data
 * book itself) and COLUMNNAME. A linked cell editor on NAME shows those rows, and a pick copies
 * all three values into the single detached row columnRow. updateCustomizer rebuilds the candidate
 * rows from the work screen's data books and preselects the current text column. A change of
 * columnRow triggers doSetColumn, which writes the choice to the hyperlink. restoreComponent puts
 * back the backed-up data row and text column name.
 */
package com.obnodor.visionx.designer.customizer;

import com.obnodor.apps.components.web.Hyperlink;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.visionx.designer.SimpleJavaSource;
import com.obnodor.visionx.designer.UIDesigner;
import com.obnodor.visionx.wizard.WizardManager;

import jvx.rad.genui.celleditor.UILinkedCellEditor;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.datatype.ObjectDataType;
import jvx.rad.model.reference.ReferenceDefinition;

/**
 * The <code>HyperlinkLinkCustomizer</code> is used to link an entity with a hyperlink.
 * To achieve this a {@link UILinkedCellEditor} is used. 
 */
public class HyperlinkLinkCustomizer extends AbstractCustomizer
{
    //-----------------------------------------------------------------------------------------------------------------
    // Members
    //-----------------------------------------------------------------------------------------------------------------
    
    // GUI objects
    
    /** used to save all Columns use the designer */
    private MemDataBook columnBook = new MemDataBook();
    
    /** the only row from MemDataBook*/
    private IDataRow columnRow;
    
    /** the form layout */
    private UIFormLayout formLayout = new UIFormLayout();  
    
    /** the column linked with the data */
    private UIEditor columnEditor = new UIEditor();
    
    /** the labels in the form Layout */
    private UILabel textLabel = new UILabel();
    
    
    // Original values
    
    /** the original text column name. */
    private String textColumnName = null;
    
    /** the original data row. */
    private IDataRow originalDataRow = null;
    
    
    //-----------------------------------------------------------------------------------------------------------------
    // Initialization
    //-----------------------------------------------------------------------------------------------------------------
    
    /**
     * Creates a new instance of <code>HyperlinkLinkCustomizer</code>.
     * 
     * @param aWizardManager the wizard manager
     */
    public HyperlinkLinkCustomizer(WizardManager aWizardManager)
    {
        // initColumnBook must run first, because it creates columnRow, which the editor binds to.
        // A ModelException is reported through error and stops the rest of the form setup.
        super(aWizardManager);
        
        try
        {
            initColumnBook();
            columnEditor.setDataRow(columnRow);
            // The editor edits NAME, whose data type carries the linked cell editor set up in
            // initColumnBook.
            columnEditor.setColumnName("NAME");
            
            textLabel.setText("Text");

            formLayout.setMargins(0, 0, 0, 0);
            
            setLayout(formLayout);
            setBackground(null);
            
            add(textLabel, formLayout.getConstraints(0, 0));
            add(columnEditor, formLayout.getConstraints(1, 0, -1, 0));
        }
        catch (ModelException me)
        {
            error(me);
        }
    }
    
    //-----------------------------------------------------------------------------------------------------------------
    // Overridden methods
    //-----------------------------------------------------------------------------------------------------------------
    
    /**
     * {@inheritDoc}
     */
    protected void restoreComponent()
    {
        try
        {
            Hyperlink hyperlink = (Hyperlink)getComponent();
            
            // The data row is restored before the text column name.
            hyperlink.setDataRow(originalDataRow);
            hyperlink.setTextColumnName(textColumnName);
        }
        catch (Exception e)
        {
            error(e);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    protected void updateCustomizer(boolean aAdjustBackup)
    {
        try
        {
            Hyperlink hyperlink = (Hyperlink)getComponent();
            
            IDataRow dataRow = hyperlink.getDataRow();
            
            // Only a data book, or no data row at all, is accepted.
            if (dataRow != null && dataRow instanceof IDataBook == false)
            {
                throw new RuntimeException("Only IDataBook is supported!");
            }
            
            IDataBook dataBook = (IDataBook)dataRow;
            
            // The listener is removed before columnRow is cleared and refilled, so these
            // programmatic changes do not run doSetColumn. It is added again only after the
            // rebuild finishes.
            columnRow.eventValuesChanged().removeListener(this);
            columnRow.setValues(null, null);
            
            String textColumnName = hyperlink.getTextColumnName();
            
            // The local textColumnName is the hyperlink's current value. The backup goes into the
            // field of the same name.
            if (aAdjustBackup)
            {
                this.textColumnName = textColumnName;
                originalDataRow = dataRow;
            }
            
            // Get all DataBooks in WorkScreen
            UIDesigner designer = getWizardManager().getDesigner();
            // Collects the data books of the work screen instance held in the INSTANCES value of
            // the "workScreens" book.
            IDataBook[] modelBooks = designer.getAllDataBooks(
                    (SimpleJavaSource)getWizardManager().getDataBook("workScreens").getValue("INSTANCES"));
            
            // clear columnBook
            columnBook.setFilter(null);
            columnBook.setReadOnly(false);
            columnBook.deleteAllRows();
    
            // fill columnBook
            for (int i = 0; i < modelBooks.length; i++)
            {
                IDataBook modelBook = modelBooks[i];
                
                // When the hyperlink has no data book, columns from every book are offered.
                // Otherwise only books whose name equals its book's name are offered.
                if (dataBook == null || modelBook.getName().equals(dataBook.getName()))
                {
                    String displayName = designer.getDisplayLabelForObject(modelBook);
    
                    String[] columns = modelBook.getRowDefinition().getColumnNames();
    
                    for (int x = 0; x < columns.length; ++x)
                    {
                        ColumnDefinition colDef = modelBook.getRowDefinition().getColumnDefinition(columns[x]);
                        
                        // The hyperlink's own column, from getColumnName, is never offered as its
                        // text column.
                        if (colDef.getName().equals(hyperlink.getColumnName()))
                        {
                            continue;
                        }
                        
                        // Display form "[book label.column label]", built from the designer's
                        // labels for the book and the column.
                        String disName = "[" + displayName + "." + UIDesigner.getColumnLabel(colDef) + "]";
                        
                        columnBook.insert(false);
                        columnBook.setValue("NAME", disName);
                        columnBook.setValue("DATAROW", modelBook);
                        columnBook.setValue("COLUMNNAME", columns[x]);
                    
                        // Matching goes by column name only. When columns of several books share
                        // that name, each match overwrites columnRow, so the last one stays
                        // selected.
                        if (columns[x].equals(textColumnName))
                        {
                            columnRow.setValues(null, columnBook.getValues(null));
                        }
                    }
                }
            }
    
            columnBook.setReadOnly(true);
            
            columnRow.eventValuesChanged().addListener(this, "doSetColumn");
        }
        catch (ModelException me)
        {
            error(me);
        }
    }
    
    //-----------------------------------------------------------------------------------------------------------------
    // Internal
    //-----------------------------------------------------------------------------------------------------------------

    /**
     * This Method is to initiate a static Dataset to use the designer column classes
     * 
     * @throws ModelException if the initiate fails
     */
    private void initColumnBook() throws ModelException
    {
        // DATAROW uses ObjectDataType so that it can hold the data book object. The column view
        // shows only NAME in the choice list.
        RowDefinition rowDef = new RowDefinition();
        rowDef.addColumnDefinition(new ColumnDefinition("NAME"));
        rowDef.addColumnDefinition(new ColumnDefinition("DATAROW", new ObjectDataType()));
        rowDef.addColumnDefinition(new ColumnDefinition("COLUMNNAME"));

        rowDef.setColumnView(null, new ColumnView(new String[] {"NAME"}));
        
        
        // Set a specific ObjectLinkRef in the ColumnDefinition
        UILinkedCellEditor linkedCellEditor = new UILinkedCellEditor();
        
        // Maps NAME, DATAROW and COLUMNNAME of the edited row to the same columns of columnBook,
        // so one pick fills all three.
        linkedCellEditor.setLinkReference(
                new ReferenceDefinition(new String[] {"NAME", "DATAROW", "COLUMNNAME"},  columnBook,
                                        new String[] {"NAME", "DATAROW", "COLUMNNAME"})
                                        );
        
        rowDef.getColumnDefinition("NAME").getDataType().setCellEditor(linkedCellEditor);
        
        columnBook.setName("allColumns");
        columnBook.setRowDefinition(rowDef);
        columnBook.open();
        
        // columnRow is an empty row created by the book, with the book's columns; the editor and
        // doSetColumn work on it.
        columnRow = columnBook.createEmptyDataRow(null);
    }
    
    //-----------------------------------------------------------------------------------------------------------------
    // Action methods
    //-----------------------------------------------------------------------------------------------------------------
    
    /**
     * Set the DataBook and the column of the selected row.
     * 
     * @throws ModelException if the selection fails
     */
    public void doSetColumn() throws ModelException
    {
        // The data row is set only when the hyperlink has none, while the text column is always
        // replaced. With a data book already bound, the list holds only columns of books named
        // like it.
        Hyperlink hyperlink = (Hyperlink)getComponent();
        
        String columnName = (String)columnRow.getValue("COLUMNNAME");
        
        if (hyperlink.getDataRow() == null)
        {
            hyperlink.setDataRow((IDataRow)columnRow.getValue("DATAROW"));
        }
        
        hyperlink.setTextColumnName(columnName);
        
        notifyComponentChanged();
    }
}
