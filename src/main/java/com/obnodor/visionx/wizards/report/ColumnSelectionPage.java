/*
 * Builds a wizard page where the user ticks which columns of each report table, and optionally
 * which calculated fields, go into a generated report. rebuild reads the master and detail
 * databooks from the wizard data and creates one in-memory selection databook per table, with one
 * row per column and a Y/N SELECT flag. It shows them in a single table or in tabs, adding a tab
 * for calculated fields when any exist. updateUI re-runs rebuild when the wizard's table choice
 * changes, and the All/None buttons toggle the tab the user is looking at. Afterwards the wizard
 * reads the result through getTableInfos and getCalculatedFields, which read the selection books
 * that rebuild filled in the same order as the wizard's book arrays.
 */
package com.obnodor.visionx.wizards.report;

import com.obnodor.apps.components.NavigationTable;
import com.obnodor.apps.components.calculate.CalculatedField;
import com.obnodor.apps.projx.ProjXUtil;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.ui.swing.impl.SwingFactory;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.type.HttpUtil;
import com.obnodor.visionx.action.FormulaParameter;
import com.obnodor.visionx.beans.report.ColumnInfo;
import com.obnodor.visionx.beans.report.TableInfo;
import com.obnodor.visionx.designer.SimpleJavaSource;
import com.obnodor.visionx.designer.UIDesigner;
import com.obnodor.visionx.wizard.Wizard;
import com.obnodor.visionx.wizard.WizardPage;

import java.math.BigDecimal;
import java.util.List;

import jvx.rad.genui.UIImage;
import jvx.rad.genui.component.UIButton;
import jvx.rad.genui.component.UILabel;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.container.UITabsetPanel;
import jvx.rad.genui.control.UITable;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.genui.layout.UIFormLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IChangeableDataRow;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.IRowDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.datatype.BigDecimalDataType;
import jvx.rad.model.ui.ICellEditor;
import jvx.rad.model.ui.IControl;
import jvx.rad.model.ui.IEditorControl;
import jvx.rad.model.ui.ITableControl;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.celleditor.IChoiceCellEditor;
import jvx.rad.ui.celleditor.IDateCellEditor;
import jvx.rad.ui.celleditor.INumberCellEditor;
import jvx.rad.ui.layout.IFormLayout;

/**
 * Wizard page for selection of report columns.
 */
public class ColumnSelectionPage extends WizardPage
{

    /**
     * Selection book for calculated fields; rebuild resets it to null and only creates it when
     * some databook has a CalculatedField control, so callers must handle null.
     */
    private MemDataBook calculatedFieldBook;

    /**
     * Page layout holding the info label, the content area between them and the button row at the
     * bottom.
     */
    private UIFormLayout formLayout = new UIFormLayout();

    /**
     * One selection book per source databook, in the same order as the master books followed by
     * the detail books. getTableInfo and getCurrentBook rely on this position match.
     */
    private List<IDataBook> selectedBooks = new ArrayUtil();

    /**
     * Shows either the instruction text or a notice that no tables exist, set by rebuild.
     */
    private UILabel infoLabel = new UILabel();
    /**
     * Holds exactly the one content component made by rebuild; getCurrentBook reads child 0 of it
     * as the tab panel.
     */
    private UIPanel contentPanel = new UIPanel();

    /**
     * Both buttons act only on the selection book of the tab currently shown, not on every table.
     */
    private UIButton selectAllButton = new UIButton("All");
    private UIButton selectNoneButton = new UIButton("None");

