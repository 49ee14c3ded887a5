/*
 * Lets the designer pick the formula of a CalculatedField from a fixed list. A MemDataBook holds
 * one row per choice, a translated label plus the formula class, with the first row pairing the
 * label for null with a null class. A linked cell editor on a detached row lets the user pick one
 * entry, copying both columns. updateCustomizer selects the entry matching the field's current
 * formula class with its listener detached; doSetFormula then builds an instance of the chosen
 * class through its no-argument constructor and sets it on the field, and restoreComponent puts
 * back the instance stored at the last updateCustomizer(true).
 */
package com.obnodor.visionx.designer.customizer;

import com.obnodor.apps.components.calculate.AverageFormula;
import com.obnodor.apps.components.calculate.CalculatedField;
import com.obnodor.apps.components.calculate.IFormula;
import com.obnodor.apps.components.calculate.MaxFormula;
import com.obnodor.apps.components.calculate.MinFormula;
import com.obnodor.apps.components.calculate.RowCountFormula;
import com.obnodor.apps.components.calculate.SumFormula;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.visionx.action.FormulaParameter;
import com.obnodor.visionx.wizard.WizardManager;

import jvx.rad.genui.celleditor.UILinkedCellEditor;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.datatype.ObjectDataType;
import jvx.rad.model.reference.ReferenceDefinition;

public class CalculatedFieldCustomizer extends AbstractCustomizer
{
	/** the layout of panel. */
    private UIFormLayout layout;

    /** the row of the formula editor. */
    private IDataRow formulaRow;

    /** contains list of formulas. */
    private MemDataBook formulaBook;

    /** sets formula. */
    private UIEditor   formulaEditor;

    /** stored formula. */
    private IFormula   originalFormula;
    
    /**
     * Creates a new instance of <code>CalculatedFieldCustomizer</code>.
     * 
     * @param pManager the manager of Wizard.
     */
    public CalculatedFieldCustomizer(WizardManager pManager)
    {
        super(pManager);
        
        formulaBook = new MemDataBook();
        formulaEditor = new UIEditor();
        
        try
        {
            RowDefinition rowDefinition = new RowDefinition();
            
            ColumnDefinition cf = new ColumnDefinition("FORMULA");
            rowDefinition.addColumnDefinition(cf);

            ColumnDefinition cf2 = new ColumnDefinition("CLASS", new ObjectDataType());
            rowDefinition.addColumnDefinition(cf2);
            
            // Only FORMULA is in the column view, so the CLASS column is not displayed.
            rowDefinition.setColumnView(null, new ColumnView(new String[] { "FORMULA" }));
            
            UILinkedCellEditor cellEditor = new UILinkedCellEditor();
            
            // The reference maps FORMULA and CLASS of the edited row onto the same columns of
            // formulaBook, so picking a label also copies its class.
            cellEditor.setLinkReference(
            	new ReferenceDefinition(new String[] { "FORMULA", "CLASS" }, formulaBook, new String[] { "FORMULA", "CLASS" }));
        
            // Both columns share the one linked editor, which lets setValueAndRelated on CLASS
            // look up the matching label.
            rowDefinition.getColumnDefinition("FORMULA").getDataType().setCellEditor(cellEditor);
            rowDefinition.getColumnDefinition("CLASS").getDataType().setCellEditor(cellEditor);

            formulaBook.setName("formula");
            formulaBook.setRowDefinition(rowDefinition);
            formulaBook.open();

            // Insertion order fixes the row indexes; row 0, the null-class entry, is the fallback
            // used in updateCustomizer.
            formulaBook.insert(false);
            formulaBook.setValues(new String[] { "FORMULA", "CLASS" }, new Object[] { translate(FormulaParameter.getFormulaLabel(null)), null });

            formulaBook.insert(false);
            formulaBook.setValues(new String[] { "FORMULA", "CLASS" }, new Object[] { translate(FormulaParameter.getFormulaLabel(SumFormula.class)), SumFormula.class });
            
            formulaBook.insert(false);
            formulaBook.setValues(new String[] { "FORMULA", "CLASS" }, new Object[] { translate(FormulaParameter.getFormulaLabel(AverageFormula.class)), AverageFormula.class });

            formulaBook.insert(false);
            formulaBook.setValues(new String[] { "FORMULA", "CLASS" }, new Object[] { translate(FormulaParameter.getFormulaLabel(MinFormula.class)), MinFormula.class });

            formulaBook.insert(false);
            formulaBook.setValues(new String[] { "FORMULA", "CLASS" }, new Object[] { translate(FormulaParameter.getFormulaLabel(MaxFormula.class)), MaxFormula.class });

            formulaBook.insert(false);
            formulaBook.setValues(new String[] { "FORMULA", "CLASS" }, new Object[] { translate(FormulaParameter.getFormulaLabel(RowCountFormula.class)), RowCountFormula.class });

            formulaBook.saveAllRows();
            
            // formulaRow is a separate empty row built from the book's definition, not one of the
            // book's rows, so editing it leaves the list unchanged.
            formulaRow = formulaBook.createEmptyDataRow(null);
            formulaEditor.setDataRow(formulaRow);
            formulaEditor.setColumnName("FORMULA");
        }
        catch (ModelException e)
        {
            error(e);
        }

        layout = new UIFormLayout();
        layout.setMargins(0, 0, 0, 0);
        
        setLayout(layout);
        setBackground(null);

        add(new UILabel("Formula"), layout.getConstraints(0, 0));
        add(formulaEditor, layout.getConstraints(1, 0, -1, 0));
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void restoreComponent()
    {
        ((CalculatedField)getComponent()).setFormula(originalFormula);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected void updateCustomizer(boolean pStoreOriginal)
    {
        CalculatedField calcField = (CalculatedField)getComponent();
        
        // Detaching the listener keeps the values set below from calling doSetFormula and
        // replacing the field's formula with a new instance.
        formulaRow.eventValuesChanged().removeListener(this, "doSetFormula");
        
        if (pStoreOriginal)
        {
            originalFormula = calcField.getFormula();
        }
        
        IFormula formula = calcField.getFormula();
        
        try
        {
	        if (formula != null)
	        {
	            // Setting CLASS, e.g. SumFormula.class, also fills FORMULA with the label of the
	            // book row holding that class.
	            formulaRow.setValueAndRelated("CLASS", formula.getClass());
	        }
	        else
	        {
	            // With no formula, all values of row 0 are copied, selecting the null-class entry.
	            formulaRow.setValues(null, formulaBook.getDataRow(0).getValues(null));
	        }
        }
        catch (ModelException me)
        {
        	error(me);
        }
        
        formulaRow.eventValuesChanged().addListener(this, "doSetFormula");
    }
    
    /**
     * Sets the selected formula on the calculated field.
     * 
     * @throws ModelException if contain errors.
     */
    public void doSetFormula() throws ModelException
    {
        CalculatedField calcField = (CalculatedField)getComponent();
        
        try
        {
            // CLASS holds the class from the chosen book row, or null for the first entry.
            Class<IFormula> cls = (Class<IFormula>)formulaRow.getValue("CLASS");
        
            // A new instance is created on every selection; a class without an accessible
            // no-argument constructor ends in error, and notifyComponentChanged below still runs.
            calcField.setFormula(cls != null ? cls.getConstructor().newInstance() : null);
        }
        catch (Exception e)
        {
            error(e);
        }
        
        notifyComponentChanged();
    }
    
}