    /**
     * Creates a column selection page.
     * 
     * @param wizard the owner wizard
     * @throws Exception if any error occurs
     */
    public ColumnSelectionPage(Wizard wizard) throws Exception
    {
        // The wizard passed here supplies the wizard manager that init and rebuild use later.
        super(wizard);

        setName("Select columns");

        selectAllButton.setBackground(null);
        selectAllButton.setMargins(3, 8, 3, 8);
        selectAllButton.setImage(UIImage.getImage("CHECK_YES_SMALL"));
        // The listener is bound by method name, so renaming doSelectAll or doSelectNone breaks the
        // buttons without any compile error.
        selectAllButton.eventAction().addListener(this, "doSelectAll");

        selectNoneButton.setBackground(null);
        selectNoneButton.setMargins(3, 8, 3, 8);
        selectNoneButton.setImage(UIImage.getImage("CHECK_SMALL"));
        selectNoneButton.eventAction().addListener(this, "doSelectNone");

        contentPanel.setLayout(new UIBorderLayout());
        // Caps the content area so a table with many columns scrolls instead of growing the wizard
        // page.
        contentPanel.setMaximumSize(400, 250);

        setLayout(formLayout);
        add(infoLabel, formLayout.getConstraints(0, 0, -1, 0));
        formLayout.setVerticalGap(10);
        // Spans from row 1 down to the second-to-last row, leaving the last row for the buttons.
        add(contentPanel, formLayout.getConstraints(0, 1, -1, -2));

        add(selectAllButton, formLayout.getLeftAlignedConstraints(0, -1));
        // Reads the constraints just given to the All button so the None button can be placed
        // relative to them.
        IFormLayout.IConstraints ctr = formLayout.getConstraints(selectAllButton);
        // None shares the All button's top and bottom anchors and starts 10 pixels right of it, so
        // both stay on one line.
        add(selectNoneButton, formLayout.getConstraints(ctr.getTopAnchor(), 
                                                        formLayout.createAnchor(ctr.getRightAnchor(), 10), 
                                                        ctr.getBottomAnchor(), null));
    }

    /**
     * {@inheritDoc}
     */
    public void init() throws ModelException
    {
        // Both the master and detail book lists feed the page, so a change to either must rebuild
        // it.
        getWizardManager().eventWizardData("REPORT_DATABOOKS").addListener(this, "updateUI");
        getWizardManager().eventWizardData("REPORT_DETAILDATABOOKS").addListener(this, "updateUI");

        // Builds the page once from the current wizard data; later rebuilds come only through
        // updateUI.
        rebuild();
    }

    /**
     * The updateUI method is called when the database tables are selected.
     * 
     * @param pEventName The eventName.
     * @param pNewValue The newValue.
     * @param pOldValue The oldValue.
     * @throws ModelException if the underlying databooks cannot be read
     */
    public void updateUI(String pEventName, Object pNewValue, Object pOldValue) throws ModelException
    {
        try
        {
            // Rebuilding can cause further detail-book events; dispatch is turned off meanwhile
            // and always turned back on in the finally block, even if rebuild throws.
            getWizardManager().eventWizardData("REPORT_DETAILDATABOOKS").setDispatchEventsEnabled(false);

            // A null on either side means tables were added or all removed, so the old layout
            // can't be reused.
            if (pOldValue == null || pNewValue == null)
            {
                rebuild();
            }
            else
            {
                IDataBook[] newBooks = (IDataBook[])pNewValue;
                IDataBook[] oldBooks = (IDataBook[])pOldValue;

                // Books are compared by reference and position. For example, old [A, B] and new
                // [A, C] rebuild at index 1, while the same two objects in the same order keep the
                // current selections untouched.
                if (newBooks.length != oldBooks.length)
                {
                    rebuild();
                }
                else
                {
                    for (int i = 0; i < newBooks.length; i++)
                    {
                        if (newBooks[i] != oldBooks[i])
                        {
                            rebuild();

                            break;
                        }
                    }
                }
            }
        }
        finally
        {
            getWizardManager().eventWizardData("REPORT_DETAILDATABOOKS").setDispatchEventsEnabled(true);
        }
    }

    /**
     * Rebuilds the complete user interface.
     * 
     * @throws ModelException if a databook cannot be read
     */
    private void rebuild() throws ModelException
    {
        // The designer gives the display labels used for tab titles.
        UIDesigner designer = getWizardManager().getDesigner();

        // Master books come first and detail books after them; this order sets the tab order and
        // the order of selectedBooks.
        IDataBook[] allBooks = ArrayUtil.addAll((IDataBook[])getWizardData("REPORT_DATABOOKS"), 
                (IDataBook[])getWizardData("REPORT_DETAILDATABOOKS"));

        // Discarding old selection books here means any ticks made before the rebuild are lost.
        selectedBooks.clear();
        calculatedFieldBook = null;

        contentPanel.removeAll();

        // On a Mac look and feel the layout anchors are set differently depending on whether a tab
        // set is shown, so each branch below may override this first setting.
        if (SwingFactory.isMacLaF())
        {
            formLayout.setAnchorConfiguration("b-2=-10");
        }

        if (allBooks != null)
        {
            infoLabel.setText("Select the desired columns.");

            selectAllButton.setVisible(true);
            selectNoneButton.setVisible(true);

            IComponent content;
    
            // A single table is shown directly without tabs, unless calculated fields later force
            // a tab set.
            if (allBooks.length == 1)
            {
                MemDataBook currentSelectedBook = createSelectionBook(allBooks[0]);
                selectedBooks.add(currentSelectedBook);
                content = createBookComponent(currentSelectedBook);
            }
            else 
            {
                UITabsetPanel tabs = new UITabsetPanel();
                tabs.setTranslationEnabled(false);
                
                if (SwingFactory.isMacLaF())
                {
                    formLayout.setAnchorConfiguration("b-2=0");
                }
    
                // Each tab index equals the book's index in allBooks and in selectedBooks, which
                // getCurrentBook uses to map the selected tab back to a book.
                for (int i = 0; i < allBooks.length; i++)
                {
                    MemDataBook currentSelectedBook = createSelectionBook(allBooks[i]);
                    selectedBooks.add(currentSelectedBook);
                    
                    tabs.add(createBookComponent(currentSelectedBook), 
                            designer.getDisplayLabelForObject(allBooks[i]));
                }
    
                content = tabs;
            }
            
            // Calculated fields are gathered from the controls of every source book, including
            // detail books.
            List<CalculatedField> calculatedFields = findCalculatedFields(allBooks);
            
            if (!calculatedFields.isEmpty())
            {
                // A lone table is wrapped into a tab set here so the calculated fields can get a
                // tab of their own beside it.
                if (!(content instanceof UITabsetPanel))
                {
                    if (SwingFactory.isMacLaF())
                    {
                        formLayout.setAnchorConfiguration("b-2=0");
                    }
                    
                    UITabsetPanel tabs = new UITabsetPanel();
                    tabs.setTranslationEnabled(false);

                    tabs.add(content, 
                             designer.getDisplayLabelForObject(allBooks[0]));
                    
                    content = tabs;
                }
                
                // The calculated field tab is always added last, after all table tabs.
                calculatedFieldBook = createCalculatedFieldBook(calculatedFields);
                
                ((UITabsetPanel)content).add(createBookComponent(calculatedFieldBook), 
                                             translate("Calculated fields"));
            }
            
            // Only a single table panel reaches this case; its border margins are cleared so it
            // sits flush in the content area.
            if (content instanceof UIPanel)
            {
                ((UIBorderLayout)((UIPanel)content).getLayout()).setMargins(0, 0, 0, 0);
            }
            
            contentPanel.add(content);
        }
        else
        {
            // Reached when no master or detail books are set; the buttons are hidden because there
            // is nothing to select.
            infoLabel.setText("No tables available!");

            selectAllButton.setVisible(false);
            selectNoneButton.setVisible(false);
        }
    }

    /**
     * Returns a list of all calculated fields that are used in the designed screen.
     * 
     * @param databooks the databooks to look for used calculated fields
     * @return a list of all used calculated fields
     */
    protected static List<CalculatedField> findCalculatedFields(IDataBook[] databooks)
    {
        // Fields are collected book by book in control order; the same field bound to two books
        // would be added twice.
        ArrayUtil calcFields = new ArrayUtil();
        
        for (int bookNr = 0; bookNr < databooks.length; bookNr++)
        {
            // A calculated field is registered as a control of the book it computes on, which is
            // how it is found here.
            IControl[] controls = databooks[bookNr].getControls();
            
            for (IControl control : controls)
            {
                if (control instanceof CalculatedField)
                {
                    calcFields.add((CalculatedField)control);
                }
            }
        }
        return calcFields;
    }
    
    /**
     * Creates a databook containing the selected columns.
     * 
     * @param databook the original databook
     * @return the databook containing the selected columns
     * @throws ModelException if the databook cannot be read
     */
    private MemDataBook createSelectionBook(IDataBook databook) throws ModelException
    {
        // Needed only for the master table label added to master link columns.
        UIDesigner designer = getWizardManager().getDesigner();

        // Each row describes one source column: SELECT holds the Y/N tick, COLUMN the shown label,
        // COLUMN_INTERN the plain label, COLUMN_NAME the column name used to look up the
        // definition, and SORT the original position.
        RowDefinition selectionRowDef = new RowDefinition();
        selectionRowDef.addColumnDefinition(new ColumnDefinition("SELECT"));
        selectionRowDef.addColumnDefinition(new ColumnDefinition("COLUMN"));
        selectionRowDef.addColumnDefinition(new ColumnDefinition("COLUMN_INTERN"));
        selectionRowDef.addColumnDefinition(new ColumnDefinition("COLUMN_NAME"));
        selectionRowDef.addColumnDefinition(new ColumnDefinition("SORT", new BigDecimalDataType()));

        selectionRowDef.getColumnDefinition("SELECT").getDataType().setCellEditor(ProjXUtil.YESNO_EDITOR);
        selectionRowDef.getColumnDefinition("COLUMN").setWidth(310);
        selectionRowDef.getColumnDefinition("COLUMN").setReadOnly(true);
        // Only the tick and the label are shown in the table; the other columns stay hidden for
        // later lookups.
        selectionRowDef.getColumnView(null).setColumnNames(new String[] { "SELECT", "COLUMN" });

        MemDataBook selectionBook = new MemDataBook(selectionRowDef);
        selectionBook.setName(databook.getName());
        selectionBook.open();

        RowDefinition rowDef = (RowDefinition)databook.getRowDefinition();
        String[] columnNames = databook.getRowDefinition().getColumnNames();
        // Columns visible in the source book's table view start out ticked.
        String[] selectedColumnNames = databook.getRowDefinition().getColumnView(ITableControl.class).getColumnNames();

        Equals equalsDataBook = new Equals("COLUMN_INTERN", "");

        // Ignored columns are skipped but i still advances, so SORT can have gaps. For columns A,
        // B, C with B ignored, A gets SORT 0 and C gets SORT 2.
        for (int i = 0; i < columnNames.length; i++)
        {
            if (!RowDefinition.isColumnIgnored(columnNames[i]))
            {
                ColumnDefinition colDef = rowDef.getColumnDefinition(columnNames[i]);
                String colLabel = UIDesigner.getColumnLabel(colDef);

                // For columns after the first, a search for a row already carrying the same label
                // is run; when it returns an index above zero and the column links to the master,
                // the shown label adds the master table's name in gray to tell the two apart.
                if (i > 0)
                {
                    equalsDataBook.setValue(colDef.getLabel());
                    if (selectionBook.searchNext(equalsDataBook) > 0)
                    {
                        if (rowDef.isMasterLinkColumn(columnNames[i]))
                        {
                            colLabel = "<html>" + colLabel + " <span style=\"color:gray;\">(" + 
                                    translate("of table:") + " " + 
                                    designer.getDisplayLabelForObject(databook.getMasterReference().getReferencedDataBook()) + ")</span></html>";
                        }
                    }
                }

                // insert(false) adds the row after the current one, so the rows keep the source
                // column order.
                selectionBook.insert(false);
                // The tick is Y when the column is in the table view's column list, otherwise N.
                selectionBook.setValues(new String[] { "SELECT", "COLUMN", "COLUMN_INTERN", "COLUMN_NAME", "SORT" }, 
                                        new Object[] { ArrayUtil.indexOf(selectedColumnNames, columnNames[i]) >= 0 ? "Y" : "N", 
                                                       colLabel, 
                                                       colDef.getLabel(),
                                                       colDef.getName(),
                                                       BigDecimal.valueOf(i)});
            }
        }
        
        // Walks the field values of the work screen's instances source; any editor control bound
        // to a column whose name is in this selection book also ticks that column.
        SimpleJavaSource jvaSource = (SimpleJavaSource)getDataBook("workScreens").getValue("INSTANCES");
        String[] instanceNames = jvaSource.getFieldNames();
        for (int i = 0; i < instanceNames.length; i++)
        {
            Object instance = jvaSource.getFieldValue(instanceNames[i]);
            
            if (instance instanceof IEditorControl)
            {
                String columnName = ((IEditorControl)instance).getColumnName();
                if (columnName != null)
                {
                    // Only this table's selection book is searched, so an editor bound to a column
                    // of the same name in another table ticks it here too.
                    int idx = selectionBook.searchNext(new Equals("COLUMN_NAME", columnName));
                    if (idx >= 0)
                    {
                        // setValue writes to the selected row, so the found row is selected first.
                        selectionBook.setSelectedRow(idx);
                        selectionBook.setValue("SELECT", "Y");
                    }
                }
            }
        }
        
        // Storing the rows and then disabling insert and delete leaves the user able only to
        // change the ticks.
        selectionBook.saveAllRows();
        selectionBook.setSelectedRow(0);
        selectionBook.setInsertEnabled(false);
        selectionBook.setDeleteEnabled(false);
        
        return selectionBook;
    }

    /**
     * Creates the databook for the calculated fields.
     * 
     * @param calculatedFields calculated fields to represent in the databook
     * @return the new databook
     * @throws ModelException if the databook cannot be created
     */
    private MemDataBook createCalculatedFieldBook(List<CalculatedField> calculatedFields) throws ModelException
    {
        UIDesigner designer = getWizardManager().getDesigner();

        // Same layout as a table's selection book but without SORT, which makes
        // createBookComponent show a plain table for it.
        RowDefinition selectionRowDef = new RowDefinition();
        selectionRowDef.addColumnDefinition(new ColumnDefinition("SELECT"));
        selectionRowDef.addColumnDefinition(new ColumnDefinition("COLUMN"));
        selectionRowDef.addColumnDefinition(new ColumnDefinition("COLUMN_INTERN"));
        selectionRowDef.addColumnDefinition(new ColumnDefinition("COLUMN_NAME"));

        selectionRowDef.getColumnDefinition("SELECT").getDataType().setCellEditor(ProjXUtil.YESNO_EDITOR);
        selectionRowDef.getColumnDefinition("COLUMN").setWidth(310);
        selectionRowDef.getColumnDefinition("COLUMN").setReadOnly(true);
        selectionRowDef.getColumnDefinition("COLUMN").setLabel("Field");
        selectionRowDef.getColumnView(null).setColumnNames(new String[] { "SELECT", "COLUMN" });

        MemDataBook selectionBook = new MemDataBook(selectionRowDef);
        // The fixed name keeps this book apart from the table books, which carry their source
        // book's name.
        selectionBook.setName("$calcFields");
        selectionBook.open();

        for (CalculatedField calcField : calculatedFields)
        {
            // The label needs both the bound row and the column; if either is null only the
            // field's own name is shown.
            IDataRow masterRow = calcField.getDataRow();
            String columnName = calcField.getColumnName();
            String columnLabel;
            
            if (masterRow != null && columnName != null)
            {
                String masterLabel = designer.getDisplayLabelForObject(masterRow);
                RowDefinition rowDef = (RowDefinition)masterRow.getRowDefinition();
                // The HTML label shows table.column, the escaped translated formula label in
                // brackets, and the field name in gray on a second line.
                columnLabel = "<html><span style='white-space: nowrap'>" + 
                        masterLabel + "." + 
                        UIDesigner.getColumnLabel(rowDef.getColumnDefinition(columnName)) +
                        " (" + HttpUtil.escapeHtml(designer.translate(FormulaParameter.getLabel(calcField.getFormula()))) + ")" +
                        "<p style='margin-top: 4;'>" + 
                        "<span style='color:gray;'>" +  
                        "[" + calcField.getName() + "]" + "</span></p></span></html>";
            }
            else
            {
                columnLabel = calcField.getName();
            }

            selectionBook.insert(false);
            selectionBook.setValues(new String[] { "SELECT", "COLUMN", "COLUMN_INTERN", "COLUMN_NAME" }, 
                                    new Object[] { "N", 
                                                   columnLabel, 
                                                   columnName,
                                                   calcField.getName()});
        }
        
        selectionBook.saveAllRows();
        selectionBook.setSelectedRow(0);
        selectionBook.setInsertEnabled(false);
        selectionBook.setDeleteEnabled(false);
        
        return selectionBook;
    }

    /**
     * Gets the component on which the content of the databook is displayed.
     * 
     * @param baseBook the databook
     * @return the created component
     */
    private IComponent createBookComponent(IDataBook baseBook)
    {
        // The 2 pixel top margin separates the table from the tab header or the info label.
        UIBorderLayout layout = new UIBorderLayout();
        layout.setMargins(2, 0, 0, 0);

        UIPanel panel = new UIPanel(layout);
        
        // Only books from createSelectionBook have a SORT column (at position 4), so they get a
        // NavigationTable ordered by SORT. The calculated field book fails this test and gets a
        // plain UITable.
        if (baseBook.getRowDefinition().getColumnDefinitionIndex("SORT") > 0)
        {
            NavigationTable navTable = new NavigationTable();
            navTable.setDataBook(baseBook);
            navTable.setSortOrderColumnName("SORT");
            // Toolbar 2 is removed before toolbar 0, which keeps the lower index pointing at the
            // same toolbar when the higher one goes.
            navTable.removeToolBar(2);
            navTable.removeToolBar(0);
            
            panel.add(navTable, "Center");
        }
        else
        {
            UITable table = new UITable(baseBook);
            panel.add(table, "Center");
        }
        
        return panel;
    }

    /**
     * Returns the selection databook of the currently shown table.
     * If only one table is present, its databook is returned, otherwise
     * the databook of the selected tab.
     * 
     * @return the current selection databook, or <code>null</code> if there is none
     */
    private IDataBook getCurrentBook()
    {
        // A single table has no tab set to ask, so its book is returned directly.
        if (selectedBooks.size() == 1)
        {
            return selectedBooks.get(0);
        }
        else if (selectedBooks.size() > 0)
        {
            // With several books, the first child of contentPanel is the tab panel, and the
            // selected tab index is used as the index into selectedBooks. The tab after the last
            // book is the calculated fields tab.
            UITabsetPanel tabSetPanel = (UITabsetPanel)contentPanel.getComponent(0);
            int index = tabSetPanel.getSelectedIndex();
            
            if (index >= selectedBooks.size())
            {
                return calculatedFieldBook;
            }
            
            return selectedBooks.get(index);
        }
        else
        {
            return null;
        }
    }

    /**
     * Gets the table information.
     * 
     * @return the table information
     * @throws ModelException if any error occurs
     */
    public TableInfo[] getTableInfos() throws ModelException
    {
        // Rebuilds the same master-then-detail array as rebuild, so each book is looked up against
        // the selection books made from it.
        IDataBook[] allBooks = ArrayUtil.addAll((IDataBook[])getWizardData("REPORT_DATABOOKS"), 
                (IDataBook[])getWizardData("REPORT_DETAILDATABOOKS"));

        ArrayUtil tableList = new ArrayUtil();
        for (int i = 0; i < allBooks.length; i++)
        {
            tableList.add(getTableInfo(allBooks[i]));
        }
        
        // One TableInfo per source book in tab order, even for tables with no ticked columns.
        return (TableInfo[])tableList.toArray(new TableInfo[tableList.size()]);
    }

    /**
     * Gets all calculated fields that should be added to report.
     * 
     * @return all calculated fields that should be added to report
     * @throws ModelException if the calculated field book cannot be read
     */
    public String[] getCalculatedFields() throws ModelException
    {
        // Null is returned both when no calculated fields exist and when none are ticked, never an
        // empty array.
        if (calculatedFieldBook != null)
        {
            ArrayUtil selectedNames = new ArrayUtil();
            
            for (IChangeableDataRow row : calculatedFieldBook)
            {
                if ("Y".equals(row.getValue("SELECT")))
                {
                    // COLUMN_NAME holds the calculated field's name, not the bound column name.
                    selectedNames.add(row.getValueAsString("COLUMN_NAME"));
                }
            }
            
            return !selectedNames.isEmpty() ? (String[])selectedNames.toArray(new String[selectedNames.size()]) : null;
        }
        else
        {
            return null;
        }
    }
    
    /**
     * Gets the table information from a defined databook.
     * 
     * @param databook the databook
     * @return the table information
     * @throws ModelException if any error occurs reading from the databook
     */
    public TableInfo getTableInfo(IDataBook databook) throws ModelException
    {
        // Collects a ColumnInfo for each ticked row, in the selection book's row order.
        ArrayUtil columnList = new ArrayUtil();
        TableInfo table = new TableInfo();
        table.setDataBookName(databook.getName());

        IDataBook[] allBooks = ArrayUtil.addAll((IDataBook[])getWizardData("REPORT_DATABOOKS"), 
                (IDataBook[])getWizardData("REPORT_DETAILDATABOOKS"));

        for (int i = 0; i < allBooks.length; i++)
        {
            // Matches by reference, then uses the same index into selectedBooks; this assumes
            // rebuild ran on the current wizard data. A book not in the wizard data yields a
            // TableInfo with no columns.
            if (allBooks[i] == databook)
            {
                IDataBook selectionBook = selectedBooks.get(i);
                IRowDefinition rowDef = allBooks[i].getRowDefinition();
                
                int rowsCount = selectionBook.getRowCount();
                for (int j = 0; j < rowsCount; j++)
                {
                    IDataRow selectionRow = selectionBook.getDataRow(j);
                    if ("Y".equals(selectionRow.getValue("SELECT")))
                    {
                        // The ColumnInfo gets the column name and the plain label; the name then
                        // finds the source column definition.
                        ColumnInfo columnInfo = new ColumnInfo(selectionRow.getValueAsString("COLUMN_NAME"),
                                                               selectionRow.getValueAsString("COLUMN_INTERN"));
                        ColumnDefinition columnDef = rowDef.getColumnDefinition(columnInfo.getName());
                        ICellEditor editor = columnDef.getDataType().getCellEditor();
                        
                        // A two-value choice editor over J and N, or Y and N, marks the column as
                        // a yes/no column. For example, allowed values {"Y", "N"} give yes/no
                        // values Y and N.
                        if (editor instanceof IChoiceCellEditor)
                        {
                            Object[] values = ((IChoiceCellEditor)columnDef.getDataType().getCellEditor()).getAllowedValues();
                            if (values.length == 2)
                            {
                                if (ArrayUtil.containsAll(values, new String[]{"J", "N"}))
                                {
                                    columnInfo.setYesNoValues(new String[]{"J", "N"});
                                }
                                else if (ArrayUtil.containsAll(values, new String[]{"Y", "N"}))
                                {
                                    columnInfo.setYesNoValues(new String[]{"Y", "N"});
                                }
                            }
                            else if (values.length == 3)
                            {
                                // A three-value editor counts as yes/no when the third value is
                                // null, as in {"J", "N", null}, which gives J and N.
                                if (ArrayUtil.containsAll(values, new String[]{"J", "N", null}))
                                {
                                    columnInfo.setYesNoValues(new String[]{"J", "N"});
                                }
                                else if (ArrayUtil.containsAll(values, new String[]{"Y", "N", null}))
                                {
                                    columnInfo.setYesNoValues(new String[]{"Y", "N"});
                                }
                            }
                        }
                        else if (editor instanceof INumberCellEditor)
                        {
                            // Number and date columns pass their editor's format on to the report.
                            columnInfo.setFormat(((INumberCellEditor)editor).getNumberFormat());
                        }
                        else if (editor instanceof IDateCellEditor)
                        {
                            columnInfo.setFormat(((IDateCellEditor)editor).getDateFormat());
                        }

                        // The type identifier is set for every ticked column, whatever editor it
                        // has.
                        columnInfo.setTypeIdentifier(columnDef.getDataType().getTypeIdentifier());
                        
                        columnList.add(columnInfo);
                    }
                }
            }
        }
        
        table.setColumnInfos((ColumnInfo[])columnList.toArray(new ColumnInfo[columnList.size()]));
        
        return table;
    }
    
    /**
     * Selects all columns of the currently selected table.
     * 
     * @throws ModelException if the databooks cannot be read
     */
    public void doSelectAll() throws ModelException
    {
        // Acts on the book behind the visible tab, which may be the calculated field book.
        IDataBook selectionBook = getCurrentBook();
        int oldRow = selectionBook.getSelectedRow();
        try
        {
            int rowsCount = selectionBook.getRowCount();
            for (int j = 0; j < rowsCount; j++)
            {
                // setValue changes only the selected row, so each row is selected in turn before
                // writing.
                selectionBook.setSelectedRow(j);
                selectionBook.setValue("SELECT", "Y");
            }
        }
        finally
        {
            // Puts back the row the user had selected, even if a write fails part way.
            selectionBook.setSelectedRow(oldRow);
        }
    }
    
    /**
     * Selects no columns of the currently selected table.
     * 
     * @throws ModelException if the databooks cannot be read
     */
    public void doSelectNone() throws ModelException
    {
        // Same as doSelectAll but writes N, clearing every tick in the shown tab.
        IDataBook selectionBook = getCurrentBook();
        int oldRow = selectionBook.getSelectedRow();
        try
        {
            int rowsCount = selectionBook.getRowCount();
            for (int j = 0; j < rowsCount; j++)
            {
                selectionBook.setSelectedRow(j);
                selectionBook.setValue("SELECT", "N");
            }
        }
        finally
        {
            selectionBook.setSelectedRow(oldRow);
        }
    }
}
// EOF
